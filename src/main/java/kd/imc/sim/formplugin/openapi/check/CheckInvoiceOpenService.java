/*
 * Validates and normalizes an invoice-issuing request held in an InvoiceVo, returning a
 * VerifyResult that carries either an error code and message or success. checkInvoiceVo runs the
 * steps in order and stops at the first failure. It resolves the org from the seller tax number,
 * runs field checks in baseCheck and the red-invoice and special-type rules, then fills missing
 * buyer and seller bank and address data from stored records and confirms the seller enterprise
 * and device. checkItem then passes each detail line through checkGoodInfo, which fills goods
 * data, normalizes the tax rate, derives amounts, tax and unit prices, and can insert generated
 * discount lines into the list. Most steps write back onto the same InvoiceVo, so their order
 * matters; some rule breaks throw KDBizException instead of returning a result.
 */
package kd.imc.sim.formplugin.openapi.check;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.openapi.InvoiceDetailVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static methods; apart from the logger there is no shared state, and every
 * intermediate value is written back onto the InvoiceVo and its detail list.
 */
public class CheckInvoiceOpenService {
    private static final Log log = LogFactory.getLog(CheckInvoiceOpenService.class);

    /**
     * Helpers that return null mean "passed"; the first non-null result or caught MsgException is
     * returned as the error. On success the invoice has been mutated: org, tax ids, defaults,
     * totals, derived prices and any inserted discount lines.
     */
    public static VerifyResult checkInvoiceVo(InvoiceVo invoice) {
        // The returned map carries "checkMsg" and "orgId"; any non-blank checkMsg ends validation
        // with the illegal-org-code error.
        Map<String, String> rMap = ApiVerifyUtil.checkAndFillOrgCode(invoice.getSellerTaxpayerId(), invoice.getOrgCode(), invoice.getDeviceNo());
        String orgCodeCheckMsg = rMap.get("checkMsg");
        if (StringUtils.isNotBlank(orgCodeCheckMsg)) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_ILLEGAL_ORG_CODE.getCode(), orgCodeCheckMsg);
        }
        // The org must be set before baseCheck, which reads it for the phone/mail setting, and
        // before checkItem, which uses it for goods lookup and issue settings; Long.parseLong
        // needs a numeric orgId whenever checkMsg is blank.
        invoice.setOrg(Long.parseLong(rMap.get("orgId")));
        // 基本校验
        VerifyResult x = baseCheck(invoice);
        if (x != null) {
            return x;
        }
        // Computed once and passed to checkItem so every line applies the red-invoice sign rules;
        // a missing original code or number surfaces here as a MsgException and becomes an error
        // result.
        boolean checkRedGoodSInfo;
        try {
            checkRedGoodSInfo = checkRedGoodSInfo(invoice);
        } catch (MsgException e) {
            return VerifyResult.error(e.getErrorCode(), e.getErrorMsg());
        }
        // 特殊票种校验：机动车、自产农产品
        checkSpecialType(invoice);

        // 红票校验
        if (invoice.getInvoiceProperty() == 1 && InvoiceUtils.isNormalInvoice(invoice.getInvoiceType())) {
            DynamicObject blueInvoice;
            try {
                // Returns null when the original code or number is blank or no stored invoice
                // matches, and throws MsgException when the stored blue invoice has status "6" or
                // "3".
                blueInvoice = getBlueInvoice(invoice);
            } catch (MsgException e) {
                return VerifyResult.error(e.getErrorCode(), e.getErrorMsg());
            }
            if (null != blueInvoice) {
                // Values from the stored blue invoice replace whatever original type and issue
                // time the caller sent.
                invoice.setOriginalInvoiceType(blueInvoice.getString("invoicetype"));
                invoice.setOriginalIssueTime(blueInvoice.getDate("issuetime"));
            } else {
                // With no stored blue invoice the caller must supply both the original invoice
                // type and the original issue time.
                if (StringUtils.isBlank(invoice.getOriginalInvoiceType()) || null == invoice.getOriginalIssueTime()) {
                    return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICETYPE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICETYPE.getMsg());
                }
                // A red invoice of the paper-volume type may only offset an original of the same
                // paper-volume type.
                if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(invoice.getInvoiceType()) && !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(invoice.getOriginalInvoiceType())) {
                    return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_VOLUME_INVOICE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_VOLUME_INVOICE.getMsg());
                }
            }
            // A blank reason, or one not among RedReasonEnum's codes, is replaced with the
            // INVOICE_ERR code instead of being rejected.
            if (StringUtils.isBlank(invoice.getRedReason()) || !RedReasonEnum.getAllTypeCode().contains(invoice.getRedReason())) {
                invoice.setRedReason(RedReasonEnum.INVOICE_ERR.getTypeCode());
            }
        }
        // Buyer bank and address are looked up by buyer tax number only when at least one is
        // empty, and each is overwritten only if it is itself empty; with no stored title both
        // stay as sent.
        if (StringUtils.isEmpty(invoice.getBuyerBankAndAccount()) || StringUtils.isEmpty(invoice.getBuyerAddressAndTel())) {
            QFilter qFilter = new QFilter("taxno", "=", invoice.getBuyerTaxpayerId());
            DynamicObject title = BusinessDataServiceHelper.loadSingle("bdm_inv_issue_title", PropertieUtil.getAllPropertiesSplitByComma("bdm_inv_issue_title"), qFilter.toArray());
            if (title != null) {
                if (StringUtils.isEmpty(invoice.getBuyerBankAndAccount())) {
                    invoice.setBuyerBankAndAccount(title.getString("openingbank"));
                }
                if (StringUtils.isEmpty(invoice.getBuyerAddressAndTel())) {
                    invoice.setBuyerAddressAndTel(title.getString("addr"));
                }
            }
        }
        // 校验销方企业信息
        QFilter filter = new QFilter("number", "=", invoice.getSellerTaxpayerId());
        // Uses the seller tax id after baseCheck has upper-cased it, so the lookup is not affected
        // by the caller's letter case.
        DynamicObject eqInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_baseinfo"), filter.toArray());
        if (eqInfo == null) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_EQINFONOTFOND.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EQINFONOTFOND.getMsg());
        } else {
            // 销售方名称为空时取企业信息表名称
            if (StringUtils.isEmpty(invoice.getSellerName())) {
                // An empty seller name is taken from the enterprise record; a non-empty one must
                // match that record's name exactly, character for character.
                invoice.setSellerName(eqInfo.getString("name"));
            } else if (!invoice.getSellerName().equals(eqInfo.get("name"))) {
                // 请求参数销售方名称与企业信息表名称非空时校验
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_EP_INFO_NAME_ERROR.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EP_INFO_NAME_ERROR.getMsg());
            }
        }
        // Seller bank and address come from sim_invoice_setting by seller tax number, filling only
        // the empty fields, the same way as for the buyer.
        if (StringUtils.isEmpty(invoice.getSellerBankAndAccount()) || StringUtils.isEmpty(invoice.getSellerAddressAndTel())) {
            filter = new QFilter("taxno", "=", invoice.getSellerTaxpayerId());
            DynamicObject bank = BusinessDataServiceHelper.loadSingle("sim_invoice_setting", "invoiceaddr,openuserbank", filter.toArray());
            if (bank != null) {
                if (StringUtils.isEmpty(invoice.getSellerBankAndAccount())) {
                    invoice.setSellerBankAndAccount(bank.getString("openuserbank"));
                }
                if (StringUtils.isEmpty(invoice.getSellerAddressAndTel())) {
                    invoice.setSellerAddressAndTel(bank.getString("invoiceaddr"));
                }
            }
        }

        //校验设备是否绑定，自动获取设备号
        VerifyResult r1 = checkDevice(invoice);
        if (r1 != null) {
            return r1;
        }

        // Runs after all header data is filled, because it accumulates the invoice totals, inserts
        // discount lines and sets the inventory mark that later steps depend on.
        VerifyResult result = checkItem(invoice, checkRedGoodSInfo);
        if (result != null) {
            return result;
        }

        //校验红字信息表、手机号和邮箱
        try {
            // Must follow checkItem, since the red info table's amount and tax are compared with
            // the totals checkItem has just accumulated.
            checkRedInfo(invoice);
            // These check the whole multi-value phone and mail strings, beyond the single-phone
            // and per-address checks in baseCheck.
            InvoiceValidHelper.checkMultiMobile(invoice.getBuyerRecipientPhone());
            InvoiceValidHelper.checkMultiEmail(invoice.getBuyerRecipientMail());
        } catch (MsgException e) {
            return VerifyResult.error(e.getErrorCode(), e.getErrorMsg());
        }
        return VerifyResult.succeed();
    }

    /**
     * Returns null when the device is acceptable; a missing device number is looked up and written
     * onto the request, a given one is validated against the seller tax number.
     */
    private static VerifyResult checkDevice(InvoiceVo vo) {
        if (StringUtils.isEmpty(vo.getDeviceNo())) {
            //自动获取设备号
            VerifyResult result = autoGetDevice(vo.getSellerTaxpayerId(), vo.getOrgCode());
            if (!result.isSucceed()) {
                return result;
            }
            // Stores the looked-up device number as text; when autoGetDevice finds no default
            // device it still succeeds, and the device number becomes an empty string.
            vo.setDeviceNo(result.getData() + "");
        } else {
            VerifyResult devRes = BaseCheckService.checkDevNo(vo.getDeviceNo(), vo.getSellerTaxpayerId());
            if (!devRes.isSucceed()) {
                return devRes;
            }
        }
        return null;
    }

    /**
     * Picks a device for the seller: the org's own defaultdev if EquipmentHelper reports it
     * enabled, else the default from EquipmentUtil, else success with an empty value; it fails
     * only when no org is found or its device list tag is blank.
     */
    public static VerifyResult autoGetDevice(String taxNo, String orgCode) {
        log.info("autoGetDevice " + taxNo + ", orgCode: " + orgCode);

        // Matches orgs by their enterprise tax number, narrowed to the given org number only when
        // one is passed.
        QFilter filter = new QFilter("epinfo.number", "=", taxNo);
        if (StringUtils.isNotEmpty(orgCode)) {
            filter.and("number", "=", orgCode);
        }
        DynamicObject queryOrg = BusinessDataServiceHelper
                .loadSingle("bdm_org",
                        "id,defaultdev,devlist_tag",
                        filter.toArray());
        // A blank devlist_tag is treated the same as a missing org: the request fails with the
        // devices-not-found error.
        if (null == queryOrg || StringUtils.isBlank(queryOrg.getString("devlist_tag"))) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_DEVSNOTFOND.getCode(), ApiErrCodeEnum.INVOICE_OPEN_DEVSNOTFOND.getMsg());
        }
        String orgDefaultDev = queryOrg.getString("defaultdev");

        if (StringUtils.isNotEmpty(orgDefaultDev) && EquipmentHelper.isEnable(taxNo, orgDefaultDev)) {
            return VerifyResult.succeed(queryOrg.getString("defaultdev"));
        }
        // Falls back to the default device found through EquipmentUtil using the long value read
        // from the loaded org record.
        DynamicObject defaultDev = EquipmentUtil.getDefaultDev(DynamicObjectUtil.getDynamicObjectLongValue(queryOrg));
        if (null != defaultDev) {
            return VerifyResult.succeed(defaultDev.getString("equipmentno"));
        }
        return VerifyResult.succeed("");
    }

    /**
     * 判断是否需要按红票规则校验明细
     */
    private static boolean checkRedGoodSInfo(InvoiceVo invoiceVo) {
        // True for every red invoice (property 1), false otherwise; for red invoices outside the
        // paper-special and electrical-special types it also requires both original code and
        // number, throwing MsgException if either is empty.
        boolean checkRedGoodSInfo;
        if (1 == invoiceVo.getInvoiceProperty()) {
            checkRedGoodSInfo = true;
            if (!InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceVo.getInvoiceType()) && !InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceVo.getInvoiceType())) {
                // 如果非专票的红字票 判断原蓝字发票代码，原蓝字发票号码
                if (StringUtils.isEmpty(invoiceVo.getOriginalInvoiceCode()) || StringUtils.isEmpty(invoiceVo.getOriginalInvoiceNumber())) {
                    throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getMsg());
                }
            }
        } else {
            checkRedGoodSInfo = false;
        }
        return checkRedGoodSInfo;
    }

    /**
     * Checks header fields in a fixed order and returns the first error, or null; along the way it
     * upper-cases both tax ids, truncates a long remark and sets taxedType to 2 when a deduction
     * is present.
     */
    private static VerifyResult baseCheck(InvoiceVo vo) {
        // Each ApiVerifyUtil length helper here returns true for a value that breaks its limit,
        // which turns into the matching error.
        if (ApiVerifyUtil.checkLength100(vo.getSellerName())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_SELLERNAME.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERNAME.getMsg());
        }
        if (ApiVerifyUtil.checkLength100(vo.getBuyerName())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_BUYERNAMELEN.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERNAMELEN.getMsg());
        }
        if (ApiVerifyUtil.checkLength100(vo.getSellerBankAndAccount())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_SELLERBANK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERBANK.getMsg());
        }
        if (ApiVerifyUtil.checkLength100(vo.getBuyerBankAndAccount())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_BUYERBANK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERBANK.getMsg());
        }
        if (ApiVerifyUtil.checkLength100(vo.getSellerAddressAndTel())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_SELLERADDRESS.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERADDRESS.getMsg());
        }
        if (ApiVerifyUtil.checkLength100(vo.getBuyerAddressAndTel())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS.getMsg());
        }
        // 蓝票发票类型为028或026时，按设置校验客户邮箱和手机号不能都为空
        if (vo.getInvoiceProperty() == 0) {
            // For blue invoices of these two type codes, when the org's cached phone setting
            // equals CheckPhoneEnum.DEFAULT, at least one of recipient mail or phone must be
            // given.
            if ("028".equals(vo.getInvoiceType()) || "026".equals(vo.getInvoiceType())) {
                String checkPhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(vo.getOrg());
                if (CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone) && StringUtils.isBlank(vo.getBuyerRecipientMail()) && StringUtils.isBlank(vo.getBuyerRecipientPhone())) {
                    return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getMsg());
                }
            }
        }

        //邮箱校验最多10个，正则
        if (StringUtils.isNotBlank(vo.getBuyerRecipientMail())) {
            if (ApiVerifyUtil.checkLength(vo.getBuyerRecipientMail(), 300)) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getMsg());
            }
            String[] emails = vo.getBuyerRecipientMail().split(";");
            if (emails.length > 10) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getMsg());
            }
            for (String email : emails) {
                if (!RegexUtil.isEmail(email)) {
                    return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getMsg());
                }
            }
        }
        if (StringUtils.isNotBlank(vo.getBuyerRecipientPhone())) {
            // A non-blank phone must pass InvoiceValidHelper.isMobile here; checkMultiMobile runs
            // again at the end of checkInvoiceVo.
            if (!InvoiceValidHelper.isMobile(vo.getBuyerRecipientPhone())) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_PHONE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_PHONE.getMsg());
            }
        }

        // The format check sees the tax id as sent; upper-casing happens only after it passes, and
        // the enterprise and device lookups later use the upper-cased value.
        if (!RegexUtil.isNsrsbh(vo.getSellerTaxpayerId())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_SELLERTAXPAYERID.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERTAXPAYERID.getMsg());
        } else {
            vo.setSellerTaxpayerId(vo.getSellerTaxpayerId().toUpperCase());
        }
        // A buyerProperty that BaseCheckService.checkNotContainsValue rejects fails the request
        // with the buyer-property error.
        if (StringUtils.isEmpty(vo.getBuyerProperty() + "")) {
            vo.setBuyerProperty(0);
        } else if (BaseCheckService.checkNotContainsValue(vo.getBuyerProperty())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_BUYERPROPERTY.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERPROPERTY.getMsg());
        }

        // The invoice property must pass BaseCheckService.isNotOneOrZore; later code branches only
        // on 0 (blue) and 1 (red).
        if (StringUtils.isEmpty(vo.getInvoiceProperty() + "") || BaseCheckService.isNotOneOrZore(vo.getInvoiceProperty())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_INVOICEPROPERTY.getCode(), ApiErrCodeEnum.INVOICE_OPEN_INVOICEPROPERTY.getMsg());
        }
        if (!BaseCheckService.checkInvoiceType(vo.getInvoiceType())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_INVOICETYPE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_INVOICETYPE.getMsg());
        }

        //发票类型与购方信息（是否个人）校验错误
        if (BaseCheckService.isPerson(vo.getBuyerProperty(), vo.getInvoiceType())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_INVOICETYPEBUYER.getCode(), ApiErrCodeEnum.INVOICE_OPEN_INVOICETYPEBUYER.getMsg());
        }

        // A red info bill number is required exactly when checkRedInfo(property, type) is true,
        // the same test that later gates the red info table lookup.
        if (StringUtils.isEmpty(vo.getRedInfoBillNo()) && checkRedInfo(vo.getInvoiceProperty(), vo.getInvoiceType())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_REDINFOBILLNO.getCode(), ApiErrCodeEnum.INVOICE_OPEN_REDINFOBILLNO.getMsg());
        }
        if (StringUtils.isEmpty(vo.getBuyerName())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME.getMsg());
        }
        // The buyer tax id is optional; when present it is upper-cased before the red info
        // comparison and the title lookup.
        if (StringUtils.isNotBlank(vo.getBuyerTaxpayerId())) {
            vo.setBuyerTaxpayerId(vo.getBuyerTaxpayerId().toUpperCase());
        }
        if (StringUtils.isEmpty(vo.getIncludeTaxFlag() + "") || BaseCheckService.isNotOneOrZore(vo.getIncludeTaxFlag())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_INCLUDETAXFLAG.getCode(), ApiErrCodeEnum.INVOICE_OPEN_INCLUDETAXFLAG.getMsg());
        }
        if (StringUtils.isNotEmpty(vo.getRemark())) {
            // A remark whose GBK length exceeds 230 is cut to 230 by GBKUtils.cutGBKString instead
            // of being rejected; a GBK length of 232 becomes 230.
            if (GBKUtils.getGBKLength(vo.getRemark()) > 230) {
                vo.setRemark(GBKUtils.cutGBKString(vo.getRemark(), 230));
            }
        }
        // A nonzero deduction sets taxedType 2 and allows a single detail line; this is counted
        // before checkItem, so discount lines generated later do not affect it, and the deduction
        // is then passed to every non-discount line's tax calculation.
        if (!MathUtils.isNullOrZero(vo.getDeduction())) {
            vo.setTaxedType(2);
            if (vo.getInvoiceDetail().size() > 1) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_ONLYONE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_ONLYONE.getMsg());
            }
        }
        // A drawer is required, and drawer, payee and reviewer must each pass
        // BaseCheckService.checkNameLen.
        if (StringUtils.isEmpty(vo.getDrawer())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_DRAWER.getCode(), ApiErrCodeEnum.INVOICE_OPEN_DRAWER.getMsg());
        }
        if (BaseCheckService.checkNameLen(vo.getDrawer())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_DRAWER.getCode(), ApiErrCodeEnum.INVOICE_OPEN_DRAWER.getMsg());
        }
        if (BaseCheckService.checkNameLen(vo.getPayee())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_PAYEE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_PAYEE.getMsg());
        }
        if (BaseCheckService.checkNameLen(vo.getReviewer())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_REVIEWER.getCode(), ApiErrCodeEnum.INVOICE_OPEN_REVIEWER.getMsg());
        }
        return null;
    }

    /**
     * True only for red invoices (prop 1) of type "004" or "028"; used both to require a red info
     * bill number and to decide whether the red info table is checked.
     */
    public static boolean checkRedInfo(int prop, String invoiceType) {
        return prop == 1 && ("004".equals(invoiceType) || "028".equals(invoiceType));
    }

    /**
     * 校验特殊票种（机动车、自产农产品销售）
     *
     * @param invoice
     */
    private static void checkSpecialType(InvoiceVo invoice) {
        // Throws KDBizException, with the serial number in the message, on the first rule break;
        // invoices with any other special type pass through unchanged.
        List<InvoiceDetailVo> details = invoice.getInvoiceDetail();
        String specialType = invoice.getSpecialType();
        String billNo = invoice.getSerialNo();
        // 18-机动车
        if ("18".equals(specialType)) {
            String invoiceType = invoice.getInvoiceType();
            // A special type of "18" requires an invoice type that InvoiceUtils.isSpecialInvoice
            // accepts.
            if (!InvoiceUtils.isSpecialInvoice(invoiceType)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,机动车增值税发票的发票类型必须专票", "CheckInvoiceOpenService_0", "imc-sim-webapi", new Object[0]), billNo));
            }
            for (InvoiceDetailVo detail : details) {
                String num = detail.getQuantity();
                String price = detail.getPrice();
                String unit = detail.getUnits();
                int lineProperty = detail.getLineProperty();// 1折扣行
                // Lines with line property 1 skip the quantity, price and unit rules, since
                // discount lines carry none of these.
                if (1 != lineProperty) {
                    // Other lines need a positive integer quantity, a positive price and a unit
                    // equal to the exact literal named in the message.
                    if (!RegexUtil.isIntegerLargeZero(num)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,机动车增值税发票数量必须为正整数", "CheckInvoiceOpenService_1", "imc-sim-webapi", new Object[0]), billNo));
                    }
                    if (!RegexUtil.isFloatLargeZero(price)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,机动车增值税发票单价必须为正数", "CheckInvoiceOpenService_2", "imc-sim-webapi", new Object[0]), billNo));
                    }
                    if (!"辆".equals(unit)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "CheckInvoiceOpenService_3", "imc-sim-webapi", new Object[0]), billNo));
                    }
                }
            }
        }

        // 自产农产品销售发票（E12）仅支持全电普通发票
        String invoiceType = invoice.getInvoiceType();
        // Type "E12" is accepted only with the ALL_E_NORMAL invoice type, and then every detail
        // line, discount lines included, is checked.
        if ("E12".equals(specialType)) {
            // A 1-based row counter used only in the error message; it increases once per detail
            // line checked.
            int i = 1;// 发票明细第i行
            if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据：%s的发票类型不支持自产农产品销售发票", "CheckInvoiceOpenService_22", "imc-sim-webapi", new Object[0]), billNo));
            } else {
                for (InvoiceDetailVo detail : details) {
                    int privilegeFlag = detail.getPrivilegeFlag();// 是否享受优惠，1享受
                    String privilegeContent = detail.getPrivilegeContent();// 免税
                    String taxRate = detail.getTaxRate();
                    BigDecimal taxRateDecimalValue = new BigDecimal("10");// 税率无法转换时（如中文“免税”）视为不合规
                    try {
                        // A null tax rate also throws inside the BigDecimal constructor, is caught
                        // and leaves the nonzero default, so the line fails; "0" and "0.00" both
                        // pass, because compareTo ignores scale.
                        taxRateDecimalValue = new BigDecimal(taxRate);// 转换一下税率
                    } catch (Exception e) {
                    }
                    // 以下条件有一个不满足就报错
                    if (1 != privilegeFlag || !"免税".equals(privilegeContent) || 0 != taxRateDecimalValue.compareTo(BigDecimal.ZERO)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号“%1$s”第%2$s行明细“税率”应为0；“是否享受优惠”标识应为享受；“优惠政策内容”应为免税（“自产农产品销售”发票明细税率要求应为“免税”）。",
                                        "CheckInvoiceOpenService_23", "imc-sim-webapi", new Object[0]), billNo, i));
                    }

                    i++;
                }
            }
        }
    }

    /**
     * 校验红字信息表
     *
     * @param vo
     */
    private static void checkRedInfo(InvoiceVo vo) {
        // Does nothing unless checkRedInfo(property, type) holds; otherwise it compares the stored
        // red info table with the request and copies the original invoice data onto it.
        if (!checkRedInfo(vo.getInvoiceProperty(), vo.getInvoiceType())) {
            return;
        }
        // Looks up the red info table by infocode equal to the request's redInfoBillNo; when none
        // is found the method returns without error.
        DynamicObject redInfo = QueryServiceHelper.queryOne("sim_red_info"
                , String.join(",", "originalinvoicecode", "originalinvoiceno", "status", "buyername", "buyertaxno", "invoiceamount", "totaltax")
                , new QFilter("infocode", "=", vo.getRedInfoBillNo()).toArray());
        if (redInfo == null) {
            return;
        }
        // Buyer name and buyer tax number must equal the table's values exactly; the tax id was
        // already upper-cased in baseCheck.
        if (!redInfo.getString("buyername").equals(vo.getBuyerName())) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(),
                    ResManager.loadKDString("红字信息表“购方名称”与单据“购方名称”不一致，请检查。", "CheckInvoiceOpenService_4", "imc-sim-webapi", new Object[0]));
        }
        if (!redInfo.getString("buyertaxno").equals(vo.getBuyerTaxpayerId())) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(),
                    ResManager.loadKDString("红字信息表“购方税号”与单据“购方税号”不一致，请检查。", "CheckInvoiceOpenService_5", "imc-sim-webapi", new Object[0]));
        }
        // 金额不相等
        if (redInfo.getBigDecimal("invoiceamount").compareTo(vo.getTotalAmount()) != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("红字信息表金额与发票金额不一致。" +
                            "红字信息表金额为“%s”，请检查。",
                    "CheckInvoiceOpenService_6", "imc-sim-webapi", new Object[0]), redInfo.getBigDecimal("invoiceamount")));
        }
        // 税额不相等
        if (redInfo.getBigDecimal("totaltax").compareTo(vo.getTotalTaxAmount()) != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("红字信息表税额与发票税额不一致。" +
                            "红字信息表金额为“%s”，请检查。",
                    "CheckInvoiceOpenService_7", "imc-sim-webapi", new Object[0]), redInfo.getBigDecimal("totaltax")));
        }

        // Table status values "4", "1" and "2" are rejected with the messages shown; any other
        // status continues.
        String redInfoStatus = redInfo.getString("status");
        if ("4".equals(redInfoStatus)) {
            // 4-已开票
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(),
                    ResManager.loadKDString("红字信息表已开票，不能再次使用。", "CheckInvoiceOpenService_8", "imc-sim-webapi", new Object[0]));
        } else if ("1".equals(redInfoStatus)) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(),
                    ResManager.loadKDString("红字信息表未提交。", "CheckInvoiceOpenService_9", "imc-sim-webapi", new Object[0]));
        } else if ("2".equals(redInfoStatus)) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(),
                    ResManager.loadKDString("红字信息表审核失败。", "CheckInvoiceOpenService_10", "imc-sim-webapi", new Object[0]));
        }
        // 判断原蓝字发票信息
        if (StringUtils.isNotBlank(vo.getOriginalInvoiceCode()) && StringUtils.isNotBlank(redInfo.getString("originalinvoicecode"))
                && !vo.getOriginalInvoiceCode().equals(redInfo.getString("originalinvoicecode"))) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ResManager.loadKDString("“原蓝票代码”与“红字信息原蓝票代码”不一致，请检查。", "CheckInvoiceOpenService_11", "imc-sim-webapi", new Object[0]));
        }
        if (StringUtils.isNotBlank(vo.getOriginalInvoiceNumber()) && StringUtils.isNotBlank(redInfo.getString("originalinvoiceno"))
                && !vo.getOriginalInvoiceNumber().equals(redInfo.getString("originalinvoiceno"))) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ResManager.loadKDString("“原蓝票号码”与“红字信息原蓝票号码”不一致，请检查。", "CheckInvoiceOpenService_12", "imc-sim-webapi", new Object[0]));
        }

        // The table's original code and number then overwrite the request's values
        // unconditionally, even when the table holds blanks.
        vo.setOriginalInvoiceCode(redInfo.getString("originalinvoicecode"));
        vo.setOriginalInvoiceNumber(redInfo.getString("originalinvoiceno"));
        // Looking up the blue invoice may throw MsgException for a voided or already reversed
        // invoice; when it is found, its type and issue time are copied as in checkInvoiceVo.
        DynamicObject blueInvoice = getBlueInvoice(vo);
        if (null != blueInvoice) {
            vo.setOriginalInvoiceType(blueInvoice.getString("invoicetype"));
            vo.setOriginalIssueTime(blueInvoice.getDate("issuetime"));
        }
        // Same defaulting as in checkInvoiceVo, so the red reason is set on this path too.
        if (StringUtils.isBlank(vo.getRedReason()) || !RedReasonEnum.getAllTypeCode().contains(vo.getRedReason())) {
            vo.setRedReason(RedReasonEnum.INVOICE_ERR.getTypeCode());
        }
    }

    /**
     * Returns null when the original code or number is blank or no sim_vatinvoice record matches
     * InvoiceQFilterUtil's code-and-number filter; only id, status, issue time and type are
     * loaded.
     */
    private static DynamicObject getBlueInvoice(InvoiceVo vo) {
        if (StringUtils.isBlank(vo.getOriginalInvoiceCode()) || StringUtils.isBlank(vo.getOriginalInvoiceNumber())) {
            return null;
        }
        DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                "id,invoicestatus,issuetime,invoicetype",
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(vo.getOriginalInvoiceCode(), vo.getOriginalInvoiceNumber()).toArray());
        if (null != blueInvoice) {
            // Status "6" throws with the voided-invoice message; status "3" throws with the
            // already-reversed message; any other status returns the record.
            if ("6".equals(blueInvoice.getString("invoicestatus"))) {
                throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ResManager.loadKDString("蓝票已作废，不能进行红冲。", "CheckInvoiceOpenService_13", "imc-sim-webapi", new Object[0]));
            }
            // 如果蓝票已红冲，不允许再次红冲
            else if ("3".equals(blueInvoice.getString("invoicestatus"))) {
                throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ResManager.loadKDString("蓝票已红冲，不能进行红冲。", "CheckInvoiceOpenService_14", "imc-sim-webapi", new Object[0]));
            }

            return blueInvoice;
        }
        return (null);
    }

    /**
     * The loop reads size() on every pass, so a discount line inserted at i + 1 is visited on the
     * next pass and checked by checkGoodInfo like any other line.
     */
    private static VerifyResult checkItem(InvoiceVo invoice, boolean checkRedGoodSInfo) {
        // Sum of the diffTax values returned by checkGoodInfo, the gap between computed and
        // supplied tax, checked against a whole-invoice limit after the loop.
        BigDecimal totalDiff = BigDecimal.ZERO;
        String invoiceType = invoice.getInvoiceType();
        // isAllEle is true for all-electronic invoice types or when AllEleAuthHelper's ele-paper
        // setting applies; it selects price precision and the 150-character specification limit.
        boolean isElePaper = AllEleAuthHelper.elePaperSetValue(invoice.getSellerTaxpayerId(), invoiceType);
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || isElePaper;
        for (int i = 0; i < invoice.getInvoiceDetail().size(); i++) {
            InvoiceDetailVo good = invoice.getInvoiceDetail().get(i);
            // checkGoodInfo fills and recalculates the line in place and returns its tax
            // difference as data on success.
            VerifyResult result = checkGoodInfo(good, checkRedGoodSInfo, invoice.getIncludeTaxFlag(), invoice.getOrg(),
                    invoice.getDeduction(), isAllEle);
            //重复提交，校验错误时，明细id会在明细明细返回
            good.setDetailId(null);
            // Seq is the 0-based list index; an inserted discount line gets i + 1 and is set again
            // when its own pass comes.
            good.setSeq(i);
            if (!result.isSucceed()) {
                // Prefixes the helper's message with the 1-based row number.
                result.setDesc(String.format(ResManager.loadKDString("第%1$s行商品明细，%2$s", "CheckInvoiceOpenService_15", "imc-sim-webapi", new Object[0]), i + 1, result.getDesc()));
                return result;
            }
            totalDiff = totalDiff.add(((BigDecimal) result.getData()));
            // Totals are added onto whatever the invoice already holds, so both must start
            // non-null; each line contributes its amount and tax after checkGoodInfo has
            // recalculated them.
            invoice.setTotalAmount(invoice.getTotalAmount().add(good.getAmount()));
            invoice.setTotalTaxAmount(invoice.getTotalTaxAmount().add(good.getTaxAmount()));

            // 校验单价，数量
            try {
                // Price, tax-inclusive price and quantity are normalized after checkGoodInfo
                // derived them; a KDBizException from the helpers becomes error "9999" with the
                // row number.
                good.setPrice(PriceHelper.getStrValue(good.getPrice(), "\u5355\u4ef7", isAllEle));
                good.setIncludeTaxPrice(PriceHelper.getStrValue(good.getIncludeTaxPrice(), "\u542b\u7a0e\u5355\u4ef7", isAllEle));
                good.setQuantity(UnitPriceHelper.getNumStrValue(good.getQuantity(), "\u6570\u91cf"));
            } catch (KDBizException e) {
                return VerifyResult.error("9999", String.format(ResManager.loadKDString("第%1$s行明细%2$s", "CheckInvoiceOpenService_16", "imc-sim-webapi", new Object[0]), i + 1, e.getMessage()));
            }

            // A line with property 2 must be followed by a line with property 1; a property-2 line
            // in the last position fails before get(i + 1) could go out of range.
            if (good.getLineProperty() == 2) {
                //最后一行不能为被折扣行
                if (i == invoice.getInvoiceDetail().size() - 1) {
                    return VerifyResult.error("9999",
                            String.format(ResManager.loadKDString("第%s行明细是“被折扣行”，下一行应为“折扣行”。", "CheckInvoiceOpenService_17", "imc-sim-webapi", new Object[0]),
                                    i + 1));
                }
                InvoiceDetailVo invoiceDetailVo = invoice.getInvoiceDetail().get(i + 1);
                if (invoiceDetailVo == null || invoiceDetailVo.getLineProperty() != 1) {
                    return VerifyResult.error("9999",
                            String.format(ResManager.loadKDString("第%s行明细是“被折扣行”，下一行应为“折扣行”。", "CheckInvoiceOpenService_17", "imc-sim-webapi", new Object[0]),
                                    i + 1));
                }
            }
            // A line with property 1 must directly follow a property-2 line, so it can never be
            // the first row.
            if (good.getLineProperty() == 1) {
                // 第一行没有上一行
                InvoiceDetailVo invoiceDetailVo = i == 0 ? null : invoice.getInvoiceDetail().get(i - 1);
                if (invoiceDetailVo == null || invoiceDetailVo.getLineProperty() != 2) {
                    return VerifyResult.error("9999",
                            String.format(ResManager.loadKDString("第%s行明细是“折扣行”，上一行应为“被折扣行”。", "CheckInvoiceOpenService_18", "imc-sim-webapi", new Object[0]),
                                    i + 1));
                }

                //折扣行清空规格型号、单位、单价、数量
                good.setDiscountAmount(BigDecimal.ZERO);
                good.setSpecification("");
                good.setUnits("");
                good.setPrice("");
                good.setIncludeTaxPrice("");
                good.setQuantity("");
                if (!StringUtils.isEmpty(good.getQuantity())) {
                    return VerifyResult.error("9999",
                            ResManager.loadKDString("“折扣行”的“数量”、“单价”都应为空。", "CheckInvoiceOpenService_19", "imc-sim-webapi", new Object[0]));
                }
            }
            // A non-discount line whose discount amount is nonzero (already made negative in
            // checkGoodInfo) gets a generated discount line inserted right after it; e.g. a 100.00
            // line with discount -10.00 becomes a 100.00 property-2 line followed by a -10.00
            // property-1 line.
            if (!MathUtils.isNullOrZero(good.getDiscountAmount())) {
                // 复制一条明细作为折扣行
                InvoiceDetailVo copyGood = new InvoiceDetailVo();
                try {
                    // Copies all bean properties first; copyInvoiceDetailVo then resets the fields
                    // that must differ, so it has to run after this copy.
                    PropertyUtils.copyProperties(copyGood, good);
                } catch (Exception e) {
                    VerifyResult.error(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("创建折扣行失败。", "CheckInvoiceOpenService_20", "imc-sim-webapi", new Object[0]));
                }
                copyInvoiceDetailVo(good, copyGood);
                copyGood.setSeq(i + 1);
                // The copy's tax and tax-inclusive amount were cleared, so its own pass through
                // checkGoodInfo computes them and adds them to the totals.
                invoice.getInvoiceDetail().add(i + 1, copyGood);
            }
        }
        // Counts every row, generated discount lines included: 5 goods that each carry a discount
        // make 10 rows and mark "1".
        invoice.setInventoryMark(invoice.getInvoiceDetail().size() > 8 ? "1" : "0");
        // The tax-inclusive total is the sum of the two accumulated totals.
        invoice.setIncludeTaxAmount(invoice.getTotalTaxAmount().add(invoice.getTotalAmount()));
        //当明细税额差异合计超限 进行单据提醒
        if (totalDiff.abs().compareTo(InvoiceConstant.DIFF_127) > 0) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODTAXAMOUNT.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODTAXAMOUNT.getMsg());
        }
        BigDecimal invoiceAmount = invoice.getTotalAmount();
        BigDecimal totalTax = invoice.getTotalTaxAmount();
        // Blue invoices (property 0) may not have a negative total amount or tax, and red invoices
        // (property 1) may not have a positive one; a zero total passes both.
        if (invoice.getInvoiceProperty() == 0) {
            // 蓝票不可为负
            if (invoiceAmount.compareTo(BigDecimal.ZERO) < 0) {
                return VerifyResult.error(ApiErrCodeEnum.BLUE_INVOICE_AMOUNT_ERROR.getCode(), ApiErrCodeEnum.BLUE_INVOICE_AMOUNT_ERROR.getMsg());
            }
            if (totalTax.compareTo(BigDecimal.ZERO) < 0) {
                return VerifyResult.error(ApiErrCodeEnum.BLUE_INVOICE_TAX_ERROR.getCode(), ApiErrCodeEnum.BLUE_INVOICE_TAX_ERROR.getMsg());
            }
        } else if (invoice.getInvoiceProperty() == 1) {
            // 红票不可为正
            if (invoiceAmount.compareTo(BigDecimal.ZERO) > 0) {
                return VerifyResult.error(ApiErrCodeEnum.RED_INVOICE_AMOUNT_ERROR.getCode(), ApiErrCodeEnum.RED_INVOICE_AMOUNT_ERROR.getMsg());
            }
            if (totalTax.compareTo(BigDecimal.ZERO) > 0) {
                return VerifyResult.error(ApiErrCodeEnum.RED_INVOICE_TAX_ERROR.getCode(), ApiErrCodeEnum.RED_INVOICE_TAX_ERROR.getMsg());
            }
        }

        return null;
    }

    /**
     * Validates and fills one detail line; "red" applies the red-invoice sign rules. On success it
     * returns the line's tax difference, computed minus supplied, or zero when the tax was
     * computed here.
     */
    public static VerifyResult checkGoodInfo(InvoiceDetailVo good, boolean red, int includeTaxFlag, Long org, BigDecimal deduction, boolean isAllEle) {
        // A given detail id must pass BaseCheckService.checkCodeLen; an empty one is allowed.
        if (StringUtils.isNotEmpty(good.getDetailId())) {
            if (!BaseCheckService.checkCodeLen(good.getDetailId())) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODID.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODID.getMsg());
            }
        }
        // 红票明细数量不能为正，单价不能为负
        if (red) {
            // Quantity and price must be numeric strings here, since BigDecimal parsing throws on
            // anything else; a red line may not have a positive quantity or a negative price.
            if (StringUtils.isNotBlank(good.getQuantity()) && new BigDecimal(good.getQuantity()).compareTo(BigDecimal.ZERO) > 0) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_LINEPROPERTYRED_QUANTITY.getCode(), ApiErrCodeEnum.INVOICE_OPEN_LINEPROPERTYRED_QUANTITY.getMsg());
            }
            if (StringUtils.isNotBlank(good.getPrice()) && new BigDecimal(good.getPrice()).compareTo(BigDecimal.ZERO) < 0) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_LINEPROPERTYRED_PRICE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_LINEPROPERTYRED_PRICE.getMsg());
            }
        }

        // 开票设置，决定超长字段截取还是提示
        DynamicObject issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(org);

        // At least one of goods code and goods name is required.
        if (StringUtils.isEmpty(good.getGoodsCode()) && StringUtils.isEmpty(good.getGoodsName())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODCODEANDNAME.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODCODEANDNAME.getMsg());
        }

        //商品信息补全
        QFilter filter = new QFilter("number", "=", good.getGoodsCode());
        filter.or("name", "=", good.getGoodsName());
        DynamicObject goodInfo = BusinessDataServiceHelper
                .loadSingle("bdm_goods_info", GoodsInfoConstant.SELECT_PROPERTIES, new QFilter[]{ImcBaseDataHelper.getGoodsInfoFilter(org), filter});

        if (StringUtils.isEmpty(good.getGoodsCode()) && goodInfo != null) {
            good.setGoodsCode(goodInfo.getString("number"));
        }
        if (StringUtils.isEmpty(good.getGoodsName()) && goodInfo != null) {
            good.setGoodsName(goodInfo.getString("name"));
        }
        if (StringUtils.isEmpty(good.getRevenueCode()) && goodInfo != null && goodInfo.getDynamicObject("taxcode") != null) {
            good.setRevenueCode(goodInfo.getDynamicObject("taxcode").getString("number"));
        }
        // With no name given and no master record found, the line fails even though a code was
        // sent.
        if (StringUtils.isEmpty(good.getGoodsName()) && goodInfo == null) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODCODEANDNAME.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODCODEANDNAME.getMsg());
        }
        // A goods name over 92 GBK length is cut to 92 in split mode and rejected in hint mode;
        // the name is measured again after the revenue prefix is added below.
        if ((GBKUtils.getGBKLength(good.getGoodsName()) > 92) && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
            good.setGoodsName(GBKUtils.cutGBKString(good.getGoodsName(), 92));
        } else if ((GBKUtils.getGBKLength(good.getGoodsName()) > 92) && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODNAMEISGBK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODNAMEISGBK.getMsg());
        }
        // 规格型号字长判断：全电票150个字符，其他40个GBK字节
        String spec = good.getSpecification();
        // The specification limit follows InvoiceUtils.isCutSpecification, not fieldtolong: 150
        // characters by String.length for all-electronic lines, else 40 GBK length; it is cut when
        // allowed and rejected otherwise.
        boolean isCutSpecification = InvoiceUtils.isCutSpecification(org);
        if (isAllEle) {
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(spec) && spec.length() > 150) {
                if (!isCutSpecification) {
                    return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION1.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION1.getMsg());
                } else {
                    good.setSpecification(InvoiceUtils.cutSpecificationChar(spec, 150));
                }
            }

        } else {
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(spec)
                    && GBKUtils.getGBKLength(spec) > 40) {
                if (!isCutSpecification) {
                    return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION.getMsg());
                } else {
                    // 规格型号超长，截取至40个GBK字节
                    good.setSpecification(GBKUtils.cutGBKString(spec, 40));
                }
            }

        }
        String unit = good.getUnits();
        // A unit over 22 GBK length is cut or rejected by the same fieldtolong setting as the
        // goods name.
        if ((StringUtils.isNotBlank(unit) && GBKUtils.getGBKLength(good.getUnits()) > 22) && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
            good.setUnits(GBKUtils.cutGBKString(unit, 22));
        } else if ((StringUtils.isNotBlank(unit) && GBKUtils.getGBKLength(good.getUnits()) > 22) && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODUNIT.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODUNIT.getMsg());
        }
        // A tax rate is required; percent, decimal and integer forms must each appear in their
        // ApiVerifyUtil whitelist, and a value in none of these forms is kept as given.
        if (StringUtils.isEmpty(good.getTaxRate())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getMsg());
        }
        String taxRate = good.getTaxRate();
        if (taxRate.contains("%") && !Arrays.asList(ApiVerifyUtil.getPercentTaxRate()).contains(taxRate)) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getMsg());
        }
        if (taxRate.contains(".") && !Arrays.asList(ApiVerifyUtil.getFloatTaxRate()).contains(taxRate)) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getMsg());
        }
        if (RegexUtil.isInteger(taxRate) && !Arrays.asList(ApiVerifyUtil.getIntTaxRate()).contains(taxRate)) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getMsg());
        }
        // Converts to the decimal form used in the calculations below: an integer "13" becomes 13
        // × 0.01 = "0.13", and percent strings go through TaxRateUtil.percent2Point.
        if (taxRate.contains("%")) {
            good.setTaxRate(TaxRateUtil.percent2Point(taxRate));
        } else if (RegexUtil.isInteger(taxRate)) {
            good.setTaxRate(new BigDecimal(taxRate).multiply(new BigDecimal("0.01")).toString());
        }

        // When amount, quantity and price are all nonzero, quantity × price rounded half-up to 2
        // places must lie within InvoiceConstant.DIFF_01 of the amount, comparing absolute values:
        // 3 × 33.333 = 99.999 rounds to 100.00, so 100.00 passes and 99.98 fails.
        if (!MathUtils.isNullOrZero(good.getAmount()) && BaseCheckService.checkStringNotZore(good.getQuantity()) && BaseCheckService.checkStringNotZore(good.getPrice())) {
            BigDecimal calcAmount = new BigDecimal(good.getQuantity()).multiply(new BigDecimal(good.getPrice())).setScale(2, BigDecimal.ROUND_HALF_UP);// 四舍五入
            if (calcAmount.abs().subtract((good.getAmount()).abs()).abs().compareTo(InvoiceConstant.DIFF_01) > 0) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_AMOUNT_NUM_PRICE.getCode(),
                        String.format(ResManager.loadKDString("明细商品单价%1$s*数量%2$s与金额%3$s误差大于税局可接受尾差0.01。", "CheckInvoiceOpenService_21", "imc-sim-webapi", new Object[0]), good.getPrice(), good.getQuantity(), good.getAmount()));
            }
        }

        // Stays zero whenever the tax is computed here rather than supplied by the caller.
        BigDecimal diffTax = BigDecimal.ZERO;
        // With flag 0 the given amount is tax-exclusive: it is rounded to 2 places (100.005
        // becomes 100.01), or else derived as price × quantity, and with neither available the
        // line fails.
        if (includeTaxFlag == 0) {
            if (!MathUtils.isNullOrZero(good.getAmount())) {
                good.setAmount(good.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
            } else if (BaseCheckService.checkStringNotZore(good.getQuantity()) && BaseCheckService.checkStringNotZore(good.getPrice())) {
                // 数量 * 单价 = 金额
                good.setAmount(new BigDecimal(good.getPrice()).multiply(new BigDecimal(good.getQuantity())).setScale(2, RoundingMode.HALF_UP));
            } else {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_AMOUNT_NUM_PRICE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_AMOUNT_NUM_PRICE.getMsg());
            }

            // 折扣行计算税额时不带扣除额
            BigDecimal taxAmount = TaxCalcUtil.calTax(good.getAmount(),
                    good.getLineProperty() == 1 ? null : deduction,
                    new BigDecimal(good.getTaxRate()),
                    Boolean.FALSE, Boolean.FALSE, 8);
            // The tax is computed to 8 places, with the deduction except on discount lines. With
            // no tax supplied, it is rounded half-up to 2 places (rounding constant 4); otherwise
            // the supplied tax is kept and only the gap is recorded, e.g. computed 13.004 against
            // supplied 13.00 gives 0.004.
            if (MathUtils.isNullOrZero(good.getTaxAmount())) {
                good.setTaxAmount(taxAmount.setScale(2, 4));
            } else {
                diffTax = taxAmount.subtract(good.getTaxAmount());
            }
            // The tax-inclusive amount is exclusive amount plus tax.
            good.setIncludeTaxAmount(good.getAmount().add(good.getTaxAmount()).setScale(2, RoundingMode.HALF_UP));
        } else {
            // With flag 1 the given amount is tax-inclusive and is stored as includeTaxAmount; a
            // missing amount is derived from price × quantity the same way.
            if (!MathUtils.isNullOrZero(good.getAmount())) {
                good.setIncludeTaxAmount(good.getAmount().setScale(2, RoundingMode.HALF_UP));
            } else if (BaseCheckService.checkStringNotZore(good.getQuantity()) && BaseCheckService.checkStringNotZore(good.getPrice())) {
                good.setIncludeTaxAmount(new BigDecimal(good.getPrice()).multiply(new BigDecimal(good.getQuantity())).setScale(2, RoundingMode.HALF_UP));
            } else {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_AMOUNT_NUM_PRICE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_AMOUNT_NUM_PRICE.getMsg());
            }

            // A supplied tax is checked by recomputing from gross minus tax at 8 places; without
            // one, the tax is computed from the gross amount at 2 places, with calTax's first
            // Boolean flag set to TRUE.
            if (!MathUtils.isNullOrZero(good.getTaxAmount())) {
                // 折扣行计算税额时不带扣除额
                BigDecimal taxAmount = TaxCalcUtil.calTax(good.getIncludeTaxAmount().subtract(good.getTaxAmount()),
                        good.getLineProperty() == 1 ? null : deduction,
                        new BigDecimal(good.getTaxRate()),
                        Boolean.FALSE, Boolean.FALSE,
                        8);
                diffTax = taxAmount.subtract(good.getTaxAmount());
            } else {
                good.setTaxAmount(TaxCalcUtil.calTax(good.getIncludeTaxAmount(),
                        good.getLineProperty() == 1 ? null : deduction,
                        new BigDecimal(good.getTaxRate()),
                        Boolean.TRUE, Boolean.FALSE, 2));
            }
            // The exclusive amount is gross minus tax, e.g. 113.00 − 13.00 = 100.00.
            good.setAmount(good.getIncludeTaxAmount().subtract(good.getTaxAmount()).setScale(2, RoundingMode.HALF_UP));
        }

        //单条数据差异提示
        if (diffTax.abs().compareTo(InvoiceConstant.DIFFF_06) > 0) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODTAXAMOUNT.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODTAXAMOUNT.getMsg());
        }

        // A red line may not be a discount line or have a positive amount; on a blue line only
        // discount lines may be negative, and a discount line may not be positive.
        if (red) {
            //红票明细不能为折扣行，金额不能为正
            if ((1 == good.getLineProperty()) || (good.getAmount().doubleValue() > 0)) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_LINEPROPERTYRED.getCode(), ApiErrCodeEnum.INVOICE_OPEN_LINEPROPERTYRED.getMsg());
            }
        } else {
            if ((0 > good.getAmount().doubleValue()) && (1 != good.getLineProperty())) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_LINE_ERROR1.getCode(), ApiErrCodeEnum.INVOICE_OPEN_LINE_ERROR1.getMsg());
            } else if ((0 < good.getAmount().doubleValue()) && (1 == good.getLineProperty())) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_LINE_ERROR2.getCode(), ApiErrCodeEnum.INVOICE_OPEN_LINE_ERROR2.getMsg());
            }
        }

        // Runs only after amount, tax and tax-inclusive amount are settled, because the prices and
        // quantities are derived from them.
        calculateUnitPrice(good, includeTaxFlag, deduction, isAllEle);

        //折扣额调整为负
        if (!MathUtils.isNullOrZero(good.getDiscountAmount())) {
            // A positive discount amount is stored negated, so 10 becomes -10.
            if (good.getDiscountAmount().doubleValue() > 0) {
                good.setDiscountAmount(good.getDiscountAmount().negate());
            }
        }

        // A rate ending in "%" goes through TaxRateUtil.percent2Point; any other rate must pass
        // RegexUtil.isFloat. A discount amount is derived only when none was given, e.g. an
        // exclusive amount of 200.00 at "0.05" gives 10.0000, stored as -10.00.
        if (BaseCheckService.checkStringNotZore(good.getDiscountRate())) {
            String disRate = good.getDiscountRate();
            boolean equals = "%".equals(disRate.substring(disRate.length() - 1));
            if (!RegexUtil.isFloat(disRate) && !equals) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODDISRATE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODDISRATE.getMsg());
            }
            if (equals) {
                good.setDiscountRate(TaxRateUtil.percent2Point(disRate));
            }
            if (MathUtils.isNullOrZero(good.getDiscountAmount())) {
                BigDecimal discountAmount;
                if (0 == includeTaxFlag) {
                    discountAmount = good.getAmount().multiply(new BigDecimal(good.getDiscountRate()));
                } else {
                    discountAmount = good.getIncludeTaxAmount().multiply(new BigDecimal(good.getDiscountRate()));
                }
                if (discountAmount.compareTo(BigDecimal.ZERO) > 0) {
                    discountAmount = discountAmount.setScale(2, BigDecimal.ROUND_HALF_UP).negate();
                }
                good.setDiscountAmount(discountAmount);
            }
        }

        // Either a goods code or a revenue code is required, and the revenue code must resolve
        // through TaxClassCodeCheckHelper, whose short name is stored on the line.
        if (StringUtils.isBlank(good.getGoodsCode()) && StringUtils.isBlank(good.getRevenueCode())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODCODES.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODCODES.getMsg());
        }
        // 校验税收分类编码并补全税收分类简称
        DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(good.getRevenueCode());
        if (null == taxClassCode) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_REVENUECODE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_REVENUECODE.getMsg());
        }
        good.setRevenueName(taxClassCode.getString("simplename"));

        // The revenue short name is prefixed as "*name*" unless the goods name already contains
        // it, so revenue "X" and goods "Y" become "*X*Y".
        String goodsName = good.getGoodsName();
        if (!good.getGoodsName().contains(String.format("*%s*", good.getRevenueName()))) {
            goodsName = String.format("*%s*%s", good.getRevenueName(), good.getGoodsName());
        }
        // When the prefixed name exceeds 92 GBK length, split mode cuts it to 92 and strips the
        // prefix again (short name length plus the two asterisks), so the stored name has no
        // prefix; any other setting rejects the line.
        if (GBKUtils.getGBKLength(goodsName) > 92) {
            // 如果截取
            if (BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                // 去掉*
                good.setGoodsName(GBKUtils.cutGBKString(goodsName, 92).substring(good.getRevenueName().length() + 2));
            } else {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODNAMEISGBK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODNAMEISGBK.getMsg());
            }
        } else {
            good.setGoodsName(goodsName);
        }

        // privilegeFlag 1 needs privilege content, and 0 forbids it; other flag values are not
        // checked.
        int privilegeFlag = good.getPrivilegeFlag();// 1是，0否
        if ((1 == privilegeFlag) && StringUtils.isBlank(good.getPrivilegeContent())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_PRIVILEGEFLAGY.getCode(), ApiErrCodeEnum.INVOICE_OPEN_PRIVILEGEFLAGY.getMsg());
        }
        if ((0 == privilegeFlag) && !StringUtils.isBlank(good.getPrivilegeContent())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_PRIVILEGEFLAGN.getCode(), ApiErrCodeEnum.INVOICE_OPEN_PRIVILEGEFLAGN.getMsg());
        }
        // checkItem adds this difference to the invoice-wide total.
        return VerifyResult.succeed(diffTax);
    }

    /**
     * Fills in whichever of price and quantity is missing, using
     * BaseCheckService.checkStringNotZore to decide which are present; when neither is present
     * nothing changes, and when both are, only the other price form (inclusive or exclusive) is
     * derived.
     */
    private static void calculateUnitPrice(InvoiceDetailVo good, int includeTaxFlag, BigDecimal deduction, boolean isAllEle) {
        //计算单价
        if (BaseCheckService.checkStringNotZore(good.getQuantity()) && !BaseCheckService.checkStringNotZore(good.getPrice())) {
            // With only a quantity: for flag 1 the exclusive price comes from getUnitPriceByHS,
            // for flag 0 from amount ÷ quantity; the inclusive price is always gross ÷ quantity
            // through PriceHelper.calcPriceOrNum.
            if (includeTaxFlag == 1) {
                getUnitPriceByHS(good, deduction, isAllEle);
            } else {
                good.setPrice(PriceHelper.calcPriceOrNum(good.getAmount(), new BigDecimal(good.getQuantity()), isAllEle).toPlainString());
            }
            good.setIncludeTaxPrice(PriceHelper.calcPriceOrNum(good.getIncludeTaxAmount(), new BigDecimal(good.getQuantity()), isAllEle).toPlainString());

        } else if (!BaseCheckService.checkStringNotZore(good.getQuantity()) && BaseCheckService.checkStringNotZore(good.getPrice())) {
            //计算数量
            // 根据无税进行计算
            if (includeTaxFlag == 0) {
                // With only a price and flag 0, the quantity is exclusive amount ÷ price, and the
                // inclusive price comes from PriceHelper.getTaxUnitPriceByBHS.
                BigDecimal num = UnitPriceHelper.calcNum(good.getAmount(), new BigDecimal(good.getPrice()));// 计算数量
                good.setQuantity(num.toPlainString());// 数量
                good.setIncludeTaxPrice(PriceHelper.getTaxUnitPriceByBHS(new BigDecimal(good.getTaxRate())
                        , num, good.getIncludeTaxAmount(), new BigDecimal(good.getPrice()), isAllEle).toPlainString());// 含税单价

            } else {
                // With only a price and flag 1, the given price is taken as the inclusive price,
                // the quantity becomes gross ÷ that price, and the exclusive price is derived
                // afterwards.
                good.setIncludeTaxPrice(good.getPrice());
                good.setQuantity(UnitPriceHelper.calcNum(good.getIncludeTaxAmount(), new BigDecimal(good.getIncludeTaxPrice())).toPlainString());
                getUnitPriceByHS(good, deduction, isAllEle);
            }
        } else if (BaseCheckService.checkStringNotZore(good.getQuantity()) && BaseCheckService.checkStringNotZore(good.getPrice())) {
            //计算含税单价或不含税单价
            if (includeTaxFlag == 0) {
                // With both present, flag 0 derives the inclusive price; flag 1 treats the given
                // price as inclusive and replaces it with the exclusive price from
                // PriceHelper.getUnitPriceByHS.
                good.setIncludeTaxPrice(PriceHelper.getTaxUnitPriceByBHS(new BigDecimal(good.getTaxRate()),
                        new BigDecimal(good.getQuantity()), good.getIncludeTaxAmount(), new BigDecimal(good.getPrice()), isAllEle).toPlainString());
            } else {
                good.setIncludeTaxPrice(good.getPrice());
                good.setPrice(PriceHelper.getUnitPriceByHS(new BigDecimal(good.getTaxRate()), new BigDecimal(good.getQuantity()), good.getAmount(), new BigDecimal(good.getIncludeTaxPrice()), isAllEle).toString());
            }
        }
    }

    /**
     * 根据含税金额和税率，计算不含税单价
     *
     * @param good
     * @param deduction
     */
    private static void getUnitPriceByHS(InvoiceDetailVo good, BigDecimal deduction, boolean isAllEle) {
        // Removes tax from the gross amount at 15 places before dividing by quantity: gross 113,
        // rate 0.13 gives 100, and a quantity of 4 gives a price of 25.
        BigDecimal unitPrice = PriceHelper.calcPriceOrNum(good.getIncludeTaxAmount().divide(BigDecimal.ONE.add(new BigDecimal(good.getTaxRate())), 15, BigDecimal.ROUND_HALF_UP), new BigDecimal(good.getQuantity()), isAllEle);
        // With a nonzero deduction the tax-exclusive amount already reflects the deduction-based
        // tax, so the price is taken from amount ÷ quantity instead.
        if (!MathUtils.isZero(deduction)) {
            unitPrice = PriceHelper.calcPriceOrNum(good.getAmount(), new BigDecimal(good.getQuantity()), isAllEle);
        }
        good.setPrice(unitPrice.toString());
    }

    /**
     * 复制 折扣行InvoiceDetailVo
     * 注意 扩展的属性需要添加
     *
     * @param good     原始的明细 被折扣行
     * @param copyGood 折扣行
     */
    public static void copyInvoiceDetailVo(InvoiceDetailVo good, InvoiceDetailVo copyGood) {
        // The original line becomes property 2 with its discount cleared so it does not spawn
        // again; the copy becomes property 1 whose amount is the discount (e.g. -10.00), with tax,
        // inclusive amount, specification, price, units and quantity cleared for checkGoodInfo to
        // recompute or leave empty.
        good.setLineProperty(2);
        good.setDiscountAmount(null);
        good.setDiscountRate("");
        copyGood.setLineProperty(1);
        copyGood.setAmount(copyGood.getDiscountAmount());
        copyGood.setTaxAmount(null);
        copyGood.setDiscountAmount(null);
        copyGood.setDiscountRate("");
        copyGood.setIncludeTaxAmount(null);
        copyGood.setSpecification(null);
        copyGood.setPrice(null);
        copyGood.setUnits(null);
        copyGood.setQuantity(null);
        copyGood.setIncludeTaxPrice(null);
    }
}
