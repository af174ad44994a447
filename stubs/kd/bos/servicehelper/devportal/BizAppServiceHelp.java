// Stand-in for the platform: the application of a form: its entity's app, by id from the world file's "apps" (else
// the app number itself); none for no form.
package kd.bos.servicehelper.devportal;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;

public class BizAppServiceHelp {
    public static String getAppIdByFormNum(String formNumber) {
        String app = formNumber == null ? null : EntityMetadataCache.getDataEntityType(formNumber).getAppId();
        AppInfo info = app == null ? null : AppMetadataCache.getAppInfo(app);
        return info == null ? app : info.getId();
    }
}
