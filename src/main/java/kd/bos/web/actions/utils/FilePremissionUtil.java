package kd.bos.web.actions.utils;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Checks the file rights of the current user.
 */
public class FilePremissionUtil {

    /** The permission item "preview images". */
    private static final String PREVIEW_IMAGE = "previewimage";

    private FilePremissionUtil() {
    }

    /** Blank when the user may preview the entity's images, else the reason. */
    public static String checkImagePermission(String entityNumber) {
        Boolean granted = PermissionServiceHelper.checkMultiPermItemInfos(RequestContext.get().getCurrUserId(), entityNumber,
                Collections.singleton(PREVIEW_IMAGE)).get(PREVIEW_IMAGE);
        return Boolean.TRUE.equals(granted) ? "" : ResManager.loadKDString("无预览图片权限。", "FilePremissionUtil_0", "bos-export");
    }
}
