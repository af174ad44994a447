// Stand-in for the platform: a file the translation pipeline handles, by its code.
package kd.bos.i18n.api.model.dto;

public class ExecuteFileEntity {
    private String fileCode;

    public String getFileCode() {
        return fileCode;
    }

    public void setFileCode(String fileCode) {
        this.fileCode = fileCode;
    }
}
