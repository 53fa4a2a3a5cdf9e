// Stand-in for the host platform's operation error or validation message (kd.bos).
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
