/*
 * Validates buyer data from a QR-scan request held in a BuyerVo. Each failed check returns a
 * VerifyResult error with an error code and a localized message; if every check passes, it returns
 * success. checkBuyerData checks the name, tax number, customer message, address, the contact rule
 * for invoice types 028 and 026, mail, mobile and, when there is no qrKey, the org, in that fixed
 * order. checkQrKeyPushTitle only requires the qrKey and the bill number.
 */
package kd.imc.sim.formplugin.openapi.check;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.vo.openapi.BuyerVo;

import org.apache.commons.lang3.StringUtils;

public class ScanVerifyUtil {

    /**
     * Checks run top to bottom and each one returns at once, so only the first problem is reported
     * and later fields are not examined. Calling with a null buyerVo throws on the first getter.
     */
    public static VerifyResult checkBuyerData(BuyerVo buyerVo) {
        if (StringUtils.isBlank(buyerVo.getBuyerName())) {
            return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(),
                    ResManager.loadKDString("名称不能为空",
                            "ScanVerifyUtil_0", "imc-sim-webapi", new Object[0]));
        }
        if (!GBKUtils.checkValidGbk(buyerVo.getBuyerName())) {
            return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(),
                    ResManager.loadKDString("“名称”包含非“GBK编码”字符。",
                            "ScanVerifyUtil_1", "imc-sim-webapi", new Object[0]));
        }
        // Length is the GBK length reported by GBKUtils, not String.length, and is checked only
        // after the encoding check above has passed.
        if (GBKUtils.getGBKLength(buyerVo.getBuyerName()) > 100) {
            return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(),
                    String.format(ResManager.loadKDString("名称“%1$s”超过发票可开具最大长度“%2$s”字节。",
                            "ScanVerifyUtil_2", "imc-sim-webapi", new Object[0]),buyerVo.getBuyerName(), 100));
        }
        // 企业类型
        int buyerProperty = buyerVo.getBuyerProperty();
        // The tax number limit uses String.length, so it is 20 characters. A blank tax number is
        // rejected only when buyerProperty is 0; any other value lets it through.
        if (StringUtils.isNotBlank(buyerVo.getBuyerTaxNo()) && buyerVo.getBuyerTaxNo().length() > 20) {
            return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(), String.format(ResManager.loadKDString("购方税号“%1$s”超过最大长度%2$s。",
                    "ScanVerifyUtil_3", "imc-sim-webapi", new Object[0]), buyerVo.getBuyerTaxNo(), 20));
        }else  if (StringUtils.isBlank(buyerVo.getBuyerTaxNo()) && buyerProperty == 0) {
            return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(),
                    ResManager.loadKDString("购方税号不能为空",
                            "ScanVerifyUtil_4", "imc-sim-webapi", new Object[0]));
        }
        //客户留言
        if (StringUtils.isNotBlank(buyerVo.getCustomMsg()) && GBKUtils.getGBKLength(buyerVo.getCustomMsg()) > 230) {
            // The customer message, like the address below, is measured in GBK length against 230
            // and checked only when non-blank.
            return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(), String.format(ResManager.loadKDString("客户留言超过最大长度(GBK [%s])",
                    "ScanVerifyUtil_5", "imc-sim-webapi", new Object[0]), 230));
        }
        if (StringUtils.isNotBlank(buyerVo.getAddress()) && GBKUtils.getGBKLength(buyerVo.getAddress()) > 230) {
            return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(), String.format(ResManager.loadKDString("公司地址超过最大长度(GBK [%s])",
                    "ScanVerifyUtil_6", "imc-sim-webapi", new Object[0]), 230));
        }
        //028、026类型发票要校验邮箱或手机必须二选一
        if ("028".equals(buyerVo.getInvoiceType()) || "026".equals(buyerVo.getInvoiceType())) {
            //根据组织id获取消息类型验证设置
            String checkPhone;
            // A blank or non-numeric org makes Long.parseLong throw NumberFormatException, which
            // falls back to the default setting instead of failing the request.
            try {
                checkPhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(Long.parseLong(buyerVo.getOrg()));
            } catch (NumberFormatException e) {
                // With a qrKey the org may be blank; an org without a setting gets the default.
                checkPhone = CheckPhoneEnum.DEFAULT.getCode();
            }
            // Only the DEFAULT setting demands a contact, and either mail or mobile is enough.
            // With any other checkPhone value, both may be blank.
            if (CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone)
                    && StringUtils.isBlank(buyerVo.getMail())
                    && StringUtils.isBlank(buyerVo.getMobileNumber())) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getMsg());
            }
        }
        // 发票邮箱
        if (StringUtils.isNotBlank(buyerVo.getMail())) {
            // A true result from ApiVerifyUtil.checkLength with limit 300 rejects the whole mail
            // string before it is split.
            if (ApiVerifyUtil.checkLength(buyerVo.getMail(), 300)) {
                return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getMsg());
            } else {
                String[] emails = buyerVo.getMail().split(";");
                if (emails.length > 10) {
                    return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getMsg());
                }
                for (String email : emails) {
                    if (!RegexUtil.isEmail(email)) {
                        return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getMsg());
                    }
                }
            }
        }
        // 发票手机号
        if (StringUtils.isNotBlank(buyerVo.getMobileNumber())) {
            if (!InvoiceValidHelper.isMobile(buyerVo.getMobileNumber())) {
                return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(), ApiErrCodeEnum.INVOICE_OPEN_PHONE.getMsg());
            }
        }
        // Without a qrKey the org is mandatory and must resolve. With a qrKey this block is
        // skipped, so a blank org then passes.
        if (StringUtils.isEmpty(buyerVo.getQrKey())) {
            if (StringUtils.isEmpty(buyerVo.getOrg())) {
                return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(),
                        ResManager.loadKDString("“org”不能为空。",
                                "ScanVerifyUtil_7", "imc-sim-webapi", new Object[0]));
            }
            // Any exception, including a NumberFormatException from a non-numeric org, is reported
            // as a missing organisation. The returned object is not used; only whether the lookup
            // throws matters.
            try {
                TaxUtils.getOrgDynamicObject(Long.parseLong(buyerVo.getOrg()));
            } catch (Exception e) {
                return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(),
                        String.format(ResManager.loadKDString("组织id“ %s ”不存在。",
                                "ScanVerifyUtil_8", "imc-sim-webapi", new Object[0]), buyerVo.getOrg()));
            }
        }
        return VerifyResult.succeed();
    }

    /**
     * Requires both the qrKey and the bill number, using the QR_DATE_ISNULL code. Empty strings
     * fail, but whitespace-only values pass because isEmpty is used here.
     */
    public static VerifyResult checkQrKeyPushTitle(BuyerVo buyerVo) {
        if (StringUtils.isEmpty(buyerVo.getQrKey()) || StringUtils.isEmpty(buyerVo.getBillNo())) {
            return VerifyResult.error(ApiErrCodeEnum.QR_DATE_ISNULL.getCode(),
                    ResManager.loadKDString("“qrKey”或“单据编号”不存在。",
                            "ScanVerifyUtil_9", "imc-sim-webapi", new Object[0]));
        }
        return VerifyResult.succeed();
    }
}
