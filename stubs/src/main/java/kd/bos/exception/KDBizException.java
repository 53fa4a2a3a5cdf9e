// Stand-in for the host platform's business exception (kd.bos).
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
