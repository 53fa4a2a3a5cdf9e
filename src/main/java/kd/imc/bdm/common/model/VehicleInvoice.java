/*
 * A mutable vehicle-invoice message: serial and invoice numbers, seller and buyer data, vehicle
 * details, amounts and tax, issue and status codes, red-invoice references and a nested
 * UsedCarInfo. Most fields carry BeanFieldAnnotation naming a field of the vehicle invoice entity,
 * sometimes under a different name, as with serialNo for billno or deviceNo for jqbh. infoCode,
 * mfgImportDate and usedCarInfo carry none. The class only stores values: nothing is defaulted,
 * computed or checked, so every field is null until set.
 */
package kd.imc.bdm.common.model;

import java.math.BigDecimal;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 机动车（二手车）发票：开放接口报文，带注解的字段对应机动车发票 sim_vatinvoice_vehicles 的字段
 */
public class VehicleInvoice {

    /** 单据编号（开票流水号） */
    @BeanFieldAnnotation(dynamicFiled = "billno")
    private String serialNo;

    /** 发票种类，空时为纸质机动车发票 */
    @BeanFieldAnnotation(dynamicFiled = "invoicetype")
    private String invoiceType;

    /** 发票代码 */
    @BeanFieldAnnotation(dynamicFiled = "invoicecode")
    private String invoiceCode;

    /** 发票号码 */
    @BeanFieldAnnotation(dynamicFiled = "invoiceno")
    private String invoiceNo;

    /** 红字确认单编号 */
    private String infoCode;

    /** 联次（数电纸质机动车发票为 6） */
    @BeanFieldAnnotation(dynamicFiled = "invoicecopytype")
    private String invoiceCopyType;

    /** 开票设备编号（税控机动车发票） */
    @BeanFieldAnnotation(dynamicFiled = "jqbh")
    private String deviceNo;

    /** 电子税局开票账号 */
    @BeanFieldAnnotation(dynamicFiled = "account")
    private String account;

    /** 来源业务系统 */
    @BeanFieldAnnotation(dynamicFiled = "systemsource")
    private String systemSource;

    /** 销方税号 */
    @BeanFieldAnnotation(dynamicFiled = "salertaxno")
    private String salerTaxNo;

    /** 销方名称 */
    @BeanFieldAnnotation(dynamicFiled = "salername")
    private String salerName;

    /** 销方地址 */
    @BeanFieldAnnotation(dynamicFiled = "saleraddress")
    private String salerAddress;

    /** 销方电话 */
    @BeanFieldAnnotation(dynamicFiled = "salerphone")
    private String salerPhone;

    /** 销方开户行 */
    @BeanFieldAnnotation(dynamicFiled = "salerbankname")
    private String salerBankName;

    /** 销方银行账号 */
    @BeanFieldAnnotation(dynamicFiled = "saleraccount")
    private String salerAccount;

    /** 购方名称 */
    @BeanFieldAnnotation(dynamicFiled = "buyername")
    private String buyerName;

    /** 购方税号 */
    @BeanFieldAnnotation(dynamicFiled = "buyertaxno")
    private String buyerTaxNo;

    /** 购方身份证号码/组织机构代码 */
    @BeanFieldAnnotation(dynamicFiled = "buyercardno")
    private String buyerCardNo;

    /** 购方性质：0 企业，1 个人 */
    @BeanFieldAnnotation(dynamicFiled = "buyerproperty")
    private String buyerProperty;

    /** 购方国籍/地区代码 */
    @BeanFieldAnnotation(dynamicFiled = "buyernation")
    private String buyerNation;

    /** 收票邮箱 */
    @BeanFieldAnnotation(dynamicFiled = "buyeremail")
    private String buyerEmail;

    /** 收票手机 */
    @BeanFieldAnnotation(dynamicFiled = "recipientphone")
    private String recipientPhone;

    /** 车辆类型 */
    @BeanFieldAnnotation(dynamicFiled = "vehicletype")
    private String vehicleType;

    /** 车辆名称 */
    @BeanFieldAnnotation(dynamicFiled = "vehiclename")
    private String vehicleName;

    /** 厂牌型号 */
    @BeanFieldAnnotation(dynamicFiled = "brandmodel")
    private String brandModel;

    /** 产地 */
    @BeanFieldAnnotation(dynamicFiled = "productplace")
    private String productPlace;

    /** 合格证号 */
    @BeanFieldAnnotation(dynamicFiled = "certificateno")
    private String certificateNo;

    /** 进口证明书号 */
    @BeanFieldAnnotation(dynamicFiled = "importcertificateno")
    private String importCertificateNo;

    /** 商检单号 */
    @BeanFieldAnnotation(dynamicFiled = "inspectionno")
    private String inspectionNo;

    /** 发动机号码 */
    @BeanFieldAnnotation(dynamicFiled = "engineno")
    private String engineNo;

    /** 车辆识别代号/车架号码 */
    @BeanFieldAnnotation(dynamicFiled = "vehicleno")
    private String vehicleNo;

    /** 生产/进口日期（yyyy-MM-dd HH:mm:ss） */
    private String mfgImportDate;

