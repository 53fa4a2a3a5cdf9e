/*
 * A mutable query request with a batch number and a bill number, both plain strings that are null
 * until set; the class does not check that either is present.
 */
package kd.imc.bdm.common.openapi;

/**
 * 发票查询（批次号）请求：批次号，可再按单据编号缩小
 */
public class FindOrderOpenNewVo {

    private String batchNo;

    private String billNo;

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
