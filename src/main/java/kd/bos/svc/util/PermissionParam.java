package kd.bos.svc.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Platform parameters of import and export.
 */
public class PermissionParam {
    /**
     * Whether the public parameter "clearimpexpfiles" turns on the clearing of old import/export files.
     */
    public static boolean isClearImpExpFiles() {
        Object value = SystemParamServiceHelper.loadPublicParameterFromCache("clearimpexpfiles");
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
