// Stand-in for the platform: a user's saved settings by key (the world file's "userSettings": user -> key -> JSON).
package kd.bos.servicehelper.user;

import com.alibaba.fastjson.JSONObject;

public class UserConfigServiceHelper {
    private static JSONObject settings = new JSONObject();

    /** Host hook: the runner hands in the world file's user settings. */
    public static void setSettings(JSONObject userSettings) {
        settings = userSettings;
    }

    public static String getSetting(long userId, String key) {
        JSONObject user = settings.getJSONObject(String.valueOf(userId));
        Object value = user == null || key == null ? null : user.get(key);
        return value == null ? null : value instanceof String ? (String) value : JSONObject.toJSONString(value);
    }
}
