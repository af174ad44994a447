// Stand-in for the platform: the translations the pipeline hands back for one language.
package kd.bos.i18n.api.model.dto.apply;

import java.util.List;

public class ApplyProcessParam {
    private String lang;
    private List<ApplyFileEntity> applyFileEntities;

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public List<ApplyFileEntity> getApplyFileEntities() {
        return applyFileEntities;
    }

    public void setApplyFileEntities(List<ApplyFileEntity> applyFileEntities) {
        this.applyFileEntities = applyFileEntities;
    }
}
