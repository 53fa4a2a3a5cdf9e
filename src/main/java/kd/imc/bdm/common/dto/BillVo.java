/*
 * Carries one invoice application bill with its header data, its detail lines and its
 * special-business blocks (estate sale and lease, building, tractor, coal, travel, inpatient and
 * outpatient services). Fields marked with BeanFieldAnnotation name the sim_original_bill field or
 * entry they match; unmarked fields are plain values that other code sets. Nearly every member is
 * a plain getter or setter with no checks, so totals, flags and the nested blocks are never kept
 * consistent with each other here. The one piece of logic turns a comma-separated list of invoice
 * types into an ordered map from each type to its single-invoice limit, read from the issuing
 * device when one is found and otherwise a fixed fallback.
 */
package kd.imc.bdm.common.dto;

import com.alibaba.fastjson.JSONObject;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.allelespecial.BillBuildInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillCoalQualityVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateLeaseInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillTractorInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillTravlerInfoVo;

/**
 * 开票申请单（推送报文的单据）。带注解的属性对应 sim_original_bill 的字段与分录；日期、创建人、显示标志等由推送服务单独写入。
 */
public class BillVo implements Serializable {

    /** 单据编号 */
    @BeanFieldAnnotation(dynamicFiled = "billno")
    private String billNo;

    /** 单据日期 yyyy-MM-dd */
    private String billDate;

    /** 开票组织 id */
    @BeanFieldAnnotation(dynamicFiled = "orgid", baseEntity = "bdm_org")
    private Long orgId;

    /** 组织编码 */
    private String orgCode;

    /** 发票种类 */
    @BeanFieldAnnotation(dynamicFiled = "invoicetype")
    private String invoiceType;

    /** 特殊票种 */
    @BeanFieldAnnotation(dynamicFiled = "specialtype")
    private String specialType;

    /** 是否电子发票（纸质） */
    @BeanFieldAnnotation(dynamicFiled = "iselepaper")
    private String isElePaper;

    /** 单据属性：1 正数，-1 负数 */
    @BeanFieldAnnotation(dynamicFiled = "billproperties")
    private int billProperty;

    /** 购方名称 */
    @BeanFieldAnnotation(dynamicFiled = "buyername")
    private String buyerName;

    /** 购方纳税人识别号 */
    @BeanFieldAnnotation(dynamicFiled = "buyertaxno")
    private String buyerTaxpayerId;

    /** 购方地址电话 */
    @BeanFieldAnnotation(dynamicFiled = "buyeraddr")
    private String buyerAddressAndTel;

    /** 购方开户行及账号 */
    @BeanFieldAnnotation(dynamicFiled = "buyerbank")
    private String buyerBankAndAccount;

    /** 购方性质：0 企业，1 个人 */
    @BeanFieldAnnotation(dynamicFiled = "buyerproperty")
    private int buyerProperty;

    /** 购方收票手机 */
    @BeanFieldAnnotation(dynamicFiled = "buyerphone")
    private String buyerRecipientPhone;

    /** 购方收票邮箱 */
    @BeanFieldAnnotation(dynamicFiled = "buyeremail")
    private String buyerRecipientMail;

    /** 购方证件类型 */
    @BeanFieldAnnotation(dynamicFiled = "buyercardtype")
    private String cardType;

    /** 国家代码 */
    private String nationCode;

    /** 国家 id */
    @BeanFieldAnnotation(dynamicFiled = "nation")
    private Long nationPk;

    /** 国家 */
    private DynamicObject nation;

    /** 销方纳税人识别号 */
    @BeanFieldAnnotation(dynamicFiled = "salertaxno")
    private String sellerTaxpayerId;

    /** 销方名称 */
    @BeanFieldAnnotation(dynamicFiled = "salername")
    private String sellerName;

    /** 销方地址电话 */
    @BeanFieldAnnotation(dynamicFiled = "saleraddr")
    private String sellerAddressAndTel;

    /** 销方开户行及账号 */
    @BeanFieldAnnotation(dynamicFiled = "salerbank")
    private String sellerBankAndAccount;

    /** 开票设备编号 */
    @BeanFieldAnnotation(dynamicFiled = "jqbh")
    private String deviceNo;

    /** 终端号 */
    @BeanFieldAnnotation(dynamicFiled = "terminalno")
    private String terminalNo;

