// Stand-in for the platform: a translated word: language, key and text.
package kd.bos.i18n.api.model.dto.apply;

public class ApplyWordEntity {
    private String lang;
    private String wordKey;
    private String langText;

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getWordKey() {
        return wordKey;
    }

    public void setWordKey(String wordKey) {
        this.wordKey = wordKey;
    }

    public String getLangText() {
        return langText;
    }

    public void setLangText(String langText) {
        this.langText = langText;
    }
}
