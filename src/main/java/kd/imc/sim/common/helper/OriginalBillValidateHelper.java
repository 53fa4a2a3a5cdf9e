package kd.imc.sim.common.helper;

import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceRequestDTO;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.vo.openapi.ResponseVo;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票、红冲接口的购销方信息校验
 */
public class OriginalBillValidateHelper {

    private static final int MAX_GBK_LENGTH = 100;

    /**
     * 开票接口的购买方信息：名称必填，专票税号必填，名称、地址电话、开户行及账号长度，税号格式，收票人邮箱与手机。
     * 未传购方税号时按空串处理。
     *
     * @return 校验失败的结果，通过时为 null
     */
    public static ApiResult dealCheckBuyerInfoByIssueInvoice(AllEInvoiceRequestDTO invoice) {
        if (StringUtils.isBlank(invoice.getBuyerName())) {
            return fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME);
        }
        if (GBKUtils.getGBKLength(invoice.getBuyerName()) > MAX_GBK_LENGTH) {
            return fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERNAMELEN);
        }
        if (invoice.getBuyerTaxpayerId() == null) {
            invoice.setBuyerTaxpayerId("");
        }
        String buyerTaxNo = invoice.getBuyerTaxpayerId().trim();
        if ("01".equals(invoice.getInvoiceType()) && buyerTaxNo.isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(), "开具数电专票时购方纳税人识别号不能为空。");
        }
        if (!buyerTaxNo.isEmpty() && !"Y".equals(invoice.getNaturalPersonFlag()) && !RegexUtil.isNsrsbh(buyerTaxNo.replace(" ", "").toUpperCase())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(), "购方纳税人识别号格式不正确。");
        }
        if (GBKUtils.getGBKLength(join(invoice.getBuyerAddress(), invoice.getBuyerTel())) > MAX_GBK_LENGTH) {
            return fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS);
        }
        if (GBKUtils.getGBKLength(join(invoice.getBuyerBank(), invoice.getBuyerBankAccount())) > MAX_GBK_LENGTH) {
            return fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERBANK);
        }
        return checkRecipient(invoice.getBuyerRecipientMail());
    }

    /**
     * 开票接口的销售方信息：税号格式、名称必填及长度，地址电话、开户行及账号长度。
     *
     * @return 校验失败的结果，通过时为 null
     */
    public static ApiResult dealCheckSellerInfoByIssueInvoice(AllEInvoiceRequestDTO invoice) {
        if (StringUtils.isBlank(invoice.getSellerTaxpayerId()) || !RegexUtil.isNsrsbh(invoice.getSellerTaxpayerId())) {
            return fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERTAXPAYERID);
        }
        if (StringUtils.isBlank(invoice.getSellerName()) || GBKUtils.getGBKLength(invoice.getSellerName()) > MAX_GBK_LENGTH) {
            return fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERNAME);
        }
        if (GBKUtils.getGBKLength(join(invoice.getSellerAddress(), invoice.getSellerTel())) > MAX_GBK_LENGTH) {
            return fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERADDRESS);
        }
        if (GBKUtils.getGBKLength(join(invoice.getSellerBank(), invoice.getSellerBankAccount())) > MAX_GBK_LENGTH) {
            return fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERBANK);
        }
        return null;
    }

    /** 收票人邮箱：最多 10 个，英文分号分隔 */
    private static ApiResult checkRecipient(String mails) {
        if (StringUtils.isBlank(mails)) {
            return null;
        }
        String[] list = mails.split(";");
        if (list.length > 10) {
            return fail(ApiErrCodeEnum.INVOICE_OPEN_EMAIL);
        }
        for (String mail : list) {
            if (!RegexUtil.isEmail(mail.trim())) {
                return fail(ApiErrCodeEnum.INVOICE_OPEN_EMAIL);
            }
        }
        return null;
    }

    private static String join(String a, String b) {
        return StringUtils.defaultString(a) + StringUtils.defaultString(b);
    }

    private static ApiResult fail(ApiErrCodeEnum error) {
        return ResponseVo.fail(error.getCode(), error.getMsg());
    }
}
