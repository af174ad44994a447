// Stand-in for the platform: the outcome of an operation; a failed permission check stops it.
package kd.bos.entity.operate.result;

public class OperationResult {

    private boolean success = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
