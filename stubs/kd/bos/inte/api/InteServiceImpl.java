// Stand-in for the platform: the enabled languages are the world file's "languages" ({number, name, default}).
package kd.bos.inte.api;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class InteServiceImpl implements IInteService {

    private static final List<EnabledLang> LANGUAGES = new ArrayList<>();

    /** Host hook: the runner hands in the world file's languages. */
    public static synchronized void setLanguages(JSONArray languages) {
        LANGUAGES.clear();
        if (languages != null) {
            for (Object def : languages) {
                JSONObject lang = (JSONObject) def;
                EnabledLang enabled = new EnabledLang();
                enabled.number = lang.getString("number");
                enabled.name = lang.getString("name");
                enabled.isDefault = lang.getBooleanValue("default");
                LANGUAGES.add(enabled);
            }
        }
    }

    @Override
    public synchronized List<EnabledLang> getMultiLangEnabledLang() {
        return new ArrayList<>(LANGUAGES);
    }
}
