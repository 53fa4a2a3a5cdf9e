/*
 * Validates invoice request bills and their lines. Most checks inspect a BillVo and return an
 * ApiResult, which is either a success or a failure with an error code and a localised message
 * naming the bill and, for a line, its 1-based row. Several checks also fill in or recompute
 * values on the bill as they run (seller details, the deduction, the taxation style, each line's
 * net, tax and gross with the bill totals), so call order matters. A few methods throw
 * MsgException instead of returning a failure. validBillInvoice chains the common, buyer, tax-code
 * and line checks for a saved DynamicObject bill.
 */
package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.exception.MsgException;

import org.apache.commons.lang3.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.EstateSaleInfo;
import kd.imc.bdm.common.dto.allelespecial.BillCoalQualityVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.CoalTypeCodeEnum;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.ResponseVo;

/**
 * 单据、开票数据的业务校验
 */
public class BillValidaterHelper {

    /**
     * 车船税特定业务：每行车船税信息的所属期起止（yyyy-MM）必填、格式正确且起不晚于止。
     *
     * @param interfaceCode 接口编码（用于提示）
     * @param data          接口请求报文
     */
    public static void dealCheckVessalShipPeriodMethod(String interfaceCode, String data) {
        // A null parse result is treated like a missing ship array, so both end in the empty-list
        // error.
        JSONObject json = JSON.parseObject(data);
        JSONArray ships = json == null ? null : json.getJSONArray("vehicheVesselShips");
        if (ships == null || ships.isEmpty()) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                    "接口%s：车船税特定业务的车船税信息不能为空。", "BillValidaterHelper_170", "imc-sim-service", new Object[]{}), interfaceCode));
        }
        // Non-lenient parsing makes a month value of 13 fail instead of rolling over into the
        // following year.
        SimpleDateFormat month = new SimpleDateFormat("yyyy-MM");
        month.setLenient(false);
        for (int i = 0; i < ships.size(); i++) {
            JSONObject ship = ships.getJSONObject(i);
            String start = ship.getString("periodStartDate");
            String end = ship.getString("periodEndDate");
            Date startDate;
            Date endDate;
            try {
                // A blank start or end is turned into a ParseException so it shares the format
                // message below.
                if (StringUtils.isBlank(start) || StringUtils.isBlank(end)) {
                    throw new ParseException(start, 0);
                }
                // Only the first seven characters are parsed, so a full date in yyyy-MM-dd form is
                // accepted by its year and month; shorter text is parsed whole and fails if it
                // lacks a month.
                startDate = month.parse(start.substring(0, Math.min(7, start.length())));
                endDate = month.parse(end.substring(0, Math.min(7, end.length())));
            } catch (ParseException e) {
                // Row numbers in the messages are 1-based (i + 1).
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                        "接口%1$s：第%2$s行车船税所属期起止不能为空，格式为“yyyy-MM”。", "BillValidaterHelper_171", "imc-sim-service", new Object[]{}), interfaceCode, i + 1));
            }
            // Equal months pass; only a start month after the end month is rejected, e.g. start
            // month 05 with end month 03 in the same year fails.
            if (startDate.after(endDate)) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                        "接口%1$s：第%2$s行车船税所属期起不能晚于所属期止。", "BillValidaterHelper_172", "imc-sim-service", new Object[]{}), interfaceCode, i + 1));
            }
        }
    }

    /** 文本字段最大长度 */
    private static final int MAX_TEXT_LENGTH = 255;

    /** 单据编号最大长度 */
    private static final int MAX_BILL_NO_LENGTH = 50;

    /** 名称、地址电话、开户行及账号的最大字节数 */
    private static final int MAX_GBK_LENGTH = 100;

    /**
     * 按销方税号补全销方名称、地址电话、开户行及账号（已传入的不覆盖）
     */
    public static void setSaleInfoByTaxNo(List<BillVo> bills) {
        // Caches lookups by tax number, so a batch with many bills from one seller calls
        // TaxUtils.getSaleInfoByTaxNo once per distinct number.
        Map<String, SaleInfo> saleInfos = new HashMap<>(4);
        for (BillVo bill : bills) {
            String taxNo = bill.getSellerTaxpayerId();
            if (StringUtils.isBlank(taxNo)) {
                continue;
            }
            // computeIfAbsent stores nothing when the function returns null, so a tax number with
            // no sale info is looked up again for each of its bills.
            SaleInfo saleInfo = saleInfos.computeIfAbsent(taxNo, TaxUtils::getSaleInfoByTaxNo);
            if (saleInfo == null) {
                continue;
            }
            // Each of the three fields is filled only when blank, so values already on the bill
            // take precedence.
            if (StringUtils.isBlank(bill.getSellerName())) {
                bill.setSellerName(saleInfo.getSaleName());
            }
            if (StringUtils.isBlank(bill.getSellerAddressAndTel())) {
                bill.setSellerAddressAndTel(saleInfo.getSaleAddrAndPhone());
            }
            if (StringUtils.isBlank(bill.getSellerBankAndAccount())) {
                bill.setSellerBankAndAccount(saleInfo.getSaleBankAndBankAcc());
            }
        }
    }

    /**
     * 单据的通用校验：单据编号必填、不超过 50 位且本批次未用过；发票种类必填且为已知种类；含税标志为 0 或 1；
     * 明细不能为空；按自动开票（合并）严格校验时，税控票须有开票人。
     *
     * @param billNos 本批次已生成的单据编号
     * @param isPush  是否接口推送
     * @param process 校验过程控制
     */
    public static ApiResult validBillCommon(BillVo bill, Set<String> billNos, ValidTypeEnum validType, boolean isPush,
                                            BillCheckProcessDto process) {
        String billNo = bill.getBillNo();
        if (StringUtils.isBlank(billNo)) {
            // A blank bill number fails with the generic missing-order-number code and message
            // instead of the bill-error code used by the later checks.
            return ResponseVo.fail(ApiErrCodeEnum.FIND_ORDER_NO.getCode(), ApiErrCodeEnum.FIND_ORDER_NO.getMsg());
        }
        if (billNo.length() > MAX_BILL_NO_LENGTH) {
            return billError(String.format(ResManager.loadKDString("单据编号“%1$s”长度不能超过%2$s位。",
                    "BillValidaterHelper_0", "imc-sim-service", new Object[0]), billNo, MAX_BILL_NO_LENGTH));
        }
        // The set is only read here and never updated, so duplicate detection depends on the
        // caller adding each accepted number.
        if (billNos.contains(billNo)) {
            return billError(String.format(ResManager.loadKDString("单据编号“%s”在本批次中重复。",
                    "BillValidaterHelper_1", "imc-sim-service", new Object[0]), billNo));
        }
        if (StringUtils.isBlank(bill.getInvoiceType())) {
            return billError(String.format(ResManager.loadKDString("单据“%s”发票种类不能为空，也未匹配到发票种类管理规则。",
                    "BillValidaterHelper_2", "imc-sim-service", new Object[0]), billNo));
        }
        // A type code for which InvoiceType.getInvoiceDesc returns null counts as unknown.
        if (InvoiceType.getInvoiceDesc(bill.getInvoiceType()) == null) {
            return billError(String.format(ResManager.loadKDString("单据“%1$s”发票种类“%2$s”不正确。",
                    "BillValidaterHelper_3", "imc-sim-service", new Object[0]), billNo, bill.getInvoiceType()));
        }
        // The flag is compared as a number, so any value other than 0 or 1 fails.
        if (bill.getIncludeTaxFlag() != 0 && bill.getIncludeTaxFlag() != 1) {
            return billError(String.format(ResManager.loadKDString("单据“%s”含税标志只能为0（不含税）或1（含税）。",
                    "BillValidaterHelper_4", "imc-sim-service", new Object[0]), billNo));
        }
        if (bill.getBillDetail() == null || bill.getBillDetail().isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_ITEM_DATA.getCode(), String.format(ResManager.loadKDString(
                    "单据“%s”明细不能为空。", "BillValidaterHelper_5", "imc-sim-service", new Object[0]), billNo));
        }
        // Fully digital types and bills whose isElePaper is '1' are exempt from the drawer check
        // below.
        boolean etax = InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || "1".equals(bill.getIsElePaper());
        // A drawer is required only when a process is given, issue-data checking is on and the
        // bill is not fully digital; a null process skips the check.
        if (process != null && process.getCheckIssueData() && !etax && StringUtils.isBlank(bill.getDrawer())) {
            return billError(String.format(ResManager.loadKDString("单据“%s”自动开票时开票人不能为空。",
                    "BillValidaterHelper_6", "imc-sim-service", new Object[0]), billNo));
        }
        return ResponseVo.success(null);
    }

    /**
     * 差额征税：未传扣除额按 0；有扣除额时征税方式为空则按票种设为差额征税，已传其他征税方式则不通过
     */
    public static ApiResult validAllEDeduction(BillVo bill, ValidTypeEnum validType) {
        // A missing deduction is written back as ZERO so that later code can read it without a
        // null check.
        if (bill.getDeduction() == null) {
            bill.setDeduction(BigDecimal.ZERO);
        }
        // signum ignores scale, so 0.00 also counts as no deduction.
        if (bill.getDeduction().signum() == 0) {
            return ResponseVo.success(null);
        }
        // The expected style depends on the type: the fully digital deduction value for fully
        // digital invoices and the ordinary deduction value otherwise.
        String deductionStyle = InvoiceUtils.isAllEInvoice(bill.getInvoiceType())
                ? TaxedTypeEnum.all_e_deduction.getValue() : TaxedTypeEnum.deduction.getValue();
        if (StringUtils.isBlank(bill.getTaxationStyle())) {
            // A blank style is filled in, which changes the bill; a matching style is left as it
            // is.
            bill.setTaxationStyle(deductionStyle);
        } else if (!deductionStyle.equals(bill.getTaxationStyle())) {
            return billError(String.format(ResManager.loadKDString("单据“%s”有扣除额时征税方式应为差额征税。",
                    "BillValidaterHelper_7", "imc-sim-service", new Object[0]), bill.getBillNo()));
        }
        return ResponseVo.success(null);
    }

    /**
     * 特殊票种须为已知的数电特定业务或税控的特殊票种编码（两位数字）
     */
    public static void validSpecialType(BillVo bill) {
        String specialType = bill.getSpecialType();
        // Any two-digit code passes without a lookup, e.g. '02' or '99'; any other non-blank code
        // must be recognised by InvoiceSpecialType.allEleSpecialType.
        if (StringUtils.isBlank(specialType) || specialType.matches("\\d{2}")
                || InvoiceSpecialType.allEleSpecialType(specialType)) {
            return;
        }
        // Unlike most checks here, this throws MsgException instead of returning a failed
        // ApiResult.
        throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString(
                "单据“%1$s”特殊票种“%2$s”不正确。", "BillValidaterHelper_8", "imc-sim-service", new Object[0]),
                bill.getBillNo(), specialType));
    }

    /**
     * 数电票明细有按 1.5% 减按征收的（税率 0.015）且未传征税方式时，征税方式为减按征税
     */
    public static void checkReductionTaxType(BillVo bill) {
        // Skipped for types that are not fully digital, for bills that already have a taxation
        // style and for bills without lines.
        if (!InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || StringUtils.isNotBlank(bill.getTaxationStyle())
                || bill.getBillDetail() == null) {
            return;
        }
        for (BillDetailVo detail : bill.getBillDetail()) {
            try {
                // compareTo ignores scale, so '0.015' and '0.0150' both match; the first matching
                // line sets the style and ends the scan.
                if (StringUtils.isNotBlank(detail.getTaxRate()) && REDUCED_RATE.compareTo(new BigDecimal(detail.getTaxRate())) == 0) {
                    bill.setTaxationStyle(TaxedTypeEnum.all_e_reduced_tax.getValue());
                    return;
                }
            } catch (NumberFormatException e) {
                // 税率格式不正确时由明细校验给出提示
            }
        }
    }

    /**
     * Declared after its use, which works because the constant is set during class initialisation,
     * before any method can run.
     */
    private static final BigDecimal REDUCED_RATE = new BigDecimal("0.015");

    /**
     * 购方：名称必填、不超过 100 字节；专票须有税号；税号（非自然人）格式正确；地址电话、开户行及账号不超过 100 字节；
     * 收票邮箱（最多 10 个，英文分号分隔）、手机号格式正确
     */
    public static ApiResult validBillBuyer(BillVo bill, ValidTypeEnum validType) {
        if (StringUtils.isBlank(bill.getBuyerName())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME.getCode(), String.format(ResManager.loadKDString(
                    "单据“%s”购方名称不能为空。", "BillValidaterHelper_9", "imc-sim-service", new Object[0]), bill.getBillNo()));
        }
        // Length is measured by GBKUtils.getGBKLength against the limit of 100, not by
        // String.length.
        if (GBKUtils.getGBKLength(bill.getBuyerName()) > MAX_GBK_LENGTH) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERNAMELEN.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERNAMELEN.getMsg());
        }
        // Special invoices, identified by InvoiceUtils.isSpecialInvoice or by the fully digital
        // special type code, require a buyer tax number.
        boolean special = InvoiceUtils.isSpecialInvoice(bill.getInvoiceType())
                || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(bill.getInvoiceType());
        if (special && StringUtils.isBlank(bill.getBuyerTaxpayerId())) {
            return billError(String.format(ResManager.loadKDString("单据“%s”开具专用发票时购方纳税人识别号不能为空。",
                    "BillValidaterHelper_10", "imc-sim-service", new Object[0]), bill.getBillNo()));
        }
        // The format check is skipped when buyerProperty is 1; for every other buyer,
        // RegexUtil.isNsrsbh decides.
        if (StringUtils.isNotBlank(bill.getBuyerTaxpayerId()) && bill.getBuyerProperty() != 1
                && !RegexUtil.isNsrsbh(bill.getBuyerTaxpayerId())) {
            return billError(String.format(ResManager.loadKDString("单据“%1$s”购方纳税人识别号“%2$s”格式不正确。",
                    "BillValidaterHelper_11", "imc-sim-service", new Object[0]), bill.getBillNo(), bill.getBuyerTaxpayerId()));
        }
        if (GBKUtils.getGBKLength(bill.getBuyerAddressAndTel()) > MAX_GBK_LENGTH) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS.getMsg());
        }
        if (GBKUtils.getGBKLength(bill.getBuyerBankAndAccount()) > MAX_GBK_LENGTH) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERBANK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERBANK.getMsg());
        }
        // Lists of several addresses are judged by InvoiceValidHelper.isMultiEmail.
        if (StringUtils.isNotBlank(bill.getBuyerRecipientMail()) && !InvoiceValidHelper.isMultiEmail(bill.getBuyerRecipientMail())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getMsg());
        }
        // The phone must be exactly 11 digits starting with 1, so a leading +86 or any space
        // fails.
        if (StringUtils.isNotBlank(bill.getBuyerRecipientPhone()) && !bill.getBuyerRecipientPhone().matches("^1\\d{10}$")) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_PHONE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_PHONE.getMsg());
        }
        return ResponseVo.success(null);
    }

    /**
     * 销方：名称与企业信息的名称一致（未传时取企业名称），地址电话、开户行及账号不超过 100 字节
     *
     * @param enterprise    销方企业信息（bdm_enterprise_baseinfo）
     * @param invoiceSetting 销方开票设置（可为空）
     */
    public static ApiResult validBillSeller(BillVo bill, DynamicObject enterprise, DynamicObject invoiceSetting,
                                            ValidTypeEnum validType) {
        // enterprise must not be null; its name is the reference against which the seller name is
        // checked.
        String enterpriseName = enterprise.getString("name");
        if (StringUtils.isBlank(bill.getSellerName())) {
            bill.setSellerName(enterpriseName);
        } else if (StringUtils.isNotBlank(enterpriseName) && !enterpriseName.equals(bill.getSellerName())) {
            return billError(String.format(ResManager.loadKDString("单据“%1$s”销方名称“%2$s”与企业信息“%3$s”不一致。",
                    "BillValidaterHelper_12", "imc-sim-service", new Object[0]), bill.getBillNo(), bill.getSellerName(), enterpriseName));
        }
        // Blank address-phone and bank-account fields are filled from invoiceaddr and openuserbank
        // of the setting before the length check.
        if (invoiceSetting != null) {
            if (StringUtils.isBlank(bill.getSellerAddressAndTel())) {
                bill.setSellerAddressAndTel(invoiceSetting.getString("invoiceaddr"));
            }
            if (StringUtils.isBlank(bill.getSellerBankAndAccount())) {
                bill.setSellerBankAndAccount(invoiceSetting.getString("openuserbank"));
            }
        }
        // Both fields share one message and the same limit of 100 as the buyer fields.
        if (GBKUtils.getGBKLength(bill.getSellerAddressAndTel()) > MAX_GBK_LENGTH
                || GBKUtils.getGBKLength(bill.getSellerBankAndAccount()) > MAX_GBK_LENGTH) {
            return billError(String.format(ResManager.loadKDString("单据“%s”销方地址电话、开户行及账号长度不能超过100个字节。",
                    "BillValidaterHelper_13", "imc-sim-service", new Object[0]), bill.getBillNo()));
        }
        return ResponseVo.success(null);
    }

    /**
     * 明细校验与计算。每行：商品名称、税率必填，税率在 0 到 1 之间，行性质为 0（正常行）、1（折扣行）、2（被折扣行），折扣行须为负数且跟在被折扣行后；
     * 金额未传时按单价乘数量，扣除额未传时为 0；含税标志为 1 时传入的金额、单价为含税的。算出不含税金额、税额（未传时按（金额 - 扣除额）计，
     * 传入的与算出的相差不超过 0.06）、含税金额、不含税与含税单价，数量与单价都有时须与金额相符（误差 0.01）。
     * 汇总为单据的金额（不含税）、税额、价税合计；单据传了合计金额时须与明细合计一致。
     */
    public static ApiResult validBillDetailEntrance(BillVo bill, ValidTypeEnum validType) {
        // Assumes a non-null line list; validBillCommon rejects bills with no lines, so it should
        // run first.
        List<BillDetailVo> details = bill.getBillDetail();
        // Any flag value other than 1 is treated as tax-exclusive here.
        boolean includeTax = bill.getIncludeTaxFlag() == 1;
        // isAllEle is used only when PriceHelper.calcPriceOrNum derives the unit prices.
        boolean isAllEle = InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || "1".equals(bill.getIsElePaper());
        // pushedTotal sums the amounts as received (rounded to 2 places) for comparison with the
        // bill's given total; the other three totals sum the recomputed net, tax and gross.
        BigDecimal pushedTotal = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal totalIncludeTax = BigDecimal.ZERO;
        for (int i = 0; i < details.size(); i++) {
            BillDetailVo detail = details.get(i);
            int row = i + 1;
            // The loop returns at the first failing line, which leaves earlier lines already
            // rewritten and the bill totals untouched.
            if (StringUtils.isBlank(detail.getGoodsName())) {
                return itemError(bill, row, ResManager.loadKDString("商品名称不能为空", "BillValidaterHelper_14", "imc-sim-service", new Object[0]));
            }
            if (detail.getLineProperty() < 0 || detail.getLineProperty() > 2) {
                return itemError(bill, row, ResManager.loadKDString("行性质只能为0、1、2", "BillValidaterHelper_15", "imc-sim-service", new Object[0]));
            }
            BigDecimal rate;
            try {
                // A null rate throws NullPointerException on trim and a non-number throws
                // NumberFormatException; both are RuntimeExceptions and give the same message.
                rate = new BigDecimal(detail.getTaxRate().trim());
            } catch (RuntimeException e) {
                return itemError(bill, row, ResManager.loadKDString("税率不能为空且须为小数（如0.13）", "BillValidaterHelper_16", "imc-sim-service", new Object[0]));
            }
            // The range is 0 inclusive to 1 exclusive: 0 and 0.13 pass, while 1 and -0.01 fail.
            if (rate.signum() < 0 || rate.compareTo(BigDecimal.ONE) >= 0) {
                return itemError(bill, row, ResManager.loadKDString("税率须为0到1之间的小数（如0.13）", "BillValidaterHelper_31", "imc-sim-service", new Object[0]));
            }
            BigDecimal quantity;
            BigDecimal price;
            try {
                // A blank quantity or price becomes null rather than zero, and the steps below
                // treat null as not given.
                quantity = decimal(detail.getQuantity());
                price = decimal(detail.getPrice());
            } catch (NumberFormatException e) {
                return itemError(bill, row, ResManager.loadKDString("数量、单价须为数字", "BillValidaterHelper_30", "imc-sim-service", new Object[0]));
            }
            BigDecimal amount = detail.getAmount();
            if (amount == null) {
                if (quantity == null || price == null) {
                    return itemError(bill, row, ResManager.loadKDString("金额不能为空", "BillValidaterHelper_17", "imc-sim-service", new Object[0]));
                }
                // Derived example: quantity 3 and price 3.333 give 9.999, which rounds half-up to
                // 10.00.
                amount = quantity.multiply(price).setScale(2, RoundingMode.HALF_UP);
            }
            // Received amounts are also rounded to 2 places, so 10.005 becomes 10.01.
            amount = amount.setScale(2, RoundingMode.HALF_UP);
            // A discount line (1) must be negative, must not be the first line and must follow a
            // discounted line (2); rows with properties 2 then 1 pass, rows with 0 then 1 fail.
            if (detail.getLineProperty() == 1 && (amount.signum() >= 0 || i == 0 || details.get(i - 1).getLineProperty() != 2)) {
                return itemError(bill, row, ResManager.loadKDString("折扣行金额须为负数，且须跟在被折扣行（行性质2）之后", "BillValidaterHelper_18", "imc-sim-service", new Object[0]));
            }
            // Compares the unrounded product with the rounded amount: quantity 3 and price 3.333
            // against 10.00 leave a gap of 0.001, which is tested against InvoiceConstant.DIFF_01.
            if (quantity != null && price != null
                    && quantity.multiply(price).subtract(amount).abs().compareTo(InvoiceConstant.DIFF_01) > 0) {
                return itemError(bill, row, ResManager.loadKDString("单价乘数量与金额不符", "BillValidaterHelper_19", "imc-sim-service", new Object[0]));
            }
            // The given bill total is compared with these received amounts rather than the
            // recomputed net amounts, so on a tax-inclusive bill it is matched against gross
            // figures.
            pushedTotal = pushedTotal.add(amount);
            BigDecimal deduction = detail.getDeduction() == null ? BigDecimal.ZERO : detail.getDeduction();
            // The resolved deduction, which is 0 when absent, is written back to the line.
            detail.setDeduction(deduction);
            // a line that already carries its net amount, tax and gross (net + tax = gross), as the
            // scan services build it, is a net line even on a tax-inclusive bill
            boolean splitLine = detail.getIncludeTaxAmount() != null && detail.getTaxAmount() != null
                    && detail.getIncludeTaxAmount().compareTo(amount.add(detail.getTaxAmount())) == 0;
            // A split line is taken as tax-exclusive even on a tax-inclusive bill, e.g. amount
            // 100.00 with tax 13.00 and gross 113.00.
            boolean inclusive = includeTax && !splitLine;
            // The expected tax comes from TaxCalcUtil.calTax at 2 decimal places; checkTax keeps a
            // received tax that is within tolerance and gives null when it is not.
            BigDecimal tax = checkTax(detail.getTaxAmount(), TaxCalcUtil.calTax(amount, deduction, rate, inclusive, false, 2));
            if (tax == null) {
                return itemError(bill, row, ResManager.loadKDString("税额与按税率计算的税额相差超过0.06", "BillValidaterHelper_20", "imc-sim-service", new Object[0]));
            }
            // With amount 113.00 and tax 13.00, an inclusive line gets net 100.00 and gross
            // 113.00; an exclusive line with amount 100.00 and tax 13.00 also gets net 100.00 and
            // gross 113.00.
            BigDecimal excludeAmount = inclusive ? amount.subtract(tax) : amount;
            BigDecimal includeAmount = inclusive ? amount : amount.add(tax);
            // When only a non-zero price is given, the quantity is derived from amount and price
            // by UnitPriceHelper.calcNum.
            if (quantity == null && price != null && price.signum() != 0) {
                quantity = UnitPriceHelper.calcNum(amount, price);
            }
            // Unit prices are rewritten only when a non-zero quantity is known; otherwise the
            // received price stays and the tax-inclusive price is left unset here.
            if (quantity != null && quantity.signum() != 0) {
                // stripTrailingZeros followed by toPlainString turns 2.500 into 2.5 and avoids
                // exponent notation such as 1E+1.
                detail.setQuantity(quantity.stripTrailingZeros().toPlainString());
                // Both unit prices are derived from the recomputed net and gross divided by
                // quantity, and they replace the received price.
                detail.setPrice(PriceHelper.calcPriceOrNum(excludeAmount, quantity, isAllEle).toPlainString());
                detail.setIncludeTaxPrice(PriceHelper.calcPriceOrNum(includeAmount, quantity, isAllEle).toPlainString());
            }
            // The rate is normalised the same way, e.g. '0.130' becomes '0.13'.
            detail.setTaxRate(rate.stripTrailingZeros().toPlainString());
            detail.setAmount(excludeAmount);
            detail.setTaxAmount(tax);
            detail.setIncludeTaxAmount(includeAmount);
            // The remaining amount is gross on a tax-inclusive bill and net otherwise; it follows
            // the bill flag, not the split-line test.
            detail.setRemainAmount(includeTax ? includeAmount : excludeAmount);
            totalAmount = totalAmount.add(excludeAmount);
            totalTax = totalTax.add(tax);
            totalIncludeTax = totalIncludeTax.add(includeAmount);
        }
        // A null or zero given total skips the check; otherwise it must match pushedTotal within
        // DIFF_01.
        if (!MathUtils.isNullOrZero(bill.getTotalAmount())
                && bill.getTotalAmount().subtract(pushedTotal).abs().compareTo(InvoiceConstant.DIFF_01) > 0) {
            return billError(String.format(ResManager.loadKDString("单据“%1$s”合计金额%2$s与明细金额合计%3$s不一致。",
                    "BillValidaterHelper_21", "imc-sim-service", new Object[0]), bill.getBillNo(),
                    bill.getTotalAmount().toPlainString(), pushedTotal.toPlainString()));
        }
        // Bill totals are overwritten only after every line passes, and the original gross is set
        // equal to the recomputed gross.
        bill.setTotalAmount(totalAmount);
        bill.setTotalTaxAmount(totalTax);
        bill.setIncludeTaxAmount(totalIncludeTax);
        bill.setOriginalIncludeTaxAmount(totalIncludeTax);
        return ResponseVo.success(null);
    }

    /** 传入的税额与算出的相差不超过 0.06 时取传入的，未传时取算出的，超差时为 null */
    private static BigDecimal checkTax(BigDecimal pushed, BigDecimal calc) {
        if (pushed == null) {
            return calc;
        }
        // Example: a received 13.004 rounds to 13.00; against a calculated 13.07 the gap of 0.07
        // is above 0.06 and gives null, while against 13.05 the result is 13.00.
        BigDecimal tax = pushed.setScale(2, RoundingMode.HALF_UP);
        return tax.subtract(calc).abs().compareTo(InvoiceConstant.DIFFF_06) > 0 ? null : tax;
    }

    /**
     * Turns optional numeric text into a number: blank gives null, and other text is trimmed and
     * parsed, throwing NumberFormatException when it is not a number.
     */
    private static BigDecimal decimal(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        return new BigDecimal(text.trim());
    }

    /**
     * 数电特定业务的必填信息（自动开票或合并时校验）：不动产销售须有不动产明细，不动产租赁须有租赁信息及明细，
     * 旅客运输须有出行人，建筑服务须有建筑服务信息
     */
    public static ApiResult validAllESpecial(BillVo bill, boolean strict) {
        // Non-strict calls and bills that are not fully digital pass without any checks.
        if (!strict || !InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
            return ResponseVo.success(null);
        }
        String specialType = bill.getSpecialType();
        boolean missing;
        // A null special type is switched as an empty string, so the switch cannot throw, and it
        // falls through to the default branch.
        switch (specialType == null ? "" : specialType) {
            case "E03":
                missing = bill.getBuildInfo() == null;
                break;
            case "E05":
                missing = bill.getEstateSaleItems() == null || bill.getEstateSaleItems().isEmpty();
                break;
            case "E06":
                missing = bill.getEstateLeaseInfo() == null || bill.getEstateLeaseItems() == null
                        || bill.getEstateLeaseItems().isEmpty();
                break;
            case "E09":
                missing = bill.getTravelerList() == null || bill.getTravelerList().isEmpty();
                break;
            // Any other type, including a blank one, has no required business data here.
            default:
                missing = false;
        }
        if (missing) {
            // The message shows the raw special type code, e.g. E06.
            return billError(String.format(ResManager.loadKDString("单据“%1$s”特定业务“%2$s”的业务信息不能为空。",
                    "BillValidaterHelper_22", "imc-sim-service", new Object[0]), bill.getBillNo(), specialType));
        }
        return ResponseVo.success(null);
    }

    /**
     * 煤质信息：煤炭类型编码须为已知编码；发热量为 1 到 4 位整数，干基全硫、干燥无灰基挥发分为至多 2 位整数、2 位小数。
     * 自动开票或合并时，明细为煤炭商品的须传煤质信息
     */
    public static ApiResult checkCoalTypeCodeAndQuality(BillVo bill, boolean strict) {
        BillCoalQualityVo coal = bill.getCoalQuality();
        if (coal == null) {
            // Without coal data, a strict check fails only if some line's revenue code is in
            // CoalTypeCodeEnum.coalTypeGoodsCode; lines with a null code are ignored.
            if (strict && bill.getBillDetail() != null && bill.getBillDetail().stream()
                    .anyMatch(d -> d.getRevenueCode() != null && CoalTypeCodeEnum.coalTypeGoodsCode.contains(d.getRevenueCode()))) {
                return billError(String.format(ResManager.loadKDString("单据“%s”开具煤炭时煤质信息不能为空。",
                        "BillValidaterHelper_23", "imc-sim-service", new Object[0]), bill.getBillNo()));
            }
            return ResponseVo.success(null);
        }
        // A blank coal type code is allowed; a non-blank one must be in coalTypeCodeSet.
        if (StringUtils.isNotBlank(coal.getCoalTypeCode()) && !CoalTypeCodeEnum.coalTypeCodeSet.contains(coal.getCoalTypeCode())) {
            return billError(String.format(ResManager.loadKDString("单据“%1$s”煤炭类型编码“%2$s”不正确。",
                    "BillValidaterHelper_24", "imc-sim-service", new Object[0]), bill.getBillNo(), coal.getCoalTypeCode()));
        }
        // Heat must be 1 to 4 digits, so 5500 passes and 5500.5 fails; sulphur and volatile values
        // allow at most 2 digits and at most 2 decimals, so 1.25 and 12. pass and 123 fails. A
        // blank value skips its own check.
        if ((StringUtils.isNotBlank(coal.getCoalHeat()) && !coal.getCoalHeat().matches("^\\d{1,4}$"))
                || (StringUtils.isNotBlank(coal.getTotalSulfurInDry()) && !coal.getTotalSulfurInDry().matches("^\\d{1,2}(\\.\\d{0,2})?$"))
                || (StringUtils.isNotBlank(coal.getDryAshFreeVolatileMatter())
                && !coal.getDryAshFreeVolatileMatter().matches("^\\d{1,2}(\\.\\d{0,2})?$"))) {
            return billError(String.format(ResManager.loadKDString("单据“%s”煤质信息格式不正确。",
                    "BillValidaterHelper_25", "imc-sim-service", new Object[0]), bill.getBillNo()));
        }
        return ResponseVo.success(null);
    }

    /**
     * 车船税分录的所属期（periodstart、periodend，yyyy-MM）写为日期：起为当月第一天，止为当月最后一天
     */
    public static void dealSetPeriodDateMethod(DynamicObject bill) {
        // Unlike the check above, this format is left lenient, so an out-of-range month rolls over
        // instead of failing.
        SimpleDateFormat month = new SimpleDateFormat("yyyy-MM");
        for (DynamicObject ship : bill.getDynamicObjectCollection("vehichevesselships")) {
            try {
                // Start and end are handled separately; a blank value leaves its date field
                // unchanged.
                if (StringUtils.isNotBlank(ship.getString("periodstart"))) {
                    String start = ship.getString("periodstart");
                    ship.set("periodstartdate", month.parse(start.substring(0, Math.min(7, start.length()))));
                }
                if (StringUtils.isNotBlank(ship.getString("periodend"))) {
                    Calendar end = Calendar.getInstance();
                    String endText = ship.getString("periodend");
                    end.setTime(month.parse(endText.substring(0, Math.min(7, endText.length()))));
                    // getActualMaximum gives the length of the month, e.g. 28 or 29 for February
                    // and 30 for April, and the time of day stays at the midnight produced by the
                    // parse.
                    end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
                    ship.set("periodenddate", end.getTime());
                }
            } catch (ParseException e) {
                // The first period that cannot be parsed aborts the whole bill, after earlier rows
                // may already have been set.
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                        "单据“%s”车船税所属期格式为“yyyy-MM”。", "BillValidaterHelper_26", "imc-sim-service", new Object[0]),
                        bill.getString("billno")));
            }
        }
    }

    /**
     * 文本字段长度不能超过 255 个字符（字段不在单据上时不校验）
     */
    public static void checkLength(DataEntityPropertyCollection properties, String field, BillVo bill, String value) {
        // && binds tighter than ||, so a null value always skips, a field missing from a non-empty
        // property collection skips, and an empty collection checks every field.
        if (value == null || properties.get(field) == null && !properties.isEmpty()) {
            return;
        }
        // Counts Java chars, not bytes, so 255 Chinese characters pass.
        if (value.length() > MAX_TEXT_LENGTH) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据“%1$s”字段“%2$s”长度不能超过%3$s。", "BillValidaterHelper_27", "imc-sim-service", new Object[0]),
                    bill.getBillNo(), field, MAX_TEXT_LENGTH));
        }
    }

    /**
     * 旧版不动产销售信息转为不动产明细
     */
    public static BillEstateSaleItemVo billEstateSaleInfoVo2BillEstateSaleItemVo(EstateSaleInfo info) {
        // Copies ten fields one to one; any other item fields keep their defaults, and a null info
        // throws NullPointerException.
        BillEstateSaleItemVo item = new BillEstateSaleItemVo();
        item.setPropertyNo(info.getPropertyNo());
        item.setProvinceAdress(info.getProvinceAdress());
        item.setCityAdreess(info.getCityAdreess());
        item.setDetailAddress(info.getDetailAddress());
        item.setCrossCitySign(info.getCrossCitySign());
        item.setLandTaxNo(info.getLandTaxNo());
        item.setAreaUnit(info.getAreaUnit());
        item.setContractNo(info.getContractNo());
        item.setActualTurnover(info.getActualTurnover());
        item.setEstimatedAmount(info.getEstimatedAmount());
        return item;
    }

    /**
     * Builds the failure used for problems at bill level, with the BILL_PUSH_BILL_ERROR code and
     * the given message.
     */
    private static ApiResult billError(String message) {
        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), message);
    }

    /**
     * Adds the bill number and the 1-based row to a line message and fails with
     * BILL_PUSH_ITEM_ERROR.
     */
    private static ApiResult itemError(BillVo bill, int row, String message) {
        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString(
                "单据“%1$s”第%2$s行明细：%3$s。", "BillValidaterHelper_28", "imc-sim-service", new Object[0]),
                bill.getBillNo(), row, message));
    }

    /**
     * 已保存的开票申请单开票前校验：按单据数据做通用校验与明细校验，校验开票数据时校验购方，校验税收分类编码时明细须有编码
     *
     * @param isPush 是否推送时校验
     */
    public static ApiResult validBillInvoice(DynamicObject bill, boolean isPush, BillCheckProcessDto process) {
        // Every check below works on the converted BillVo, and nothing here writes the recomputed
        // values back to bill.
        BillVo billVo = kd.imc.bdm.common.util.DynamicObjectUtil.dynamicObject2Bean(BillVo.class, bill);
        // A fresh empty set means the duplicate-number check cannot fail for a single saved bill.
        ApiResult result = validBillCommon(billVo, new java.util.HashSet<>(), ValidTypeEnum.BILL, isPush, process);
        // The buyer check runs only after the common check succeeds and when issue-data checking
        // is on.
        if (result.getSuccess() && process != null && process.getCheckIssueData()) {
            result = validBillBuyer(billVo, ValidTypeEnum.BILL);
        }
        if (!result.getSuccess()) {
            return result;
        }
        List<BillDetailVo> details = billVo.getBillDetail();
        // The revenue-code check runs only when process asks for it, stops at the first line
        // without a code, and runs before line validation, so a missing code is reported even when
        // a later line check would also fail.
        for (int i = 0; process != null && process.getCheckGoodsCode() && i < details.size(); i++) {
            if (StringUtils.isBlank(details.get(i).getRevenueCode())) {
                return itemError(billVo, i + 1, ResManager.loadKDString("税收分类编码不能为空", "BillValidaterHelper_29", "imc-sim-service", new Object[0]));
            }
        }
        return validBillDetailEntrance(billVo, ValidTypeEnum.BILL);
    }
}
