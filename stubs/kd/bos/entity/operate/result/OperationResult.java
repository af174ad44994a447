// Stand-in for the platform: the outcome of an operation; a failed permission check stops it.
package kd.bos.entity.operate.result;

public class OperationResult {

    private boolean success = true;
    private String message;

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

    /** The operation wrote its own operation log (the stand-in's host writes none anyway). */
    public void setCancelWriteLog(boolean cancelWriteLog) {
    }
}
