/*
 * Carries one invoice in the shape of the all-electronic invoice opening request, and
 * AllEApiHelper.transferAllEInvoiceVO also returns it with the issue result attached. Fields
 * marked with BeanFieldAnnotation name the invoice field they pair with. The helper builds the
 * object through DynamicObjectUtil.dynamicObject2Bean and then sets invoiceType, specialType,
 * orderNo, invoiceNo, invoiceDate, issueStatus and invoiceStatus itself. Nested beans and lists
 * hold special-business data, and their property names match the keys the helper strips from JSON
 * when empty. Accessors store and return references as given, so the caller shares the lists, the
 * Date and the JSON object.
 */
package kd.imc.bdm.common.openapi.alle;

import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;
import kd.imc.bdm.common.dto.BillInpatientMedicalVO;
import kd.imc.bdm.common.dto.BillOutpatientMedicalVO;
import kd.imc.bdm.common.dto.ExtraInfoItemVo;

/**
 * 数电发票开票接口（ALLE.INVOICE.OPEN）的请求体；带注解的字段按 dynamicFiled 写入发票 sim_vatinvoice
 */
public class AllEInvoiceRequestDTO {

    /** 开票流水号（唯一） */
    @BeanFieldAnnotation(dynamicFiled = "billno")
    private String serialNo;

    /** 订单号 */
    private String orderNo;

    /** 批次号 */
    @BeanFieldAnnotation(dynamicFiled = "batchbelong")
    private String batch;

    /** 单据日期 */
    @BeanFieldAnnotation(dynamicFiled = "billdate")
    private Date billDate;

    /** 来源业务系统 */
    @BeanFieldAnnotation(dynamicFiled = "systemsource")
    private String systemSource;

    /** 销方组织编码，空时取税号的主体组织 */
    private String orgCode;

    /** 发票类型：01 数电专票，02 数电普票 */
    private String invoiceType;

    /** 开票类型：0 蓝票，1 红票 */
    @BeanFieldAnnotation(dynamicFiled = "issuetype")
    private int invoiceProperty;

    /** 特定业务（乐企编码） */
    private String specialType;

    /** 含税标志：1 含税，0 不含税 */
    private String includeTaxFlag;

    /** 销方税号 */
    @BeanFieldAnnotation(dynamicFiled = "salertaxno")
    private String sellerTaxpayerId;

    /** 销方名称 */
    @BeanFieldAnnotation(dynamicFiled = "salername")
    private String sellerName;

    /** 销方地址 */
    @BeanFieldAnnotation(dynamicFiled = "saleraddr")
    private String sellerAddress;

    /** 销方电话 */
    @BeanFieldAnnotation(dynamicFiled = "salertelno")
    private String sellerTel;

    /** 销方开户行 */
    @BeanFieldAnnotation(dynamicFiled = "salerbank")
    private String sellerBank;

    /** 销方银行账号 */
    @BeanFieldAnnotation(dynamicFiled = "salerbankacc")
    private String sellerBankAccount;

    /** 购方税号 */
    @BeanFieldAnnotation(dynamicFiled = "buyertaxno")
    private String buyerTaxpayerId;

    /** 购方名称 */
    @BeanFieldAnnotation(dynamicFiled = "buyername")
    private String buyerName;

    /** 购方地址 */
    @BeanFieldAnnotation(dynamicFiled = "buyeraddr")
    private String buyerAddress;

    /** 购方电话 */
    @BeanFieldAnnotation(dynamicFiled = "buyertelno")
    private String buyerTel;

    /** 购方开户行 */
    @BeanFieldAnnotation(dynamicFiled = "buyerbank")
    private String buyerBank;

    /** 购方银行账号 */
    @BeanFieldAnnotation(dynamicFiled = "buyerbankacc")
    private String buyerBankAccount;

    /** 收票人手机 */
    @BeanFieldAnnotation(dynamicFiled = "buyerphone")
    private String buyerRecipientPhone;

    /** 收票人邮箱 */
    @BeanFieldAnnotation(dynamicFiled = "buyeremail")
    private String buyerRecipientMail;

    /** 购方为自然人：Y 是 */
    private String naturalPersonFlag;

