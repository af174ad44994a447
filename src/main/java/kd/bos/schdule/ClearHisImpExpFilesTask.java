/*
 * Scheduled task that, when the import/export file clearing parameter is on, loads export and
 * import log records created on or before a fixed cutoff date that are not yet marked deleted. It
 * passes each batch to DeleteImpExtFileUtil for file removal, export logs first and then import
 * logs, with a flag telling the utility which kind it is handling.
 */
package kd.bos.schdule;

import java.time.LocalDate;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.form.util.DeleteImpExtFileUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.svc.util.PermissionParam;

@Deprecated
public class ClearHisImpExpFilesTask extends AbstractTask
{
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException
    {
        // Nothing is queried or deleted unless the platform parameter enables clearing.
        if (!PermissionParam.isClearImpExpFiles()) {
            return;
        }

        LocalDate endDate = LocalDate.of(2023, 6, 12);
        //清理老的导出文件
        QFilter[] exportFilter = new QFilter[]{new QFilter("createtime", "<=", endDate)
                .and(new QFilter("isdeleted", "!=", "1"))};
        DynamicObject[] exportLogDataS =
                BusinessDataServiceHelper.load("bos_exportlog", "id,billno,downloadurl,isdeleted",
                        exportFilter, "createtime", 10000);
        DeleteImpExtFileUtil.deleteFile(exportLogDataS, false);
        //清理老的导入文件
        String[] isDeleteStatus = {"1", "2"};
        QFilter[] importFilter = new QFilter[]{new QFilter("createtime", "<=", endDate)
                .and(new QFilter("isdeleted", "not in", isDeleteStatus))};
        DynamicObject[] importLogDataS =
                BusinessDataServiceHelper.load("bos_importlog", "id,billno,data,isdeleted",
                        importFilter, "createtime", 10000);
        DeleteImpExtFileUtil.deleteFile(importLogDataS, true);
    }
}
