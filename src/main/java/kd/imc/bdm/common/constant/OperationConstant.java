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
import org.apache.commons.lang3.StringUtils;

/**
 * 操作结果相关
 */
public class OperationConstant {

    /**
     * 操作结果的错误与校验信息，多条以分号连接；没有时为操作结果的提示信息
     */
    public static String getErrorMsg(OperationResult result) {
        if (result.getAllErrorOrValidateInfo() != null && !result.getAllErrorOrValidateInfo().isEmpty()) {
            return String.join("；", result.getAllErrorOrValidateInfo());
        }
        return StringUtils.defaultString(result.getMessage());
    }
}
