// Stand-in for the platform: a built file (name, package path, content).
package kd.bos.i18n.api.model.dto.build;

import kd.bos.i18n.api.model.dto.ExecuteFileEntity;

public class BuildFileEntity extends ExecuteFileEntity {
    private String name;
    private String packagePath;
    private String content;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackagePath() {
        return packagePath;
    }

    public void setPackagePath(String packagePath) {
        this.packagePath = packagePath;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
