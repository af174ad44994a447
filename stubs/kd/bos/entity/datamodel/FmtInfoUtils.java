// Stand-in for the platform: whether quantities take the material's precision (public parameter "applymaterialprecision").
package kd.bos.entity.datamodel;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class FmtInfoUtils {
    public static boolean applyMaterialPrecision() {
        return Boolean.parseBoolean(String.valueOf(SystemParamServiceHelper.loadPublicParameterFromCache("applymaterialprecision")));
    }
}
