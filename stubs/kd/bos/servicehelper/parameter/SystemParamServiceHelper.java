// Stand-in for the platform: system parameters; the public ones are those ParameterReader holds (the world file's parameters.public).
package kd.bos.servicehelper.parameter;

import kd.bos.param.ParameterReader;

public class SystemParamServiceHelper {
    public static Object loadPublicParameterFromCache(String key) {
        return ParameterReader.loadPublicParameterFromCache().get(key);
    }

    /** The public parameter "showstacktrace": error messages show the stack trace. */
    public static boolean isShowStackTrace() {
        return Boolean.parseBoolean(String.valueOf(loadPublicParameterFromCache("showstacktrace")));
    }
}
