/*
 * Records import and export operations through the platform log service. One instance is created
 * eagerly and keeps the ILogService it looks up at construction; callers take it from getInstance
 * and call a createAppLog overload. Overloads given only a form number or a view first work out
 * the business application id, then hand off to the overload that takes that id explicitly, which
 * fills a log record and passes it to the service. Deprecated overloads store plain strings in an
 * AppLogInfo and cut the description to 250 characters, while the newer ones store multi-language
 * bridges in an OpLogAppInfo. OperationEnum pairs each operation code with the name and
 * description bridges that callers pass in.
 */
package kd.bos.form.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class ImportOperationLog {
    /**
     * Built when the class loads, so the service lookup in the constructor runs once and every
     * caller shares one service reference.
     */
    private static ImportOperationLog importOperationLog = new ImportOperationLog();

    /**
     * Assigned only in the constructor; every createAppLog overload writes through it.
     */
    private ILogService service;

    /**
     * Same text as the resource group passed literally to each bridge in OperationEnum and in
     * reBuildAppInfo.
     */
    public static final String BOS_EXPORT = "bos-export";

    /**
     * Private so the static field holds the only instance.
     */
    private ImportOperationLog() {
        service = ServiceFactory.getService(ILogService.class);
    }

    public static ImportOperationLog getInstance() {
        return importOperationLog;
    }

    /**
     * 添加日志数据
     */
    @Deprecated
    public void createAppLog(String bizObjID, String opName, String opDesc) {
        // Here the app id comes from the form number alone; no view or navigation context is
        // consulted, unlike the view-based overload.
        String bizAppId = BizAppServiceHelp.getAppIdByFormNum(bizObjID);
        createAppLog(bizAppId, bizObjID, opName, opDesc);
    }

    @Deprecated
    public void createAppLog(IFormView view, String bizObjID, String opName, String opDesc) {
        // getBizAppId prefers the app named by the view's show parameter and falls back to lookups
        // by form number.
        String bizAppId = getBizAppId(view, bizObjID);
        createAppLog(bizAppId, bizObjID, opName, opDesc);
    }

    /**
     * 添加日志数据
     *
     * @param bizAppId 业务应用id
     * @param bizObjID 主表
     * @param opName   操作名称
     * @param opDesc   操作描述
     */
    @Deprecated
    public void createAppLog(String bizAppId, String bizObjID, String opName, String opDesc) {
        // Plain-string record: name and description are stored exactly as given, apart from the
        // length cap on the description.
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setBizAppID(bizAppId);
        appLogInfo.setBizObjID(bizObjID);
        appLogInfo.setOpName(opName);
        // A 300-character description is stored as its first 250 characters; null or empty text
        // passes through unchanged.
        appLogInfo.setOpDescription(limitLength(opDesc));
        service.addLog(appLogInfo);
    }

    /**
     * 添加日志数据
     */
    public void createAppLog(String bizObjID, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, String... opDescArgs) {
        // Same resolution as the string overload above; only the record type written at the end
        // differs.
        String bizAppId = BizAppServiceHelp.getAppIdByFormNum(bizObjID);
        createAppLog(bizAppId, bizObjID, opNameBridge, opDescBridge, opDescArgs);
    }

    public void createAppLog(IFormView view, String bizObjID, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, String... opDescArgs) {
        String bizAppId = getBizAppId(view, bizObjID);
        createAppLog(bizAppId, bizObjID, opNameBridge, opDescBridge, opDescArgs);
    }

    /**
     * 添加日志数据
     *
     * @param bizAppId 业务应用id
     * @param bizObjID 主表
     */
    public void createAppLog(String bizAppId, String bizObjID, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, String... opDescArgs) {
        // Multi-language record; no length cap is applied to the description here, unlike the
        // string overload.
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setBizAppID(bizAppId);
        appLogInfo.setBizObjID(bizObjID);
        // The operation name is stored under the fixed key importOpLog whatever operation the
        // bridge describes.
        appLogInfo.setOpName("importOpLog", opNameBridge);
        // opDescArgs travel with the description bridge to fill its placeholders, e.g. three
        // values (success count, failure count, file name) for the IMPORT_RESULT text, or one file
        // name for UPLOAD_FILE_SUCCESS.
        appLogInfo.setOpDesc(opDescBridge, opDescArgs);
        service.addLog(appLogInfo);
    }

    /**
     * 以已有操作日志的业务应用和主表为基础，构建新的操作日志
     *
     * @param operateKey  操作标识
     * @param operateName 操作名称
     * @param logInfo     参考的操作日志
     * @return 新的操作日志
     */
    public OpLogAppInfo reBuildAppInfo(String operateKey, LocaleString operateName, AppLogInfo logInfo) {
        // Only the app id and object id are read from logInfo; name and description come from the
        // other arguments. A null operateName or logInfo throws NullPointerException.
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setBizAppID(logInfo.getBizAppID());
        appLogInfo.setBizObjID(logInfo.getBizObjID());

        // The name is recorded with its zh_CN text, while the description below gets the value for
        // the current locale as its format argument.
        appLogInfo.setOpName(operateKey, operateName.getLocaleValue_zh_CN());
        // The resource group is written as a literal equal to BOS_EXPORT.
        appLogInfo.setOpDesc(new MultiLangEnumBridge("点击操作按钮执行成功。", "ExportList_19", "bos-export"),
                operateName.getLocaleValue());
        return appLogInfo;
    }

    /**
     * 获取业务应用ID
     */
    private static String getBizAppId(IFormView view, String entityNumber) {
        // Resolution order: if the show parameter carries no app, look up by form number;
        // otherwise use the cached app's id, and if that is missing or empty, read the entity
        // metadata and take its app id.
        String appId = null;
        // 取导航项的id
        String appNumber = view.getFormShowParameter().getAppId();
        // Blank covers null, empty and whitespace-only values, so any of these skips the cache
        // lookup.
        if (StringUtils.isBlank(appNumber)) {
            appId = BizAppServiceHelp.getAppIdByFormNum(entityNumber);
        } else {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            // The cache may have no entry for the number, leaving appId null so the metadata
            // branch below runs.
            if (null != appInfo) {
                appId = appInfo.getId();
            }
            // Reached both on a cache miss and when the cached app has an empty id.
            if (StringUtils.isEmpty(appId)) {
                // The entity id is found from its number first, since metadata is read by id, not
                // by number.
                String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
                AbstractMetadata abstractMetadata = MetadataDao.readMeta(entityId, MetaCategory.Entity);
                appId = abstractMetadata.getBizappId();
            }

        }
        return appId;
    }

    /**
     * Caps text at 250 characters by keeping the leading part; shorter, null and empty text is
     * returned as is.
     */
    private static String limitLength(String desc) {
        if (kd.bos.util.StringUtils.isNotEmpty(desc) && desc.length() > 250) {
            desc = desc.substring(0, 250);
        }
        return desc;
    }

    /**
     * Each constant carries a numeric type plus bridges for the operation name and a description
     * format. Callers pick a constant and pass its bridges to createAppLog. Codes do not follow
     * declaration order, so code values are not the same as ordinals.
     */
    public enum OperationEnum {
        IMPORT_SUCCESS(1, new MultiLangEnumBridge("导入", "ImportOperationLog_1", "bos-export"), new MultiLangEnumBridge("导入执行成功", "ImportOperationLog_2", "bos-export")),
        IMPORT_FAIL(2, new MultiLangEnumBridge("导入", "ImportOperationLog_1", "bos-export"), new MultiLangEnumBridge("导入执行失败", "ImportOperationLog_3", "bos-export")),
        /**
         * Texts with a single %s take one argument, the file name shown between the quotes.
         */
        UPLOAD_FILE_SUCCESS(3, new MultiLangEnumBridge("上传文件", "ImportOperationLog_4", "bos-export"), new MultiLangEnumBridge("上传文件“%s”成功", "ImportOperationLog_5", "bos-export")),
        UPLOAD_FILE_FAIL(4, new MultiLangEnumBridge("上传文件", "ImportOperationLog_4", "bos-export"), new MultiLangEnumBridge("上传文件“%s”失败", "ImportOperationLog_6", "bos-export")),
        IMPORT_START_SUCCESS(5, new MultiLangEnumBridge("开始导入", "ImportOperationLog_7", "bos-export"), new MultiLangEnumBridge("开始导入执行成功", "ImportOperationLog_8", "bos-export")),
        IMPORT_START_FAIL(6, new MultiLangEnumBridge("开始导入", "ImportOperationLog_7", "bos-export"), new MultiLangEnumBridge("开始导入执行失败", "ImportOperationLog_9", "bos-export")),

        EXPORT_LIST_SUCCESS(7, new MultiLangEnumBridge("按列表导出", "ImportOperationLog_10", "bos-export"), new MultiLangEnumBridge("按列表导出执行成功", "ImportOperationLog_11", "bos-export")),
        EXPORT_LIST_FAIL(8, new MultiLangEnumBridge("按列表导出", "ImportOperationLog_10", "bos-export"), new MultiLangEnumBridge("按列表导出执行失败", "ImportOperationLog_12", "bos-export")),
        /**
         * Code 34 is declared among codes 7 to 8; its format takes a record count then a file
         * name, in positional order.
         */
        EXPORT_LIST_RESULT(34, new MultiLangEnumBridge("按列表导出", "ImportOperationLog_10", "bos-export"), new MultiLangEnumBridge("按列表导出数据成功%1$s条，文件名：%2$s", "ImportOperationLog_32", "bos-export")),

        EXPORT_BY_IMPORT_TEMPLATE_SUCCESS(9, new MultiLangEnumBridge("按导入模版导出", "ImportOperationLog_13", "bos-export"), new MultiLangEnumBridge("按导入模版导出执行成功", "ImportOperationLog_14", "bos-export")),
        EXPORT_BY_IMPORT_TEMPLATE_FAIL(10, new MultiLangEnumBridge("按导入模版导出", "ImportOperationLog_13", "bos-export"), new MultiLangEnumBridge("按导入模版导出执行失败", "ImportOperationLog_15", "bos-export")),
        /**
         * Same two-argument pattern as EXPORT_LIST_RESULT: count first, file name second.
         */
        EXPORT_BY_IMPORT_TEMPLATE_RESULT(35, new MultiLangEnumBridge("按导入模版导出", "ImportOperationLog_13", "bos-export"), new MultiLangEnumBridge("按导入模板导出数据成功%1$s条，文件名：%2$s", "ImportOperationLog_58", "bos-export")),
        EXPORT_BY_EXPORT_TEMPLATE_SUCCESS(11, new MultiLangEnumBridge("按导出模版导出", "ImportOperationLog_16", "bos-export"), new MultiLangEnumBridge("按导出模版导出执行成功", "ImportOperationLog_17", "bos-export")),
        EXPORT_BY_EXPORT_TEMPLATE_FAIL(12, new MultiLangEnumBridge("按导出模版导出", "ImportOperationLog_16", "bos-export"), new MultiLangEnumBridge("按导出模版导出执行失败", "ImportOperationLog_18", "bos-export")),
        EXPORT_BY_EXPORT_TEMPLATE_RESULT(36, new MultiLangEnumBridge("按导出模版导出", "ImportOperationLog_16", "bos-export"), new MultiLangEnumBridge("按导出模板导出数据成功%1$s条，文件名：%2$s", "ImportOperationLog_33", "bos-export")),

        /**
         * From here the SUCCESS and FAIL pairs share one name bridge and differ only in code and
         * description.
         */
        VIEW_IMPORT_RESULT_SUCCESS(13, new MultiLangEnumBridge("查看导入结果", "ImportOperationLog_19", "bos-export"), new MultiLangEnumBridge("查看导入结果执行成功", "ImportOperationLog_34", "bos-export")),
        VIEW_IMPORT_RESULT_FAIL(14, new MultiLangEnumBridge("查看导入结果", "ImportOperationLog_19", "bos-export"), new MultiLangEnumBridge("查看导入结果执行失败", "ImportOperationLog_35", "bos-export")),

        VIEW_EXPORT_RESULT_SUCCESS(15, new MultiLangEnumBridge("查看导出结果", "ImportOperationLog_20", "bos-export"), new MultiLangEnumBridge("查看导出结果执行成功", "ImportOperationLog_36", "bos-export")),
        VIEW_EXPORT_RESULT_FAIL(16, new MultiLangEnumBridge("查看导出结果", "ImportOperationLog_20", "bos-export"), new MultiLangEnumBridge("查看导出结果执行失败", "ImportOperationLog_37", "bos-export")),
        DOWNLOAD_FROM_VIEW_EXPORT_RESULT_SUCCESS(17, new MultiLangEnumBridge("下载", "ImportOperationLog_21", "bos-export"), new MultiLangEnumBridge("在查看导出结果页面，下载“%s”成功", "ImportOperationLog_38", "bos-export")),
        DOWNLOAD_FROM_VIEW_EXPORT_RESULT_FAIL(18, new MultiLangEnumBridge("下载", "ImportOperationLog_21", "bos-export"), new MultiLangEnumBridge("在查看导出结果页面，下载“%s”失败", "ImportOperationLog_39", "bos-export")),
        DOWNLOAD_IMPORT_FILE_FROM_VIEW_IMPORT_RESULT_SUCCESS(19, new MultiLangEnumBridge("下载导入文件", "ImportOperationLog_22", "bos-export"), new MultiLangEnumBridge("在查看导入结果页面，下载导入文件”%s“成功", "ImportOperationLog_40", "bos-export")),
        DOWNLOAD_IMPORT_FILE_FROM_VIEW_IMPORT_RESULT_FAIL(20, new MultiLangEnumBridge("下载导入文件", "ImportOperationLog_22", "bos-export"), new MultiLangEnumBridge("在查看导入结果页面，下载导入文件”%s“失败", "ImportOperationLog_41", "bos-export")),

        DOWNLOAD_EXPORT_FILE_FROM_VIEW_EXPORT_RESULT_SUCCESS(21, new MultiLangEnumBridge("下载导出文件", "ImportOperationLog_23", "bos-export"), new MultiLangEnumBridge("在查看导出结果页面，下载导出文件”%s“成功", "ImportOperationLog_42", "bos-export")),
        DOWNLOAD_EXPORT_FILE_FROM_VIEW_EXPORT_RESULT_FAIL(22, new MultiLangEnumBridge("下载导出文件", "ImportOperationLog_23", "bos-export"), new MultiLangEnumBridge("在查看导出结果页面，下载导出文件”%s“失败", "ImportOperationLog_43", "bos-export")),

        EXPORT_ERROR_DATA_FROM_VIEW_EXPORT_RESULT_SUCCESS(23, new MultiLangEnumBridge("导出错误数据", "ImportOperationLog_24", "bos-export"), new MultiLangEnumBridge("在查看导入结果页面，导出错误数据”%s“成功", "ImportOperationLog_44", "bos-export")),
        EXPORT_ERROR_DATA_FROM_VIEW_EXPORT_RESULT_FAIL(24, new MultiLangEnumBridge("导出错误数据", "ImportOperationLog_24", "bos-export"), new MultiLangEnumBridge("在查看导入结果页面，导出错误数据”%s“失败", "ImportOperationLog_45", "bos-export")),

        /**
         * These describe actions inside the abort dialog of an import, unlike the result-page
         * entries above.
         */
        EXPORT_ERROR_DATA_FROM_IMPORT_STOP_SUCCESS(25, new MultiLangEnumBridge("导出Excel错误数据", "ImportOperationLog_25", "bos-export"), new MultiLangEnumBridge("在导入中止弹窗中，导出Excel错误数据”%s“成功", "ImportOperationLog_46", "bos-export")),
        EXPORT_ERROR_DATA_FROM_IMPORT_STOP_FAIL(26, new MultiLangEnumBridge("导出Excel错误数据", "ImportOperationLog_25", "bos-export"), new MultiLangEnumBridge("在导入中止弹窗中，导出Excel错误数据”%s“失败", "ImportOperationLog_47", "bos-export")),

        VIEW_IMPORT_RESULT_FROM_IMPORT_STOP_SUCCESS(27, new MultiLangEnumBridge("查看导入结果", "ImportOperationLog_26", "bos-export"), new MultiLangEnumBridge("在导入中止弹窗中，查看导入结果执行成功", "ImportOperationLog_48", "bos-export")),
        VIEW_IMPORT_RESULT_FROM_IMPORT_STOP_FAIL(28, new MultiLangEnumBridge("查看导入结果", "ImportOperationLog_26", "bos-export"), new MultiLangEnumBridge("在导入中止弹窗中，查看导入结果执行失败", "ImportOperationLog_49", "bos-export")),

        IMPORT_AGAIN_FROMIMPORT_STOP_SUCCESS(29, new MultiLangEnumBridge("继续导入", "ImportOperationLog_27", "bos-export"), new MultiLangEnumBridge("继续导入成功", "ImportOperationLog_50", "bos-export")),
        IMPORT_AGAIN_FROMIMPORT_STOP_FAIL(30, new MultiLangEnumBridge("继续导入", "ImportOperationLog_27", "bos-export"), new MultiLangEnumBridge("继续导入失败", "ImportOperationLog_51", "bos-export")),

        /**
         * Codes 31, 32 and 33 carry identical bridges; only the type code tells them apart. The
         * format expects success count, failure count and file name.
         */
        IMPORT_RESULT_SUCCESS(31, new MultiLangEnumBridge("导入完成", "ImportOperationLog_28", "bos-export"), new MultiLangEnumBridge("导入数据成功%1$s条，失败%2$s条，文件名：%3$s", "ImportOperationLog_52", "bos-export")),
        IMPORT_RESULT_FAIL(32, new MultiLangEnumBridge("导入完成", "ImportOperationLog_28", "bos-export"), new MultiLangEnumBridge("导入数据成功%1$s条，失败%2$s条，文件名：%3$s", "ImportOperationLog_52", "bos-export")),
        IMPORT_RESULT(33, new MultiLangEnumBridge("导入完成", "ImportOperationLog_28", "bos-export"), new MultiLangEnumBridge("导入数据成功%1$s条，失败%2$s条，文件名：%3$s", "ImportOperationLog_52", "bos-export")),
        /**
         * Description has no placeholders, so no arguments are needed.
         */
        IMPORT_NOPERMISSION_FAIL(37, new MultiLangEnumBridge("开始导入", "ImportOperationLog_7", "bos-export"), new MultiLangEnumBridge("导入失败，操作员没有导入权限", "ImportOperationLog_53", "bos-export")),

        DOWNLOAD_CLICK_SUCCESS(38, new MultiLangEnumBridge("立即下载", "ImportOperationLog_30", "bos-export"), new MultiLangEnumBridge("立即下载执行成功", "ImportOperationLog_54", "bos-export")),
        DOWNLOAD_CLICK_FAIL(39, new MultiLangEnumBridge("立即下载", "ImportOperationLog_30", "bos-export"), new MultiLangEnumBridge("立即下载执行失败", "ImportOperationLog_55", "bos-export")),
        /**
         * Codes 40 to 43 have no paired FAIL constants; each logs only the successful action.
         */
        EXPORT_SUSPEND(40, new MultiLangEnumBridge("导出终止", "ImportOperationLog_31", "bos-export"), new MultiLangEnumBridge("导出终止成功", "ImportOperationLog_56", "bos-export")),
        IMPORT_SUSPEND(41, new MultiLangEnumBridge("导入终止", "ImportOperationLog_59", "bos-export"), new MultiLangEnumBridge("导入终止成功", "ImportOperationLog_57", "bos-export")),
        IMPORT_RESULT_VIEW(42, new MultiLangEnumBridge("查看导入结果", "ImportOperationLog_60", "bos-export"), new MultiLangEnumBridge("查看导入结果成功", "ImportOperationLog_61", "bos-export")),
        EXPORT_RESULT_VIEW(43, new MultiLangEnumBridge("查看导出结果", "ImportOperationLog_62", "bos-export"), new MultiLangEnumBridge("查看导出结果成功", "ImportOperationLog_63", "bos-export"));

        /**
         * Fixed per constant; the enum itself never reads it.
         */
        private int type;
        private MultiLangEnumBridge opNameBridge;
        private MultiLangEnumBridge opDescFormatBridge;

        /**
         * Bridges are built once per constant when the enum loads and are shared by every log call
         * that uses them.
         */
        OperationEnum(int type, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescFormatBridge) {
            this.type = type;
            this.opNameBridge = opNameBridge;
            this.opDescFormatBridge = opDescFormatBridge;
        }

        /**
         * Returns the name text loaded at call time, losing the multi-language bridge;
         * getOpNameBridge keeps it for OpLogAppInfo.
         */
        @Deprecated
        public String getOpName() {
            return opNameBridge.loadKDString();
        }

        @Deprecated
        public String getOpDescFormat() {
            // The returned text still contains its placeholders; the caller must format it with
            // the right number of arguments.
            return opDescFormatBridge.loadKDString();
        }

        /**
         * This is the value the bridge-based createAppLog overloads expect for opNameBridge.
         */
        public MultiLangEnumBridge getOpNameBridge() {
            return opNameBridge;
        }

        /**
         * Pass this together with the format arguments as opDescBridge and opDescArgs.
         */
        public MultiLangEnumBridge getOpDescFormatBridge() {
            return opDescFormatBridge;
        }
    }
}
