package kd.imc.bdm.common.constant;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 单据操作结果
 */
public class OperationConstant {

    /** 操作失败时的提示：操作结果的消息，后接各条校验错误 */
    public static String getErrorMsg(OperationResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder msg = new StringBuilder();
        if (result.getMessage() != null) {
            msg.append(result.getMessage());
        }
        for (String info : result.getAllErrorOrValidateInfo()) {
            msg.append(info);
        }
        return msg.toString();
    }
}
