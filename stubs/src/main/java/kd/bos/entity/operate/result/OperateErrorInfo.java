// Stand-in for the host platform's operation error (kd.bos): one message of a failed operation.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    private final String message;

    public OperateErrorInfo(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
