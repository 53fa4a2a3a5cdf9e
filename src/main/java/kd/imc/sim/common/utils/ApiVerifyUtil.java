/*
 * Holds shared checks for open-API input: tables of accepted tax-rate spellings, normalisation of
 * a numeric rate, GBK length limits, and resolution of the seller organisation from a tax number.
 * The organisation resolution returns a string map instead of throwing, so callers must look for
 * checkMsg before they read orgId and orgCode.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 开放接口的通用校验
 */
public class ApiVerifyUtil {

    private static final String[] PERCENT_TAX_RATE = {"0%", "1%", "1.5%", "3%", "5%", "6%", "9%", "10%", "11%", "13%", "16%", "17%"};

    private static final String[] FLOAT_TAX_RATE = {"0.0", "0.00", "0.01", "0.015", "0.03", "0.05", "0.06", "0.09",
            "0.1", "0.10", "0.11", "0.13", "0.16", "0.17"};

    private static final String[] INT_TAX_RATE = {"0", "1", "3", "5", "6", "9", "10", "11", "13", "16", "17"};

    public static String[] getPercentTaxRate() {
        // Each getter hands out a copy, so a caller that edits the array cannot change the shared
        // tables.
        return PERCENT_TAX_RATE.clone();
    }

    public static String[] getFloatTaxRate() {
        return FLOAT_TAX_RATE.clone();
    }

    public static String[] getIntTaxRate() {
        return INT_TAX_RATE.clone();
    }

    /** 税率值为合法税率时返回其标准写法（如 0.13、0.015），否则返回 null */
    public static String getStandardTaxRate(BigDecimal taxRate) {
        if (taxRate == null) {
            return null;
        }
        for (String rate : FLOAT_TAX_RATE) {
            // compareTo ignores scale, so 0.130 and 0.13 match the same entry. 0.130 returns
            // "0.13", 0.10 returns "0.1" and any zero returns "0". A rate not in the table, such
            // as 0.02 or a negative value, returns null.
            if (new BigDecimal(rate).compareTo(taxRate) == 0) {
                return taxRate.signum() == 0 ? "0" : taxRate.stripTrailingZeros().toPlainString();
            }
        }
        return null;
    }

    /** GBK 长度超过 maxLength */
    public static boolean checkLength(String value, int maxLength) {
        // True means the value is too long, so callers reject on true.
        return GBKUtils.getGBKLength(value) > maxLength;
    }

    /** GBK 长度超过 100 */
    public static boolean checkLength100(String value) {
        return checkLength(value, 100);
    }

    /**
     * 确定销方组织：给了组织编码时该组织须属于此税号；否则给了设备编号时取设备所在组织，再否则取税号下的组织。
     * 返回 orgId、orgCode；不通过时 checkMsg 为提示。
     */
    public static Map<String, String> checkAndFillOrgCode(String taxNo, String orgCode, String deviceNo) {
        // Upper-casing lets a lower-case input tax number match the stored epinfo number.
        taxNo = StringUtils.upperCase(taxNo);
        Map<String, String> result = new HashMap<>(4);
        DynamicObject org = null;
        if (StringUtils.isNotBlank(orgCode)) {
            org = BusinessDataServiceHelper.loadSingle("bdm_org", "id,number,epinfo",
                    new QFilter("number", "=", orgCode).toArray());
            // On a mismatch the map carries only checkMsg, never orgId.
            if (org == null || !StringUtils.equals(taxNo, org.getString("epinfo.number"))) {
                result.put("checkMsg", String.format(ResManager.loadKDString("组织编码“%1$s”不存在或不属于税号“%2$s”。",
                        "ApiVerifyUtil_0", "imc-sim-common"), orgCode, taxNo));
                return result;
            }
        } else {
            DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", "id,number,devlist_tag",
                    new QFilter("epinfo.number", "=", taxNo).toArray());
            // The device is used only to choose among several organisations with the same tax
            // number. With one organisation, or with no device number, the device is never looked
            // up.
            if (orgs.length > 1 && StringUtils.isNotBlank(deviceNo)) {
                DynamicObject device = EquipmentUtil.getEquipmentDynamicObjectByDevNo(deviceNo, taxNo);
                for (DynamicObject o : orgs) {
                    // Wrapping the list in commas makes each match a whole item: devlist_tag
                    // "101,202" becomes ",101,202,", which matches device 202 but not 20.
                    String devList = "," + StringUtils.defaultString(o.getString("devlist_tag")) + ",";
                    if (device != null && devList.contains("," + device.getPkValue() + ",")) {
                        org = o;
                        break;
                    }
                }
            }
            // If no organisation lists the device, or the device lookup returns null, the first
            // loaded organisation is taken.
            if (org == null && orgs.length > 0) {
                org = orgs[0];
            }
            if (org == null) {
                result.put("checkMsg", String.format(ResManager.loadKDString("税号“%s”没有对应的组织。",
                        "ApiVerifyUtil_1", "imc-sim-common"), taxNo));
                return result;
            }
        }
        result.put("orgId", String.valueOf(org.getPkValue()));
        result.put("orgCode", org.getString("number"));
        return result;
    }
}
