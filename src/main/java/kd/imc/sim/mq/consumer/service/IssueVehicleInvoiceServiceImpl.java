/*
 * Builds a single-line issue request for a motor-vehicle invoice, sends it to the platform and
 * returns the outcome as a VehicleInvoiceIssueResponseDTO. Nothing is written back to the invoice,
 * so the caller must store whatever the response carries.
 */
package kd.imc.sim.mq.consumer.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceIssueResponseDTO;

/**
 * 机动车（二手车）发票开具：税控机动车发票在销方的开票设备上开具，数电机动车、二手车发票在电子税局开具
 */
public class IssueVehicleInvoiceServiceImpl {

    private static final Log LOGGER = LogFactory.getLog(IssueVehicleInvoiceServiceImpl.class);

    /** 开票平台的开票操作 */
    public static final String ISSUE_OPERATION = "invoice/issue";

    /**
     * 把机动车发票（sim_vatinvoice_vehicles）交开票平台开具：一车一票，车辆为唯一的明细行。
     * 平台不通时错误码为 EXCEPTION。
     */
    public static VehicleInvoiceIssueResponseDTO issueAllVehicleInvoice(DynamicObject invoice) {
        // Ordered JSON keeps the header keys in the order written, as in the general issue
        // request.
        JSONObject request = new JSONObject(true);
        request.put("taxNo", invoice.getString("salertaxno"));
        request.put("invoiceType", invoice.getString("invoicetype"));
        request.put("deviceNo", invoice.getString("jqbh"));
        request.put("account", invoice.getString("account"));
        request.put("orderNo", invoice.getString("orderno"));
        request.put("billNo", invoice.getString("billno"));
        request.put("buyerTaxNo", invoice.getString("buyertaxno"));
        request.put("buyerName", invoice.getString("buyername"));
        request.put("invoiceAmount", invoice.getBigDecimal("invoiceamount"));
        request.put("totalTax", invoice.getBigDecimal("totaltax"));
        request.put("totalAmount", invoice.getBigDecimal("totalamount"));
        request.put("originalInvoiceCode", invoice.getString("originalinvoicecode"));
        request.put("originalInvoiceNo", invoice.getString("originalinvoiceno"));
        JSONObject item = new JSONObject(true);
        item.put("goodsName", getGoodsName(invoice));
        item.put("specification", invoice.getString("brandmodel"));
        // The vehicle is the only line, so its quantity is fixed at 1 and its amount and tax copy
        // the header totals, keeping line and header equal.
        item.put("num", 1);
        item.put("amount", invoice.getBigDecimal("invoiceamount"));
        item.put("taxRate", invoice.getString("taxrate"));
        item.put("tax", invoice.getBigDecimal("totaltax"));
        JSONArray items = new JSONArray();
        items.add(item);
        request.put("items", items);

        VehicleInvoiceIssueResponseDTO response = new VehicleInvoiceIssueResponseDTO();
        JSONObject answer;
        try {
            answer = AllEleServiceHelper.callPlatform(ISSUE_OPERATION, request);
        } catch (MsgException e) {
            LOGGER.error("机动车发票开具请求失败", e);
            response.setErrorCode(ErrorType.EXCEPTION.getCode());
            response.setErrorMsg(e.getErrorMsg());
            return response;
        }
        // The platform's own code and message are copied whether it succeeded or not, so a caller
        // reads a refusal from the same fields as a success.
        response.setErrorCode(answer.getString("code"));
        response.setErrorMsg(answer.getString("message"));
        JSONObject data = answer.getJSONObject("data");
        // Invoice code, number and issue time are filled only on success with a data object; a
        // success without data leaves them unset.
        if (AllEleServiceHelper.isSuccess(answer) && data != null) {
            response.setInvoiceCode(data.getString("invoiceCode"));
            response.setInvoiceNo(data.getString("invoiceNo"));
            response.setIssueTime(data.getString("issueTime"));
        }
        return response;
    }

    /** 机动车发票唯一明细行的名称：车辆名称，没有时取车辆类型 */
    public static String getGoodsName(DynamicObject invoice) {
        // Uses the vehicle name unless it is null, empty or only whitespace; otherwise it returns
        // the vehicle type as it is, even when that is blank too.
        return StringUtils.isNotBlank(invoice.getString("vehiclename")) ? invoice.getString("vehiclename") : invoice.getString("vehicletype");
    }
}