    /** 电子税局账号 */
    @BeanFieldAnnotation(dynamicFiled = "etaxaccount")
    private String account;

    /** 开票人 */
    @BeanFieldAnnotation(dynamicFiled = "drawer")
    private String drawer;

    /** 收款人 */
    @BeanFieldAnnotation(dynamicFiled = "payee")
    private String payee;

    /** 复核人 */
    @BeanFieldAnnotation(dynamicFiled = "reviewer")
    private String reviewer;

    /** 创建人（制单人）名称 */
    private String creator;

    /** 发票备注 */
    @BeanFieldAnnotation(dynamicFiled = "invoiceremark")
    private String remark;

    /** 含税标志：1 含税，0 不含税 */
    @BeanFieldAnnotation(dynamicFiled = "isinclusive")
    private int includeTaxFlag;

    /** 合计金额：推送时按含税标志，校验后为不含税金额 */
    @BeanFieldAnnotation(dynamicFiled = "invoiceamount")
    private BigDecimal totalAmount;

    /** 价税合计 */
    @BeanFieldAnnotation(dynamicFiled = "totalamount")
    private BigDecimal includeTaxAmount;

    /** 合计税额 */
    @BeanFieldAnnotation(dynamicFiled = "totaltax")
    private BigDecimal totalTaxAmount;

    /** 原始价税合计 */
    @BeanFieldAnnotation(dynamicFiled = "originaltotalamount")
    private BigDecimal originalIncludeTaxAmount;

    /** 扣除额 */
    @BeanFieldAnnotation(dynamicFiled = "deduction")
    private BigDecimal deduction;

    /** 申报项目名称 */
    @BeanFieldAnnotation(dynamicFiled = "deductionitem")
    private String deductionItem;

    /** 征税方式 */
    @BeanFieldAnnotation(dynamicFiled = "taxationstyle")
    private String taxationStyle;

    /** 税率（取首行明细） */
    @BeanFieldAnnotation(dynamicFiled = "taxrate")
    private String taxRate;

    /** 整单折扣金额 */
    private BigDecimal billDiscountAmount = BigDecimal.ZERO;

    /** 自动开票：1 自动开票 */
    private int autoInvoice;

    /** 自动合并：1 合并明细，2 合并单据，3 合并单据及明细 */
    private int autoMerge;

    /** 批次号 */
    private String batchNo;

    /** 批次单据数量 */
    private Integer batchQuantity;

    /** 原蓝票代码 */
    @BeanFieldAnnotation(dynamicFiled = "blueinvoicecode")
    private String blueinvoiceCode;

    /** 原蓝票号码 */
    @BeanFieldAnnotation(dynamicFiled = "blueinvoiceno")
    private String blueinvoiceNo;

    /** 原蓝票发票种类 */
    @BeanFieldAnnotation(dynamicFiled = "blueinvoicetype")
    private String blueInvoiceType;

    /** 原蓝票开票日期 */
    private String originalIssueTime;

    /** 红字信息表或红字确认单编号 */
    @BeanFieldAnnotation(dynamicFiled = "infocode")
    private String infoCode;

    /** 红冲原因 */
    @BeanFieldAnnotation(dynamicFiled = "redreason")
    private String redReason;

    /** 红字确认单申请方 */
    private String applicant;

    /** 申请方：0 销方，1 购方 */
    @BeanFieldAnnotation(dynamicFiled = "salerorbuyer")
    private String salerOrBuyer;

    /** 单据来源 */
    @BeanFieldAnnotation(dynamicFiled = "billsource")
    private String billSource;

    /** 来源业务系统 */
    @BeanFieldAnnotation(dynamicFiled = "systemsource")
    private String systemSource;

    /** 是否接口推送 */
    private boolean fromBillPush;

    /** 同单据编号的原单主键 */
    private Object sameBillNoPk;

    /** 原购方名称 */
    @BeanFieldAnnotation(dynamicFiled = "oribuyername")
    private String oriBuyerName;

    /** 原购方地址电话 */
    @BeanFieldAnnotation(dynamicFiled = "oribuyeraddr")
    private String oriBuyerAddr;

    /** 原购方开户行及账号 */
    @BeanFieldAnnotation(dynamicFiled = "oribuyerbank")
    private String oriBuyerBank;

    /** 推送匹配规则 */
    private String pushMatchRules;

