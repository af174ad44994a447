// Stand-in for the platform: the users' saved settings (e.g. an entry grid's column layout: cs, cwg), as JSON text by user and setting key, from the world file's "userSettings".
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class UserConfigServiceHelper {

    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    /** Host hook: the runner hands in the world file's settings (user id -> setting key -> setting). */
    public static void setWorldSettings(JSONObject settings) {
        SETTINGS.clear();
        settings.forEach((user, byKey) -> ((JSONObject) byKey).forEach((key, setting) ->
                SETTINGS.put(user + "/" + key, setting instanceof String ? (String) setting : JSON.toJSONString(setting))));
    }

    /** The setting as JSON text, or null when the user saved none under the key. */
    public static String getSetting(long userId, String settingKey) {
        return SETTINGS.get(userId + "/" + settingKey);
    }
}
