// Stand-in for the platform: the result of extracting one file.
package kd.bos.i18n.api.model.dto.extract;

import kd.bos.i18n.api.model.dto.ExecuteFileResult;

public class ExtractFileResult extends ExecuteFileResult {
    private String modifierStatus;
    private ExtractFileEntity extractFileEntity;

    public String getModifierStatus() {
        return modifierStatus;
    }

    public void setModifierStatus(String modifierStatus) {
        this.modifierStatus = modifierStatus;
    }

    public ExtractFileEntity getExtractFileEntity() {
        return extractFileEntity;
    }

    public void setExtractFileEntity(ExtractFileEntity extractFileEntity) {
        this.extractFileEntity = extractFileEntity;
    }
}
