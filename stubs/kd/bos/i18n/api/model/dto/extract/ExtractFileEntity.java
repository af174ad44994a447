// Stand-in for the platform: an extracted file (owner, version) with its words.
package kd.bos.i18n.api.model.dto.extract;

import java.util.List;

import kd.bos.i18n.api.model.dto.ExecuteFileEntity;

public class ExtractFileEntity extends ExecuteFileEntity {
    private String fileIsv;
    private String fileVersion;
    private List<ExtractWordEntity> extractWordEntities;

    public String getFileIsv() {
        return fileIsv;
    }

    public void setFileIsv(String fileIsv) {
        this.fileIsv = fileIsv;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public void setFileVersion(String fileVersion) {
        this.fileVersion = fileVersion;
    }

    public List<ExtractWordEntity> getExtractWordEntities() {
        return extractWordEntities;
    }

    public void setExtractWordEntities(List<ExtractWordEntity> extractWordEntities) {
        this.extractWordEntities = extractWordEntities;
    }
}
