/*
 * Builds a status query for the STATUS_OPERATION platform operation and sends it through
 * AllEleServiceHelper.callPlatform. It then wraps the reply in an LqptResponse whose data, when
 * present, is typed as InvoiceStatusQuerySimResponse.
 */
package kd.imc.sim.common.helper;

import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.collect.InvoiceStatusQuerySimResponse;

/**
 * 乐企通道的发票查询（开票平台操作 lqpt/invoice-status）
 */
public class RimLqptQueryHelper {

    public static final String STATUS_OPERATION = "lqpt/invoice-status";

    /** 发票用途、入账状态查询；成功时 data 为 InvoiceStatusQuerySimResponse */
    public LqptResponse invoiceAccountingQuery(Date invoiceDate, String taxNo, String invoiceType, String invoiceCode,
                                               String invoiceNo) {
        // The ordered JSONObject keeps the fields in the order they are put below when the request
        // is serialised.
        JSONObject request = new JSONObject(true);
        request.put("nsrsbh", taxNo);
        // The invoice type code is converted to its Lqpt code before it is sent.
        request.put("fppz", InvoiceType.getRimLqptCodeByTypeCode(invoiceType));
        request.put("fpdm", invoiceCode);
        request.put("fphm", invoiceNo);
        request.put("kprq", DateUtils.format(invoiceDate, DateUtils.YYYY_MM_DD));
        JSONObject answer = AllEleServiceHelper.callPlatform(STATUS_OPERATION, request);
        Object data = answer.get("data");
        // The data node is serialised and parsed again to turn untyped JSON into the response
        // type. Code and message are copied whether or not the call succeeded.
        return new LqptResponse(answer.getString("code"), answer.getString("message"),
                data == null ? null : JSON.parseObject(JSON.toJSONString(data), InvoiceStatusQuerySimResponse.class));
    }
}
