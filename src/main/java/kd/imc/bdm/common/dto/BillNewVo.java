/*
 * Extends BillVo with the extra header fields of the newer request layout. These cover
 * organisation and system codes, seller and buyer tax, address, phone and bank details, issuing
 * options and match rules, plus nested objects for lines, the original invoice, agricultural
 * purchase data and real-estate sale data. Its own methods only store and return values; none
 * converts, validates or relates them, so any rule between fields must be kept by the caller. The
 * two int fields default to 0 and every other field to null until set.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;
import java.util.List;

/**
 * 新格式推送报文的开票申请单。与老格式同名的属性继承自 BillVo，推送服务再把改名的属性转换到老格式。
 */
public class BillNewVo extends BillVo {

    /** 开票组织编码 */
    private String invoiceOrgCode;

    /** 申请组织编码 */
    private String applyOrgCode;

    /** 来源业务系统编码 */
    private String businessSystemCode;

    /** 币别编码，默认 CNY */
    private String billCurrency;

    /** 审核方式：空或 0 为暂存，其余为已提交 */
    private String auditType;

    /** 是否自动开具：1 是，2 否 */
    private int autoIssue;

    /** 销方税号 */
    private String sellerTaxNo;

    /** 销方地址 */
    private String sellerAddress;

    /** 销方电话 */
    private String sellerTelephone;

    /** 销方开户行 */
    private String sellerBankAccount;

    /** 销方银行账号 */
    private String sellerAccountNumber;

    /** 购方税号 */
    private String buyerTaxNo;

    /** 购方地址 */
    private String buyerAddress;

    /** 购方电话 */
    private String buyerTelephone;

    /** 购方开户行 */
    private String buyerBankAccount;

    /** 购方银行账号 */
    private String buyerAccountNumber;

    /** 是否自然人：1 是 */
    private int personFlag;

    /** 开票人 */
    private String issuer;

    /** 收款人 */
    private String cashier;

    /** 扣除额 */
    private BigDecimal totalDeduction;

    /** 特定业务标识 */
    private String specialBussinessFlag;

    /** 征税方法 */
    private String taxMethod;

    /** 电子税局开票账号 */
    private String etaxationIssueInvAccount;

    /** 是否显示购方银行账号 */
    private String showBuyerCard;

    /** 是否显示销方银行账号 */
    private String showSellerCard;

    /** 是否显示销方地址电话 */
    private String showSellerAddressTel;

    /** 税收编码匹配规则 */
    private String taxcodeMatchRules;

    /** 商品描述匹配规则 */
    private String goodsDiscriptMatchRules;

    /** 明细行数 */
    private Integer totalRows;

    /** 明细 */
    private List<BillDetailNewVo> billLineDetail;

    /** 原发票信息 */
    private OriginInvoiceInfoVo originInvoiceInfo;

    /** 农产品收购信息 */
    private AgriculGoodsInfoVo agriculGoodsInfo;

    /** 不动产销售信息（旧版） */
    private EstateSaleInfo estateSaleInfo;

    /** 不动产销售信息 */
    private EstateSaleInfo estateSaleInfoV2;

    public String getInvoiceOrgCode() {
        return invoiceOrgCode;
    }

    /**
     * invoiceOrgCode and applyOrgCode are separate, and setting one never fills the other.
     */
    public void setInvoiceOrgCode(String invoiceOrgCode) {
        this.invoiceOrgCode = invoiceOrgCode;
    }

    public String getApplyOrgCode() {
        return applyOrgCode;
    }

    public void setApplyOrgCode(String applyOrgCode) {
        this.applyOrgCode = applyOrgCode;
    }

    public String getBusinessSystemCode() {
        return businessSystemCode;
    }

    public void setBusinessSystemCode(String businessSystemCode) {
        this.businessSystemCode = businessSystemCode;
    }

    /**
     * No initializer assigns this field, so it reads null until setBillCurrency is called.
     */
    public String getBillCurrency() {
        return billCurrency;
    }

    public void setBillCurrency(String billCurrency) {
        this.billCurrency = billCurrency;
    }

    /**
     * Kept as text, so the stored value is whatever string was set; this class does not map it to
     * a state.
     */
    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    /**
     * Primitive int, so an unset value reads 0, which is neither 1 nor 2. A caller can tell an
     * unset value from the two listed values only by that 0.
     */
    public int getAutoIssue() {
        return autoIssue;
    }

    public void setAutoIssue(int autoIssue) {
        this.autoIssue = autoIssue;
    }

    /**
     * Spelled seller here, unlike salerTaxNo in BillMatchVo, so code that copies between the two
     * must map the names itself.
     */
    public String getSellerTaxNo() {
        return sellerTaxNo;
    }

    public void setSellerTaxNo(String sellerTaxNo) {
        this.sellerTaxNo = sellerTaxNo;
    }

    public String getSellerAddress() {
        return sellerAddress;
    }

    public void setSellerAddress(String sellerAddress) {
        this.sellerAddress = sellerAddress;
    }

    public String getSellerTelephone() {
        return sellerTelephone;
    }

    public void setSellerTelephone(String sellerTelephone) {
        this.sellerTelephone = sellerTelephone;
    }

    public String getSellerBankAccount() {
        return sellerBankAccount;
    }

    public void setSellerBankAccount(String sellerBankAccount) {
        this.sellerBankAccount = sellerBankAccount;
    }

    public String getSellerAccountNumber() {
        return sellerAccountNumber;
    }

