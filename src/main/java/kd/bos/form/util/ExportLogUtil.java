package kd.bos.form.util;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Export log records (bos_exportlog): a new record for an export, and its save when the export ends.
 */
public class ExportLogUtil {

    private static final String BOS_EXPORTLOG = "bos_exportlog";

    private ExportLogUtil() {
    }

    /**
     * A new, unsaved log of an export started now by the current user: what was exported (caption), the export type,
     * the form, the source entity, and a bill number from the code rule.
     */
    public static DynamicObject buildExportLogObj(String caption, String exptType, String entityNumber, String formId) {
        DynamicObject log = (DynamicObject) EntityMetadataCache.getDataEntityType(BOS_EXPORTLOG).createInstance();
        log.set("bizobject", caption);
        log.set("billstatus", "C");
        log.set("exportstatus", "0");
        log.set("createtime", TimeServiceHelper.now());
        log.set("creator", RequestContext.get().getUserId());
        log.set("expttype", exptType);
        log.set("formid", formId);
        log.set("billno", ServiceFactory.getService(ICodeRuleService.class).getNumber(BOS_EXPORTLOG, log, null));
        log.set("id", DBServiceHelper.genGlobalLongId());
        if (StringUtils.isNotBlank(entityNumber)) {
            log.set("sourceObj_id", entityNumber);
        }
        return log;
    }

    /** Saves the log of an export that has ended, with its finish time. */
    public static void saveExportLog(DynamicObject log) {
        log.set("finishtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
