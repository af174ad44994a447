// Stand-in for the platform: the privacy center; the world file's "privacy" (entity -> field -> [characters kept at
// the start, characters kept at the end]) names the fields masked in every scene; the rest of a value becomes '*'.
package kd.bos.servicehelper.privacy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class PrivacyCenterServiceHelper {
    private static JSONObject privacy = new JSONObject();

    /** Host hook: the runner hands in the world file's privacy settings. */
    public static void setPrivacy(JSONObject settings) {
        privacy = settings;
    }

    /** The masking rule of the property ([kept at start, kept at end]), or null. */
    public static JSONArray getRule(String entityNumber, String field) {
        JSONObject fields = privacy.getJSONObject(entityNumber);
        return fields == null ? null : fields.getJSONArray(field);
    }

    private static JSONArray rule(IDataEntityProperty prop) {
        if (prop == null) {
            return null;
        }
        IDataEntityType main = prop.getParent();
        while (main != null && main.getParent() != null) {
            main = main.getParent();
        }
        return main == null ? null : getRule(main.getName(), prop.getName());
    }

    public static boolean isDesensitizeField(IDataEntityProperty prop, String lang, String scene, DynamicObject row) {
        return rule(prop) != null;
    }

    public static Object getDesensitizeValue(IDataEntityProperty prop, String lang, String scene, DynamicObject row, Object value) {
        JSONArray rule = rule(prop);
        if (rule == null || value == null) {
            return value;
        }
        String text = value.toString();
        int start = Math.min(rule.getIntValue(0), text.length());
        int end = Math.max(start, text.length() - rule.getIntValue(1));
        return text.substring(0, start) + "*".repeat(end - start) + text.substring(end);
    }
}
