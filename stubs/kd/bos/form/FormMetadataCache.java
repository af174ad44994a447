// Stand-in for the platform: form metadata in the plain JSON format (README "Metadata format") read from the module's
// resources (metadata/form/<form id>.json) and from the world file's "forms", which win.
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

public class FormMetadataCache {

    private static final Map<String, JSONObject> WORLD_FORMS = new ConcurrentHashMap<>();

    /** Host hook: the runner hands in the world file's forms. */
    public static void setWorldForms(JSONObject forms) {
        WORLD_FORMS.clear();
        if (forms != null) {
            forms.forEach((id, def) -> WORLD_FORMS.put(id, (JSONObject) def));
        }
    }

    /** The form's metadata as written (world file or resource), or null. */
    public static JSONObject definition(String formId) {
        return formId == null ? null : WORLD_FORMS.containsKey(formId) ? WORLD_FORMS.get(formId) : resource(formId);
    }

    /** The form's metadata, or null when neither the world file nor the resources hold it. */
    public static FormConfig getFormConfig(String formId) {
        JSONObject def = definition(formId);
        if (def == null) {
            return null;
        }
        List<String> plugins = new ArrayList<>();
        JSONArray pluginDefs = def.getJSONArray("plugins");
        if (pluginDefs != null) {
            pluginDefs.forEach(p -> plugins.add(p.toString()));
        }
        Map<String, String> controls = new LinkedHashMap<>();
        Map<String, Map<String, Object>> controlOptions = new LinkedHashMap<>();
        JSONObject controlDefs = def.getJSONObject("controls");
        if (controlDefs != null) {
            controlDefs.forEach((key, type) -> {
                if (type instanceof JSONObject) {
                    Map<String, Object> options = new LinkedHashMap<>((JSONObject) type);
                    controls.put(key, options.remove("type").toString());
                    controlOptions.put(key, options);
                } else {
                    controls.put(key, type.toString());
                }
            });
        }
        String caption = def.getString("caption");
        return new FormConfig(def.getString("entity"), new LocaleString(caption == null ? formId : caption), plugins, controls,
                controlOptions);
    }

    private static JSONObject resource(String formId) {
        try (InputStream in = FormMetadataCache.class.getResourceAsStream("/metadata/form/" + formId + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
