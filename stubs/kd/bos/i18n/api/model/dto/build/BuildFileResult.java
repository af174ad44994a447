// Stand-in for the platform: the result of a build.
package kd.bos.i18n.api.model.dto.build;

import kd.bos.i18n.api.model.dto.ExecuteFileResult;

public class BuildFileResult extends ExecuteFileResult {
    private BuildFileEntity buildFileEntity;

    public BuildFileEntity getBuildFileEntity() {
        return buildFileEntity;
    }

    public void setBuildFileEntity(BuildFileEntity buildFileEntity) {
        this.buildFileEntity = buildFileEntity;
    }
}
