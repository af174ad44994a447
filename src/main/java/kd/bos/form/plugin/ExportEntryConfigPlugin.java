/*
 * Exports the rows of an entry grid on a parent page to spreadsheet files while this form shows a
 * progress bar. On creation it records the row total in the page cache and submits a background
 * task. That task reads the user's saved column layout, builds captions, writes rows page by page
 * into files of at most ExportFileInfo.maxFileRowSize rows, zips them when there is more than one,
 * saves an export log and puts a download URL in the page cache. The page cache is the only
 * channel between the worker and the UI: onProgress polls the total, exported, url and errmsg keys
 * to move the bar, start the download or report failure. Closing is gated by the CLOSE_CONFIRM
 * cache key, so the user must confirm before leaving a running export.
 */
package kd.bos.form.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.export.po.ExportFileInfo;
import kd.bos.export.util.ConvertUtil;
import kd.bos.export.util.ExportZipMaker;
import kd.bos.form.BindingContext;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.util.ExportEntryUtil;
import kd.bos.form.util.ExportLogUtil;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mvc.export.ListExporter;
import kd.bos.script.ProjectInitializerManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.thread.SvcTaskType;
import kd.bos.svc.thread.SvcThreadPools;
import kd.bos.svc.util.PermissionParam;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.sdk.kingscript.host.ScriptProxyFactory;

import org.apache.commons.collections4.MapUtils;

public class ExportEntryConfigPlugin extends AbstractFormPlugin implements ProgresssListener {
    public static final String LOG_ID = "logId";
    /**
     * Used both on the UI thread and inside the submitted export task.
     */
    private Log log = LogFactory.getLog(this.getClass().getName());

    private static final String PROGRESS_BAR = "progressbarap";
    protected List<UploadListener> uploadListeners = new ArrayList();
    private static final String PARAM_ENTRYKEY = "entrykey";
    private static final String PARAM_PAGEID = "pageid";
    private static final String PARAM_SETTING = "settingkey";
    private static final String FLEX_PROGRESS = "exportpanel";
    private static final String FLEX_OPERATEPANEL = "operatepanel";
    private static final String LABEL_ROWCOUNT = "rowcount";
    private static final String LABEL_PROGRESS_TOTAL = "total";
    private static final String LABEL_PROGRESS_EXPORTED = "complete";

    private static final String CACHE_TOTAL = "total";
    private static final String CACHE_EXPORTED = "exported";
    private static final String CACHE_URL = "url";
    private static final String ERRMSG = "errmsg";

    private static final String DATA_ROWS = "rows";
    private static final String DATA_INDEX = "dataindex";

    /**
     * Characters removed from the default file name when no entry caption exists; BlankPattern
     * additionally strips spaces when the request language is zh_CN or zh_TW.
     */
    protected static Pattern FileNamePattern = Pattern.compile("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]");

    protected static Pattern BlankPattern = Pattern.compile(" ");
    private static final String COMFIRMED = "Comfirmed";
    private static final String CLOSE_CONFIRM = "CLOSE_CONFIRM";

    private static final String BOS_EXPORT = "bos-export";

    /**
     * Static, so every instance of this plugin shares one pool of three threads.
     */
    protected static ThreadPool threadPool = ThreadPools.newFixedThreadPool("ExportEntryThreadPool", 3);

    public static final String PLUGINS = "plugins";

    /**
     * Built in startExport and filled in by the worker with total, complete and downloadurl before
     * it is saved; it stays null if startExport fails before building it.
     */
    private DynamicObject exportLogObj;

    /**
     * Cache that getNumberFormatProvider fills only when called with reuse true; getFmtInfo passes
     * false, so each split page gets a freshly built provider.
     */
    private NumberFormatProvider numberFormatProvider = null;

    /**
     * Also used as the custom parameter key that carries the form id handed to the export log.
     */
    private static final String CACHE_KEY_CUR_BILL_FORM_ID = "CurFormIdImport";

    @Override
    public void registerListener(EventObject e) {
        // Registering this plugin on the progress bar routes the client's periodic polls to
        // onProgress.
        super.registerListener(e);
        ProgressBar progressbar = this.getControl(PROGRESS_BAR);
        progressbar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView currView = this.getView();
        FormShowParameter showParameter = currView.getFormShowParameter();
        String entryKey = (String)showParameter.getCustomParam(PARAM_ENTRYKEY);
        String pageid = (String)showParameter.getCustomParam(PARAM_PAGEID);
        String password = (String)showParameter.getCustomParam("password");
        String formId = (String) showParameter.getCustomParam(CACHE_KEY_CUR_BILL_FORM_ID);
        // If either parameter is missing, nothing is started and the progress bar never runs.
        if (StringUtils.isEmpty(entryKey) || StringUtils.isEmpty(pageid)){
            return;
        }
        // The page id names the parent page that owns the grid; all data is read from that view,
        // not from this progress form.
        IFormView view = currView.getView(pageid);
        ProgressBar progressbar = this.getControl(PROGRESS_BAR);
        progressbar.start();
        // setTotal must run before startExport so that the total and exported cache keys exist
        // before the first onProgress poll parses them as integers.
        setTotal(view, entryKey);
        startExport(currView, password, formId);
    }


