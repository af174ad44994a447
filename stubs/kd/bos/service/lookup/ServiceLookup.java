// Stand-in for the platform: whether an application is deployed (named in the world file's "apps").
package kd.bos.service.lookup;

import kd.bos.entity.AppMetadataCache;

public class ServiceLookup {
    public static boolean hasDeployedAppId(String appNumber) {
        return AppMetadataCache.getAppInfo(appNumber) != null;
    }
}
