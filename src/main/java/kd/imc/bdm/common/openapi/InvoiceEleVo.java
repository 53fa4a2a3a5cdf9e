/*
 * Extends the open-API invoice holder with the issue result and the special-ticket item lists. The
 * issue result covers code, number, issue time, the two statuses, invalidation details and the
 * remaining red-flush amount. Every member is a private field with a plain getter and setter, and
 * nothing is computed, validated or copied. A list passed to a setter is therefore the same object
 * the getter later returns. Most fields carry a dynamicFiled key, but the building info, co-buyer
 * list and freight list carry none.
 */
package kd.imc.bdm.common.openapi;

import java.math.BigDecimal;
import java.util.List;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;
import kd.imc.bdm.common.dto.invoicespecial.InvoiceBuildInfoVo;
import kd.imc.bdm.common.dto.invoicespecial.InvoiceEstateLeaseItemVo;
import kd.imc.bdm.common.dto.invoicespecial.InvoiceEstateSaleItemVo;
import kd.imc.bdm.common.dto.invoicespecial.InvoiceTravelerItemVo;
import kd.imc.bdm.common.dto.invoicespecial.InvoiceVehicheVesselShipVo;

/**
 * 发票查询返回的发票：开票结果与数电特殊票种信息
 */
public class InvoiceEleVo extends InvoiceVo {

    /** 发票代码 */
    @BeanFieldAnnotation(dynamicFiled = "invoicecode")
    private String invoiceCode;

    /** 发票号码 */
    @BeanFieldAnnotation(dynamicFiled = "invoiceno")
    private String invoiceNo;

    /** 开票日期 */
    @BeanFieldAnnotation(dynamicFiled = "issuetime")
    private String issueTime;

    /** 发票状态 */
    @BeanFieldAnnotation(dynamicFiled = "invoicestatus")
    private String invoiceStatus;

    /** 开票状态 */
    @BeanFieldAnnotation(dynamicFiled = "issuestatus")
    private String issueStatus;

    /** 作废日期 */
    @BeanFieldAnnotation(dynamicFiled = "invaliddate")
    private String invalidDate;

    /** 作废人 */
    @BeanFieldAnnotation(dynamicFiled = "invalider")
    private String invalider;

    /** 剩余可红冲金额 */
    @BeanFieldAnnotation(dynamicFiled = "remainredamount")
    private BigDecimal remainRedAmount;

    /** 建筑服务信息 */
    private InvoiceBuildInfoVo eleBuildInfo;

    /** 共同购买方 */
    private List<Object> eleCoBuyersList;

    /** 不动产租赁信息 */
    @BeanFieldAnnotation(dynamicFiled = "estatesales")
    private List<InvoiceEstateLeaseItemVo> eleEstateLeaseItems;

    /** 不动产销售信息 */
    @BeanFieldAnnotation(dynamicFiled = "estatesales")
    private List<InvoiceEstateSaleItemVo> eleEstateSaleItems;

    /** 货物运输信息 */
    private List<Object> eleFreightItems;

    /** 旅客运输信息 */
    @BeanFieldAnnotation(dynamicFiled = "travelers")
    private List<InvoiceTravelerItemVo> eleTravelerList;

    /** 车船税信息 */
    @BeanFieldAnnotation(dynamicFiled = "vehichevesselships")
    private List<InvoiceVehicheVesselShipVo> eleVehicheVesselShipList;

    /**
     * Redeclares the parent's invoiceCode accessor pair against this class's own field, which is
     * tagged invoicecode. On an InvoiceEleVo both methods read and write the subclass field, and
     * InvoiceVo's private invoiceCode is not reached through them.
     */
    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    /**
     * invoiceNo is a different field from the parent's invoiceNum, so setting one leaves the other
     * as it was.
     */
    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * The issue time is kept as a String rather than a Date like the parent's billDate, so no
     * format is enforced here.
     */
    public String getIssueTime() {
        return issueTime;
    }

    public void setIssueTime(String issueTime) {
        this.issueTime = issueTime;
    }

    /**
     * Both statuses are free strings, and this class checks no set of allowed values.
     */
    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getIssueStatus() {
        return issueStatus;
    }

    public void setIssueStatus(String issueStatus) {
        this.issueStatus = issueStatus;
    }

    /**
     * The invalidation date is a String with no format check and stays null until set.
     */
    public String getInvalidDate() {
        return invalidDate;
    }

    public void setInvalidDate(String invalidDate) {
        this.invalidDate = invalidDate;
    }

    public String getInvalider() {
        return invalider;
    }

    public void setInvalider(String invalider) {
        this.invalider = invalider;
    }

    /**
     * There is no default, so this returns null until set, unlike the parent's three totals, which
     * start at BigDecimal.ZERO.
     */
    public BigDecimal getRemainRedAmount() {
        return remainRedAmount;
    }

    public void setRemainRedAmount(BigDecimal remainRedAmount) {
        this.remainRedAmount = remainRedAmount;
    }

    /**
     * Not annotated, so it carries no dynamicFiled key, unlike the traveller and vehicle lists.
     */
    public InvoiceBuildInfoVo getEleBuildInfo() {
        return eleBuildInfo;
    }

    public void setEleBuildInfo(InvoiceBuildInfoVo eleBuildInfo) {
        this.eleBuildInfo = eleBuildInfo;
    }

    /**
     * Typed as List<Object>, so any element type can be stored; the same holds for
     * eleFreightItems.
     */
    public List<Object> getEleCoBuyersList() {
        return eleCoBuyersList;
    }

    public void setEleCoBuyersList(List<Object> eleCoBuyersList) {
        this.eleCoBuyersList = eleCoBuyersList;
    }

    public List<InvoiceEstateLeaseItemVo> getEleEstateLeaseItems() {
        return eleEstateLeaseItems;
    }

    public void setEleEstateLeaseItems(List<InvoiceEstateLeaseItemVo> eleEstateLeaseItems) {
        this.eleEstateLeaseItems = eleEstateLeaseItems;
    }

    public List<InvoiceEstateSaleItemVo> getEleEstateSaleItems() {
        return eleEstateSaleItems;
    }

    public void setEleEstateSaleItems(List<InvoiceEstateSaleItemVo> eleEstateSaleItems) {
        this.eleEstateSaleItems = eleEstateSaleItems;
    }

    public List<Object> getEleFreightItems() {
        return eleFreightItems;
    }

    public void setEleFreightItems(List<Object> eleFreightItems) {
        this.eleFreightItems = eleFreightItems;
    }

    /**
     * This is separate from the parent's travelerList. Only this list carries the travelers key,
     * and neither list is copied into the other.
     */
    public List<InvoiceTravelerItemVo> getEleTravelerList() {
        return eleTravelerList;
    }

    public void setEleTravelerList(List<InvoiceTravelerItemVo> eleTravelerList) {
        this.eleTravelerList = eleTravelerList;
    }

    /**
     * Likewise separate from the parent's vehicheVesselShipVoList; only this one carries the
     * vehichevesselships key.
     */
    public List<InvoiceVehicheVesselShipVo> getEleVehicheVesselShipList() {
        return eleVehicheVesselShipList;
    }

    public void setEleVehicheVesselShipList(List<InvoiceVehicheVesselShipVo> eleVehicheVesselShipList) {
        this.eleVehicheVesselShipList = eleVehicheVesselShipList;
    }
}
