// Stand-in for the platform: the metadata of a field, described to the client with its edit control.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class Field {

    protected final Map<String, Object> editor = new LinkedHashMap<>();

    public void setId(String id) {
        editor.put("id", id);
    }

    public void setKey(String key) {
        editor.put("key", key);
    }

    public void setName(LocaleString name) {
        editor.put("name", name.getLocaleValue());
    }

    public Map<String, Object> createEditor() {
        return editor;
    }
}
