/*
 * Top-level reverse-bill request: a type code, the original invoice's code and number, and two
 * nested parts, reverseBill and reIssueBill. Either part may be null, and the class does not check
 * that the type matches the parts supplied.
 */
package kd.imc.sim.common.vo;

/**
 * 创建逆向（红字、作废）单据和重开单据的请求：原发票代码号码，以及逆向单或重开单的内容
 */
public class BillReverseCreateRequestVo {

    /** 逆向单类型：B 红字单据，C 作废单据 */
    private String type;

    private String invoiceCode;

    private String invoiceNo;

    /**
     * The nested objects are stored and returned by reference, so later changes made through the
     * caller's reference show here.
     */
    private BillReverseCreateRequestItemVo reverseBill;

    private BillReIssueCreateRequestItemVo reIssueBill;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public BillReverseCreateRequestItemVo getReverseBill() {
        return reverseBill;
    }

    public void setReverseBill(BillReverseCreateRequestItemVo reverseBill) {
        this.reverseBill = reverseBill;
    }

    public BillReIssueCreateRequestItemVo getReIssueBill() {
        return reIssueBill;
    }

    public void setReIssueBill(BillReIssueCreateRequestItemVo reIssueBill) {
        this.reIssueBill = reIssueBill;
    }
}
