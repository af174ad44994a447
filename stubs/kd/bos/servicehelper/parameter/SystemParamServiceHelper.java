// Stand-in for the platform: system parameters; the public and custom ones are those ParameterReader holds
// (the world file's parameters.public and parameters.custom).
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.param.ParameterReader;

public class SystemParamServiceHelper {
    public static Object loadPublicParameterFromCache(String key) {
        return ParameterReader.loadPublicParameterFromCache().get(key);
    }

    /** The custom parameters asked for (all when the param names none). */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> values = ParameterReader.loadCustomParameters();
        if (!param.getSearchKeys().isEmpty()) {
            values.keySet().retainAll(param.getSearchKeys());
        }
        return values;
    }

    /** The public parameter "showstacktrace": error messages show the stack trace. */
    public static boolean isShowStackTrace() {
        return Boolean.parseBoolean(String.valueOf(loadPublicParameterFromCache("showstacktrace")));
    }
}