    /** 商品回填规则 */
    private String fillValueRule;

    /** 是否按物料加载商品信息 */
    private boolean condition;

    /** 是否显示购方银行账号 */
    private String showBuyerBank;

    /** 是否显示销方银行账号 */
    private String showSalerBank;

    /** 是否显示购方地址电话 */
    private String showBuyerAddressTel;

    /** 是否显示销方地址电话 */
    private String showSalerAddressTel;

    /** 业务管控类型 */
    private String issueBizType;

    /** 合同日期 */
    private String contractDate;

    /** 汇率日期 */
    private String exchangeDate;

    /** 单据有效状态 */
    @BeanFieldAnnotation(dynamicFiled = "validstate")
    private int validState;

    /** 扫码用户 */
    @BeanFieldAnnotation(dynamicFiled = "wxid")
    private String wxId;

    /** 优先级 */
    private int priority;

    /** 文本扩展字段1 */
    @BeanFieldAnnotation(dynamicFiled = "textfield1")
    private String textField1;

    /** 文本扩展字段2 */
    @BeanFieldAnnotation(dynamicFiled = "textfield2")
    private String textField2;

    /** 文本扩展字段3 */
    @BeanFieldAnnotation(dynamicFiled = "textfield3")
    private String textField3;

    /** 文本扩展字段4 */
    @BeanFieldAnnotation(dynamicFiled = "textfield4")
    private String textField4;

    /** 文本扩展字段5 */
    @BeanFieldAnnotation(dynamicFiled = "textfield5")
    private String textField5;

    /** 表头扩展字段 json */
    private JSONObject extJson;

    /** 明细 */
    @BeanFieldAnnotation(dynamicFiled = "sim_original_bill_item")
    private List<BillDetailVo> billDetail;

    /** 不动产销售明细（E05） */
    @BeanFieldAnnotation(dynamicFiled = "estatesales")
    private List<BillEstateSaleItemVo> estateSaleItems;

    /** 不动产租赁明细（E06） */
    @BeanFieldAnnotation(dynamicFiled = "estatesales")
    private List<BillEstateSaleItemVo> estateLeaseItems;

    /** 不动产租赁信息（E06） */
    private BillEstateLeaseInfoVo estateLeaseInfo;

    /** 建筑服务信息（E03） */
    private BillBuildInfoVo buildInfo;

    /** 拖拉机和联合收割机信息（E13） */
    private BillTractorInfoVo tractorInfo;

    /** 煤质信息 */
    private BillCoalQualityVo coalQuality;

    /** 旅客运输明细（E09） */
    @BeanFieldAnnotation(dynamicFiled = "travelers")
    private List<BillTravlerInfoVo> travelerList;

    /** 住院医疗服务（E10） */
    private BillInpatientMedicalVO inpatientMedicalService;

    /** 门诊医疗服务（E11） */
    private BillOutpatientMedicalVO outpatientMedicalService;

    /** 可开发票种类及单张限额（扫码开票页面使用） */
    private Map<String, BigDecimal> invoiceTypes;

    /**
     * Null until one of the two setInvoiceTypes overloads runs, since the field has no initial
     * value; callers that read it earlier must handle null.
     */
    public Map<String, BigDecimal> getInvoiceTypes() {
        return invoiceTypes;
    }

    /**
     * Stores the given map as it is and replaces any map built by the String overload; whichever
     * overload runs last wins.
     */
    public void setInvoiceTypes(Map<String, BigDecimal> invoiceTypes) {
        this.invoiceTypes = invoiceTypes;
    }

    /**
     * 按发票种类（逗号分隔）和开票设备设置可开发票种类及单张限额
     */
    public void setInvoiceTypes(String invoiceType, String taxNo, String deviceNo) {
        // Rebuilds the whole map on each call instead of merging it, so limits for types left out
        // of the new list disappear. Example: a call with "A,B" followed by one with "B" leaves
        // only B. The equipment lookup inside getInvoiceTypeMap also runs again each time.
        this.invoiceTypes = getInvoiceTypeMap(invoiceType, taxNo, deviceNo);
    }

