/*
 * Validates buyer and seller data and request batches for the invoicing, bill-push and quick-red
 * interfaces. Each check method returns at its first failure and returns null when every check
 * passes, so callers test for null instead of catching exceptions. Failures go through
 * ResponseVo.fail. One fail overload takes an error-code enum with its own message; the other uses
 * the bill-push error code with composed text. Address with phone, and bank with account, are
 * concatenated and measured together.
 */
package kd.imc.sim.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillNewVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceRequestDTO;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.vo.openapi.ResponseVo;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票、红冲接口的购销方信息校验
 */
public class OriginalBillValidateHelper {

    /**
     * Upper bound for every GBKUtils length check in this class, applied to a name alone or to a
     * concatenated pair.
     */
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
        // Mutates the DTO: a missing buyer tax number is stored back as empty text, so the later
        // steps can trim and test it without a null check.
        if (invoice.getBuyerTaxpayerId() == null) {
            invoice.setBuyerTaxpayerId("");
        }
        String buyerTaxNo = invoice.getBuyerTaxpayerId().trim();
        // Type "01" requires a tax number that is non-blank after trimming; other types may leave
        // it empty.
        if ("01".equals(invoice.getInvoiceType()) && buyerTaxNo.isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(), "开具数电专票时购方纳税人识别号不能为空。");
        }
        // The format check is skipped for an empty number or when the natural-person flag is "Y".
        // Otherwise inner spaces are removed and letters upper-cased first, so "91 abc" is checked
        // as "91ABC".
        if (!buyerTaxNo.isEmpty() && !"Y".equals(invoice.getNaturalPersonFlag()) && !RegexUtil.isNsrsbh(buyerTaxNo.replace(" ", "").toUpperCase())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(), "购方纳税人识别号格式不正确。");
        }
        // join treats null as empty, so a missing address or phone adds nothing to the measured
        // length.
        if (GBKUtils.getGBKLength(join(invoice.getBuyerAddress(), invoice.getBuyerTel())) > MAX_GBK_LENGTH) {
            return fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS);
        }
        if (GBKUtils.getGBKLength(join(invoice.getBuyerBank(), invoice.getBuyerBankAccount())) > MAX_GBK_LENGTH) {
            return fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERBANK);
        }
        // The recipient mail is checked only when every earlier check passes, and its result is
        // the method's result.
        return checkRecipient(invoice.getBuyerRecipientMail());
    }

    /**
     * 开票接口的销售方信息：税号格式、名称必填及长度，地址电话、开户行及账号长度。
     *
     * @return 校验失败的结果，通过时为 null
     */
    public static ApiResult dealCheckSellerInfoByIssueInvoice(AllEInvoiceRequestDTO invoice) {
        // Unlike the buyer check, the seller number is neither trimmed nor upper-cased before the
        // format check.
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
        // A blank mail list passes; InvoiceValidHelper.isMultiEmail decides every other case.
        if (StringUtils.isBlank(mails)) {
            return null;
        }
        return InvoiceValidHelper.isMultiEmail(mails) ? null : fail(ApiErrCodeEnum.INVOICE_OPEN_EMAIL);
    }

    private static String join(String a, String b) {
        return StringUtils.defaultString(a) + StringUtils.defaultString(b);
    }

    private static ApiResult fail(ApiErrCodeEnum error) {
        return ResponseVo.fail(error.getCode(), error.getMsg());
    }


    /** 税号只能为数字和大写字母 */
    private static final String TAX_NO_PATTERN = "^[0-9A-Z]*$";

    /**
     * 老格式报文：不能有空单据，同一批次的单据编号不能重复
     *
     * @return 错误信息，通过时为 null
     */
    public static String dealCheckBillVoMethod(List<BillVo> bills) {
        // The set tracks bill numbers seen so far; add returns false on the second occurrence,
        // which ends the check.
        Set<String> billNos = new HashSet<>(bills.size());
        for (int i = 0; i < bills.size(); i++) {
            BillVo bill = bills.get(i);
            if (bill == null) {
                // The position in the message is one-based, so a null at index 0 is reported as
                // the first bill.
                return String.format(ResManager.loadKDString("第%s张单据为空。", "OriginalBillValidateHelper_0",
                        "imc-sim-service", new Object[0]), i + 1);
            }
            // Blank bill numbers take no part in the duplicate check here.
            if (StringUtils.isNotBlank(bill.getBillNo()) && !billNos.add(bill.getBillNo())) {
                return String.format(ResManager.loadKDString("单据编号“%s”在本批次中重复。", "OriginalBillValidateHelper_1",
                        "imc-sim-service", new Object[0]), bill.getBillNo());
            }
        }
        return null;
    }

    /**
     * 新格式报文：单据编号必填且不重复，销方税号与开票组织编码至少传一个，明细（billLineDetail）不能为空，
     * 是否自动开具为 0、1、2，是否自动合并为 0 到 3
     *
     * @return 校验失败的结果，通过时为 null
     */
    public static ApiResult dealValidateBillNewVoMethod(List<BillNewVo> bills) {
        Set<String> billNos = new HashSet<>(bills.size());
        for (BillNewVo bill : bills) {
            // A null bill and a blank bill number produce the same missing-number error.
            if (bill == null || StringUtils.isBlank(bill.getBillNo())) {
                return ResponseVo.fail(ApiErrCodeEnum.FIND_ORDER_NO.getCode(), ApiErrCodeEnum.FIND_ORDER_NO.getMsg());
            }
            if (!billNos.add(bill.getBillNo())) {
                return fail(String.format(ResManager.loadKDString("单据编号“%s”在本批次中重复。",
                        "OriginalBillValidateHelper_1", "imc-sim-service", new Object[0]), bill.getBillNo()));
            }
            if (StringUtils.isBlank(bill.getSellerTaxNo()) && StringUtils.isBlank(bill.getInvoiceOrgCode())) {
                return fail(String.format(ResManager.loadKDString("单据“%s”销方税号和开票组织编码不能都为空。",
                        "OriginalBillValidateHelper_2", "imc-sim-service", new Object[0]), bill.getBillNo()));
            }
            if (bill.getBillLineDetail() == null || bill.getBillLineDetail().isEmpty()) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_ITEM_DATA.getCode(), String.format(ResManager.loadKDString(
                        "单据“%s”明细为空或明细格式不是billLineDetail。", "OriginalBillValidateHelper_3", "imc-sim-service",
                        new Object[0]), bill.getBillNo()));
            }
            // autoIssue must be 0 to 2 and autoMerge 0 to 3; for example, autoIssue 3 with
            // autoMerge 1 fails and names the bill.
            if (bill.getAutoIssue() < 0 || bill.getAutoIssue() > 2 || bill.getAutoMerge() < 0 || bill.getAutoMerge() > 3) {
                return fail(String.format(ResManager.loadKDString("单据“%s”是否自动开具只能为0、1、2，是否自动合并只能为0到3。",
                        "OriginalBillValidateHelper_4", "imc-sim-service", new Object[0]), bill.getBillNo()));
            }
        }
        return null;
    }

    /**
     * 购销方税号不能含空格和特殊符号（只能为数字和大写字母），名称不能含换行、制表等控制字符
     *
     * @return 校验失败的结果，通过时为 null
     */
    public static ApiResult dealValidateBuyerSellerInfo(BillVo bill) {
        // The pattern matches only digits and upper-case letters, so "91abc" or a value with a
        // space fails; empty or null values are not checked.
        if (StringUtils.isNotEmpty(bill.getSellerTaxpayerId()) && !bill.getSellerTaxpayerId().matches(TAX_NO_PATTERN)) {
            return fail(String.format(ResManager.loadKDString("单据“%1$s”销方税号“%2$s”只能为数字和大写字母。",
                    "OriginalBillValidateHelper_5", "imc-sim-service", new Object[0]), bill.getBillNo(), bill.getSellerTaxpayerId()));
        }
        if (StringUtils.isNotEmpty(bill.getBuyerTaxpayerId()) && !bill.getBuyerTaxpayerId().matches(TAX_NO_PATTERN)) {
            return fail(String.format(ResManager.loadKDString("单据“%1$s”购方税号“%2$s”只能为数字和大写字母。",
                    "OriginalBillValidateHelper_6", "imc-sim-service", new Object[0]), bill.getBillNo(), bill.getBuyerTaxpayerId()));
        }
        if (hasControlChar(bill.getBuyerName()) || hasControlChar(bill.getSellerName())) {
            return fail(String.format(ResManager.loadKDString("单据“%s”购销方名称不能含换行、制表等特殊字符。",
                    "OriginalBillValidateHelper_7", "imc-sim-service", new Object[0]), bill.getBillNo()));
        }
        return null;
    }

    /**
     * Character.isISOControl is true for U+0000 to U+001F and U+007F to U+009F, which covers
     * newline, carriage return and tab; a null name has none.
     */
    private static boolean hasControlChar(String text) {
        if (text == null) {
            return false;
        }
        for (char c : text.toCharArray()) {
            if (Character.isISOControl(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This string-message overload always uses the bill-push error code, unlike the enum overload
     * above.
     */
    private static ApiResult fail(String message) {
        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), message);
    }

    /**
     * 快捷红冲的购买方信息（均可不传，取原蓝票）：名称、地址电话、开户行及账号长度，税号格式。
     *
     * @return 校验失败的结果，通过时为 null
     */
    public static ApiResult dealCheckBuyerInfoByQuickRed(String name, String taxNo, String bank, String bankAccount,
                                                         String tel, String address) {
        // The tax number is format-checked only when it is not blank; the length checks apply to
        // whatever was sent.
        if (GBKUtils.getGBKLength(name) > MAX_GBK_LENGTH) {
            return fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERNAMELEN);
        }
        if (StringUtils.isNotBlank(taxNo) && !RegexUtil.isNsrsbh(taxNo)) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(), "购方纳税人识别号格式不正确。");
        }
        if (GBKUtils.getGBKLength(join(address, tel)) > MAX_GBK_LENGTH) {
            return fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS);
        }
        if (GBKUtils.getGBKLength(join(bank, bankAccount)) > MAX_GBK_LENGTH) {
            return fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERBANK);
        }
        return null;
    }

    /**
     * 快捷红冲的销售方信息（税号或组织编码至少传一个，其余取原蓝票）：税号格式，名称、地址电话、开户行及账号长度。
     *
     * @return 校验失败的结果，通过时为 null
     */
    public static ApiResult dealCheckSellerInfoByQuickRed(String name, String taxNo, String bank, String bankAccount,
                                                          String tel, String address) {
        // Checks run in the order tax number, name, address with phone, then bank with account,
        // and the first to fail is returned.
        if (StringUtils.isNotBlank(taxNo) && !RegexUtil.isNsrsbh(taxNo)) {
            return fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERTAXPAYERID);
        }
        if (GBKUtils.getGBKLength(name) > MAX_GBK_LENGTH) {
            return fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERNAME);
        }
        if (GBKUtils.getGBKLength(join(address, tel)) > MAX_GBK_LENGTH) {
            return fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERADDRESS);
        }
        if (GBKUtils.getGBKLength(join(bank, bankAccount)) > MAX_GBK_LENGTH) {
            return fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERBANK);
        }
        return null;
    }
}
