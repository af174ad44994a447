// Stand-in for the platform: whether exchange rates take their own precision (public parameter "exrateprecision").
package kd.bos.form.field;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ExRateConfigUtil {
    public static boolean isEnableExRatePrecisionControl() {
        return Boolean.parseBoolean(String.valueOf(SystemParamServiceHelper.loadPublicParameterFromCache("exrateprecision")));
    }
}
