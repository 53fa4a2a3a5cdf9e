/*
 * Request bean for applying for a red confirmation form against an original blue invoice. It names
 * that invoice by type, code and number, and adds order and serial numbers, a reason, the applying
 * side, the invoicing account and a remark. Three optional lists carry detail lines, traveller
 * records and vehicle or vessel records. The class only holds these values and never chooses
 * between full and partial reversal itself.
 */
package kd.imc.sim.common.vo.redconfirm;

import java.util.List;
import kd.imc.bdm.common.dto.allelespecial.BillTravlerInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillVehicheVesselShipVo;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestItemsDTO;

/**
 * 红字确认单申请请求：原蓝票、流水号（订单编号）、红冲原因、申请方、开票账号；有明细时为部分红冲
 */
public class RedConfirmApplyRequestDTO {

    private String invoiceType;
    private String invoiceCode;
    private String invoiceNo;
    /**
     * orderNo and serialNo are independent fields. This class neither links them nor fills one
     * from the other.
     */
    private String orderNo;
    private String serialNo;
    private String redReason;
    private String applicant;
    private String account;
    private String remark;
    /**
     * Detail lines reuse the quick red request item type from the open-API layer. The field stays
     * null unless set, and the getter returns the stored list itself.
     */
    private List<AllEQuickRedRequestItemsDTO> invoiceDetail;
    /**
     * The traveller and vehicle or vessel lists use the shared special-invoice types. Both stay
     * null unless set, and their getters return the stored lists, not copies.
     */
    private List<BillTravlerInfoVo> travelerList;
    private List<BillVehicheVesselShipVo> vehicheVesselShipList;

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getApplicant() {
        return applicant;
    }

    public void setApplicant(String applicant) {
        this.applicant = applicant;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<AllEQuickRedRequestItemsDTO> getInvoiceDetail() {
        return invoiceDetail;
    }

    public void setInvoiceDetail(List<AllEQuickRedRequestItemsDTO> invoiceDetail) {
        this.invoiceDetail = invoiceDetail;
    }

    public List<BillTravlerInfoVo> getTravelerList() {
        return travelerList;
    }

    public void setTravelerList(List<BillTravlerInfoVo> travelerList) {
        this.travelerList = travelerList;
    }

    public List<BillVehicheVesselShipVo> getVehicheVesselShipList() {
        return vehicheVesselShipList;
    }

    public void setVehicheVesselShipList(List<BillVehicheVesselShipVo> vehicheVesselShipList) {
        this.vehicheVesselShipList = vehicheVesselShipList;
    }
}