    /**
     * 发票种类到单张开票限额的映射：数电票不限额，税控票取设备上该票种的限额
     *
     * @param invoiceType 发票种类，多个以逗号分隔
     * @param taxNo       销方税号
     * @param deviceNo    开票设备编号
     */
    public Map<String, BigDecimal> getInvoiceTypeMap(String invoiceType, String taxNo, String deviceNo) {
        // A LinkedHashMap keeps the types in the order they appear in the input string, so
        // iterating the result follows the caller's order.
        Map<String, BigDecimal> map = new LinkedHashMap<>(8);
        // Null, empty or all-blank input returns an empty, still mutable map and skips the
        // equipment lookup. The method therefore never returns null.
        if (invoiceType == null || invoiceType.trim().isEmpty()) {
            return map;
        }
        // Stays null when no device number is given, and every type then keeps the fallback limit,
        // because the quota check below needs a non-null equipment. A null result from the lookup
        // has the same effect.
        DynamicObject equipment = null;
        // Only deviceNo is tested, and only for null or empty, so a blank string such as "  "
        // still triggers a lookup; taxNo is passed through unchecked.
        if (deviceNo != null && !deviceNo.isEmpty()) {
            equipment = EquipmentUtil.getEquipmentDynamicObjectByDevNo(deviceNo, taxNo);
        }
        // Splits on commas only, so "A, B ,,C" yields "A", " B ", "" and "C"; the trim below turns
        // these into A, B and C, and the empty piece is skipped. A repeated type is put twice with
        // the same limit and keeps its first position in the map.
        for (String type : invoiceType.split(",")) {
            type = type.trim();
            if (type.isEmpty()) {
                continue;
            }
            // A type with no entry in QUOTA_FIELDS has no device field to read, so it keeps the
            // fallback limit whatever the device holds.
            String quotaField = QUOTA_FIELDS.get(type);
            // The fallback is 99999999999, built from a String and created fresh for each type; it
            // stays unless all three conditions below hold.
            BigDecimal quota = new BigDecimal("99999999999");
            // The device is read only when there is a mapped field name, an equipment object and a
            // non-null value in that field. Example: for a type mapped to paperzticketquota on a
            // device whose field holds 10000, the entry becomes 10000; if that field is null, the
            // entry keeps 99999999999. Testing the raw value first keeps an unset limit from
            // reaching getBigDecimal.
            if (quotaField != null && equipment != null && equipment.get(quotaField) != null) {
                quota = equipment.getBigDecimal(quotaField);
            }
            map.put(type, quota);
        }
        return map;
    }

    /** 税控发票种类在设备上的单张限额字段 */
    private static final Map<String, String> QUOTA_FIELDS = new HashMap<>(8);

    static {
        // Runs once when the class loads, before any instance method, so getInvoiceTypeMap can
        // read the map even though it is declared after that method. Each of the six keys is an
        // InvoiceType code and each value names a field on the equipment object. Nothing else in
        // the class writes to the map, and because all writes finish during class initialization,
        // reads from any thread see all six entries.
        QUOTA_FIELDS.put(InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(), "electpticketquota");
        QUOTA_FIELDS.put(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(), "electzticketquota");
        QUOTA_FIELDS.put(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(), "paperzticketquota");
        QUOTA_FIELDS.put(InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(), "paperpticketquota");
        QUOTA_FIELDS.put(InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode(), "motorticketquota");
        // This type maps to a field name without a type prefix, unlike the other five, so keep
        // this exact pairing when editing.
        QUOTA_FIELDS.put(InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode(), "ticketquota");
    }
    /**
     * Annotated with billno; the value is stored as given, with no trimming or format check.
     */
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /**
     * Plain String in the documented yyyy-MM-dd form; nothing here parses it, so an invalid date
     * passes through.
     */
    public String getBillDate() {
        return billDate;
    }

    public void setBillDate(String billDate) {
        this.billDate = billDate;
    }

    /**
     * Boxed Long, so it is null when unset; the annotation's baseEntity names bdm_org as the
     * entity this id refers to.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * Not annotated; the code and orgId are set independently, and nothing here derives one from
     * the other.
     */
    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    /**
     * Holds a single type code for the bill, while getInvoiceTypeMap takes its own comma-separated
     * list; the two are not linked inside this class.
     */
    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getSpecialType() {
        return specialType;
    }

    public void setSpecialType(String specialType) {
        this.specialType = specialType;
    }

    public String getIsElePaper() {
        return isElePaper;
    }

