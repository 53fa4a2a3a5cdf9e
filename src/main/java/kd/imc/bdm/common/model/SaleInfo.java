/*
 * A mutable holder for one seller organization: its id, tax number, name, address-phone and
 * bank-account text, default device and terminal codes, and the ids of its devices. Every field
 * starts null except devNoList, which starts as an empty ArrayList so ids can be added without a
 * null check.
 */
package kd.imc.bdm.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 销方信息：组织、企业税号名称、地址电话、开户行账号、设备
 */
public class SaleInfo {

    /** 组织 id（bdm_org） */
    private Long orgId;

    private String saleTaxNo;

    private String saleName;

    /** 销方地址电话 */
    private String saleAddrAndPhone;

    /** 销方开户行及账号 */
    private String saleBankAndBankAcc;

    /** 默认设备编号 */
    private String defaultDev;

    /** 默认终端（开票点）编号 */
    private String defaultTerminal;

    /** 组织下的设备 id（bdm_tax_equipment） */
    private List<Long> devNoList = new ArrayList<>();

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getSaleTaxNo() {
        return saleTaxNo;
    }

    public void setSaleTaxNo(String saleTaxNo) {
        this.saleTaxNo = saleTaxNo;
    }

    public String getSaleName() {
        return saleName;
    }

    public void setSaleName(String saleName) {
        this.saleName = saleName;
    }

    public String getSaleAddrAndPhone() {
        return saleAddrAndPhone;
    }

    public void setSaleAddrAndPhone(String saleAddrAndPhone) {
        this.saleAddrAndPhone = saleAddrAndPhone;
    }

    public String getSaleBankAndBankAcc() {
        return saleBankAndBankAcc;
    }

    public void setSaleBankAndBankAcc(String saleBankAndBankAcc) {
        this.saleBankAndBankAcc = saleBankAndBankAcc;
    }

    public String getDefaultDev() {
        return defaultDev;
    }

    public void setDefaultDev(String defaultDev) {
        this.defaultDev = defaultDev;
    }

    public String getDefaultTerminal() {
        return defaultTerminal;
    }

    public void setDefaultTerminal(String defaultTerminal) {
        this.defaultTerminal = defaultTerminal;
    }

    /**
     * Returns the live list, so ids added through it are kept by this object.
     */
    public List<Long> getDevNoList() {
        return devNoList;
    }

    /**
     * Replaces the list reference; passing null drops the empty default, and getDevNoList then
     * returns null.
     */
    public void setDevNoList(List<Long> devNoList) {
        this.devNoList = devNoList;
    }
}