    public void setSellerAccountNumber(String sellerAccountNumber) {
        this.sellerAccountNumber = sellerAccountNumber;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerAddress() {
        return buyerAddress;
    }

    public void setBuyerAddress(String buyerAddress) {
        this.buyerAddress = buyerAddress;
    }

    public String getBuyerTelephone() {
        return buyerTelephone;
    }

    public void setBuyerTelephone(String buyerTelephone) {
        this.buyerTelephone = buyerTelephone;
    }

    public String getBuyerBankAccount() {
        return buyerBankAccount;
    }

    public void setBuyerBankAccount(String buyerBankAccount) {
        this.buyerBankAccount = buyerBankAccount;
    }

    public String getBuyerAccountNumber() {
        return buyerAccountNumber;
    }

    public void setBuyerAccountNumber(String buyerAccountNumber) {
        this.buyerAccountNumber = buyerAccountNumber;
    }

    /**
     * Primitive int: an unset value reads 0, and only the value 1 is described. Nothing here
     * checks it against buyerTaxNo.
     */
    public int getPersonFlag() {
        return personFlag;
    }

    public void setPersonFlag(int personFlag) {
        this.personFlag = personFlag;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    /**
     * Issuer and cashier are independent text fields with no check between them.
     */
    public String getCashier() {
        return cashier;
    }

    public void setCashier(String cashier) {
        this.cashier = cashier;
    }

    /**
     * BigDecimal with no initializer, so it is null rather than zero when unset, and summing it
     * needs a null check. Nothing here recomputes it from the lines.
     */
    public BigDecimal getTotalDeduction() {
        return totalDeduction;
    }

    public void setTotalDeduction(BigDecimal totalDeduction) {
        this.totalDeduction = totalDeduction;
    }

    public String getSpecialBussinessFlag() {
        return specialBussinessFlag;
    }

    public void setSpecialBussinessFlag(String specialBussinessFlag) {
        this.specialBussinessFlag = specialBussinessFlag;
    }

    /**
     * Kept as text; the class does not limit it to any set of values.
     */
    public String getTaxMethod() {
        return taxMethod;
    }

    public void setTaxMethod(String taxMethod) {
        this.taxMethod = taxMethod;
    }

    public String getEtaxationIssueInvAccount() {
        return etaxationIssueInvAccount;
    }

    public void setEtaxationIssueInvAccount(String etaxationIssueInvAccount) {
        this.etaxationIssueInvAccount = etaxationIssueInvAccount;
    }

    /**
     * The three show flags are Strings, not booleans, so the class accepts any text and does not
     * interpret it.
     */
    public String getShowBuyerCard() {
        return showBuyerCard;
    }

    public void setShowBuyerCard(String showBuyerCard) {
        this.showBuyerCard = showBuyerCard;
    }

    public String getShowSellerCard() {
        return showSellerCard;
    }

    public void setShowSellerCard(String showSellerCard) {
        this.showSellerCard = showSellerCard;
    }

    public String getShowSellerAddressTel() {
        return showSellerAddressTel;
    }

    public void setShowSellerAddressTel(String showSellerAddressTel) {
        this.showSellerAddressTel = showSellerAddressTel;
    }

    /**
     * The two match-rule values are opaque Strings here; the class neither parses them nor checks
     * them against each other.
     */
    public String getTaxcodeMatchRules() {
        return taxcodeMatchRules;
    }

    public void setTaxcodeMatchRules(String taxcodeMatchRules) {
        this.taxcodeMatchRules = taxcodeMatchRules;
    }

    public String getGoodsDiscriptMatchRules() {
        return goodsDiscriptMatchRules;
    }

    public void setGoodsDiscriptMatchRules(String goodsDiscriptMatchRules) {
        this.goodsDiscriptMatchRules = goodsDiscriptMatchRules;
    }

    /**
     * Integer, so null when unset. It is stored apart from billLineDetail and never checked
     * against that list's size.
     */
    public Integer getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(Integer totalRows) {
        this.totalRows = totalRows;
    }

    /**
     * Returns the stored list, not a copy, so changes made through it alter this request. The
     * element type is BillDetailNewVo, not BillDetailVo.
     */
    public List<BillDetailNewVo> getBillLineDetail() {
        return billLineDetail;
    }

    /**
     * Keeps the given reference and leaves totalRows as it was.
     */
    public void setBillLineDetail(List<BillDetailNewVo> billLineDetail) {
        this.billLineDetail = billLineDetail;
    }

    /**
     * Null until set; returned as the stored object.
     */
    public OriginInvoiceInfoVo getOriginInvoiceInfo() {
        return originInvoiceInfo;
    }

    public void setOriginInvoiceInfo(OriginInvoiceInfoVo originInvoiceInfo) {
        this.originInvoiceInfo = originInvoiceInfo;
    }

    public AgriculGoodsInfoVo getAgriculGoodsInfo() {
        return agriculGoodsInfo;
    }

    public void setAgriculGoodsInfo(AgriculGoodsInfoVo agriculGoodsInfo) {
        this.agriculGoodsInfo = agriculGoodsInfo;
    }

    /**
     * Shares its type with estateSaleInfoV2 but is a separate field. Filling one leaves the other
     * null, so a reader must check both.
     */
    public EstateSaleInfo getEstateSaleInfo() {
        return estateSaleInfo;
    }

    public void setEstateSaleInfo(EstateSaleInfo estateSaleInfo) {
        this.estateSaleInfo = estateSaleInfo;
    }

    /**
     * Independent of estateSaleInfo; neither setter touches the other field.
     */
    public EstateSaleInfo getEstateSaleInfoV2() {
        return estateSaleInfoV2;
    }

    public void setEstateSaleInfoV2(EstateSaleInfo estateSaleInfoV2) {
        this.estateSaleInfoV2 = estateSaleInfoV2;
    }
}
