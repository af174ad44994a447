package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.form.util.ImportOperationLog.OperationEnum;
import kd.bos.mvc.export.ExportDataTask;
import kd.bos.mvc.export.ExportListTask;
import kd.bos.mvc.export.ExportProgressImpl;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.TaskExecutor;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Plugin of the export progress form (bos_exportdataprogress), opened by ExportList. It starts the export task once,
 * with the form's custom params and the page id of the list or bill it was opened from: ExportListTask for an export
 * by list, ExportDataTask otherwise. Each poll of the progress bar shows the bills done of the total; when the task
 * has ended, the download url goes to the parent view, or the reason it failed is shown, and the form closes.
 * The stop button sets the task's suspend flag (ExportDataTask.getExportSuspendCacheKey in the entity's app cache),
 * which the task polls before each batch; it then ends with no file.
 */
public class ExportDataProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final String PROGRESSBAR = "progressbarap";
    private static final String TASK_ID = "taskid";
    private static final String BTN_STOP = "btnstop";
    private static final String BOS_EXPORT = "bos-export";

    @Override
    public void registerListener(EventObject e) {
        ProgressBar progressBar = getControl(PROGRESSBAR);
        progressBar.addProgressListener(this);
        addClickListeners(BTN_STOP);
    }

    @Override
    public void click(EventObject evt) {
        String taskId = getPageCache().get(TASK_ID);
        if (BTN_STOP.equals(((Control) evt.getSource()).getKey()) && taskId != null) {
            String entity = getView().getFormShowParameter().getCustomParam(ExportDataTask.CUSTPARAM_ENTITYNUMBER);
            ExportDataTask.getExportSuspendAppCache(entity).put(ExportDataTask.getExportSuspendCacheKey(entity, taskId), taskId);
            ImportOperationLog.getInstance().createAppLog(getView(), entity, OperationEnum.EXPORT_SUSPEND.getOpNameBridge(),
                    OperationEnum.EXPORT_SUSPEND.getOpDescFormatBridge());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        if (getPageCache().get(TASK_ID) != null) {
            return;
        }
        FormShowParameter showParameter = getView().getFormShowParameter();
        Map<String, Object> params = new HashMap<>(showParameter.getCustomParams());
        params.put(ExportDataTask.CUSTPARAM_PARENTPAGEID, showParameter.getParentPageId());
        boolean byList = Boolean.parseBoolean(String.valueOf(params.get(ExportDataTask.CUSTPARAM_BYLIST)));
        AbstractTask task = byList ? new ExportListTask() : new ExportDataTask();
        getPageCache().put(TASK_ID, TaskExecutor.execute(task, params));
        ProgressBar progressBar = getControl(PROGRESSBAR);
        progressBar.start();
    }

    @Override
    public void onProgress(ProgressEvent e) {
        ExportProgressImpl progress = new ExportProgressImpl(getPageCache().get(TASK_ID));
        if (!progress.isFinished()) {
            int total = progress.getTotal();
            e.setProgress(total == 0 ? 0 : Math.min(99, progress.getComplete() * 100 / total));
            return;
        }
        e.setProgress(100);
        if (progress.getFileUrl() != null) {
            getView().getParentView().download(progress.getFileUrl());
        } else {
            String reason = progress.getFailMessage();
            if (reason == null && progress.getLogId() != null) {
                DynamicObject log = BusinessDataServiceHelper.loadSingle(progress.getLogId(), "bos_exportlog");
                reason = log == null ? null : log.getString("logs");
            }
            if (StringUtils.isNotBlank(reason)) {
                getView().showErrorNotification(reason);
            } else {
                getView().showTipNotification(ResManager.loadKDString("导出已终止，未生成文件。", "ExportDataProgressFormPlugin_5", BOS_EXPORT));
            }
        }
        getView().close();
    }
}
