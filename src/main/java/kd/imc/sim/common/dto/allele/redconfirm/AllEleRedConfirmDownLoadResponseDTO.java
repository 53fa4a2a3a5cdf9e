/*
 * Mirrors one fully digital red confirmation bill as returned by the tax bureau: identifiers and
 * status, who entered it and when, the reason, the seller and buyer, the blue invoice it relates
 * to with its amounts, the red invoice, and the item lines. Amounts are BigDecimal, while dates,
 * codes and numbers are strings kept exactly as given. The class only holds values and performs no
 * parsing or checks. items holds AllEleRedConfirmItemDownLoadResponseDTO rows and stays null until
 * it is set.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

import java.math.BigDecimal;
import java.util.List;

/**
 * 数电红字确认单（税局返回）
 */
public class AllEleRedConfirmDownLoadResponseDTO {

    /**
     * AllEleRedConfirmItemDownLoadRequestDTO has a field with the same name and type.
     */
    private String govRedConfirmBillUuid;
    private String redConfirmBillNo;
    /**
     * If this holds the tax-bureau status code, RedConfirmStatusEnum can classify it:
     * isQuickRedByNumber accepts only '01' and '04', and validConfirmStatus holds '05' to '10'.
     */
    private String redConfirmBillStatus;
    private String enterIdentity;
    /**
     * Dates in this class are plain strings in whatever format the response uses, and nothing here
     * parses them.
     */
    private String redConfirmEnterDate;
    private String confirmDate;
    /**
     * If this holds a tax-bureau reason code, RedConfirmBillRedReasonEnum.getBillCodeByCode turns
     * it into the bill-side code and returns it unchanged when it is not '01' to '04'.
     */
    private String redReason;
    private String salerTaxNo;
    private String salerName;
    private String buyerTaxNo;
    private String buyerName;
    private String blueInvoiceNo;
    private String blueInvoiceCode;
    private String blueInvoiceType;
    private String blueInvoiceDate;
    /**
     * The amount fields are BigDecimal, so values keep their scale, and each stays null until it
     * is set.
     */
    private BigDecimal blueInvoiceAmount;
    private BigDecimal blueTaxAmount;
    /**
     * The red amounts are stored as given; this class enforces no sign and no relation to the blue
     * amounts.
     */
    private BigDecimal redInvoiceAmount;
    private BigDecimal redTaxAmount;
    private String redInvoiceNo;
    private String redInvoiceDate;
    /**
     * setItems stores the list and getItems returns that same reference without copying it, so
     * changes made through either are shared.
     */
    private List<AllEleRedConfirmItemDownLoadResponseDTO> items;

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.redConfirmBillNo = redConfirmBillNo;
    }

    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }

    public void setRedConfirmBillStatus(String redConfirmBillStatus) {
        this.redConfirmBillStatus = redConfirmBillStatus;
    }

    public String getEnterIdentity() {
        return enterIdentity;
    }

    public void setEnterIdentity(String enterIdentity) {
        this.enterIdentity = enterIdentity;
    }

    public String getRedConfirmEnterDate() {
        return redConfirmEnterDate;
    }

    public void setRedConfirmEnterDate(String redConfirmEnterDate) {
        this.redConfirmEnterDate = redConfirmEnterDate;
    }

    public String getConfirmDate() {
        return confirmDate;
    }

    public void setConfirmDate(String confirmDate) {
        this.confirmDate = confirmDate;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBlueInvoiceNo() {
        return blueInvoiceNo;
    }

    public void setBlueInvoiceNo(String blueInvoiceNo) {
        this.blueInvoiceNo = blueInvoiceNo;
    }

    public String getBlueInvoiceCode() {
        return blueInvoiceCode;
    }

    public void setBlueInvoiceCode(String blueInvoiceCode) {
        this.blueInvoiceCode = blueInvoiceCode;
    }

    public String getBlueInvoiceType() {
        return blueInvoiceType;
    }

    public void setBlueInvoiceType(String blueInvoiceType) {
        this.blueInvoiceType = blueInvoiceType;
    }

    public String getBlueInvoiceDate() {
        return blueInvoiceDate;
    }

    public void setBlueInvoiceDate(String blueInvoiceDate) {
        this.blueInvoiceDate = blueInvoiceDate;
    }

    public BigDecimal getBlueInvoiceAmount() {
        return blueInvoiceAmount;
    }

    public void setBlueInvoiceAmount(BigDecimal blueInvoiceAmount) {
        this.blueInvoiceAmount = blueInvoiceAmount;
    }

    public BigDecimal getBlueTaxAmount() {
        return blueTaxAmount;
    }

    public void setBlueTaxAmount(BigDecimal blueTaxAmount) {
        this.blueTaxAmount = blueTaxAmount;
    }

    public BigDecimal getRedInvoiceAmount() {
        return redInvoiceAmount;
    }

    public void setRedInvoiceAmount(BigDecimal redInvoiceAmount) {
        this.redInvoiceAmount = redInvoiceAmount;
    }

    public BigDecimal getRedTaxAmount() {
        return redTaxAmount;
    }

    public void setRedTaxAmount(BigDecimal redTaxAmount) {
        this.redTaxAmount = redTaxAmount;
    }

    public String getRedInvoiceNo() {
        return redInvoiceNo;
    }

    public void setRedInvoiceNo(String redInvoiceNo) {
        this.redInvoiceNo = redInvoiceNo;
    }

    public String getRedInvoiceDate() {
        return redInvoiceDate;
    }

    public void setRedInvoiceDate(String redInvoiceDate) {
        this.redInvoiceDate = redInvoiceDate;
    }

    public List<AllEleRedConfirmItemDownLoadResponseDTO> getItems() {
        return items;
    }

    public void setItems(List<AllEleRedConfirmItemDownLoadResponseDTO> items) {
        this.items = items;
    }
}
