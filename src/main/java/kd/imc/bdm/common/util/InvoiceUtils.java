/*
 * Sorts invoice type codes into overlapping groups by comparing them with InvoiceType constants:
 * fully digital, vehicle, special, normal, paper and electronic. It also offers helpers for
 * invoice lookup filters, truncation and price-hint switches read from the organisation's issue
 * invoice setting, the remaining red-reversal unit price, and buyer country lookup. The type
 * checks are plain string equality, so a null or unknown code is false in every group.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票种类判断与发票相关的通用处理
 */
public class InvoiceUtils {

    /** 中国的国家编码 */
    private static final String CHINA = "156";

    /** 数电票（专票、普票）：发票种类编码以 xdp 结尾且不是机动车、二手车 */
    public static boolean isAllEInvoice(String invoiceType) {
        // Matches only the ALL_E_SPECIAL and ALL_E_NORMAL codes; the vehicle and used-car codes
        // fall outside this group.
        return InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType);
    }

    public static boolean isAllESpecialInvoice(String invoiceType) {
        return InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType);
    }

    /** 数电机动车发票（纸质或电子） */
    public static boolean isAllEVehicleInv(String invoiceType) {
        return InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode().equals(invoiceType);
    }

    /** 机动车发票：税控机动车或数电机动车 */
    public static boolean isVehicleInvoice(String invoiceType) {
        // Covers the paper vehicle code plus both codes accepted by isAllEVehicleInv.
        return InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType) || isAllEVehicleInv(invoiceType);
    }

    public static boolean isUsedCarInvoice(String invoiceType) {
        return InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode().equals(invoiceType);
    }

    /** 专票：纸质专票、电子专票、数电专票 */
    public static boolean isSpecialInvoice(String invoiceType) {
        // ALL_E_SPECIAL counts here as well as in isAllEInvoice, so the groups overlap rather than
        // partition the codes.
        return InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType);
    }

    /** 普票：纸质普票、卷票、电子普票、数电普票 */
    public static boolean isNormalInvoice(String invoiceType) {
        return InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType);
    }

    /** 纸质票：纸质专票、纸质普票、卷票、纸质机动车 */
    public static boolean isPaperInvoice(String invoiceType) {
        return InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType);
    }

    /** 电子票（有版式文件，可交付）：税控电子普票、电子专票及各数电票 */
    public static boolean isEtcInvoice(String invoiceType) {
        // Shares no code with isPaperInvoice. ALL_E_VEHICLE_NORMAL matches neither group; only its
        // _ELE variant is listed here.
        return InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)
                || isAllEInvoice(invoiceType)
                || InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode().equals(invoiceType)
                || isUsedCarInvoice(invoiceType);
    }

    /** 按发票代码、号码查发票的条件 */
    public static QFilter getInvoiceFilter(String invoiceCode, String invoiceNo) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        // With a blank code, such as for fully digital invoices, only the number is filtered.
        if (StringUtils.isNotBlank(invoiceCode)) {
            filter.and("invoicecode", "=", invoiceCode);
        }
        return filter;
    }

    /** 组织的开票设置为超长截取时，备注超长可截取 */
    public static boolean isCutRemark(Long orgId) {
        return isSplitToLong(orgId);
    }

    /** 组织的开票设置为超长截取时，规格型号超长可截取 */
    public static boolean isCutSpecification(Long orgId) {
        return isSplitToLong(orgId);
    }

    /**
     * A null setting gives false. Both truncation checks read the same fieldtolong switch, so for
     * one organisation they always agree.
     */
    private static boolean isSplitToLong(Long orgId) {
        DynamicObject setting = IssueInvSettingHelper.getIssueInvSetting(orgId);
        return setting != null && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue()
                .equals(setting.getString("fieldtolong"));
    }

    /** 备注按字符数截取 */
    public static String cutRemarkChar(String remark, int maxLength) {
        // Null is returned as null. Example: "abcdef" with maxLength 4 gives "abcd". A negative
        // maxLength gives "".
        if (remark == null || remark.length() <= maxLength) {
            return remark;
        }
        return remark.substring(0, Math.max(0, maxLength));
    }

    /** 规格型号按字符数截取 */
    public static String cutSpecificationChar(String specification, int maxLength) {
        return cutRemarkChar(specification, maxLength);
    }

    /** 单价超出精度时提示（而不是自动调整） */
    public static boolean isPriceTip(DynamicObject issueInvSetting) {
        // Compares the pricetolong switch with TO_LONG_HINT. A null setting gives false.
        return issueInvSetting != null && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue()
                .equals(issueInvSetting.getString("pricetolong"));
    }

    /**
     * 明细行还可红冲的单价：剩余可红冲金额 / 剩余可红冲数量；无剩余数量时为原单价。去掉末尾的 0。
     */
    public static String calculateRedPrice(DynamicObject item, DynamicObject invoice) {
        BigDecimal remainNum = item.getBigDecimal("itemremainrednum");
        BigDecimal remainAmount = item.getBigDecimal("itemremainredamount");
        BigDecimal price;
        // Division needs a non-zero remaining quantity and a non-null remaining amount; otherwise
        // unitprice is used. Example: 100 / 3 gives 33.33333333 at 8 places HALF_UP, and 100 / 4
        // gives 25.00000000, which becomes "25".
        if (remainNum != null && remainNum.signum() != 0 && remainAmount != null) {
            price = remainAmount.divide(remainNum, 8, RoundingMode.HALF_UP);
        } else {
            price = item.getBigDecimal("unitprice");
        }
        // toPlainString keeps a stripped 100 (1E+2) as "100". A null unit price gives "".
        return price == null ? "" : price.stripTrailingZeros().toPlainString();
    }

    /** 按编码查国家（bd_country） */
    public static DynamicObject[] queryNations(String nationCode) {
        return BusinessDataServiceHelper.load("bd_country", "id,number,name",
                new QFilter("number", "=", nationCode).toArray());
    }

    /** 购方证件为境内证件（居民身份证、统一社会信用代码）时国家为中国，否则不确定 */
    public static DynamicObject getNation(String cardType, String buyerTaxpayerId) {
        // A blank card type, "201" or "101" queries the code in CHINA; any other card type returns
        // null without querying. If the query finds no rows the result is null; if it finds
        // several, the first is used.
        if (StringUtils.isBlank(cardType) || "201".equals(cardType) || "101".equals(cardType)) {
            DynamicObject[] nations = queryNations(CHINA);
            return nations.length == 0 ? null : nations[0];
        }
        return null;
    }
}
