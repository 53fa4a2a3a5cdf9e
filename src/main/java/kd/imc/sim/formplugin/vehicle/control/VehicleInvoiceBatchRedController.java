/*
 * Turns a response to a vehicle invoice red issue into a saved negative invoice and marks the blue
 * invoice as red-issued, or records an error message. The red invoice is a copy of the blue one
 * with its amounts negated and its codes taken from the response. The two invoices are
 * cross-linked by invoice code and number.
 */
package kd.imc.sim.formplugin.vehicle.control;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 机动车发票红冲的结果处理
 */
public class VehicleInvoiceBatchRedController {

    /** 机动车发票表的已红冲状态 */
    private static final String RED_STATUS = "3";

    /**
     * 处理红冲（负数发票开具）应答。成功时生成红字机动车发票（金额取反，原发票代码、号码为蓝票的），
     * 蓝票置为已红冲并记下红票的代码、号码，返回红票；失败时把原因加入 errorMsg，返回 null。
     */
    public static DynamicObject handleRespData(List<String> errorMsg, DynamicObject vehicle, JSONObject response) {
        JSONObject data = response == null ? null : response.getJSONObject("data");
        // Fails on a null response, a non-success code or missing data; a null response gives an
        // empty reason in the message.
        if (response == null || !ErrorType.SUCCESS.getCode().equals(response.getString("code")) || data == null) {
            errorMsg.add(String.format(ResManager.loadKDString("发票%1$s红冲失败：%2$s", "VehicleInvoiceBatchRedController_0",
                    "imc-sim-formplugin"), vehicle.getString("invoiceno"), response == null ? "" : response.getString("message")));
            return null;
        }
        DynamicObject red = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");
        DynamicObjectUtil.copyDynamicObject(vehicle, red);
        // The suffix keeps the bill number distinct from the blue one, so VB001 becomes VB001_red;
        // orderno is cleared because the copy brought over the blue value.
        red.set("billno", vehicle.getString("billno") + "_red");
        red.set("orderno", "");
        // Negation flips each amount, so 100.00 becomes -100.00.
        red.set("invoiceamount", vehicle.getBigDecimal("invoiceamount").negate());
        red.set("totaltax", vehicle.getBigDecimal("totaltax").negate());
        red.set("totalamount", vehicle.getBigDecimal("totalamount").negate());
        red.set("invoicecode", data.getString("invoiceCode"));
        red.set("invoiceno", data.getString("invoiceNo"));
        red.set("issuetime", DateUtils.handleDate(data.getString("issueTime")));
        red.set("originalinvoicecode", vehicle.getString("invoicecode"));
        red.set("originalinvoiceno", vehicle.getString("invoiceno"));
        red.set("originalissuetime", vehicle.getDate("issuetime"));
        red.set("issuestatus", IssueStatusEnum.ok.getCode());
        red.set("invoicestatus", "0");
        red.set("createtime", new Date());
        ImcSaveServiceHelper.save(red);

        // The blue invoice is reloaded by key and updated, which leaves the passed vehicle object
        // unchanged; its original code and number fields then point at the red invoice.
        DynamicObject blue = BusinessDataServiceHelper.loadSingle(vehicle.getPkValue(), "sim_vatinvoice_vehicles");
        blue.set("invoicestatus", RED_STATUS);
        blue.set("originalinvoicecode", red.getString("invoicecode"));
        blue.set("originalinvoiceno", red.getString("invoiceno"));
        ImcSaveServiceHelper.save(blue);
        return red;
    }
}
