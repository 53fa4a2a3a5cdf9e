/*
 * Carries one invoice's result for the usage (accounting) status query: number, date and three
 * status strings, with plain getters and setters for fastjson serialization.
 */
package kd.imc.sim.formplugin.openapi.dto.response;

import java.util.Date;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 发票用途（入账）状态查询结果
 */
public class InvoiceAccountingQueryResponseDTO {

    private String invoiceNo;

    /**
     * fastjson writes and reads this date as yyyy-MM-dd only, so any time of day on the stored
     * Date is dropped from the response; a 15:30 issue time shows only its day.
     */
    @JSONField(format = "yyyy-MM-dd")
    private Date invoiceDate;

    /** 增值税用途状态 */
    private String vatStatus;

    /** 消费税用途状态 */
    private String ctStatus;

    /** 入账状态 */
    private String accountingStatus;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getVatStatus() {
        return vatStatus;
    }

    public void setVatStatus(String vatStatus) {
        this.vatStatus = vatStatus;
    }

    public String getCtStatus() {
        return ctStatus;
    }

    public void setCtStatus(String ctStatus) {
        this.ctStatus = ctStatus;
    }

    public String getAccountingStatus() {
        return accountingStatus;
    }

    public void setAccountingStatus(String accountingStatus) {
        this.accountingStatus = accountingStatus;
    }
}