    /** 主管税务机关名称 */
    @BeanFieldAnnotation(dynamicFiled = "taxauthorityname")
    private String taxAuthorityName;

    /** 主管税务机关代码 */
    @BeanFieldAnnotation(dynamicFiled = "taxauthoritycode")
    private String taxAuthorityCode;

    /** 完税凭证号码 */
    @BeanFieldAnnotation(dynamicFiled = "dutypaidno")
    private String dutyPaidNo;

    /** 吨位 */
    @BeanFieldAnnotation(dynamicFiled = "tonnage")
    private String tonnage;

    /** 限乘人数 */
    @BeanFieldAnnotation(dynamicFiled = "maxcapacity")
    private String maxCapacity;

    /** 价税合计 */
    @BeanFieldAnnotation(dynamicFiled = "totalamount")
    private BigDecimal totalAmount;

    /** 税率 */
    @BeanFieldAnnotation(dynamicFiled = "taxrate")
    private String taxRate;

    /** 税额 */
    @BeanFieldAnnotation(dynamicFiled = "totaltax")
    private BigDecimal totalTax;

    /** 不含税价 */
    @BeanFieldAnnotation(dynamicFiled = "invoiceamount")
    private BigDecimal invoiceAmount;

    /** 二手车开票方式：0 正向，1 反向 */
    @BeanFieldAnnotation(dynamicFiled = "issueway")
    private String issueWay;

    /** 开票人 */
    @BeanFieldAnnotation(dynamicFiled = "drawer")
    private String drawer;

    /** 备注 */
    @BeanFieldAnnotation(dynamicFiled = "remark")
    private String remark;

    /** 开票状态 */
    @BeanFieldAnnotation(dynamicFiled = "issuestatus")
    private String issueStatus;

    /** 发票状态：0 正常，2 作废，3 已红冲 */
    @BeanFieldAnnotation(dynamicFiled = "invoicestatus")
    private String invoiceStatus;

    /** 开票日期 */
    @BeanFieldAnnotation(dynamicFiled = "issuetime")
    private String issueTime;

    /** 原发票代码（红票） */
    @BeanFieldAnnotation(dynamicFiled = "originalinvoicecode")
    private String originalInvoiceCode;

    /** 原发票号码（红票） */
    @BeanFieldAnnotation(dynamicFiled = "originalinvoiceno")
    private String originalInvoiceNo;

    /** 二手车信息（二手车发票） */
    private UsedCarInfo usedCarInfo;

    /**
     * Maps to the entity field billno, not to a field called serialno, so a search by entity name
     * must look for billno.
     */
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * Invoice code and number are separate strings with no format check; a red invoice points back
     * to its original through originalInvoiceCode and originalInvoiceNo.
     */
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

    /**
     * Carries no entity field name, so the red confirmation number is not among the annotated
     * fields.
     */
    public String getInfoCode() {
        return infoCode;
    }

    public void setInfoCode(String infoCode) {
        this.infoCode = infoCode;
    }

    /**
     * A string code, not a number, so a value such as "6" is compared as text.
     */
    public String getInvoiceCopyType() {
        return invoiceCopyType;
    }

    public void setInvoiceCopyType(String invoiceCopyType) {
        this.invoiceCopyType = invoiceCopyType;
    }

    /**
     * Maps to the entity field jqbh; because the Java name differs, keep both names in mind when
     * tracing a value.
     */
    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getSystemSource() {
        return systemSource;
    }

    public void setSystemSource(String systemSource) {
        this.systemSource = systemSource;
    }

    /**
     * The six seller fields map to entity fields with the same lower-case names.
     */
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

    public String getSalerAddress() {
        return salerAddress;
    }

    public void setSalerAddress(String salerAddress) {
        this.salerAddress = salerAddress;
    }

    public String getSalerPhone() {
        return salerPhone;
    }

    public void setSalerPhone(String salerPhone) {
        this.salerPhone = salerPhone;
    }

    /**
     * Bank name and account are two fields here, while SaleInfo joins bank and account into one
     * text.
     */
    public String getSalerBankName() {
        return salerBankName;
    }

    public void setSalerBankName(String salerBankName) {
        this.salerBankName = salerBankName;
    }

    public String getSalerAccount() {
        return salerAccount;
    }

