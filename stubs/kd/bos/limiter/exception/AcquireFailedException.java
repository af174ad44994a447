// Stand-in for the platform: a limiter has no slot left.
package kd.bos.limiter.exception;

public class AcquireFailedException extends Exception {
    public AcquireFailedException(String message) {
        super(message);
    }
}