    /** 购方证件类型 */
    @BeanFieldAnnotation(dynamicFiled = "buyercardtype")
    private String cardType;

    /** 国籍代码 */
    private String nationCode;

    /** 国籍（基础资料） */
    private DynamicObject nation;

    /** 电子税务局开票账号 */
    @BeanFieldAnnotation(dynamicFiled = "account")
    private String account;

    /** 开票人 */
    @BeanFieldAnnotation(dynamicFiled = "drawer")
    private String drawer;

    /** 备注 */
    @BeanFieldAnnotation(dynamicFiled = "remark")
    private String remark;

    /** 备注显示购方开户行及账号 */
    private String showBuyerBank;

    /** 备注显示销方开户行及账号 */
    private String showSalerBank;

    /** 备注显示购方地址电话 */
    private String showBuyerAddressTel;

    /** 备注显示销方地址电话 */
    private String showSalerAddressTel;

    /** 合计金额（不含税） */
    @BeanFieldAnnotation(dynamicFiled = "invoiceamount")
    private BigDecimal totalAmount;

    /** 合计税额 */
    @BeanFieldAnnotation(dynamicFiled = "totaltax")
    private BigDecimal totalTaxAmount;

    /** 价税合计 */
    @BeanFieldAnnotation(dynamicFiled = "totalamount")
    private BigDecimal includeTaxAmount;

    /** 差额征税类型：01 普通，02 差额 */
    private String deductionType;

    /** 扣除额 */
    private BigDecimal deduction;

    /** 差额征税申报项目名称 */
    private String deductionItem;

    /** 差额扣除凭证 */
    private List<AllEInvoiceDeductionDTO> deductionList;

    /** 减按征税类型 */
    @BeanFieldAnnotation(dynamicFiled = "reductiontaxtype")
    private String reductionTaxType;

    /** 代办退税专用标记 */
    @BeanFieldAnnotation(dynamicFiled = "agencytaxrefundflag")
    private String agencyTaxRefundFlag;

    /** 开票业务管控类型 */
    private String issueBizType;

    /** 代开人 */
    private String agentUser;

    /** 代开人证件类型 */
    private String agentCardType;

    /** 代开人证件号码 */
    private String agentCardNo;

    /** 代开人税号 */
    private String agentTaxNo;

    /** 代开人国籍 */
    private String agentCountry;

    /** 建筑服务 */
    private AllEInvoiceBuildInfo buildInfo;

    /** 不动产销售（单条） */
    private AllEInvoiceEstateSaleInfo estateSaleInfo;

    /** 不动产销售（多条） */
    private List<AllEInvoiceEstateSaleInfo> estateSaleItems;

    /** 不动产经营租赁（单条） */
    private AllEInvoiceEstateLeaseInfo estateLeaseInfo;

    /** 不动产经营租赁（多条） */
    private List<AllEInvoiceEstateSaleInfo> estateLeaseItems;

    /** 共同购买方标志：1 有 */
    private String coBuyerFlag;

    /** 共同购买方 */
    private List<AllEInvoiceCoBuyerInfo> coBuyerItems;

    /** 拖拉机和联合收割机 */
    private AllEInvoiceTractorDTO tractorInfo;

    /** 住院医疗服务 */
    private BillInpatientMedicalVO inpatientMedicalService;

    /** 门诊医疗服务 */
    private BillOutpatientMedicalVO outpatientMedicalService;

    /** 煤炭品质信息 */
    private AllEInvoiceCoalQualityDTO coalQuality;

    /** 附加要素 */
    @BeanFieldAnnotation(dynamicFiled = "extra")
    private List<ExtraInfoItemVo> extraInfoItems;

    /** 表头业务拓展字段 */
    private JSONObject extJson;

    /** 原蓝票号码（只开蓝票时置空） */
    private String originalInvoiceNumber;

    /** 红字信息表编号（只开蓝票时置空） */
    private String redInfoBillNo;

    /** 红字确认单 uuid（只开蓝票时置空） */
    private String govRedConfirmBillUuid;

    /** 红冲原因（只开蓝票时置空） */
    private String redReason;

    /** 发票明细 */
    @BeanFieldAnnotation(dynamicFiled = "items")
    private List<AllEInvoiceDetailDTO> invoiceDetail;

