// Stand-in for the platform: the result of one file of a translation step (status 0000 or 9999, failure message).
package kd.bos.i18n.api.model.dto;

public class ExecuteFileResult {
    private String fileCode;
    private String status;
    private String failMsg;

    public String getFileCode() {
        return fileCode;
    }

    public void setFileCode(String fileCode) {
        this.fileCode = fileCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFailMsg() {
        return failMsg;
    }

    public void setFailMsg(String failMsg) {
        this.failMsg = failMsg;
    }
}
