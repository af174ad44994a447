package kd.bos.svc.util;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Helpers of the import/export log pages opened from the log menu, where files and logs can be deleted.
 */
public class ImportLogDeleteFileUtil {
    private static final String BOS_EXPORT = "bos-export";

    private ImportLogDeleteFileUtil() {
    }

    /** Whether the page was opened from the log menu (custom param isfromlogmenu is the text "true"). */
    public static boolean isFromLogMenu(FormShowParameter parameter) {
        return StringUtils.equals("true", (String) parameter.getCustomParam("isfromlogmenu"));
    }

    /** Whether files may be deleted from the log pages: the system property import.candeletefile (default false). */
    public static boolean isCanDeleteFile() {
        return Boolean.parseBoolean(System.getProperty("import.candeletefile", "false"));
    }

    /** Whether the current user holds the delete permission item on the log form. */
    public static boolean checkDeletePermission(String appId, String formId, String permItemId) {
        return PermissionServiceHelper.checkMultiPermItemInfos(RequestContext.get().getCurrUserId(), formId,
                Collections.singleton(permItemId)).get(permItemId);
    }

    public static String getNoDeletePermissionMsg(String formId) {
        return String.format(ResManager.loadKDString("无“%s”的“删除”操作的功能权限。", "ImportLogDeleteFileUtil_0", BOS_EXPORT),
                EntityMetadataCache.getDataEntityType(formId).getDisplayName().getLocaleValue());
    }

    /** The download url with the form and the app it was opened from, as the export's own download urls carry them. */
    public static String wrapUrl(FormShowParameter parameter, String url) {
        return url + "&fId=" + parameter.getFormId() + "&appId=" + (parameter.getAppId() == null ? "" : parameter.getAppId());
    }

    /** The app id of the app the page was opened from (number or id), else the form's own app. */
    public static String getBizAppId(String appId, String formId) {
        if (StringUtils.isBlank(appId)) {
            return BizAppServiceHelp.getAppIdByFormNum(formId);
        }
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        return app == null ? appId : app.getId();
    }

    public static void createAppLog(String formId, String bizAppId, MultiLangEnumBridge opName, MultiLangEnumBridge opDesc, String[] args) {
        ImportOperationLog.getInstance().createAppLog(bizAppId, formId, opName, opDesc, args);
    }
}
