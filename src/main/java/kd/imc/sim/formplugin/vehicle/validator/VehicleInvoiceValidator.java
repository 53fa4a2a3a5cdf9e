/*
 * Validates vehicle invoice fields and runs the open-invoice operation. openInvoice calls
 * checkVehicleInvoice in full mode for each invoice. checkVehicleInvoice uses check, which picks
 * either a required-and-length test or a length-only test. Every failure is thrown as a
 * MsgException that carries an error code. The email and phone checks are separate entry points
 * with their own codes.
 */
package kd.imc.sim.formplugin.vehicle.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;

/**
 * 机动车发票（sim_vatinvoice_vehicles）校验。机动车发票的开票操作（openinvoice）在此：校验通过后置为开票中并保存。
 */
public class VehicleInvoiceValidator {

    /**
     * 开票操作：逐张校验，通过的置为开票中（submit）并保存；不通过的记入操作结果的错误信息
     */
    public static OperationResult openInvoice(String entityName, DynamicObject[] invoices, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject invoice : invoices) {
            // Catching the exception per invoice lets the rest of the batch go on; a failed
            // invoice is neither changed nor saved.
            try {
                checkVehicleInvoice(invoice, false);
            } catch (MsgException e) {
                result.addError(e.getErrorMsg());
                continue;
            }
            invoice.set("issuestatus", IssueStatusEnum.submit.getCode());
            // Each passing invoice is saved on its own, so earlier saves stay in place when a
            // later invoice fails.
            ImcSaveServiceHelper.save(invoice);
            result.getSuccessPkIds().add(invoice.getPkValue());
        }
        return result;
    }

    /**
     * 值不能为空，且不超过 maxLength 个字符
     */
    public static void checkNullAndCharLength(String value, int maxLength, String fieldName) {
        // Blank includes whitespace-only text, which is rejected before the length test runs.
        if (StringUtils.isBlank(value)) {
            throw new MsgException(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_PARAM_ERROR.getCode(), String.format(
                    ResManager.loadKDString("“%s”不能为空。", "VehicleInvoiceValidator_0", "imc-sim-formplugin"), fieldName));
        }
        checkCharLength(value, maxLength, fieldName);
    }

    public static void checkEmail(String email) {
        if (!RegexUtil.isEmail(email)) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getCode(), String.format(
                    ResManager.loadKDString("收票邮箱“%s”格式不正确。", "VehicleInvoiceValidator_2", "imc-sim-formplugin"), email));
        }
    }

    public static void checkPhone(String phone) {
        if (!InvoiceValidHelper.isMobile(phone)) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_PHONE.getCode(), String.format(
                    ResManager.loadKDString("收票手机号“%s”格式不正确。", "VehicleInvoiceValidator_3", "imc-sim-formplugin"), phone));
        }
    }

    /**
     * 校验机动车发票的购方、车辆与金额。onlySave 为 true（只保存）时只校验长度与格式，开票时车辆信息与金额必填。
     */
    public static void checkVehicleInvoice(DynamicObject invoice, boolean onlySave) {
        String invoiceType = invoice.getString("invoicetype");
        // Used-car invoices skip the engine, certificate and tax rate checks below.
        boolean usedCar = InvoiceUtils.isUsedCarInvoice(invoiceType);
        check(invoice.getString("buyername"), 100, ResManager.loadKDString("购方名称", "VehicleInvoiceValidator_4", "imc-sim-formplugin"), onlySave);
        check(invoice.getString("vehicletype"), 40, ResManager.loadKDString("车辆类型", "VehicleInvoiceValidator_5", "imc-sim-formplugin"), onlySave);
        // Limits are counted in characters: a 24-character vehicle number fails the limit of 23,
        // and the message names the field and 23.
        check(invoice.getString("vehicleno"), 23, ResManager.loadKDString("车辆识别代号/车架号码", "VehicleInvoiceValidator_6", "imc-sim-formplugin"), onlySave);
        check(invoice.getString("brandmodel"), 60, ResManager.loadKDString("厂牌型号", "VehicleInvoiceValidator_7", "imc-sim-formplugin"), onlySave);
        if (!usedCar) {
            // Engine and certificate numbers are optional even when opening; only their length is
            // checked.
            checkCharLength(invoice.getString("engineno"), 50, ResManager.loadKDString("发动机号码", "VehicleInvoiceValidator_8", "imc-sim-formplugin"));
            checkCharLength(invoice.getString("certificateno"), 50, ResManager.loadKDString("合格证号", "VehicleInvoiceValidator_9", "imc-sim-formplugin"));
            String taxRate = invoice.getString("taxrate");
            // A blank tax rate is allowed; only a non-blank value that is not a number fails.
            if (StringUtils.isNotBlank(taxRate) && !BigDecimalUtil.isNumber(taxRate)) {
                throw new MsgException(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_PARAM_ERROR.getCode(), String.format(
                        ResManager.loadKDString("税率“%s”不是数字。", "VehicleInvoiceValidator_10", "imc-sim-formplugin"), taxRate));
            }
        }
        BigDecimal totalAmount = invoice.getBigDecimal("totalamount");
        // This applies only when opening: a null, zero or negative total fails, for example 0 or
        // -50.
        if (!onlySave && (totalAmount == null || totalAmount.signum() <= 0)) {
            throw new MsgException(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_PARAM_ERROR.getCode(),
                    ResManager.loadKDString("价税合计须大于0。", "VehicleInvoiceValidator_11", "imc-sim-formplugin"));
        }
    }

    private static void check(String value, int maxLength, String fieldName, boolean onlySave) {
        // With onlySave true the required test is dropped, so a blank buyer name passes on save
        // but fails on open.
        if (onlySave) {
            checkCharLength(value, maxLength, fieldName);
        } else {
            checkNullAndCharLength(value, maxLength, fieldName);
        }
    }

    private static void checkCharLength(String value, int maxLength, String fieldName) {
        // A null value passes here; length counts UTF-16 chars, so each Chinese character counts
        // as one.
        if (value != null && value.length() > maxLength) {
            throw new MsgException(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_PARAM_ERROR.getCode(), String.format(
                    ResManager.loadKDString("“%1$s”不能超过%2$d个字符。", "VehicleInvoiceValidator_1", "imc-sim-formplugin"),
                    fieldName, maxLength));
        }
    }
}
