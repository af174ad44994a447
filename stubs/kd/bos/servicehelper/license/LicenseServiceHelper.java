// Stand-in for the platform: the licence mode of the tenant (public parameter "licensemode", 0 when not set).
package kd.bos.servicehelper.license;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class LicenseServiceHelper {
    public static int getModeType() {
        Object mode = SystemParamServiceHelper.loadPublicParameterFromCache("licensemode");
        return mode == null ? 0 : Integer.parseInt(mode.toString());
    }
}
