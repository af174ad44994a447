package kd.bos.web.actions.utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Checks the file rights of the current user.
 */
public class FilePremissionUtil {

    /** The permission item "preview images". */
    private static final String PREVIEW_IMAGE = "previewimage";

    private FilePremissionUtil() {
    }

    /** Whether the user holds the permission item of each download param (a param naming none asks for nothing). */
    public static boolean hasEntityPermission(List<Map<String, Object>> permissionParams) {
        for (Map<String, Object> param : permissionParams) {
            String permItemId = (String) param.get("permItemId");
            if (permItemId != null && !PermissionServiceHelper.checkMultiPermItemInfos(RequestContext.get().getCurrUserId(),
                    (String) param.get("entityNum"), Collections.singleton(permItemId)).get(permItemId)) {
                return false;
            }
        }
        return true;
    }

    /** The message that the user lacks the named right on the entity. */
    public static String genNoPermissionTips(String entityId, String permItemName) {
        return String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限。", "FilePremissionUtil_1", "bos-export"),
                EntityMetadataCache.getDataEntityType(entityId).getDisplayName().getLocaleValue(), permItemName);
    }

    /** Blank when the user may preview the entity's images, else the reason. */
    public static String checkImagePermission(String entityNumber) {
        Boolean granted = PermissionServiceHelper.checkMultiPermItemInfos(RequestContext.get().getCurrUserId(), entityNumber,
                Collections.singleton(PREVIEW_IMAGE)).get(PREVIEW_IMAGE);
        return Boolean.TRUE.equals(granted) ? "" : ResManager.loadKDString("无预览图片权限。", "FilePremissionUtil_0", "bos-export");
    }
}
