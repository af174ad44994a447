// Stand-in for the platform: the outcome of an operation; a failed permission check stops it.
package kd.bos.entity.operate.result;

public class OperationResult {

    private boolean success = true;
    private String message;
    private boolean cancelWriteLog;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The operation wrote its own operation log; the platform writes none. */
    public boolean isCancelWriteLog() {
        return cancelWriteLog;
    }

    public void setCancelWriteLog(boolean cancelWriteLog) {
        this.cancelWriteLog = cancelWriteLog;
    }
}
