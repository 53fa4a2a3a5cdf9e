/*
 * Shared issuing helpers. One fills a missing tax organisation from the seller tax number. One
 * writes a vehicle invoice issue result back to the invoice and saves it. One builds and sends a
 * request that issues a negative vehicle invoice against an issued one. doRedVehicleInvoice
 * catches a MsgException from the platform call and returns it in the same code/message JSON shape
 * as a normal reply.
 */
package kd.imc.sim.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.mq.consumer.service.IssueVehicleInvoiceServiceImpl;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceIssueResponseDTO;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票公共服务
 */
public class IssueInvoiceService {

    /**
     * 单据的税务组织为空时，取销方税号对应的组织
     */
    public static void updateTaxOrg(DynamicObject bill) {
        // An existing non-blank taxorg is kept, and only a missing one is looked up.
        if (bill.get("taxorg") != null && StringUtils.isNotBlank(bill.getString("taxorg"))) {
            return;
        }
        DynamicObject org = TaxUtils.getOrgDynamicObjectByTaxNo(bill.getString("salertaxno"));
        // If no organisation matches the tax number, taxorg stays empty without error.
        if (org != null) {
            bill.set("taxorg", org.getPkValue());
        }
    }

    /**
     * 回写机动车发票的开具结果：成功时写发票代码、号码、开票日期，状态为开票成功、发票正常；
     * 失败时状态为开票失败并记下原因。保存机动车发票。
     */
    public static void handleVehicleInvoiceIssueResponse(VehicleInvoiceIssueResponseDTO response, DynamicObject invoice) {
        // Only the SUCCESS code counts as issued. Any other code, null included, takes the failure
        // branch.
        if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            invoice.set("invoicecode", response.getInvoiceCode());
            invoice.set("invoiceno", response.getInvoiceNo());
            invoice.set("issuetime", DateUtils.handleDate(response.getIssueTime()));
            invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
            invoice.set("invoicestatus", "0");
            // The error text is cleared on success so an earlier failure message does not remain.
            invoice.set("errormsg", "");
        } else {
            // On failure the invoice code, number and issue time are left as they were.
            invoice.set("issuestatus", IssueStatusEnum.failed.getCode());
            invoice.set("errormsg", response.getErrorMsg());
        }
        // The invoice is saved in both branches.
        ImcSaveServiceHelper.save(invoice);
    }

    /**
     * 纸质机动车发票红冲：在原蓝票的开票设备上开具负数发票（金额、税额取反，关联原发票代码、号码），
     * 返回开票平台的应答（code、message、data）
     */
    public static JSONObject doRedVehicleInvoice(DynamicObject vehicle) {
        JSONObject request = new JSONObject(true);
        request.put("taxNo", vehicle.getString("salertaxno"));
        request.put("invoiceType", vehicle.getString("invoicetype"));
        request.put("deviceNo", vehicle.getString("jqbh"));
        // A new order number is made on each call, so repeating the red request creates a new
        // order each time.
        request.put("orderNo", "vehicle_red_" + UUID.next());
        request.put("billNo", vehicle.getString("billno"));
        request.put("buyerTaxNo", vehicle.getString("buyertaxno"));
        request.put("buyerName", vehicle.getString("buyername"));
        // Amounts are the blue invoice's values negated: an invoiceamount of 100.00 becomes
        // -100.00. The vehicle must therefore carry invoiceamount, totaltax and totalamount.
        request.put("invoiceAmount", vehicle.getBigDecimal("invoiceamount").negate());
        request.put("totalTax", vehicle.getBigDecimal("totaltax").negate());
        request.put("totalAmount", vehicle.getBigDecimal("totalamount").negate());
        request.put("originalInvoiceCode", vehicle.getString("invoicecode"));
        request.put("originalInvoiceNo", vehicle.getString("invoiceno"));
        JSONObject item = new JSONObject(true);
        // The goods name falls back to vehicletype when vehiclename is blank.
        item.put("goodsName", StringUtils.isNotBlank(vehicle.getString("vehiclename"))
                ? vehicle.getString("vehiclename") : vehicle.getString("vehicletype"));
        // A single item with quantity -1 carries the full negated amount and tax.
        item.put("num", -1);
        item.put("amount", vehicle.getBigDecimal("invoiceamount").negate());
        item.put("taxRate", vehicle.getString("taxrate"));
        item.put("tax", vehicle.getBigDecimal("totaltax").negate());
        JSONArray items = new JSONArray();
        items.add(item);
        request.put("items", items);
        try {
            return AllEleServiceHelper.callPlatform(IssueVehicleInvoiceServiceImpl.ISSUE_OPERATION, request);
        } catch (MsgException e) {
            JSONObject answer = new JSONObject();
            answer.put("code", ErrorType.EXCEPTION.getCode());
            answer.put("message", e.getErrorMsg());
            return answer;
        }
    }
}
