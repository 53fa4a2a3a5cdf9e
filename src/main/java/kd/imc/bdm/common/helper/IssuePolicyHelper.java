package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票业务管控：接口传入的业务类型记到单据上（issuebiztype），空值按普通开票（0）
 */
public class IssuePolicyHelper {

    /**
     * Blank or whitespace-only input stores "0". The bill is changed in memory only and is not
     * saved.
     */
    public static void setBizControl(String issueBizType, DynamicObject bill) {
        bill.set("issuebiztype", StringUtils.isBlank(issueBizType) ? "0" : issueBizType);
    }
}
