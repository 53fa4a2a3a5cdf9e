/*
 * Adds one error message field to the bill value object, read and written through plain accessors.
 */
package kd.imc.sim.common.model.billcenter;

import kd.imc.bdm.common.dto.BillVo;

/**
 * 单据中心获取外部系统单据失败时的单据：带失败原因
 */
public class BillErrorVo extends BillVo {

    private static final long serialVersionUID = 1L;

    private String errorMsg;

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