    /**
     * serialNo pairs with the invoice's billno field through its annotation; this class does not
     * check the uniqueness the field comment mentions.
     */
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * orderNo has no annotation; transferAllEInvoiceVO fills it explicitly from the invoice's
     * orderno field.
     */
    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    /**
     * batch pairs with batchbelong rather than a field named batch, so a lookup on the invoice by
     * name must use batchbelong.
     */
    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    /**
     * billDate is a java.util.Date shared by reference, so changing the returned object changes
     * this DTO; the helper's invoiceDate, by contrast, is a formatted String.
     */
    public Date getBillDate() {
        return billDate;
    }

    public void setBillDate(Date billDate) {
        this.billDate = billDate;
    }

    public String getSystemSource() {
        return systemSource;
    }

    public void setSystemSource(String systemSource) {
        this.systemSource = systemSource;
    }

    /**
     * orgCode carries no annotation, and transferAllEInvoiceVO does not set it directly.
     */
    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    /**
     * transferAllEInvoiceVO maps the invoice type here. The ALL_E_SPECIAL type code becomes
     * ALL_E_SPECIAL's lqpt code, and ALL_E_NORMAL is handled the same way. Any other code is
     * copied unchanged, so this property can hold values from either coding.
     */
    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * invoiceProperty is a primitive int paired with issuetype, so it cannot be null; an unset
     * value reads as 0, the code the field comment gives for a blue invoice.
     */
    public int getInvoiceProperty() {
        return invoiceProperty;
    }

    public void setInvoiceProperty(int invoiceProperty) {
        this.invoiceProperty = invoiceProperty;
    }

    /**
     * specialType has no annotation; the helper sets it explicitly from the invoice's specialtype
     * field.
     */
    public String getSpecialType() {
        return specialType;
    }

    public void setSpecialType(String specialType) {
        this.specialType = specialType;
    }

    /**
     * includeTaxFlag is a String flag, and nothing here relates it to the three amount properties.
     */
    public String getIncludeTaxFlag() {
        return includeTaxFlag;
    }

    public void setIncludeTaxFlag(String includeTaxFlag) {
        this.includeTaxFlag = includeTaxFlag;
    }

    /**
     * Each seller property pairs with an invoice field spelled with the prefix saler rather than
     * seller: salertaxno, salername, saleraddr, salertelno, salerbank and salerbankacc.
     */
    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getSellerAddress() {
        return sellerAddress;
    }

    public void setSellerAddress(String sellerAddress) {
        this.sellerAddress = sellerAddress;
    }

    public String getSellerTel() {
        return sellerTel;
    }

    public void setSellerTel(String sellerTel) {
        this.sellerTel = sellerTel;
    }

    public String getSellerBank() {
        return sellerBank;
    }

    public void setSellerBank(String sellerBank) {
        this.sellerBank = sellerBank;
    }

    public String getSellerBankAccount() {
        return sellerBankAccount;
    }

    public void setSellerBankAccount(String sellerBankAccount) {
        this.sellerBankAccount = sellerBankAccount;
    }

    /**
     * Each buyer property pairs with a buyer-prefixed invoice field of the same meaning, from
     * buyertaxno through buyerbankacc.
     */
    public String getBuyerTaxpayerId() {
        return buyerTaxpayerId;
    }

