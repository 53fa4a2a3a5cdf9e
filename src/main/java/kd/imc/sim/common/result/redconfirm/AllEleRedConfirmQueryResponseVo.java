/*
 * Holds one red-letter confirmation bill returned by a query: its tax bureau number, status, entry
 * date and reason, the buyer's and seller's names and taxpayer ids, the invoice's totals and date,
 * the original invoice's type, code, number, amount, tax and issue time, and a list of line items.
 * It has no logic of its own. Every field is private and is read and written only through its
 * plain getter and setter, and any field that is never set stays null.
 */
package kd.imc.sim.common.result.redconfirm;

import java.math.BigDecimal;
import java.util.List;

public class AllEleRedConfirmQueryResponseVo {

    //税局的红字确认单编号
    private String govRedConfirmBillUuid;

    //红字确认单状态
    private String redConfirmBillStatus;

    //红字信息表编号
    private String redInfoBillNo;

    //红字确认单录入日期
    private String redConfirmEnterDate;

    //红冲原因
    private String redReason;

    //购销方信息
    private String buyerName;
    /**
     * The taxpayer ids are plain Strings with no format check, so a blank or malformed id passes
     * through unchanged.
     */
    private String buyerTaxpayerId;
    private String sellerName;
    private String sellerTaxpayerId;

    //发票基础信息
    private String invoiceNo;
    /**
     * invoiceNum is a separate field from invoiceNo; nothing in this class ties them together, so
     * setting one leaves the other as it was.
     */
    private String invoiceNum;
    /**
     * Amounts are BigDecimal so that they keep an exact decimal scale. They are null until set, so
     * a caller that adds them has to check for null first.
     */
    private BigDecimal totalAmount;
    private BigDecimal totalTaxAmount;
    /**
     * invoiceDate is stored exactly as given with no parsing, like every other date and time field
     * in this class.
     */
    private String invoiceDate;
    /**
     * These three fields identify the original invoice only by its type, code and number, each
     * kept as a String.
     */
    private String originalInvoiceType;
    private String originalInvoiceCode;
    private String originalInvoiceNumber;

    //录入方身份
    private String enterIdentity;

    /**
     * confirmDate has no descriptive comment and its accessors come last in the class. It is
     * likewise an unparsed String.
     */
    private String confirmDate;

    /**
     * 原发票金额
     */
    private BigDecimal originalInvoiceAmount;

    /**
     * 原发票税额
     */
    private BigDecimal originalTotalTaxAmount;

    /**
     * 原发票开票时间
     */
    private String originalIssueTime;

    //发票项目明细
    private List<AllEleRedConfirmItemQueryResponseVo> invoiceDetail;

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }

    public void setRedConfirmBillStatus(String redConfirmBillStatus) {
        this.redConfirmBillStatus = redConfirmBillStatus;
    }

    public String getRedInfoBillNo() {
        return redInfoBillNo;
    }

    public void setRedInfoBillNo(String redInfoBillNo) {
        this.redInfoBillNo = redInfoBillNo;
    }

    public String getRedConfirmEnterDate() {
        return redConfirmEnterDate;
    }

    public void setRedConfirmEnterDate(String redConfirmEnterDate) {
        this.redConfirmEnterDate = redConfirmEnterDate;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxpayerId() {
        return buyerTaxpayerId;
    }

    public void setBuyerTaxpayerId(String buyerTaxpayerId) {
        this.buyerTaxpayerId = buyerTaxpayerId;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceNum() {
        return invoiceNum;
    }

    public void setInvoiceNum(String invoiceNum) {
        this.invoiceNum = invoiceNum;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getOriginalInvoiceType() {
        return originalInvoiceType;
    }

    public void setOriginalInvoiceType(String originalInvoiceType) {
        this.originalInvoiceType = originalInvoiceType;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNumber() {
        return originalInvoiceNumber;
    }

    public void setOriginalInvoiceNumber(String originalInvoiceNumber) {
        this.originalInvoiceNumber = originalInvoiceNumber;
    }

    public String getEnterIdentity() {
        return enterIdentity;
    }

    public void setEnterIdentity(String enterIdentity) {
        this.enterIdentity = enterIdentity;
    }

    /**
     * originalInvoiceAmount and originalTotalTaxAmount are separate from totalAmount and
     * totalTaxAmount, and nothing here computes one pair from the other.
     */
    public BigDecimal getOriginalInvoiceAmount() {
        return originalInvoiceAmount;
    }

    public void setOriginalInvoiceAmount(BigDecimal originalInvoiceAmount) {
        this.originalInvoiceAmount = originalInvoiceAmount;
    }

    public BigDecimal getOriginalTotalTaxAmount() {
        return originalTotalTaxAmount;
    }

    public void setOriginalTotalTaxAmount(BigDecimal originalTotalTaxAmount) {
        this.originalTotalTaxAmount = originalTotalTaxAmount;
    }

    public String getOriginalIssueTime() {
        return originalIssueTime;
    }

    public void setOriginalIssueTime(String originalIssueTime) {
        this.originalIssueTime = originalIssueTime;
    }

    /**
     * Returns the stored list itself rather than a copy, so changes made through it alter this
     * object's items. It is null if the list was never set.
     */
    public List<AllEleRedConfirmItemQueryResponseVo> getInvoiceDetail() {
        return invoiceDetail;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show up here.
     */
    public void setInvoiceDetail(List<AllEleRedConfirmItemQueryResponseVo> invoiceDetail) {
        this.invoiceDetail = invoiceDetail;
    }

    public String getConfirmDate() {
        return confirmDate;
    }

    public void setConfirmDate(String confirmDate) {
        this.confirmDate = confirmDate;
    }
}
