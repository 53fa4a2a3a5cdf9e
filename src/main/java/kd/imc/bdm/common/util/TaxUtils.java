/*
 * Loads tax organisations (bdm_org) by id, number or enterprise tax number, and assembles SaleInfo
 * seller data. The seller data comes from the organisation, its enterprise record, the invoice
 * setting for that tax number, and its devices through EquipmentUtil. Every getSaleInfo variant
 * first resolves an organisation and then goes through getSaleInfoByOrgDynamicObject, which
 * returns null when none was found.
 */
package kd.imc.bdm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.model.SaleInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 税务组织（bdm_org，epinfo 指向企业 bdm_enterprise_baseinfo）与销方信息
 */
public class TaxUtils {

    private static final String ORG = "bdm_org";

    /** 收购发票的特殊票种：农产品收购（02）、其他收购 */
    private static final String[] PURCHASE_TYPES = {"02", "E02", "16"};

    public static DynamicObject getOrgDynamicObject(Long orgId) {
        // A null id returns null without querying.
        if (orgId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(orgId, ORG);
    }

    public static DynamicObject getOrgDynamicObjectByOrgNumber(String orgNumber) {
        return BusinessDataServiceHelper.loadSingle(ORG, "", new QFilter("number", "=", orgNumber).toArray());
    }

    /** 税号下的（第一个）组织 */
    public static DynamicObject getOrgDynamicObjectByTaxNo(String taxNo) {
        return BusinessDataServiceHelper.loadSingle(ORG, "", new QFilter("epinfo.number", "=", taxNo).toArray());
    }

    public static SaleInfo getSaleInfoByOrg(Long orgId) {
        return getSaleInfoByOrgDynamicObject(getOrgDynamicObject(orgId));
    }

    public static SaleInfo getSaleInfoByTaxNo(String taxNo) {
        return getSaleInfoByOrgDynamicObject(getOrgDynamicObjectByTaxNo(taxNo));
    }

    /** 有组织编码时按税号和组织编码取组织，否则按税号 */
    public static SaleInfo getSaleInfoByTaxNoAndOrgCode(String taxNo, String orgCode) {
        if (StringUtils.isBlank(orgCode)) {
            return getSaleInfoByTaxNo(taxNo);
        }
        // Both the tax number and the org code must match. When the pair finds nothing, the result
        // is null, with no retry by tax number alone.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(ORG, "",
                new QFilter("epinfo.number", "=", taxNo).and("number", "=", orgCode).toArray());
        return getSaleInfoByOrgDynamicObject(org);
    }

    /**
     * 组织的销方信息：税号、名称取企业信息；地址电话、开户行账号取该税号的开票设置（sim_invoice_setting）；
     * 设备取组织的 devlist_tag（设备 id，逗号分隔）与 defaultdev。组织为空时返回 null。
     */
    public static SaleInfo getSaleInfoByOrgDynamicObject(DynamicObject org) {
        if (org == null) {
            return null;
        }
        SaleInfo saleInfo = new SaleInfo();
        saleInfo.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(org.getPkValue()));
        DynamicObject epInfo = org.getDynamicObject("epinfo");
        if (epInfo != null) {
            // The epinfo reference may carry only its id without a number; in that case the full
            // enterprise record is loaded.
            if (epInfo.getString("number") == null) {
                epInfo = BusinessDataServiceHelper.loadSingle(epInfo.getPkValue(), "bdm_enterprise_baseinfo");
            }
            saleInfo.setSaleTaxNo(epInfo.getString("number"));
            saleInfo.setSaleName(epInfo.getString("name"));
        }
        // When the enterprise is missing or has a blank name, the organisation's own name is used.
        if (StringUtils.isBlank(saleInfo.getSaleName())) {
            saleInfo.setSaleName(org.getString("name"));
        }
        // Looked up by the seller tax number resolved above. Without a matching setting, address
        // and bank stay unset.
        DynamicObject setting = BusinessDataServiceHelper.loadSingle("sim_invoice_setting", "invoiceaddr,openuserbank",
                new QFilter("taxno", "=", saleInfo.getSaleTaxNo()).toArray());
        if (setting != null) {
            saleInfo.setSaleAddrAndPhone(setting.getString("invoiceaddr"));
            saleInfo.setSaleBankAndBankAcc(setting.getString("openuserbank"));
        }
        saleInfo.setDevNoList(EquipmentUtil.getDevIds(org));
        String defaultDev = org.getString("defaultdev");
        // A blank defaultdev falls back to EquipmentUtil's default equipment number, or null if
        // there is none.
        if (StringUtils.isBlank(defaultDev)) {
            DynamicObject device = EquipmentUtil.getDefaultEquipmentByOrgDynamicObject(org);
            defaultDev = device == null ? null : device.getString("equipmentno");
        }
        saleInfo.setDefaultDev(defaultDev);
        saleInfo.setDefaultTerminal(org.getString("defaultterminal"));
        return saleInfo;
    }

    /** 特殊票种为收购发票 */
    public static boolean isPurchaseInvoice(String specialType) {
        if (StringUtils.isBlank(specialType)) {
            return false;
        }
        // Exact, case-sensitive match, so "E02" is true while "e02" and "2" are false.
        for (String type : PURCHASE_TYPES) {
            if (type.equals(specialType)) {
                return true;
            }
        }
        return false;
    }
}
