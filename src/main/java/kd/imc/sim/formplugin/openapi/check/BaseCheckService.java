/*
 * Static field checks for open API requests. Most methods return true when the value fails, while
 * checkCodeLen, checkStringNotZore and checkInvoiceType return true when it passes, and checkDevNo
 * returns a VerifyResult.
 */
package kd.imc.sim.formplugin.openapi.check;

import java.math.BigDecimal;

import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 开放接口的基础字段校验
 */
public class BaseCheckService {

    /** 流水号最大长度、一次最多的单据数 */
    private static final int MAX_LENGTH = 50;

    /** 开票人、收款人、复核人最多 16 个 GBK 字节 */
    private static final int NAME_LENGTH = 16;

    /** 超过 50 */
    public static boolean checkLength(int length) {
        // 51 fails and 50 passes.
        return length > MAX_LENGTH;
    }

    /** 编码（明细 id 等）不超过 50 个字符 */
    public static boolean checkCodeLen(String code) {
        // A null code passes.
        return code == null || code.length() <= MAX_LENGTH;
    }

    /** 姓名超过 16 个 GBK 字节 */
    public static boolean checkNameLen(String name) {
        // Length is counted by GBKUtils, where a Chinese character takes two GBK bytes: eight of
        // them reach 16 and pass, nine fail.
        return GBKUtils.getGBKLength(name) > NAME_LENGTH;
    }

    /** 购方性质不是 0（企业）或 1（个人） */
    public static boolean checkNotContainsValue(int buyerProperty) {
        return buyerProperty != 0 && buyerProperty != 1;
    }

    /** 不是 0 也不是 1 */
    public static boolean isNotOneOrZore(int value) {
        return value != 0 && value != 1;
    }

    /** 本接口可开的发票种类：税控纸质、电子票和数电专普票 */
    public static boolean checkInvoiceType(String invoiceType) {
        // Any type known to InvoiceType.getInvoiceDesc passes unless it is a vehicle or used-car
        // invoice.
        return InvoiceType.getInvoiceDesc(invoiceType) != null && !InvoiceUtils.isVehicleInvoice(invoiceType)
                && !InvoiceUtils.isUsedCarInvoice(invoiceType);
    }

    /** 购方为个人却开专票 */
    public static boolean isPerson(int buyerProperty, String invoiceType) {
        return buyerProperty == 1 && InvoiceUtils.isSpecialInvoice(invoiceType);
    }

    /** 文本为非 0 的数字 */
    public static boolean checkStringNotZore(String value) {
        if (StringUtils.isBlank(value)) {
            return false;
        }
        try {
            // Whitespace is trimmed and percent signs removed first: "13%" passes, "0.00" and "0%"
            // fail, and text that is not a number fails instead of throwing.
            return new BigDecimal(value.trim().replace("%", "")).signum() != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** 设备须是该税号下启用的设备 */
    public static VerifyResult checkDevNo(String deviceNo, String taxNo) {
        // Existence under the tax number is checked before the enabled flag, so an unknown device
        // reports not found rather than disabled.
        if (EquipmentUtil.getEquipmentDynamicObjectByDevNo(deviceNo, taxNo) == null) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_DEVSNOTFOND.getCode(), ApiErrCodeEnum.INVOICE_OPEN_DEVSNOTFOND.getMsg());
        }
        if (!EquipmentHelper.isEnable(taxNo, deviceNo)) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_DEV_DISABLE.getCode(), ApiErrCodeEnum.INVOICE_DEV_DISABLE.getMsg());
        }
        return VerifyResult.succeed();
    }
}
