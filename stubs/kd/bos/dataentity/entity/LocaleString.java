// Stand-in for the platform: a multilingual text; the current language's text falls back to zh_CN, then to any text.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import kd.bos.lang.Lang;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
    public LocaleString() {
    }

    public LocaleString(String value) {
        put(Lang.get().toString(), value);
    }

    public LocaleString(String lcid, String value) {
        put(lcid, value);
    }

    public String getLocaleValue() {
        String v = get(Lang.get().toString());
        if (v == null || v.isEmpty()) {
            v = get(Lang.zh_CN.toString());
        }
        if (v == null || v.isEmpty()) {
            v = values().stream().filter(s -> s != null && !s.isEmpty()).findFirst().orElse(null);
        }
        return v;
    }

    public String getLocaleValue_zh_CN() {
        return get(Lang.zh_CN.toString());
    }

    public void setLocaleValue(String value) {
        put(Lang.get().toString(), value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
