// Stand-in for the platform: system parameters; the public ones come from the world file's parameters.public.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

public class SystemParamServiceHelper {
    private static final Map<String, Object> PUBLIC_PARAMETERS = new HashMap<>();

    /** Host hook: the runner sets the public parameters of the world. */
    public static void setPublicParameters(Map<String, Object> parameters) {
        PUBLIC_PARAMETERS.clear();
        PUBLIC_PARAMETERS.putAll(parameters);
    }

    public static Object loadPublicParameterFromCache(String key) {
        return PUBLIC_PARAMETERS.get(key);
    }

    /** The public parameter "showstacktrace": error messages show the stack trace. */
    public static boolean isShowStackTrace() {
        return Boolean.parseBoolean(String.valueOf(PUBLIC_PARAMETERS.get("showstacktrace")));
    }
}
