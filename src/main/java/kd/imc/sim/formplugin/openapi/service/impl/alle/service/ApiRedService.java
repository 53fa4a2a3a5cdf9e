/*
 * Shared steps for the fully digital red-flush open APIs. The original blue invoice is looked up
 * locally among issued records, or else downloaded from the invoicing platform under the
 * organization's tax number and saved as an issued invoice with its remaining red-flushable
 * amount. Requested red lines are validated one by one, throwing a MsgException that names the
 * 1-based line, or, in dealCheckInvoiceDetailMethod, turning it into a message prefixed by the
 * order number. createReturnFail turns a confirmation bill not yet ready for issuing into a
 * failure result.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestDTO;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestItemsDTO;
import kd.imc.sim.formplugin.openapi.service.impl.alle.constant.EInvoiceErrCodeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 数电红冲接口的公共处理：原蓝票查询与下载、红冲明细校验、红字确认单未通过时的返回
 */
public class ApiRedService {

    /** 开票平台上按号码下载一张已开发票 */
    public static final String DOWNLOAD_OPERATION = "allele/invoice-download";

    /** 本系统中的原蓝票（全部字段），没有时为 null */
    public static DynamicObject queryBlueInvoice(String invoiceCode, String invoiceNo) {
        // Matches by code and number; only a record whose issue status equals IssueStatusEnum.ok
        // is returned, the first such one in load order, so other attempts with the same number
        // are skipped.
        DynamicObject[] found = BusinessDataServiceHelper.load("sim_vatinvoice", "",
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
        for (DynamicObject invoice : found) {
            if (IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
                return invoice;
            }
        }
        return null;
    }

    /**
     * 本系统没有的原蓝票从开票平台下载并保存为已开发票（蓝票须是该组织税号开具的）。
     *
     * @return 下载失败时的结果，成功为 null
     */
    public static ApiResult downloadBlueInvoice(long orgId, AllEQuickRedRequestDTO requestDTO) {
        // The download is requested under the organization's seller tax number, which is also
        // stamped on the saved record.
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        JSONObject request = new JSONObject(true);
        request.put("taxNo", saleInfo.getSaleTaxNo());
        request.put("invoiceCode", requestDTO.getInvoiceCode());
        request.put("invoiceNo", requestDTO.getInvoiceNo());
        JSONObject answer = AllEleServiceHelper.callPlatform(DOWNLOAD_OPERATION, request);
        // On failure the platform message, or an empty string when it is absent, is appended to
        // the 20033 message.
        if (!AllEleServiceHelper.isSuccess(answer)) {
            return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20033.getCode(),
                    EInvoiceErrCodeEnum.AllE_RED_20033.getMsg() + StringUtils.defaultString(answer.getString("message")));
        }
        JSONObject data = answer.getJSONObject("data");
        BigDecimal remainAmount = data.getBigDecimal("remainAmount");
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        invoice.set("orgid", orgId);
        invoice.set("salertaxno", saleInfo.getSaleTaxNo());
        invoice.set("salername", saleInfo.getSaleName());
        invoice.set("invoicetype", data.getString("invoiceType"));
        invoice.set("invoicecode", data.getString("invoiceCode"));
        invoice.set("invoiceno", data.getString("invoiceNo"));
        invoice.set("issuetime", DateUtils.handleDate(data.getString("issueTime")));
        invoice.set("buyertaxno", data.getString("buyerTaxNo"));
        invoice.set("buyername", data.getString("buyerName"));
        invoice.set("invoiceamount", data.getBigDecimal("invoiceAmount"));
        invoice.set("totaltax", data.getBigDecimal("totalTax"));
        invoice.set("totalamount", data.getBigDecimal("totalAmount"));
        invoice.set("remainredamount", remainAmount);
        invoice.set("issuetype", "0");
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        // Status follows the remaining red-flushable amount: zero means red, below the invoice
        // amount means partly red, otherwise normal; invoice 100 with remain 40 gives PART_RED,
        // remain 100 gives NORMAL.
        invoice.set("invoicestatus", remainAmount.signum() == 0 ? InvoiceStatus.RED
                : remainAmount.compareTo(data.getBigDecimal("invoiceAmount")) < 0
                ? InvoiceStatus.PART_RED : InvoiceStatus.NORMAL);
        invoice.set("specialtype", "00");
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        JSONArray rows = data.getJSONArray("items");
        // A missing items array saves a header with no lines; seq starts at 1.
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            DynamicObject item = items.addNew();
            item.set("seq", i + 1);
            item.set("rowtype", "0");
            item.set("goodsname", row.getString("goodsName"));
            item.set("goodscode", row.getString("revenueCode"));
            item.set("taxrate", row.getString("taxRate"));
            item.set("amount", row.getBigDecimal("amount"));
            item.set("tax", row.getBigDecimal("tax"));
            // Each line's remainder is capped by the header remainder: with remain 40, a line of
            // 60 stores 40 and a line of 30 stores 30, so the line remainders (70) need not add up
            // to the header's.
            item.set("itemremainredamount", row.getBigDecimal("amount").min(remainAmount));
        }
        ImcSaveServiceHelper.save(invoice);
        return null;
    }

    /**
     * 部分红冲明细：逐行校验，返回红冲金额合计（负数）
     */
    public static BigDecimal checkRedItems(List<AllEQuickRedRequestItemsDTO> items) {
        // Each line is validated before its amount is added, so the first bad line aborts with its
        // number and no total; accepted amounts are all negative, so the sum is too, e.g. -30 and
        // -20 give -50.
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < items.size(); i++) {
            checkRedItem(i, items.get(i));
            total = total.add(items.get(i).getAmount());
        }
        return total;
    }

    /**
     * 一行红冲明细：税率必填，金额不能为 0 且不能为正数，数量不能为正数，单价与数量同时填写时乘积与金额误差不超过 0.01。
     *
     * @param index 行下标（从 0 开始）
     */
    public static void checkRedItem(int index, AllEQuickRedRequestItemsDTO item) {
        // Checks run in this order and the first failure wins: tax rate, zero amount, positive
        // amount, positive quantity, price without quantity, quantity without price, then the
        // product check.
        if (StringUtils.isBlank(item.getTaxRate())) {
            throw error(index, EInvoiceErrCodeEnum.AllE_RED_20024);
        }
        if (MathUtils.isZero(item.getAmount())) {
            throw error(index, EInvoiceErrCodeEnum.AllE_RED_20032);
        }
        if (item.getAmount().signum() > 0) {
            throw error(index, EInvoiceErrCodeEnum.AllE_RED_20034);
        }
        // Quantity and price arrive as strings; non-numeric text makes the BigDecimal constructor
        // throw NumberFormatException, not a MsgException.
        BigDecimal num = StringUtils.isBlank(item.getQuantity()) ? null : new BigDecimal(item.getQuantity());
        BigDecimal price = StringUtils.isBlank(item.getPrice()) ? null : new BigDecimal(item.getPrice());
        if (num != null && num.signum() > 0) {
            throw error(index, EInvoiceErrCodeEnum.AllE_RED_20035);
        }
        // A nonzero price needs a quantity that MathUtils.isZero does not report as zero; the next
        // check is the mirror case for quantity and price.
        if (price != null && price.signum() != 0 && MathUtils.isZero(num)) {
            throw error(index, EInvoiceErrCodeEnum.AllE_RED_20020);
        }
        if (num != null && num.signum() != 0 && MathUtils.isZero(price)) {
            throw error(index, EInvoiceErrCodeEnum.AllE_RED_20021);
        }
        // With both given, quantity × price is rounded half-up to 2 places and compared with the
        // amount against InvoiceConstant.DIFF_01; e.g. -3 × 3.335 = -10.005 rounds to -10.01,
        // which differs from amount -10.00 by 0.01.
        if (num != null && price != null && num.multiply(price).setScale(2, BigDecimal.ROUND_HALF_UP)
                .subtract(item.getAmount()).abs().compareTo(InvoiceConstant.DIFF_01) > 0) {
            throw error(index, EInvoiceErrCodeEnum.AllE_RED_20022);
        }
    }

    private static MsgException error(int index, EInvoiceErrCodeEnum code) {
        return new MsgException(code.getCode(), String.format(ResManager.loadKDString("第%1$s行明细，%2$s",
                "PartRedService_1", "imc-sim-webapi"), index + 1, code.getMsg()));
    }

    /**
     * 红字确认单未到可开红票的状态：待对方确认时提示等待确认，其余提示当前状态；均带确认单编号
     */
    public static ApiResult createReturnFail(DynamicObject redConfirm) {
        // The status, with null turned into an empty string, is mapped through
        // RedConfirmStatusEnum to the text shown in both messages.
        String status = redConfirm.getString("confirmstatus");
        String number = redConfirm.getString("number");
        String desc = RedConfirmStatusEnum.getBillCodeByDesc(StringUtils.defaultString(status));
        // Only the two awaiting-counterparty codes get the waiting error code; any other status,
        // null included, falls to REDCONFIRM_ERROR_STATUS.
        if (RedConfirmStatusEnum.SALER_INPUT_BUYER_CONFIRM.getCode().equals(status)
                || RedConfirmStatusEnum.BUYER_INPUT_SALER_CONFIRM.getCode().equals(status)) {
            return ResponseVo.fail(ApiErrCodeEnum.RED_CONFIRM_BILL_WAITING_CONFIRM.getCode(),
                    String.format(ResManager.loadKDString("红字确认单%1$s已提交，状态为“%2$s”，确认后再开具红字发票。",
                            "ApiRedService_0", "imc-sim-webapi"), number, desc));
        }
        return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRM_ERROR_STATUS.getCode(),
                String.format(ApiErrCodeEnum.REDCONFIRM_ERROR_STATUS.getMsg(), desc));
    }

    /**
     * 红字确认单申请的明细校验：逐行按 checkRedItem 校验（特定业务发票的明细同样校验），不通过时返回带流水号的提示，
     * 通过或没有明细时返回 null。
     */
    public static String dealCheckInvoiceDetailMethod(String orderNo, List<AllEQuickRedRequestItemsDTO> items, String specialType) {
        // A null list passes, and an empty list also passes because the loop does not run.
        if (items == null) {
            return null;
        }
        for (int i = 0; i < items.size(); i++) {
            // Only MsgException is caught, so the first failing line ends the loop and is
            // reported; other exceptions, such as a malformed quantity, propagate.
            try {
                checkRedItem(i, items.get(i));
            } catch (MsgException e) {
                return String.format(ResManager.loadKDString("流水号“%1$s”：%2$s", "ApiRedService_1", "imc-sim-webapi"),
                        orderNo, e.getMessage());
            }
        }
        return null;
    }
}
