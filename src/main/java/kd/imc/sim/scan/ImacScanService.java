/*
 * Requests WeChat scan URLs from the IMAC service for a batch of bills. For each bill it copies
 * bill and tenant context into a JSON entry and looks up a key in bdm_scaninvoice_setting:
 * all-electronic invoices match on seller tax number and invoice type, and other invoices match on
 * device number. It then adds that key, an MD5 of the key plus the bill number, and the total
 * amount to the entry. All entries go out in one message. A bill with no matching setting throws
 * MsgException before anything is sent, so one bad bill stops the whole batch.
 */
package kd.imc.sim.scan;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgRequest;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.message.send.SendMsg2Imac;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MD5;
import kd.imc.sim.common.vo.openapi.RequestVo;

/**
 * 获取微信动态码，数据请求
 */
public class ImacScanService {
    /**
     * Message type that tells IMAC which operation this request calls.
     */
    private static final String IMAC_API_CREATE_WECHAT_URL = "createWeChatUrl";

    /**
     * An empty bill array still sends a request, with an empty reqData list; requestVo supplies
     * the version and system code shared by every entry.
     */
    public static MsgResponse getWeChatScanUrl(DynamicObject[] dynamicBills, RequestVo requestVo) {
        MsgRequest request = new MsgRequest();
        request.setIdentifytype("imacSciiFromImc");
        request.setMsgType(IMAC_API_CREATE_WECHAT_URL);

        String businessSystemCode = requestVo.getBusinessSystemCode();
        ArrayList<JSONObject> requestJsonArray = new ArrayList<>();

        // Builds one entry per bill, kept in input order.
        for (DynamicObject billDO : dynamicBills) {
            JSONObject requestJson = new JSONObject();
            requestJson.put("version", requestVo.getVersion());
            requestJson.put("billNo", billDO.get("billno"));
            // Account and tenant come from the current request context, so every entry in a batch
            // carries the same values.
            requestJson.put("accountId", RequestContext.get().getAccountId());
            requestJson.put("tenantId", RequestContext.get().getTenantId());
            requestJson.put("systemCode", businessSystemCode);
            requestJson.put("billSource", billDO.get("billsource"));

            DynamicObject qrKeyDO;
            // 到"动态二维码设置"表查询
            if (InvoiceUtils.isAllEInvoice(billDO.getString("invoicetype"))) {
                // 纯电子发票，根据销方纳税人识别号和发票种类匹配
                QFilter qFilter = new QFilter("eqinfotaxno", "=", billDO.getString("salertaxno"))
                        .and("invoicetype", "like", '%' + billDO.getString("invoicetype") + '%');
                // Limits the match to settings of the calling business system, so two systems can
                // hold different keys for the same tax number.
                qFilter.and("systemcode", "=", businessSystemCode);
                // Only the number field is loaded, and it becomes the qrKey; null means no setting
                // matched.
                qrKeyDO = BusinessDataServiceHelper.loadSingle("bdm_scaninvoice_setting", "number", qFilter.toArray());
                if (qrKeyDO == null)
                    throw new MsgException(
                            String.format(ResManager.loadKDString("税号“%s”还未配置“动态二维码设置”。", "ImacScanService_0", "imc-sim-webapi", new Object[0]),
                                    billDO.getString("salertaxno")));
            } else {
                // 其他发票，根据开票设备编号匹配
                if (StringUtils.isEmpty(billDO.getString("jqbh"))) {
                    // Rejects a missing device number before the query, so an empty jqbh never
                    // reaches the filter.
                    throw new MsgException(ResManager.loadKDString("扫码开票，设备不存在，需要指定开票设备。", "ImacScanService_1", "imc-sim-webapi", new Object[0]));
                }
                QFilter qFilter = new QFilter("eqinfono", "=", billDO.getString("jqbh"));
                qFilter.and("systemcode", "=", businessSystemCode);
                qrKeyDO = BusinessDataServiceHelper.loadSingle("bdm_scaninvoice_setting", "number", qFilter.toArray());
                if (qrKeyDO == null)
                    throw new MsgException(
                            String.format(ResManager.loadKDString("设备“%s”还未配置“动态二维码设置”。", "ImacScanService_2", "imc-sim-webapi", new Object[0]),
                                    billDO.getString("jqbh")));
            }
            requestJson.put("qrKey", qrKeyDO.getString("number"));
            // Hex MD5 of the key followed by the bill number, for example key K1 and bill B001
            // hash the string K1B001.
            requestJson.put("md5", MD5.md5Hex(qrKeyDO.getString("number") + billDO.get("billno")));
            requestJson.put("billTotalAmount", billDO.get("totalamount"));
            requestJsonArray.add(requestJson);
        }
        // The whole list is set at once, after every bill has found its key.
        request.setReqData(requestJsonArray);

        // 发送消息
        return SendMsg2Imac.send(request,
                "/kapi/app/imasm/imacWebService".concat("?access_token="));
    }
}