    public void setBuyerTaxpayerId(String buyerTaxpayerId) {
        this.buyerTaxpayerId = buyerTaxpayerId;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerAddress() {
        return buyerAddress;
    }

    public void setBuyerAddress(String buyerAddress) {
        this.buyerAddress = buyerAddress;
    }

    public String getBuyerTel() {
        return buyerTel;
    }

    public void setBuyerTel(String buyerTel) {
        this.buyerTel = buyerTel;
    }

    public String getBuyerBank() {
        return buyerBank;
    }

    public void setBuyerBank(String buyerBank) {
        this.buyerBank = buyerBank;
    }

    public String getBuyerBankAccount() {
        return buyerBankAccount;
    }

    public void setBuyerBankAccount(String buyerBankAccount) {
        this.buyerBankAccount = buyerBankAccount;
    }

    /**
     * The recipient phone and mail pair with buyerphone and buyeremail, so they are stored on the
     * buyer side of the invoice.
     */
    public String getBuyerRecipientPhone() {
        return buyerRecipientPhone;
    }

    public void setBuyerRecipientPhone(String buyerRecipientPhone) {
        this.buyerRecipientPhone = buyerRecipientPhone;
    }

    public String getBuyerRecipientMail() {
        return buyerRecipientMail;
    }

    public void setBuyerRecipientMail(String buyerRecipientMail) {
        this.buyerRecipientMail = buyerRecipientMail;
    }

    /**
     * naturalPersonFlag is an unannotated String; nothing here checks it against Y or any other
     * value.
     */
    public String getNaturalPersonFlag() {
        return naturalPersonFlag;
    }

    public void setNaturalPersonFlag(String naturalPersonFlag) {
        this.naturalPersonFlag = naturalPersonFlag;
    }

    /**
     * cardType pairs with buyercardtype, so it describes the buyer's identity document.
     */
    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    /**
     * nationCode and nation hold nationality in two forms, a code and a DynamicObject; neither is
     * annotated, and nothing here keeps them consistent.
     */
    public String getNationCode() {
        return nationCode;
    }

    public void setNationCode(String nationCode) {
        this.nationCode = nationCode;
    }

    public DynamicObject getNation() {
        return nation;
    }

    public void setNation(DynamicObject nation) {
        this.nation = nation;
    }

    /**
     * account and drawer pair with invoice fields of the same names through their annotations.
     */
    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    /**
     * remark pairs with the invoice's remark field; the four show flags are separate properties,
     * and nothing in this class adds bank or address text to the remark.
     */
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getShowBuyerBank() {
        return showBuyerBank;
    }

    public void setShowBuyerBank(String showBuyerBank) {
        this.showBuyerBank = showBuyerBank;
    }

    public String getShowSalerBank() {
        return showSalerBank;
    }

    public void setShowSalerBank(String showSalerBank) {
        this.showSalerBank = showSalerBank;
    }

    public String getShowBuyerAddressTel() {
        return showBuyerAddressTel;
    }

    public void setShowBuyerAddressTel(String showBuyerAddressTel) {
        this.showBuyerAddressTel = showBuyerAddressTel;
    }

    public String getShowSalerAddressTel() {
        return showSalerAddressTel;
    }

    public void setShowSalerAddressTel(String showSalerAddressTel) {
        this.showSalerAddressTel = showSalerAddressTel;
    }

    /**
     * totalAmount, the amount before tax, pairs with invoiceamount and not with totalamount;
     * mixing these up swaps the pre-tax total and the tax-inclusive total.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * totalTaxAmount pairs with totaltax; no code here derives it from the other amounts.
     */
    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    /**
     * includeTaxAmount pairs with totalamount. The three amounts are set independently: 100.00
     * with 13.00 tax should give 100.00, 13.00 and 113.00, but nothing here checks the sum.
     */
    public BigDecimal getIncludeTaxAmount() {
        return includeTaxAmount;
    }

    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {
        this.includeTaxAmount = includeTaxAmount;
    }

    /**
     * deductionType, deduction and deductionItem carry no annotation, and the helper does not set
     * them itself.
     */
    public String getDeductionType() {
        return deductionType;
    }

    public void setDeductionType(String deductionType) {
        this.deductionType = deductionType;
    }

    public BigDecimal getDeduction() {
        return deduction;
    }

    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
    }

    public String getDeductionItem() {
        return deductionItem;
    }

    public void setDeductionItem(String deductionItem) {
        this.deductionItem = deductionItem;
    }

    /**
     * deductionList is one of the keys AllEApiHelper.simpleSpecialFiled removes from request JSON
     * when the key is absent or null or holds an empty array.
     */
    public List<AllEInvoiceDeductionDTO> getDeductionList() {
        return deductionList;
    }

    public void setDeductionList(List<AllEInvoiceDeductionDTO> deductionList) {
        this.deductionList = deductionList;
    }

    /**
     * reductionTaxType and agencyTaxRefundFlag pair with the lower-case invoice fields of the same
     * names.
     */
    public String getReductionTaxType() {
        return reductionTaxType;
    }