    private IExportEntryPlugin getPlugin(String pluginsStr) {
        // The plugin list is a JSON array of Plugin descriptors cached on the parent page; a null
        // parse result means no plugin.
        List<Plugin> plugins = JSONObject.parseArray(pluginsStr, Plugin.class);
        IExportEntryPlugin exportEntryPlugin = null;
        if (plugins == null){
            return null;
        }
        // Kept outside the loop so that the error message names the class whose creation failed.
        String curPlugin = "";
        try {
            for (Plugin plugin : plugins) {
                if (!plugin.isEnabled()){
                    continue;
                }
                curPlugin = plugin.getClassName();
                // Descriptors whose type is 4 are created as script proxies through
                // ScriptProxyFactory; all others are instantiated by class name through
                // TypesContainer.
                if (plugin.getType() != 4) {
                    exportEntryPlugin = (IExportEntryPlugin)TypesContainer.createInstance(curPlugin);
                }else{
                    exportEntryPlugin = (IExportEntryPlugin) ScriptProxyFactory.createPluginProxy(curPlugin,
                            ProjectInitializerManager::getEngineAutoDebug);
                }
                // Only the first enabled descriptor is used; later ones are ignored. If none is
                // enabled the method falls through and returns null.
                return exportEntryPlugin;
            }
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("单据体导出插件%s无法实例化，请检查插件。", "ExportEntry_2", BOS_EXPORT), curPlugin));
        }
        return exportEntryPlugin;
    }

    private void setTotal(IFormView view, String entryKey) {
        // Writes the total to the label and the cache and resets the exported count to 0;
        // saveChanges persists both so the worker and later poll requests see them.
        String total = String.valueOf(getTotal(view, entryKey));
        Label progressTotal = this.getControl(LABEL_PROGRESS_TOTAL);
        progressTotal.setText(total);
        this.getPageCache().put(CACHE_TOTAL, total);
        this.getPageCache().put(CACHE_EXPORTED, "0");
        this.getPageCache().saveChanges();
    }

    private int getTotal(IFormView view, String entryKey) {
        EntryGrid grid = (EntryGrid)view.getControl(entryKey);
        int row = view.getModel().getFilterEntryRowCount(entryKey);
        // A selection overrides the filtered row count: 120 filtered rows with 5 selected gives a
        // total of 5.
        if (grid.getEntryState().getSelectedRows().length > 0) {
            row = grid.getEntryState().getSelectedRows().length;
        }
        return row;
    }


    @Override
    public void onProgress(ProgressEvent evt) {
        // The error branch runs first, so a failure reported by the worker ends the export even if
        // some rows were already counted.
        String errMsg = this.getPageCache().get(ERRMSG);
        if (errMsg != null) {
            String msg = ResManager.loadKDString("导出失败，请联系管理员。", "ExportDataProgressFormPlugin_14", BOS_EXPORT);
            ProgressBar progressbar = this.getControl(PROGRESS_BAR);
            progressbar.stop();
            evt.setProgress(100);
            // Marking the close as confirmed lets the close below pass beforeClosed without
            // showing the confirm dialog.
            this.getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
            IFormView parentView = this.getView().getParentView();
            parentView.showErrorNotification(msg);
            // The notification is raised on the parent view, so its pending actions have to be
            // pushed to the client explicitly.
            this.getView().sendFormAction(parentView);
            this.getView().close();
            return;
        }
        int total = Integer.parseInt(this.getPageCache().get(CACHE_TOTAL));
        int exported = Integer.parseInt(this.getPageCache().get(CACHE_EXPORTED));
        Label totalexport = this.getControl(LABEL_PROGRESS_EXPORTED);
        totalexport.setText(String.valueOf(exported));
        // Capped at 99 so the bar never looks finished before the URL exists; 450 of 1000 rows
        // exported gives 45.
        evt.setProgress((int)Math.min(99, ((double)exported / (double)total * 100)));
        String url = this.getPageCache().get(CACHE_URL);
        // The worker writes the URL only after every file and the log are saved, so its presence
        // means the export is finished.
        if (StringUtils.isNotEmpty(url)) {
            this.getView().download(url);
            this.getView().sendFormAction(this.getView());

            this.getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
            this.getView().close();
        }

    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // CLOSE_CONFIRM has three states: absent while the export runs, "Comfirming" while the
        // dialog is open, and "Comfirmed" once closing is allowed; any state other than the last
        // cancels the close and asks the user.
        if (!COMFIRMED.equals(this.getPageCache().get(CLOSE_CONFIRM))) {
            this.getPageCache().put(CLOSE_CONFIRM, "Comfirming");
            this.getView().showConfirm(ResManager.loadKDString("正在执行导出数据，关闭将终止导出数据，您确认关闭吗？", "ExportEntryConfigPlugin_0", BOS_EXPORT),
                    MessageBoxOptions.OKCancel, (new ConfirmCallBackListener("CLOSE_CONFIRMED", this)));
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only Yes ends the export; on any other answer the state stays "Comfirming", so the next
        // close attempt asks again.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
            // The key is set to confirmed just before this call, which is what lets close() pass
            // its own check.
            close();
        }
    }

    private void close() {
        // Does nothing while the key still says "Comfirming"; otherwise it tells the parent that
        // the export was stopped and closes this form.
        if (!"Comfirming".equals(this.getPageCache().get(CLOSE_CONFIRM))) {
            this.getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.showSuccessNotification(
                        ResManager.loadKDString("导出数据已被终止。", "ExportDataProgressFormPlugin_9", BOS_EXPORT));
                this.getView().sendFormAction(parentView);
            }
            this.getView().close();
        }
    }

    private void startExport(final IFormView currView, final String password, final String formId) {
        final FormShowParameter showParameter = currView.getFormShowParameter();
        final String entryKey = (String)showParameter.getCustomParam(PARAM_ENTRYKEY);
        final String pageid = (String)showParameter.getCustomParam(PARAM_PAGEID);
        final String settingkey = (String)showParameter.getCustomParam(PARAM_SETTING);
        // Permission item id of the entry, used when building the attachment id under file
        // permission checks.
        final String permId = (String) showParameter.getCustomParam("PermissionItemId_entry");
        try {
            String json;
            JSONObject settings;
            final IFormView view = currView.getView(pageid);

            // Export plugin descriptors cached on the parent page under the plugins key; they are
            // instantiated later inside the worker.
            final String pluginsStr = view.getPageCache().get(PLUGINS);

            // The setting JSON is looked up by the current user id and setting key and is keyed by
            // entry key; "cs" holds the visible column keys in display order and "cwg" the column
            // group tree.
            json = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()), settingkey);
            settings = JSON.parseObject(json).getJSONObject(entryKey);
            JSONArray visibleFields = settings.getJSONArray("cs");
            // LinkedHashSet keeps the display order of the columns and drops duplicates; the seq
            // column is never exported.
            Set<String> fieldNames = new LinkedHashSet<String>(visibleFields.toJavaList(String.class));
            fieldNames.remove("seq");
            JSONArray cwgJsonArray = settings.getJSONArray("cwg");
            // Operation columns are removed because they are grid controls, not data fields.
            fieldNames.removeIf(field -> isOperationColumn(view, field));

            MainEntityType dataEntityType = view.getModel().getDataEntityType();
            Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
            EntityType entityType = allEntities.get(entryKey);
            // When the entry key is not among the entities, null properties make every caption's
            // type code 0.
            List<KeyValue> captions = prepareCaptions(cwgJsonArray, fieldNames, entityType == null ? null : entityType.getFields());
            final EntryGrid grid = (EntryGrid)view.getControl(entryKey);
            final int[] selectRows = grid.getSelectRows();
            final int total;
            total = getTotal(view, entryKey);
            // The row limit is checked on the UI thread, before any log object or task exists; the
            // exception is caught and rethrown by the outer handler below.
            if (total > ExportFileInfo.exportTotalRowSize) {
                throw new KDBizException(String.format(ResManager.loadKDString("本次需要导出的总数据行数超出系统最大行数限制：%s行，请合理设置过滤条件，分批导出。", "ExportDataTask_8", BOS_EXPORT), ExportFileInfo.exportTotalRowSize));
            }
            final String caption = view.getFormShowParameter().getFormConfig().getCaption().getLocaleValue();
            final String entityNumber = view.getFormShowParameter().getFormConfig().getEntityTypeId();
            exportLogObj = ExportLogUtil.buildExportLogObj(caption, "4", entityNumber, formId);
            // The log id is cached so the worker can build the attachment id from it.
            this.getPageCache().put(LOG_ID, exportLogObj.getPkValue().toString());
            exportLogObj.set("total", total);
            // The request context is captured on the UI thread and installed in the worker by
            // copyAndSet, so services called there act for the same user.
            final RequestContext requestContext = RequestContext.get();
            SvcThreadPools.submit(new Callable() {
                @Override
                public Object call() {
                    RequestContext.copyAndSet(requestContext);
                    ListExporter exporter = null;
                    try {
                        exporter = new ListExporter(getEntryName(entryKey, view.getModel()), captions, true);
                        boolean isSplitEntry = isSplit(view, entryKey);
                        // Rows per page are capped at 50000: a maxFileRowSize of 100000 gives
                        // 50000, 30000 gives 30000. Entries loaded in split pages use the model's
                        // entry page size instead.
                        int pageRows = ExportFileInfo.maxFileRowSize >= 50000 ? 50000 : ExportFileInfo.maxFileRowSize;
                        if (isSplitEntry) {
                            pageRows = grid.getModel().getEntryPageSize();
                        }
                        // Single-element arrays serve as mutable counters shared with exportEntry
                        // and writeData; the row index starts after the exporter's existing rows,
                        // and progress holds the exported count and the total.
                        int[] excelRowIndexs = new int[1];
                        excelRowIndexs[0] = exporter.getRowCount() + 1;
                        int[] progress = new int[2];
                        progress[1] = total;

                        int fileCount = ExportFileInfo.getFileCount(total);
                        List<ExportFileInfo> fileList = new ArrayList<>(fileCount);
                        for (int i = 0; i < fileCount; i++) {
                            // Every file but the last gets maxFileRowSize rows and the last gets
                            // the remainder; if getFileCount returns 3 for 250000 rows with a
                            // maximum of 100000, the batches are 100000, 100000 and 50000.
                            int batchSize = (i == fileCount - 1) ? total - i * ExportFileInfo.maxFileRowSize : ExportFileInfo.maxFileRowSize;
                            fileList.add(createExportFileInfo(batchSize));
                        }
                        IExportEntryPlugin exportEntryPlugin = getPlugin(pluginsStr);
                        int startIndex = 0;
                        // With a selection, indexing starts at the first row of the grid's current
                        // page: page 3 with 20 rows per page starts at 40.
                        if (grid.getSelectRows().length > 0) {
                            startIndex = (grid.getEntryState().getCurrentPageIndex() - 1) * grid.getPageRow();
                        }
                        int curPage = 1;
                        int selectRowsStartIndex = 0;
                        int selectRowsEndIndex = 0;
                        for (ExportFileInfo fileInfo : fileList) {
                            // Ceiling division: a batch of 50000 with 20000 rows per page gives 2
                            // full pages plus 1, so 3.
                            int pages = fileInfo.getBatchSize() / pageRows + (fileInfo.getBatchSize() % pageRows == 0 ? 0 : 1);
                            for (int i = 1; i <= pages; i++) {
                                int endIndex;
                                if (i == pages) {
                                    if (selectRows.length > 0) {
                                        // On the last page the window covers the remaining
                                        // selected rows, and endIndex is one past the last
                                        // selected row index; for selectRows {3,7,9} taken whole,
                                        // the slice ends at 3 and endIndex is 10.
                                        selectRowsEndIndex = selectRowsStartIndex + (fileInfo.getBatchSize() - (i - 1) * pageRows);
                                        endIndex = selectRows[selectRowsEndIndex - 1] + 1;
                                    } else {
                                        // Without a selection the last page ends at startIndex
                                        // plus the rows left in the batch; starting at 40000 with
                                        // a batch of 50000 on page 3, it ends at 50000.
                                        endIndex = startIndex + (fileInfo.getBatchSize() - (i - 1) * pageRows);
                                    }

                                } else {
                                    if (selectRows.length > 0) {
                                        selectRowsEndIndex = selectRowsStartIndex + pageRows;
                                        endIndex = selectRows[selectRowsEndIndex - 1];
                                    } else {
                                        endIndex = startIndex + pageRows;
                                    }
                                }
                                EntryData entrydata;
                                // Split entries are fetched from the server one page at a time;
                                // each row is bound like the grid would bind it, and the rows,
                                // page size, data index and number format info are packed into an
                                // EntryData of the same shape as the grid's.
                                if (isSplit(view, entryKey)) {
                                    DynamicObjectCollection coll = view.getModel().getEntryEntity(entryKey);
                                    coll.fetchEntryRows(startIndex, view.getModel().getEntryPageSize());
                                    List<Object> rows = new ArrayList<Object>(10);
                                    for(int j = 0; j < coll.size(); ++j) {
                                        BindingContext ctx = new BindingContext(coll.getDynamicObjectType(), coll.get(j), startIndex + j, null);
                                        List<Object> rowBindValue = grid.getRowBindValue(ctx);
                                        rows.add(rowBindValue);
                                    }
                                    Map<String,Object> data = new HashMap<>();
                                    data.put("rows", rows);
                                    data.put("pagerows", pageRows);
                                    data.put("dataindex", grid.getDataIndex());
                                    Map<String,Object> fmtInfo = getFmtInfo(coll.toArray(new DynamicObject[0]), startIndex, view,
                                            grid, entryKey);
                                    entrydata = new EntryData(entryKey,
                                            startIndex,
                                            endIndex,
                                            pageRows,
                                            coll.toArray(new DynamicObject[0]),
                                            data,
                                            fmtInfo);
                                } else if (selectRows.length > 0) {
                                    // With a selection the grid's current data is used as is;
                                    // exportEntry then picks out the selected rows.
                                    entrydata = grid.getEntryData();
                                } else {
                                    entrydata = grid.getEntryData(fileInfo.getBatchSize(), startIndex, endIndex, curPage, pageRows, i, true);
                                }
                                // The slice of selected indexes belonging to this page, or the
                                // same empty array when nothing is selected.
                                int[] subSelectRows = splitSelectRows(selectRows, selectRowsStartIndex, selectRowsEndIndex);
                                exportEntry(view, grid, exporter, entrydata, fieldNames, excelRowIndexs, progress, subSelectRows, exportEntryPlugin,
                                        ConvertUtil.collectDesensitizeField(view, fieldNames),
                                        ConvertUtil.collectFormDesensitizeField(view, fieldNames));
                                // startIndex carries on across files, so the next page or file
                                // continues where this one ended.
                                startIndex = endIndex;
                                selectRowsStartIndex = selectRowsEndIndex;
                                curPage++;
                            }

                            //生成下载地址
                            LocalDate now = LocalDate.now();
                            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMdd");
                            String formattedStr = now.format(formatter);
                            String entryName = getEntryName(entryKey, view.getModel());
                            String url;
                            // Files are named after the entry caption plus _MMdd, so month 3 day 5
                            // gives _0305; without a caption a localized default name is used with
                            // punctuation stripped, and with spaces stripped too for the two
                            // Chinese languages.
                            if (StringUtils.isBlank(entryName)) {
                                String fileName = String.format(ResManager.loadKDString("导出分录数据_%s", "ExportEntryConfigPlugin_1", BOS_EXPORT), formattedStr);
                                if (RequestContext.get().getLang() != Lang.zh_CN &&  RequestContext.get().getLang() != Lang.zh_TW){
                                fileName = FileNamePattern.matcher(fileName).replaceAll("");
                                } else {
                                    fileName = BlankPattern.matcher(FileNamePattern.matcher(fileName).replaceAll("")).replaceAll("");
                                }
                                url = exporter.flush(view.getModel().getDataEntityType(), fileName, exportEntryPlugin);
                            }  else {
                                url = exporter.flush(view.getModel().getDataEntityType(), entryName + String.format("_%02d%02d", now.getMonthValue(), now.getDayOfMonth()), exportEntryPlugin);
                            }
                            fileInfo.setUrl(url);
                            // Each file gets a new exporter; the one created after the last file
                            // is the one passed to the zip maker and disposed in finally.
                            exporter = new ListExporter(getEntryName(entryKey, view.getModel()), captions, true);
                        }
                        // The list is empty only when the file count was zero; the worker then
                        // shows a tip and returns without setting a URL.
                        if (fileList.isEmpty()){
                            view.showTipNotification(ResManager.loadKDString("请选择要导出的数据。", "ExportList_0", "bos-form-business"));
                            return null;
                        }
                        String url;
                        // Several files are zipped under one name built from the parent view's
                        // entity type; a single file's own URL is used directly.
                        if (fileList.size() > 1){
                            LocalDate now = LocalDate.now();
                            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMdd");
                            String formattedStr = now.format(formatter);
                            String fielName = String.format(ResManager.loadKDString("导出分录数据_%s", "ExportEntryConfigPlugin_1", BOS_EXPORT), formattedStr);
                            url = ExportZipMaker.createZipForMainEntityType(exporter, ExportEntryConfigPlugin.this.getView().getParentView().getModel().getDataEntityType(), fileList, fielName);
                        } else {
                            url = fileList.get(0).getUrl();
                        }

                        // 导出下载地址
                        String attachId;
                        // With file permission checks on, the attachment id is generated from the
                        // app, entity, log entity, log id and permission item; otherwise it is the
                        // Base64 of the log id joined to bos_exportlog with "@".
                        final boolean checkFilePermission = ServiceFactory.getService(IAttachmentService.class).checkFilePermission();
                        String logPkId = getPageCache().get(LOG_ID);
                        String appId = view.getFormShowParameter().getAppId();
                        if (checkFilePermission) {
                            String logEntityNum = "bos_exportlog";
                            String fileType = "";
                            attachId = PermissionParam.genAttacId(appId, entityNumber, logEntityNum, logPkId, fileType, permId);
                        } else {
                            attachId = logPkId + "@" + "bos_exportlog";
                            attachId = Base64.getEncoder().encodeToString(attachId.getBytes(StandardCharsets.UTF_8));
                        }
                        // The full attachment URL is stored in the log, while the browser is given
                        // the download.do link carrying the attachment id.
                        url = UrlService.getAttachmentFullUrl(url);
                        String downloadUrl = UrlService.getDomainContextUrl() + "/attachment/download.do?attachId=";
                        downloadUrl += attachId + "&fId=" + entityNumber + "&appId=" + appId;
                        if (StringUtils.isNotEmpty(password)){
                            downloadUrl += "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
                        }
                        // Bill entities add their bill number to the link when the data entity has
                        // that property.
                        if (view.getModel().getDataEntityType() instanceof BillEntityType) {
                            BillEntityType dataEntityType = (BillEntityType) view.getModel().getDataEntityType();
                            DynamicObject dataEntity = view.getModel().getDataEntity();
                            if (dataEntity.containsProperty(dataEntityType.getBillNo())){
                                downloadUrl += "&billNo=" + dataEntity.get(dataEntityType.getBillNo());
                            }
                        }

                        exportLogObj.set("downloadurl", url);
                        ExportLogUtil.saveExportLog(exportLogObj);
                        // Written last, after the log is saved, so onProgress only starts the
                        // download once everything is complete.
                        getPageCache().put(CACHE_URL, downloadUrl);
                        getPageCache().saveChanges();
                    } catch (Exception e) {
                        // The exception text goes to the cache; onProgress shows only a generic
                        // failure message and closes the form.
                        log.error(e);
                        getPageCache().put(ERRMSG, e.toString());
                        getPageCache().saveChanges();
                    } finally {
                        if (exporter != null) {
                            exporter.dispose();
                        }
                    }
                    return null;
                }

                private int[] splitSelectRows(int[] selectRows, int startIndex, int endIndex) {
                    // Returns the selected indexes at positions from startIndex up to but not
                    // including endIndex: {3,7,9,12} with 1 and 3 gives {7,9}.
                    if (selectRows.length == 0) {
                        return selectRows;
                    }
                    int[] subSelectRows = new int[endIndex - startIndex];
                    int index = 0;
                    for (int i = 0; i < selectRows.length; i++) {
                        if (i >= startIndex && i < endIndex) {
                            subSelectRows[index] = selectRows[i];
                            index++;
                        }
                    }
                    return subSelectRows;
                }
            }, SvcTaskType.IMPORT_COMMON_TASK, requestContext);
        } catch (Exception e) {
            // Catches failures before the task is submitted, such as a bad setting JSON or the row
            // limit; the log object, if built, gets a message, and the error is rethrown wrapped
            // when stack traces are enabled or as a generic business error otherwise.
            log.error(e);
            String errMsg = ResManager.loadKDString("导出异常，请查日志分析", "ExportEntryConfigPlugin_2", BOS_EXPORT);
            if (exportLogObj != null) {
                exportLogObj.set("logs", errMsg);
            }
            if (SystemParamServiceHelper.isShowStackTrace()) {
                throw new RuntimeException(e);
            } else {
                throw new KDBizException(errMsg);
            }
        }
    }

    private ExportFileInfo createExportFileInfo(int batchSize) {
        ExportFileInfo fileInfo = new ExportFileInfo();
        fileInfo.setBatchSize(batchSize);
        return fileInfo;
    }

    private String getEntryName(String entryKey, IDataModel dataModel) {
        // An empty caption falls back to the entry key; a null caption gives a localized
        // placeholder text.
        LocaleString caption = dataModel.getProperty(entryKey).getDisplayName();
        if (caption != null) {
            return StringUtils.isEmpty(caption.toString()) ? entryKey : caption.getLocaleValue();
        } else {
            return ResManager.loadKDString("无单据体名称。", "ExcortEntry_1", BOS_EXPORT);
        }
    }

    private void exportEntry(IFormView view, EntryGrid grid, ListExporter exporter, EntryData entrydata, Set<String> fields, int[] excelRowIndexs, int[] progress, int[] selectRows
            , IExportEntryPlugin exportEntryPlugin, Set<String> desensitizeFields, Map<String, String> formDesensitizeFields){
        List rowdata = new ArrayList();
        // Rows are keyed by their first cell, which is what selected row indexes are matched
        // against.
        List<Object> rows = (List)entrydata.getData().get(DATA_ROWS);
        boolean hasSelectRows = selectRows.length > 0;
        Map<Integer, List<Object>> entryIndexDataMap = new HashMap<>(16);
        boolean filterAndSortModel = grid.getModel().isFilterAndSortModel(grid.getEntryKey());
        for (int i = 0; i < rows.size(); i++) {
            List<Object> row = (List<Object>)rows.get(i);
            // In filter-and-sort mode with a selection, each row's position in the page is
            // appended as its last cell so the position can be recovered after lookup by key.
            if (filterAndSortModel && hasSelectRows) {
                row.add(i);
            }
            entryIndexDataMap.put((Integer)row.get(0), row);
        }
        int startIndex = entrydata.getStartIndex();
        int endIndex = entrydata.getEndIndex();
        if (hasSelectRows && !filterAndSortModel) {
            // Skips the page when the selection lies wholly outside it: a page ending at 20 with
            // the first selected row at 35 writes nothing.
            if ((endIndex < selectRows[0]) || (startIndex > selectRows[selectRows.length - 1])) {
                return;
            }
        }

        Map<String, Integer> dataindex = (Map<String, Integer>)entrydata.getData().get(DATA_INDEX);
        Map<String,Object> fmtinfo = entrydata.getFmtInfo();

        if(hasSelectRows) {
            if (filterAndSortModel) {
                for (int i = 0; i < selectRows.length; i++) {
                    List<Object> row = entryIndexDataMap.get(selectRows[i]);
                    int modelIndex = (int) row.get(row.size() - 1);
                    writeData(view, grid, exporter, entrydata, fields, excelRowIndexs, progress, exportEntryPlugin, desensitizeFields, rowdata,
                            dataindex, fmtinfo, modelIndex, row, formDesensitizeFields);
                }
            } else {
                for (int i = 0; i < selectRows.length; i++) {
                    int modelIndex = selectRows[i] - startIndex;
                    List<Object> row = entryIndexDataMap.get(selectRows[i]);
                    writeData(view, grid, exporter, entrydata, fields, excelRowIndexs, progress, exportEntryPlugin, desensitizeFields, rowdata,
                            dataindex, fmtinfo, modelIndex, row, formDesensitizeFields);
                }
            }
            updateProgress(progress);
        } else {
            // Without a selection every row of the page is written in order.
            for(int i = 0; i < rows.size(); ++i) {
                List<Object> row = (List<Object>)rows.get(i);
                writeData(view, grid, exporter, entrydata, fields, excelRowIndexs, progress, exportEntryPlugin, desensitizeFields, rowdata,
                        dataindex, fmtinfo, i, row, formDesensitizeFields);
                // The exported count is cached at rows 0, 1000, 2000 and so on so that progress
                // moves within large pages; the selection branch updates only once per page.
                if(i % 1000 == 0){
                    this.getPageCache().put(CACHE_EXPORTED, String.valueOf(progress[0]));
                    this.getPageCache().saveChanges();
                }
            }
            updateProgress(progress);
        }
    }

    private void updateProgress(int[] progress) {
        // Also records the completed count on the log object, so the saved log reflects the rows
        // written.
        exportLogObj.set("complete", progress[0]);
        this.getPageCache().put(CACHE_EXPORTED, String.valueOf(progress[0]));
        this.getPageCache().saveChanges();
    }

    /**
     * Builds one output line in the order of the visible fields, hands it to the export plugin,
     * writes it and then clears the shared rowdata buffer for the next row.
     */
    private static void writeData(IFormView view,
                                  EntryGrid grid, ListExporter exporter, EntryData entrydata, Set<String> fields, int[] excelRowIndexs, int[] progress,
                                  IExportEntryPlugin exportEntryPlugin, Set<String> desensitizeFields, List rowdata,
                                  Map<String, Integer> dataindex, Map<String, Object> fmtinfo, int realIndex,
                                  List<Object> roworign, Map<String, String> formDesensitizeFields) {
        for (String fieldname : fields) {
            Integer index = dataindex.get(fieldname);
            if(index == null) {
                // Fields prefixed with $$ have no column index; their value is looked up in nested
                // lists of maps whose "k" equals the field name, and the text after the first
                // colon of "alias" is used, so "Color:Red" gives "Red" and an alias without a
                // colon is kept whole.
                if (fieldname.startsWith("$$")) {
                    boolean exist = false;
                    for (Object val : roworign) {
                        if (val instanceof List) {
                            List flexExpandList = (List)val;
                            for (Object tmpVal : flexExpandList) {
                                if (tmpVal instanceof Map && ((Map<?, ?>) tmpVal).get("k") instanceof String
                                        && StringUtils.equals(((Map<?, ?>) tmpVal).get("k").toString(), fieldname)) {
                                    if (((Map<?, ?>) tmpVal).get("alias") instanceof String) {
                                        String alias = ((Map<?, ?>) tmpVal).get("alias").toString();
                                        String valStr = alias.substring(alias.indexOf(":") + 1);

                                        rowdata.add(valStr);
                                        exist = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (!exist) {
                        rowdata.add("");
                    }
                } else {
                    // Fields with no value get an empty cell so the columns stay aligned with the
                    // captions.
                    rowdata.add("");
                }
            } else {
                Object val = roworign.get(index);
                // ExportEntryUtil turns the raw grid value into the exported value using the
                // format info and the desensitize settings.
                val = ExportEntryUtil.getExportValue(view, grid, entrydata, dataindex, fmtinfo, realIndex, roworign, fieldname, val, desensitizeFields, formDesensitizeFields);
                rowdata.add(val);
            }
        }
        if (exportEntryPlugin != null) {
            // The plugin sees the finished row list before it is written and can change it in
            // place.
            exportEntryPlugin.beforeExportEntry(new BeforeExportEntryEvent(view, rowdata));
        }
        exporter.writeLine(rowdata);
        excelRowIndexs[0]++;
        rowdata.clear();
        // Counts one exported row; exportEntry copies this count into the page cache for the
        // progress bar.
        progress[0]++;
    }

    private boolean isOperationColumn(IFormView view, String fieldName) {
        Control control = view.getControl(fieldName);
        if (control instanceof OperationColumn) {
            return true;
        }
        return false;
    }


    /**
     * The counter starts at 0 for the top level; each group gets its own counter in the recursion.
     */
    private List<KeyValue> prepareCaptions(JSONArray cwgNames, Set fieldNames, Map<String, IDataEntityProperty> properties) {
        List<KeyValue> captions = new ArrayList<>();
        createCaptions(captions, cwgNames, new ReferenceInteger(0), fieldNames, properties);
        return captions;
    }


    private void createCaptions(List<KeyValue> captions, JSONArray cwgNames, ReferenceInteger index, Set<String> fieldNames, Map<String, IDataEntityProperty> properties) {
        for (Object cwgName : cwgNames) {
            JSONObject cwgNameJsonObject = (JSONObject)cwgName;
            String colId = cwgNameJsonObject.getString("colId");
            String name = cwgNameJsonObject.getString("name");
            // A leaf column is added only if it is still visible; its metadata array holds the
            // type code, 0 and "default", plus its position among its siblings.
            if (cwgNameJsonObject.get("children") == null && StringUtils.isNotEmpty(colId) && fieldNames.contains(colId)) {
                int fieldType = getTypeField(colId, properties);
                captions.add(new KeyValue(colId, name, new Object[]{fieldType, 0, "default"}, index.getValue()));
                index.increase();
            }
            if (cwgNameJsonObject.get("children") != null) {
                // A group node is added even if none of its children are visible, wrapping a
                // KeyValue whose list the recursion fills. The lookup by index works because each
                // add is followed by one increase, keeping the counter equal to the list size: for
                // [a, g{b}] with a and b visible, a sits at 0 and g at 1 holding b at 0.
                captions.add(new KeyValue(colId, new KeyValue(name, new ArrayList<KeyValue>(), index.getValue()), index.getValue()));
                createCaptions((List)((KeyValue)captions.get(index.getValue()).value).value, cwgNameJsonObject.getJSONArray("children"), new ReferenceInteger(0), fieldNames, properties);
                index.increase();
            }
        }
    }

    private int getTypeField(String colId, Map<String, IDataEntityProperty> properties) {
        // Maps DecimalProp to 2, DateProp to 3 and DateTimeProp to 4; missing metadata or any
        // other property gives 0.
        if (MapUtils.isEmpty(properties)) {
            return 0;
        }
        if (properties.get(colId) == null){
            return 0;
        }
        IDataEntityProperty iDataEntityProperty = properties.get(colId);
        if (iDataEntityProperty instanceof DecimalProp) {
            return 2;
        }
        if (iDataEntityProperty instanceof DateProp) {
            return 3;
        }
        if (iDataEntityProperty instanceof DateTimeProp) {
            return 4;
        }
        return 0;
    }

    private boolean isSplit(IFormView view, String entryKey) {
        int count = view.getModel().getEntryRowCount(entryKey);
        // Not split when the entry has rows and either the count fits this form's entry page size
        // or the parent entity is not in split-page mode; an empty entry counts as split. A count
        // of 150 with a page size of 200 gives false.
        if (count > 0 && (count <= this.getModel().getEntryPageSize()
                || !view.getModel().getDataEntity().getDataEntityState().isSplitPage())){
            return false;
        } else {
            return true;
        }
    }


    /**
     * Mutable counter passed by reference through the caption recursion; increase returns the new
     * value.
     */
    static class ReferenceInteger {

        Integer value;
        public ReferenceInteger(Integer value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }

        public void setValue(Integer value) {
            this.value = value;
        }

        public Integer increase() {
            this.value = this.value + 1;
            return this.value;
        }
    }

    private NumberFormatProvider getNumberFormatProvider(DynamicObject[] dataEntitys,
                                                         int rowStartIndex, boolean reuse, IFormView view, EntryGrid entryGrid, String entryKey) {
        // Returns the cached provider only when reuse is requested and one was already built.
        if (this.numberFormatProvider != null && reuse) {
            return this.numberFormatProvider;
        }

        IDataModel model = view.getModel();
        IDataEntityType entryType = ((ICollectionProperty)model.getProperty(entryKey)).getItemType();
        List<FmtField> fmtFields = new ArrayList();

        for (FieldEdit ctl : entryGrid.getFieldEdits()) {
            // Flat fields are skipped; only decimal, date time and date range editors contribute
            // format fields.
            if (!ctl.isFlatField()) {
                IDataEntityProperty prop;
                FmtField fmtField;
                if (ctl instanceof DecimalEdit) {
                    prop = entryType.getProperties().get(ctl.getFieldKey());
                    String propName = ((DecimalEdit)ctl).getControlPropName();
                    fmtField = new FmtField(prop, ctl.getKey(), propName);
                    fmtFields.add(fmtField);
                } else if (ctl instanceof DateTimeEdit) {
                    prop = entryType.getProperties().get(ctl.getFieldKey());
                    // Date editors carry no related org; other date time editors use the related
                    // org of their DateTimeProp.
                    fmtField = new FmtField(prop, ctl.getKey(), ctl instanceof DateEdit ? null : ((DateTimeProp)prop).getRelateOrg());
                    fmtFields.add(fmtField);
                } else if (ctl instanceof DateRangeEdit) {
                    // Date ranges are formatted from the property of their start date field.
                    prop = entryType.getProperties().get(((DateRangeEdit)ctl).getStartDateFieldKey());
                    fmtField = new FmtField(prop, ctl.getKey(), null);
                    fmtFields.add(fmtField);
                }
            }
        }

        DynamicCollectionProperty entryProp = (DynamicCollectionProperty)view.getModel().getProperty(entryKey);
        List<DynamicObject> dynamicObjects = Arrays.asList(dataEntitys);
        // The page's rows are wrapped in a collection of the entry's item type with the entry's
        // parent, and rowStartIndex tells the provider where this page starts.
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection(
                entryProp.getDynamicCollectionItemPropertyType(), entryProp.getParent(), dynamicObjects);
        NumberFormatProvider numberFormatProvider = new NumberFormatProvider(fmtFields,
                dynamicObjectCollection, view.getModel().getDataEntity(), rowStartIndex);
        if (reuse) {
            this.numberFormatProvider = numberFormatProvider;
        }

        return numberFormatProvider;
    }

    private Map<String,Object> getFmtInfo(DynamicObject[] dataEntitys, int rowStartIndex, IFormView view, EntryGrid entryGrid, String entryKey) {
        // Builds a new provider for each page and packs its column, currency, unit and time zone
        // formats into the map that EntryData carries to ExportEntryUtil.
        NumberFormatProvider numberFormatProvider = this.getNumberFormatProvider(dataEntitys, rowStartIndex, false, view, entryGrid, entryKey);
        Map<String, Object> numFmtInfo = new HashMap<>();
        numFmtInfo.put("colfmt", numberFormatProvider.getColfmt());
        numFmtInfo.put("currencyfmt", numberFormatProvider.getCurrencyfmt());
        numFmtInfo.put("unitfmt", numberFormatProvider.getUnitfmt());
        numFmtInfo.put("timezonefmt", numberFormatProvider.getTimeZoneFmt());

        return numFmtInfo;
    }

}
