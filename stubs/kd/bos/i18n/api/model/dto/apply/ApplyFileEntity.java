// Stand-in for the platform: a translated file: the version it was translated from and its words.
package kd.bos.i18n.api.model.dto.apply;

import java.util.List;

import kd.bos.i18n.api.model.dto.ExecuteFileEntity;

public class ApplyFileEntity extends ExecuteFileEntity {
    private String transFileVersion;
    private List<ApplyWordEntity> applyWordEntities;

    public String getTransFileVersion() {
        return transFileVersion;
    }

    public void setTransFileVersion(String transFileVersion) {
        this.transFileVersion = transFileVersion;
    }

    public List<ApplyWordEntity> getApplyWordEntities() {
        return applyWordEntities;
    }

    public void setApplyWordEntities(List<ApplyWordEntity> applyWordEntities) {
        this.applyWordEntities = applyWordEntities;
    }
}