    public void setIsElePaper(String isElePaper) {
        this.isElePaper = isElePaper;
    }

    /**
     * As a primitive int this defaults to 0, which is neither of the documented values 1 and -1.
     */
    public int getBillProperty() {
        return billProperty;
    }

    public void setBillProperty(int billProperty) {
        this.billProperty = billProperty;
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

    public String getBuyerAddressAndTel() {
        return buyerAddressAndTel;
    }

    public void setBuyerAddressAndTel(String buyerAddressAndTel) {
        this.buyerAddressAndTel = buyerAddressAndTel;
    }

    public String getBuyerBankAndAccount() {
        return buyerBankAndAccount;
    }

    public void setBuyerBankAndAccount(String buyerBankAndAccount) {
        this.buyerBankAndAccount = buyerBankAndAccount;
    }

    /**
     * Defaults to 0, the documented enterprise value, so a bill that never sets this reads as an
     * enterprise buyer.
     */
    public int getBuyerProperty() {
        return buyerProperty;
    }

    public void setBuyerProperty(int buyerProperty) {
        this.buyerProperty = buyerProperty;
    }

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

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getNationCode() {
        return nationCode;
    }

    public void setNationCode(String nationCode) {
        this.nationCode = nationCode;
    }

    /**
     * The nation is held three ways: nationCode, this id and the nation object. Only the id is
     * annotated, and no setter here keeps the other two in step.
     */
    public Long getNationPk() {
        return nationPk;
    }

    public void setNationPk(Long nationPk) {
        this.nationPk = nationPk;
    }

    public DynamicObject getNation() {
        return nation;
    }

    public void setNation(DynamicObject nation) {
        this.nation = nation;
    }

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

    public String getSellerAddressAndTel() {
        return sellerAddressAndTel;
    }

    public void setSellerAddressAndTel(String sellerAddressAndTel) {
        this.sellerAddressAndTel = sellerAddressAndTel;
    }

    public String getSellerBankAndAccount() {
        return sellerBankAndAccount;
    }

    public void setSellerBankAndAccount(String sellerBankAndAccount) {
        this.sellerBankAndAccount = sellerBankAndAccount;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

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

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    /**
     * Not annotated, so it is not among the mapped fields and is filled by whatever code builds
     * the bill.
     */
    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Defaults to 0, the documented tax-exclusive value, so an unset flag reads as amounts without
     * tax.
     */
    public int getIncludeTaxFlag() {
        return includeTaxFlag;
    }

    public void setIncludeTaxFlag(int includeTaxFlag) {
        this.includeTaxFlag = includeTaxFlag;
    }

    /**
     * totalAmount, includeTaxAmount and totalTaxAmount are independent fields; no getter or setter
     * recomputes one from the others, so code that changes one amount must update the rest.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getIncludeTaxAmount() {
        return includeTaxAmount;
    }

    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {
        this.includeTaxAmount = includeTaxAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getOriginalIncludeTaxAmount() {
        return originalIncludeTaxAmount;
    }

    public void setOriginalIncludeTaxAmount(BigDecimal originalIncludeTaxAmount) {
        this.originalIncludeTaxAmount = originalIncludeTaxAmount;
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

    public String getTaxationStyle() {
        return taxationStyle;
    }

    public void setTaxationStyle(String taxationStyle) {
        this.taxationStyle = taxationStyle;
    }

    /**
     * A String, not a BigDecimal; its field comment ties it to the first detail line, but nothing
     * in this class copies it from billDetail.
     */
    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Starts at BigDecimal.ZERO instead of null, so arithmetic on an untouched bill works without
     * a null check; passing null to the setter removes that guarantee.
     */
    public BigDecimal getBillDiscountAmount() {
        return billDiscountAmount;
    }

    public void setBillDiscountAmount(BigDecimal billDiscountAmount) {
        this.billDiscountAmount = billDiscountAmount;
    }

    /**
     * Only 1 is documented; an unset value reads as 0.
     */
    public int getAutoInvoice() {
        return autoInvoice;
    }

    public void setAutoInvoice(int autoInvoice) {
        this.autoInvoice = autoInvoice;
    }

    /**
     * Reads 0 when unset, which is none of the documented values 1, 2 and 3.
     */
    public int getAutoMerge() {
        return autoMerge;
    }

    public void setAutoMerge(int autoMerge) {
        this.autoMerge = autoMerge;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    /**
     * A boxed Integer, unlike the int fields around it, so an absent quantity stays null instead
     * of 0; unboxing it without a null check throws NullPointerException.
     */
    public Integer getBatchQuantity() {
        return batchQuantity;
    }

    public void setBatchQuantity(Integer batchQuantity) {
        this.batchQuantity = batchQuantity;
    }

    /**
     * The original blue invoice code, number and type, together with infoCode and redReason,
     * describe the invoice a negative bill refers to; they are plain fields with no cross-check
     * against billProperty here.
     */
    public String getBlueinvoiceCode() {
        return blueinvoiceCode;
    }

    public void setBlueinvoiceCode(String blueinvoiceCode) {
        this.blueinvoiceCode = blueinvoiceCode;
    }

    public String getBlueinvoiceNo() {
        return blueinvoiceNo;
    }

    public void setBlueinvoiceNo(String blueinvoiceNo) {
        this.blueinvoiceNo = blueinvoiceNo;
    }

    public String getBlueInvoiceType() {
        return blueInvoiceType;
    }

    public void setBlueInvoiceType(String blueInvoiceType) {
        this.blueInvoiceType = blueInvoiceType;
    }

    public String getOriginalIssueTime() {
        return originalIssueTime;
    }

    public void setOriginalIssueTime(String originalIssueTime) {
        this.originalIssueTime = originalIssueTime;
    }

    public String getInfoCode() {
        return infoCode;
    }

    public void setInfoCode(String infoCode) {
        this.infoCode = infoCode;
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

    /**
     * Holds "0" or "1" as text, unlike the int buyerProperty, so compare it as a String.
     */
    public String getSalerOrBuyer() {
        return salerOrBuyer;
    }

    public void setSalerOrBuyer(String salerOrBuyer) {
        this.salerOrBuyer = salerOrBuyer;
    }

    public String getBillSource() {
        return billSource;
    }

    public void setBillSource(String billSource) {
        this.billSource = billSource;
    }

    public String getSystemSource() {
        return systemSource;
    }

    public void setSystemSource(String systemSource) {
        this.systemSource = systemSource;
    }

    /**
     * Defaults to false, so a bill counts as not pushed through the interface until a caller sets
     * it.
     */
    public boolean getFromBillPush() {
        return fromBillPush;
    }

    public void setFromBillPush(boolean fromBillPush) {
        this.fromBillPush = fromBillPush;
    }

    /**
     * Typed as Object, so the key's class is whatever the setter received; compare with equals or
     * cast after checking the type.
     */
    public Object getSameBillNoPk() {
        return sameBillNoPk;
    }

    public void setSameBillNoPk(Object sameBillNoPk) {
        this.sameBillNoPk = sameBillNoPk;
    }

    public String getOriBuyerName() {
        return oriBuyerName;
    }

    public void setOriBuyerName(String oriBuyerName) {
        this.oriBuyerName = oriBuyerName;
    }

    public String getOriBuyerAddr() {
        return oriBuyerAddr;
    }

    public void setOriBuyerAddr(String oriBuyerAddr) {
        this.oriBuyerAddr = oriBuyerAddr;
    }

    public String getOriBuyerBank() {
        return oriBuyerBank;
    }

    public void setOriBuyerBank(String oriBuyerBank) {
        this.oriBuyerBank = oriBuyerBank;
    }

    public String getPushMatchRules() {
        return pushMatchRules;
    }

    public void setPushMatchRules(String pushMatchRules) {
        this.pushMatchRules = pushMatchRules;
    }

    public String getFillValueRule() {
        return fillValueRule;
    }

    public void setFillValueRule(String fillValueRule) {
        this.fillValueRule = fillValueRule;
    }

    /**
     * Defaults to false, so goods data are not loaded by material unless a caller sets it.
     */
    public boolean getCondition() {
        return condition;
    }

    public void setCondition(boolean condition) {
        this.condition = condition;
    }

    /**
     * The four show flags are unannotated Strings and stay null until set.
     */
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

    public String getIssueBizType() {
        return issueBizType;
    }

    public void setIssueBizType(String issueBizType) {
        this.issueBizType = issueBizType;
    }

    public String getContractDate() {
        return contractDate;
    }

    public void setContractDate(String contractDate) {
        this.contractDate = contractDate;
    }

    public String getExchangeDate() {
        return exchangeDate;
    }

    public void setExchangeDate(String exchangeDate) {
        this.exchangeDate = exchangeDate;
    }

    public int getValidState() {
        return validState;
    }

    public void setValidState(int validState) {
        this.validState = validState;
    }

    public String getWxId() {
        return wxId;
    }

    public void setWxId(String wxId) {
        this.wxId = wxId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * The five generic text fields map one to one onto textfield1 to textfield5.
     */
    public String getTextField1() {
        return textField1;
    }

    public void setTextField1(String textField1) {
        this.textField1 = textField1;
    }

    public String getTextField2() {
        return textField2;
    }

    public void setTextField2(String textField2) {
        this.textField2 = textField2;
    }

    public String getTextField3() {
        return textField3;
    }

    public void setTextField3(String textField3) {
        this.textField3 = textField3;
    }

    public String getTextField4() {
        return textField4;
    }

    public void setTextField4(String textField4) {
        this.textField4 = textField4;
    }

    public String getTextField5() {
        return textField5;
    }

    public void setTextField5(String textField5) {
        this.textField5 = textField5;
    }

    /**
     * Null until set; unlike the five text fields it carries no annotation.
     */
    public JSONObject getExtJson() {
        return extJson;
    }

    public void setExtJson(JSONObject extJson) {
        this.extJson = extJson;
    }

    /**
     * Returns the stored list itself, so changes made through it change this bill; it is null when
     * no details were set.
     */
    public List<BillDetailVo> getBillDetail() {
        return billDetail;
    }

    public void setBillDetail(List<BillDetailVo> billDetail) {
        this.billDetail = billDetail;
    }

    public List<BillEstateSaleItemVo> getEstateSaleItems() {
        return estateSaleItems;
    }

    public void setEstateSaleItems(List<BillEstateSaleItemVo> estateSaleItems) {
        this.estateSaleItems = estateSaleItems;
    }

    /**
     * Carries the same entry name, estatesales, as estateSaleItems and uses the same item class;
     * sale and lease lines are still kept in separate fields here.
     */
    public List<BillEstateSaleItemVo> getEstateLeaseItems() {
        return estateLeaseItems;
    }

    public void setEstateLeaseItems(List<BillEstateSaleItemVo> estateLeaseItems) {
        this.estateLeaseItems = estateLeaseItems;
    }

    public BillEstateLeaseInfoVo getEstateLeaseInfo() {
        return estateLeaseInfo;
    }

    public void setEstateLeaseInfo(BillEstateLeaseInfoVo estateLeaseInfo) {
        this.estateLeaseInfo = estateLeaseInfo;
    }

    public BillBuildInfoVo getBuildInfo() {
        return buildInfo;
    }

    public void setBuildInfo(BillBuildInfoVo buildInfo) {
        this.buildInfo = buildInfo;
    }

    public BillTractorInfoVo getTractorInfo() {
        return tractorInfo;
    }

    public void setTractorInfo(BillTractorInfoVo tractorInfo) {
        this.tractorInfo = tractorInfo;
    }

    public BillCoalQualityVo getCoalQuality() {
        return coalQuality;
    }

    public void setCoalQuality(BillCoalQualityVo coalQuality) {
        this.coalQuality = coalQuality;
    }

    /**
     * Annotated with the travelers entry; null when the bill has no passenger transport lines.
     */
    public List<BillTravlerInfoVo> getTravelerList() {
        return travelerList;
    }

    public void setTravelerList(List<BillTravlerInfoVo> travelerList) {
        this.travelerList = travelerList;
    }

    /**
     * A single object, not a list, and null when the bill has no inpatient block.
     */
    public BillInpatientMedicalVO getInpatientMedicalService() {
        return inpatientMedicalService;
    }

    public void setInpatientMedicalService(BillInpatientMedicalVO inpatientMedicalService) {
        this.inpatientMedicalService = inpatientMedicalService;
    }

    /**
     * Holds a BillOutpatientMedicalVO; null when the bill has no outpatient block.
     */
    public BillOutpatientMedicalVO getOutpatientMedicalService() {
        return outpatientMedicalService;
    }

    public void setOutpatientMedicalService(BillOutpatientMedicalVO outpatientMedicalService) {
        this.outpatientMedicalService = outpatientMedicalService;
    }
}