    public void setReductionTaxType(String reductionTaxType) {
        this.reductionTaxType = reductionTaxType;
    }

    public String getAgencyTaxRefundFlag() {
        return agencyTaxRefundFlag;
    }

    public void setAgencyTaxRefundFlag(String agencyTaxRefundFlag) {
        this.agencyTaxRefundFlag = agencyTaxRefundFlag;
    }

    /**
     * issueBizType is unannotated, and the helper does not set it.
     */
    public String getIssueBizType() {
        return issueBizType;
    }

    public void setIssueBizType(String issueBizType) {
        this.issueBizType = issueBizType;
    }

    /**
     * The five agent properties (user, card type, card number, tax number, country) are
     * unannotated Strings with no checks between them.
     */
    public String getAgentUser() {
        return agentUser;
    }

    public void setAgentUser(String agentUser) {
        this.agentUser = agentUser;
    }

    public String getAgentCardType() {
        return agentCardType;
    }

    public void setAgentCardType(String agentCardType) {
        this.agentCardType = agentCardType;
    }

    public String getAgentCardNo() {
        return agentCardNo;
    }

    public void setAgentCardNo(String agentCardNo) {
        this.agentCardNo = agentCardNo;
    }

    public String getAgentTaxNo() {
        return agentTaxNo;
    }

    public void setAgentTaxNo(String agentTaxNo) {
        this.agentTaxNo = agentTaxNo;
    }

    public String getAgentCountry() {
        return agentCountry;
    }

    public void setAgentCountry(String agentCountry) {
        this.agentCountry = agentCountry;
    }

    /**
     * buildInfo and the special-business properties after it are named in
     * AllEApiHelper.SPECIAL_FIELDS. Renaming one here means renaming its entry there, or empty
     * values of it stop being stripped.
     */
    public AllEInvoiceBuildInfo getBuildInfo() {
        return buildInfo;
    }

    public void setBuildInfo(AllEInvoiceBuildInfo buildInfo) {
        this.buildInfo = buildInfo;
    }

    /**
     * estateSaleInfo and estateSaleItems both use AllEInvoiceEstateSaleInfo, and nothing here
     * stops both from being set at once.
     */
    public AllEInvoiceEstateSaleInfo getEstateSaleInfo() {
        return estateSaleInfo;
    }

    public void setEstateSaleInfo(AllEInvoiceEstateSaleInfo estateSaleInfo) {
        this.estateSaleInfo = estateSaleInfo;
    }

    public List<AllEInvoiceEstateSaleInfo> getEstateSaleItems() {
        return estateSaleItems;
    }

    public void setEstateSaleItems(List<AllEInvoiceEstateSaleInfo> estateSaleItems) {
        this.estateSaleItems = estateSaleItems;
    }

    /**
     * estateLeaseInfo uses AllEInvoiceEstateLeaseInfo, while estateLeaseItems uses
     * AllEInvoiceEstateSaleInfo. Only the listed lease items therefore have fields such as
     * estateCode or approvedPrice.
     */
    public AllEInvoiceEstateLeaseInfo getEstateLeaseInfo() {
        return estateLeaseInfo;
    }

    public void setEstateLeaseInfo(AllEInvoiceEstateLeaseInfo estateLeaseInfo) {
        this.estateLeaseInfo = estateLeaseInfo;
    }

    public List<AllEInvoiceEstateSaleInfo> getEstateLeaseItems() {
        return estateLeaseItems;
    }

    public void setEstateLeaseItems(List<AllEInvoiceEstateSaleInfo> estateLeaseItems) {
        this.estateLeaseItems = estateLeaseItems;
    }

    /**
     * coBuyerFlag is not in SPECIAL_FIELDS, so it stays in the JSON even when an empty
     * coBuyerItems is removed; nothing keeps the flag and the list in step.
     */
    public String getCoBuyerFlag() {
        return coBuyerFlag;
    }

    public void setCoBuyerFlag(String coBuyerFlag) {
        this.coBuyerFlag = coBuyerFlag;
    }

    public List<AllEInvoiceCoBuyerInfo> getCoBuyerItems() {
        return coBuyerItems;
    }

    public void setCoBuyerItems(List<AllEInvoiceCoBuyerInfo> coBuyerItems) {
        this.coBuyerItems = coBuyerItems;
    }

