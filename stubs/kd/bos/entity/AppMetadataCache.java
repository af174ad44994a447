// Stand-in for the platform: the applications by number (the world file's "apps": number -> id).
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class AppMetadataCache {
    private static final Map<String, AppInfo> APPS = new HashMap<>();

    /** Host hook: the runner sets the applications of the world. */
    public static void setApps(Map<String, String> idsByNumber) {
        APPS.clear();
        idsByNumber.forEach((number, id) -> APPS.put(number, new AppInfo(id)));
    }

    public static AppInfo getAppInfo(String number) {
        return APPS.get(number);
    }
}
