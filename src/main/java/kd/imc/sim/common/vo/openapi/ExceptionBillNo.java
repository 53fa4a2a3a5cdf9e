/*
 * Per-bill result of a withdrawal, plus working data gathered during the checks. Only billNo,
 * errorCode and message are written when fastjson serializes it, because every other field is
 * marked serialize = false. Each collection is stored and returned by reference and is null until
 * set.
 */
package kd.imc.sim.common.vo.openapi;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据回退的逐单结果：单据编号、结果编码与信息；校验时记下的回退时要处理的红字确认单、红字信息表和待开发票
 */
public class ExceptionBillNo {

    private String billNo;

    private String errorCode;

    private String message;

    /** 1 可回退，0 不可回退 */
    @JSONField(serialize = false)
    private Integer mark;

    /**
     * Boxed like mark, so it reads null if never set; compare it by value, not ==.
     */
    @JSONField(serialize = false)
    private Long billId;

    @JSONField(serialize = false)
    private String billSourceType;

    /**
     * Holds individual failure messages apart from the single serialized message field.
     */
    @JSONField(serialize = false)
    private List<String> failMessageList;

    /**
     * Red confirmations and red info forms are sets of DynamicObject records, so repeats collapse
     * under DynamicObject equality.
     */
    @JSONField(serialize = false)
    private Set<DynamicObject> redConfirms;

    @JSONField(serialize = false)
    private Set<DynamicObject> redInfos;

    /**
     * Ids of invoices recorded as failing, held as a list that may repeat ids.
     */
    @JSONField(serialize = false)
    private List<Long> failInvoiceIds;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getMark() {
        return mark;
    }

    public void setMark(Integer mark) {
        this.mark = mark;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillSourceType() {
        return billSourceType;
    }

    public void setBillSourceType(String billSourceType) {
        this.billSourceType = billSourceType;
    }

    public List<String> getFailMessageList() {
        return failMessageList;
    }

    public void setFailMessageList(List<String> failMessageList) {
        this.failMessageList = failMessageList;
    }

    public Set<DynamicObject> getRedConfirms() {
        return redConfirms;
    }

    public void setRedConfirms(Set<DynamicObject> redConfirms) {
        this.redConfirms = redConfirms;
    }

    public Set<DynamicObject> getRedInfos() {
        return redInfos;
    }

    public void setRedInfos(Set<DynamicObject> redInfos) {
        this.redInfos = redInfos;
    }

    public List<Long> getFailInvoiceIds() {
        return failInvoiceIds;
    }

    public void setFailInvoiceIds(List<Long> failInvoiceIds) {
        this.failInvoiceIds = failInvoiceIds;
    }
}
