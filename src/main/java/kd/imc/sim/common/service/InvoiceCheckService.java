/*
 * Validates invoices before issue in two styles. checkParams reads a stored DynamicObject invoice
 * and returns the first error text, or an empty string when it passes. checkBuyerEmail,
 * checkEleDeduction and checkEleSpecialType throw MsgException on their first failure, and
 * checkParams reuses checkBuyerEmail by catching that exception and returning its message.
 * invoiceDynamicObject2Invoice builds the BaseInvoice model those throwing checks take from
 * selected fields of a stored invoice. Every check stops at the first problem it finds, so the
 * order of checks decides which error the caller sees.
 */
package kd.imc.sim.common.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;
import kd.imc.bdm.common.model.BaseInvoiceItem;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceEstateSaleInfo;
import kd.imc.bdm.common.util.RegexUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 待开票发票的票面校验
 */
public class InvoiceCheckService {

    /**
     * Resource project passed to ResManager.loadKDString for every message in this class.
     */
    private static final String KEY = "imc-sim-service";

    /**
     * 发票票面校验：购销方、明细（名称、税率、金额）、合计金额与税额、收票人手机与邮箱。
     *
     * @param invoice  发票 sim_vatinvoice
     * @param isAllEle 是否数电票
     * @param isRed    是否红票（红票金额为负）
     * @return 错误信息，通过时为空串
     */
    public static String checkParams(DynamicObject invoice, boolean isAllEle, boolean isRed) {
        // Seller tax number, seller name and buyer name are checked first, in that order, before
        // any type-specific rule.
        if (StringUtils.isBlank(invoice.getString("salertaxno"))) {
            return ResManager.loadKDString("销方税号不能为空。", "InvoiceCheckService_0", KEY);
        }
        if (StringUtils.isBlank(invoice.getString("salername"))) {
            return ResManager.loadKDString("销方名称不能为空。", "InvoiceCheckService_1", KEY);
        }
        if (StringUtils.isBlank(invoice.getString("buyername"))) {
            return ResManager.loadKDString("购方名称不能为空。", "InvoiceCheckService_2", KEY);
        }
        String invoiceType = invoice.getString("invoicetype");
        // The buyer tax number is required only for the ALL_E_SPECIAL type. Other types may leave
        // it blank.
        boolean special = InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType);
        if (special && StringUtils.isBlank(invoice.getString("buyertaxno"))) {
            return ResManager.loadKDString("专用发票购方税号不能为空。", "InvoiceCheckService_3", KEY);
        }
        // The drawer is required only when isAllEle is true.
        if (isAllEle && StringUtils.isBlank(invoice.getString("drawer"))) {
            return ApiErrCodeEnum.ALLE_DRAWER_NULL.getMsg();
        }
        String phone = invoice.getString("buyerphone");
        // A blank phone is allowed. Otherwise it must be exactly 11 digits starting with 1:
        // 13800000000 passes and 0212345678 fails.
        if (StringUtils.isNotBlank(phone) && !phone.matches("^1\\d{10}$")) {
            return ApiErrCodeEnum.INVOICE_OPEN_PHONE.getMsg();
        }
        // checkBuyerEmail throws, so its MsgException is caught here to keep this method's rule of
        // returning a message rather than throwing.
        try {
            checkBuyerEmail(invoice.getString("buyeremail"));
        } catch (MsgException e) {
            return e.getErrorMsg();
        }
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        // An invoice with no item rows is rejected before any totals are compared.
        if (items.isEmpty()) {
            return ResManager.loadKDString("发票明细不能为空。", "InvoiceCheckService_4", KEY);
        }
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            if (StringUtils.isBlank(item.getString("goodsname"))) {
                return String.format(ResManager.loadKDString("第%s行商品名称不能为空。", "InvoiceCheckService_5", KEY), i + 1);
            }
            if (StringUtils.isBlank(item.getString("taxrate"))) {
                return String.format(ResManager.loadKDString("第%s行税率不能为空。", "InvoiceCheckService_6", KEY), i + 1);
            }
            BigDecimal itemAmount = item.getBigDecimal("amount");
            // A zero amount is rejected on every row, rowtype "1" rows included.
            if (itemAmount.signum() == 0) {
                return String.format(ResManager.loadKDString("第%s行金额不能为0。", "InvoiceCheckService_7", KEY), i + 1);
            }
            // On red invoices, every row except rowtype "1" must be negative, so a positive
            // rowtype "1" row is tolerated. Zero was already rejected above.
            if (isRed && !"1".equals(item.getString("rowtype")) && itemAmount.signum() > 0) {
                return String.format(ResManager.loadKDString("第%s行红票金额不能为正数。", "InvoiceCheckService_8", KEY), i + 1);
            }
            // The totals include every row, whatever its rowtype. A row of -100 and a rowtype "1"
            // row of 10 sum to -90, which must equal invoiceamount.
            amount = amount.add(itemAmount);
            tax = tax.add(item.getBigDecimal("tax"));
        }
        // compareTo ignores scale, so 90.00 and 90 count as equal, whereas equals would treat them
        // as different.
        if (amount.compareTo(invoice.getBigDecimal("invoiceamount")) != 0) {
            return ResManager.loadKDString("明细金额合计与发票合计金额不一致。", "InvoiceCheckService_9", KEY);
        }
        if (tax.compareTo(invoice.getBigDecimal("totaltax")) != 0) {
            return ResManager.loadKDString("明细税额合计与发票合计税额不一致。", "InvoiceCheckService_10", KEY);
        }
        return "";
    }

    /** 购买方邮箱：最多 10 个，英文分号分隔；不合法时抛出 MsgException */
    public static void checkBuyerEmail(String mails) {
        // Blank input means no email, so it passes.
        if (StringUtils.isBlank(mails)) {
            return;
        }
        // The split is on ';' only, and trailing empty parts are dropped by String.split. An empty
        // middle part, as in "a;;b", still reaches the format check.
        String[] list = mails.split(";");
        // Exactly ten addresses pass and eleven fail.
        if (list.length > 10) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getCode(), ResManager.loadKDString(
                    "购买方邮箱最多10个，以英文分号分隔。", "InvoiceCheckService_21", KEY));
        }
        for (String mail : list) {
            if (!RegexUtil.isEmail(mail.trim())) {
                throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getCode(), String.format(ResManager.loadKDString(
                        "购买方邮箱“%s”格式不正确。", "InvoiceCheckService_22", KEY), mail));
            }
        }
    }

    /**
     * 数电差额征税：征税方式只能为 01（全额开票）或 02（差额开票）；差额征税只能有一行商品（折扣行除外）；
     * 差额开票须有扣除凭证，凭证本次扣除金额合计等于扣除额，扣除额不能超过价税合计。
     */
    public static void checkEleDeduction(BaseInvoice invoice, boolean isApi) {
        // Without a taxed type, none of the differential-tax checks run.
        String taxedType = invoice.getTaxedtype();
        if (StringUtils.isBlank(taxedType)) {
            return;
        }
        String billNo = invoice.getBillno();
        // Any value other than exactly "01" or "02" is rejected before the rows are counted.
        if (!"01".equals(taxedType) && !"02".equals(taxedType)) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据%s的差额征税类型只能为01（全额开票）或02（差额开票）。", "InvoiceCheckService_11", KEY), billNo));
        }
        // Rows whose rowtype is not "1" count as goods rows. One goods row plus a rowtype "1" row
        // gives goodsRows = 1 and passes, while two goods rows fail. This rule applies to both 01
        // and 02.
        int goodsRows = 0;
        if (invoice.getInvoiceItemList() != null) {
            for (BaseInvoiceItem item : invoice.getInvoiceItemList()) {
                if (!"1".equals(item.getRowtype())) {
                    goodsRows++;
                }
            }
        }
        if (goodsRows > 1) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据%s差额征税只能开具一行商品明细（折扣行除外）。", "InvoiceCheckService_12", KEY), billNo));
        }
        // Type 01 stops here, so only 02 goes on to the deduction-evidence checks.
        if (!"02".equals(taxedType)) {
            return;
        }
        List<BillDeductionItemVo> evidences = invoice.getDeductionItems();
        if (evidences == null || evidences.isEmpty()) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据%s差额开票时扣除凭证不能为空。", "InvoiceCheckService_13", KEY), billNo));
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < evidences.size(); i++) {
            BillDeductionItemVo evidence = evidences.get(i);
            // Each piece of evidence needs a type, an evidence amount and a deduction. The first
            // incomplete one is reported by its 1-based position.
            if (StringUtils.isBlank(evidence.getEvidenceType()) || evidence.getDeduction() == null
                    || evidence.getEvidenceAmount() == null) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                        "单据%1$s第%2$s张扣除凭证的凭证类型、凭证金额、本次扣除金额不能为空。", "InvoiceCheckService_14", KEY), billNo, i + 1));
            }
            // One piece of evidence may not deduct more than its own amount: a deduction of 120 on
            // evidence of 100 fails.
            if (evidence.getDeduction().compareTo(evidence.getEvidenceAmount()) > 0) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                        "单据%1$s第%2$s张扣除凭证的本次扣除金额不能大于凭证金额。", "InvoiceCheckService_15", KEY), billNo, i + 1));
            }
            sum = sum.add(evidence.getDeduction());
        }
        // A null invoice deduction is treated as zero, so any non-zero evidence sum then fails the
        // next check.
        BigDecimal deduction = invoice.getDeduction() == null ? BigDecimal.ZERO : invoice.getDeduction();
        // Evidence deducting 30 and 20 gives a sum of 50, which must equal the invoice deduction
        // of 50 by value.
        if (sum.compareTo(deduction) != 0) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据%s扣除凭证的本次扣除金额合计与扣除额不一致。", "InvoiceCheckService_16", KEY), billNo));
        }
        // Compared by absolute value so the rule also holds for negative amounts: a deduction of
        // 50 against a totalamount of -40 fails. The check is skipped when totalamount is null.
        if (invoice.getTotalamount() != null && deduction.abs().compareTo(invoice.getTotalamount().abs()) > 0) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据%s扣除额不能大于价税合计。", "InvoiceCheckService_23", KEY), billNo));
        }
    }

    /**
     * 数电特定业务的票面信息：建筑服务的项目名称、发生地、详细地址、跨地市标志；不动产销售与租赁的不动产信息。
     */
    public static void checkEleSpecialType(BaseInvoice invoice) {
        String specialType = invoice.getSpecialtype();
        // Only E03, E05 and E06 are checked. Any other special type, or null, passes without
        // checks.
        if ("E03".equals(specialType)) {
            if (StringUtils.isBlank(invoice.getBuildingname()) || StringUtils.isBlank(invoice.getSimpleaddress())
                    || StringUtils.isBlank(invoice.getDetailaddress())) {
                throw new MsgException(ApiErrCodeEnum.ALLE_BUILD_NULL.getCode(), ResManager.loadKDString(
                        "建筑服务的项目名称、建筑服务发生地、详细地址不能为空。", "InvoiceCheckService_17", KEY));
            }
            // For E03 the cross-city flag must be exactly "Y" or "N".
            checkCrossCitySign(invoice.getCrosscitysign());
        } else if ("E05".equals(specialType) || "E06".equals(specialType)) {
            // E05 and E06 share the same estate checks, and each estate is checked in order.
            List<AllEInvoiceEstateSaleInfo> estates = invoice.getEstateSaleItems();
            if (estates == null || estates.isEmpty()) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString(
                        "不动产信息不能为空。", "InvoiceCheckService_18", KEY));
            }
            for (AllEInvoiceEstateSaleInfo estate : estates) {
                if (StringUtils.isBlank(estate.getDetailAddress()) || StringUtils.isBlank(estate.getAreaUnit())) {
                    throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString(
                            "不动产的详细地址、面积单位不能为空。", "InvoiceCheckService_19", KEY));
                }
                checkCrossCitySign(estate.getCrossCitySign());
            }
        }
    }

    /**
     * Case-sensitive, so "y", blank and null are all rejected.
     */
    private static void checkCrossCitySign(String sign) {
        if (!"Y".equals(sign) && !"N".equals(sign)) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString(
                    "跨地市标志只能为Y或N。", "InvoiceCheckService_20", KEY));
        }
    }

    /** 发票对象转为校验模型 */
    public static BaseInvoice invoiceDynamicObject2Invoice(DynamicObject invoice) {
        // Builds a fresh BaseInvoice from selected header fields of the stored invoice.
        BaseInvoice model = new BaseInvoice();
        model.setBillno(invoice.getString("billno"));
        model.setInvoicetype(invoice.getString("invoicetype"));
        model.setSpecialtype(invoice.getString("specialtype"));
        model.setTaxedtype(invoice.getString("taxedtype"));
        model.setDeduction(invoice.getBigDecimal("deduction"));
        model.setInvoiceamount(invoice.getBigDecimal("invoiceamount"));
        model.setTotalamount(invoice.getBigDecimal("totalamount"));
        model.setBuildingname(invoice.getString("buildingname"));
        model.setDetailaddress(invoice.getString("detailaddress"));
        model.setCrosscitysign(invoice.getString("crosscitysign"));
        List<BaseInvoiceItem> items = new ArrayList<>();
        for (DynamicObject row : invoice.getDynamicObjectCollection("items")) {
            // Each model item carries only rowtype, which is the only item field checkEleDeduction
            // reads.
            BaseInvoiceItem item = new BaseInvoiceItem();
            item.setRowtype(row.getString("rowtype"));
            items.add(item);
        }
        model.setInvoiceItemList(items);
        List<AllEInvoiceEstateSaleInfo> estates = new ArrayList<>();
        for (DynamicObject row : invoice.getDynamicObjectCollection("estatesales")) {
            // Estate rows are mapped from the sale-prefixed fields of the estatesales entries.
            AllEInvoiceEstateSaleInfo estate = new AllEInvoiceEstateSaleInfo();
            estate.setEstateId(row.getString("saleestateid"));
            estate.setDetailAddress(row.getString("saledetailaddress"));
            estate.setCrossCitySign(row.getString("salecrosscitysign"));
            estate.setAreaUnit(row.getString("saleunit"));
            estates.add(estate);
        }
        model.setEstateSaleItems(estates);
        return model;
    }
}