    /**
     * tractorInfo carries its own annotated fields, but the property itself has no annotation
     * here.
     */
    public AllEInvoiceTractorDTO getTractorInfo() {
        return tractorInfo;
    }

    public void setTractorInfo(AllEInvoiceTractorDTO tractorInfo) {
        this.tractorInfo = tractorInfo;
    }

    /**
     * The inpatient and outpatient objects are types from kd.imc.bdm.common.dto, and both property
     * names appear in SPECIAL_FIELDS.
     */
    public BillInpatientMedicalVO getInpatientMedicalService() {
        return inpatientMedicalService;
    }

    public void setInpatientMedicalService(BillInpatientMedicalVO inpatientMedicalService) {
        this.inpatientMedicalService = inpatientMedicalService;
    }

    public BillOutpatientMedicalVO getOutpatientMedicalService() {
        return outpatientMedicalService;
    }

    public void setOutpatientMedicalService(BillOutpatientMedicalVO outpatientMedicalService) {
        this.outpatientMedicalService = outpatientMedicalService;
    }

    /**
     * coalQuality, like the other special-business beans, is dropped from request JSON when its
     * value there is null or an empty object.
     */
    public AllEInvoiceCoalQualityDTO getCoalQuality() {
        return coalQuality;
    }

    public void setCoalQuality(AllEInvoiceCoalQualityDTO coalQuality) {
        this.coalQuality = coalQuality;
    }

    /**
     * extraInfoItems pairs with the invoice's extra field and is also in SPECIAL_FIELDS, so an
     * empty list drops out of the JSON.
     */
    public List<ExtraInfoItemVo> getExtraInfoItems() {
        return extraInfoItems;
    }

    public void setExtraInfoItems(List<ExtraInfoItemVo> extraInfoItems) {
        this.extraInfoItems = extraInfoItems;
    }

    /**
     * extJson holds header extensions as a fastjson JSONObject. The getter returns the live
     * object, and simpleSpecialFiled strips an empty one.
     */
    public JSONObject getExtJson() {
        return extJson;
    }

    public void setExtJson(JSONObject extJson) {
        this.extJson = extJson;
    }

    /**
     * The four red-invoice properties (original number, red info bill number, confirmation uuid
     * and reason) are unannotated, and the helper does not set them.
     */
    public String getOriginalInvoiceNumber() {
        return originalInvoiceNumber;
    }

    public void setOriginalInvoiceNumber(String originalInvoiceNumber) {
        this.originalInvoiceNumber = originalInvoiceNumber;
    }

    public String getRedInfoBillNo() {
        return redInfoBillNo;
    }

    public void setRedInfoBillNo(String redInfoBillNo) {
        this.redInfoBillNo = redInfoBillNo;
    }

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    /**
     * invoiceDetail pairs with the invoice's items entry; the list is shared by reference, so
     * editing the returned list edits the DTO.
     */
    public List<AllEInvoiceDetailDTO> getInvoiceDetail() {
        return invoiceDetail;
    }

    public void setInvoiceDetail(List<AllEInvoiceDetailDTO> invoiceDetail) {
        this.invoiceDetail = invoiceDetail;
    }

    /** 发票号码（查询结果） */
    private String invoiceNo;

    /** 开票日期（查询结果，yyyy-MM-dd HH:mm:ss） */
    private String invoiceDate;

    /** 开票状态（查询结果） */
    private String issueStatus;

    /** 发票状态（查询结果） */
    private String invoiceStatus;

    /**
     * invoiceNo is a result property that transferAllEInvoiceVO sets from the invoice's invoiceno
     * after the bean conversion.
     */
    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * invoiceDate is a String: the helper formats the invoice's issuetime with
     * DateUtils.YYYY_MM_DD_HH_MM_SS, and leaves it null when issuetime is null.
     */
    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    /**
     * issueStatus and invoiceStatus are copied as raw Strings from issuestatus and invoicestatus,
     * with no mapping to interface codes, unlike invoiceType.
     */
    public String getIssueStatus() {
        return issueStatus;
    }

    public void setIssueStatus(String issueStatus) {
        this.issueStatus = issueStatus;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }
}
