// Stand-in for the platform: what the pipeline asks to build (the language).
package kd.bos.i18n.api.model.dto.build;

public class BuildProcessParam {
    private String lang;

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
