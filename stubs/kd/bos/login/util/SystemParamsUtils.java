// Stand-in for the platform: one custom system parameter (the world file's parameters.custom).
package kd.bos.login.util;

import kd.bos.param.ParameterReader;

public class SystemParamsUtils {
    public static String getCustomParam(String key) {
        return ParameterReader.loadCustomParameters().get(key);
    }
}
