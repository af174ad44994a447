// Stand-in for the platform: an extracted word: its key and its text per language.
package kd.bos.i18n.api.model.dto.extract;

import java.util.Map;

public class ExtractWordEntity {
    private String wordKey;
    private Map<String, String> langText;

    public String getWordKey() {
        return wordKey;
    }

    public void setWordKey(String wordKey) {
        this.wordKey = wordKey;
    }

    public Map<String, String> getLangText() {
        return langText;
    }

    public void setLangText(Map<String, String> langText) {
        this.langText = langText;
    }
}
