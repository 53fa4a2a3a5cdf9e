// Stand-in for the message server (IMAC) behind the invoicing platform: the "imacWebService"
// operation takes a message {identifytype, msgType, reqData}; its one message type,
// createWeChatUrl, makes one scan-to-invoice link per bill after checking the bill's signature
// (md5 of qrKey + billNo); the links are kept in the store as platform_scan_link. Any other
// msgType is refused.
package stub.platform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.MD5;

import java.util.List;
import java.util.UUID;

public final class MessageOperations {

    private MessageOperations() {
    }

    static void register() {
        PlatformServer.register("imacWebService", request -> {
            if (!"createWeChatUrl".equals(request.getString("msgType"))) {
                throw new PlatformServer.Refused("0001", "unknown msgType " + request.getString("msgType"));
            }
            return PlatformServer.ok(createWeChatUrl(request));
        });
    }

    /** One link per bill of reqData; answers the first link as url_link and every link in links. */
    private static Object createWeChatUrl(JSONObject request) {
        JSONArray bills = request.getJSONArray("reqData");
        if (bills == null || bills.isEmpty()) {
            throw new PlatformServer.Refused("0001", "no bill to create a scan link for");
        }
        String base = ImcConfigUtil.getValue("imc_platform", "url");
        JSONArray links = new JSONArray();
        for (int i = 0; i < bills.size(); i++) {
            JSONObject bill = bills.getJSONObject(i);
            String billNo = bill.getString("billNo");
            String qrKey = bill.getString("qrKey");
            if (billNo == null || qrKey == null || !MD5.md5Hex(qrKey + billNo).equals(bill.getString("md5"))) {
                throw new PlatformServer.Refused("0001", "signature of bill " + billNo + " does not match");
            }
            List<DynamicObject> kept = DataStore.find("platform_scan_link",
                    new QFilter("qrkey", "=", qrKey).and("billno", "=", billNo).toArray());
            DynamicObject link = kept.isEmpty() ? new DynamicObject(new DynamicObjectType("platform_scan_link"))
                    : kept.get(0);
            if (kept.isEmpty()) {
                link.set("qrkey", qrKey);
                link.set("billno", billNo);
                link.set("token", UUID.randomUUID().toString().replace("-", ""));
            }
            link.set("systemcode", bill.getString("systemCode"));
            link.set("billsource", bill.getString("billSource"));
            link.set("amount", bill.getBigDecimal("billTotalAmount"));
            link.set("tenantid", bill.getString("tenantId"));
            DataStore.save(link);
            JSONObject answer = new JSONObject(true);
            answer.put("billNo", billNo);
            answer.put("url_link", base + "/scan/" + link.getString("token"));
            links.add(answer);
        }
        JSONObject data = new JSONObject(true);
        data.put("url_link", links.getJSONObject(0).getString("url_link"));
        data.put("links", links);
        return data;
    }
}