    public void setSalerAccount(String salerAccount) {
        this.salerAccount = salerAccount;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    /**
     * Buyer tax number and card number are separate fields with separate entity names; nothing
     * here requires either one or checks which fits the buyer type.
     */
    public String getBuyerCardNo() {
        return buyerCardNo;
    }

    public void setBuyerCardNo(String buyerCardNo) {
        this.buyerCardNo = buyerCardNo;
    }

    /**
     * Maps to buyerproperty, the same entity field that UsedCarInfo.buyerProperty names, so two
     * sources can carry a value for it.
     */
    public String getBuyerProperty() {
        return buyerProperty;
    }

    public void setBuyerProperty(String buyerProperty) {
        this.buyerProperty = buyerProperty;
    }

    public String getBuyerNation() {
        return buyerNation;
    }

    public void setBuyerNation(String buyerNation) {
        this.buyerNation = buyerNation;
    }

    /**
     * Email and phone are stored as given, with no format check.
     */
    public String getBuyerEmail() {
        return buyerEmail;
    }

    public void setBuyerEmail(String buyerEmail) {
        this.buyerEmail = buyerEmail;
    }

    public String getRecipientPhone() {
        return recipientPhone;
    }

    public void setRecipientPhone(String recipientPhone) {
        this.recipientPhone = recipientPhone;
    }

    /**
     * Vehicle type, name, brand model and origin map to entity fields with the same lower-case
     * names.
     */
    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public String getBrandModel() {
        return brandModel;
    }

    public void setBrandModel(String brandModel) {
        this.brandModel = brandModel;
    }

    public String getProductPlace() {
        return productPlace;
    }

    public void setProductPlace(String productPlace) {
        this.productPlace = productPlace;
    }

    /**
     * The certificate, import certificate and inspection numbers are plain strings, each null
     * until set, and no rule here says which must be filled.
     */
    public String getCertificateNo() {
        return certificateNo;
    }

    public void setCertificateNo(String certificateNo) {
        this.certificateNo = certificateNo;
    }

    public String getImportCertificateNo() {
        return importCertificateNo;
    }

    public void setImportCertificateNo(String importCertificateNo) {
        this.importCertificateNo = importCertificateNo;
    }

    public String getInspectionNo() {
        return inspectionNo;
    }

    public void setInspectionNo(String inspectionNo) {
        this.inspectionNo = inspectionNo;
    }

    public String getEngineNo() {
        return engineNo;
    }

    public void setEngineNo(String engineNo) {
        this.engineNo = engineNo;
    }

    /**
     * Maps to vehicleno and holds the identification or frame number as one string, kept apart
     * from the engine number.
     */
    public String getVehicleNo() {
        return vehicleNo;
    }

    public void setVehicleNo(String vehicleNo) {
        this.vehicleNo = vehicleNo;
    }

    /**
     * Has no entity field name, so the date text is not among the annotated fields; it is a string
     * and its format is not checked here.
     */
    public String getMfgImportDate() {
        return mfgImportDate;
    }

    public void setMfgImportDate(String mfgImportDate) {
        this.mfgImportDate = mfgImportDate;
    }

    public String getTaxAuthorityName() {
        return taxAuthorityName;
    }

    public void setTaxAuthorityName(String taxAuthorityName) {
        this.taxAuthorityName = taxAuthorityName;
    }

    /**
     * Tax authority name and code are kept apart, with no check that they match.
     */
    public String getTaxAuthorityCode() {
        return taxAuthorityCode;
    }

    public void setTaxAuthorityCode(String taxAuthorityCode) {
        this.taxAuthorityCode = taxAuthorityCode;
    }

    public String getDutyPaidNo() {
        return dutyPaidNo;
    }

    public void setDutyPaidNo(String dutyPaidNo) {
        this.dutyPaidNo = dutyPaidNo;
    }

    /**
     * Tonnage and passenger limit are strings, so no numeric parsing or rounding happens here.
     */
    public String getTonnage() {
        return tonnage;
    }

    public void setTonnage(String tonnage) {
        this.tonnage = tonnage;
    }

    public String getMaxCapacity() {
        return maxCapacity;
    }

    public void setMaxCapacity(String maxCapacity) {
        this.maxCapacity = maxCapacity;
    }

    /**
     * The three amount fields are BigDecimal; no check ties totalAmount to invoiceAmount plus
     * totalTax.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * A string, so a rate in any text form is stored as given; using it with the BigDecimal
     * amounts requires parsing by the reader.
     */
    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(BigDecimal totalTax) {
        this.totalTax = totalTax;
    }

    /**
     * Maps to invoiceamount, the amount without tax; all three amounts keep their entity names in
     * lower case.
     */
    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    /**
     * Stored as a code string; values other than 0 and 1 are not rejected here.
     */
    public String getIssueWay() {
        return issueWay;
    }

    public void setIssueWay(String issueWay) {
        this.issueWay = issueWay;
    }

    /**
     * The issuer name is free text stored as given.
     */
    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Issue status and invoice status are separate codes; this class does not derive one from the
     * other.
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

    /**
     * A string, so the issue date is neither parsed nor checked for format here.
     */
    public String getIssueTime() {
        return issueTime;
    }

    public void setIssueTime(String issueTime) {
        this.issueTime = issueTime;
    }

    /**
     * Together with originalInvoiceNo, it identifies the invoice that a red one reverses; both are
     * null until set, and this class does not require them for any status.
     */
    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    /**
     * Returns the nested object itself, which is null until set; this field has no entity field
     * name, and the object's inner fields carry their own.
     */
    public UsedCarInfo getUsedCarInfo() {
        return usedCarInfo;
    }

    /**
     * Stores the reference, so later changes to the passed UsedCarInfo show through this invoice.
     */
    public void setUsedCarInfo(UsedCarInfo usedCarInfo) {
        this.usedCarInfo = usedCarInfo;
    }
}
