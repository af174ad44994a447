// Stand-in for the platform: the application of a form: its entity's app number (metadata "app") resolved to the
// app id through AppMetadataCache (the world file's "apps"); null when the world names no such app.
package kd.bos.servicehelper.devportal;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;

public class BizAppServiceHelp {
    public static String getAppIdByFormNum(String formNum) {
        AppInfo app = AppMetadataCache.getAppInfo(EntityMetadataCache.getDataEntityType(formNum).getAppId());
        return app == null ? null : app.getId();
    }
}
