// Stand-in for the business systems (ERPs) that the QR scan services reach through the project's
// SendMsg2Erp. What they keep lives in the store: platform_erp_order {system_code, billno, order:
// the order as the ERP gives it} and platform_erp_message (the messages they were sent back).
//   erp/GET.ORDER    {systemCode, billNo}: the order kept under that system and number
//   erp/ORDER.STATUS {systemCode, msg}: a status message for one of its orders, kept
package stub.platform;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.Values;

import java.util.Date;
import java.util.List;

public final class ErpOperations {
    private ErpOperations() {
    }

    public static void register() {
        PlatformServer.register("erp/GET.ORDER", ErpOperations::getOrder);
        PlatformServer.register("erp/ORDER.STATUS", ErpOperations::orderStatus);
    }

    private static Object getOrder(JSONObject request) {
        List<DynamicObject> found = DataStore.find("platform_erp_order", new QFilter("system_code", "=",
                request.getString("systemCode")).and("billno", "=", request.getString("billNo")).toArray());
        if (found.isEmpty()) {
            throw new PlatformServer.Refused("5002", "order " + request.getString("billNo") + " not found in "
                    + request.getString("systemCode"));
        }
        return PlatformServer.ok(Values.toPlain(found.get(0).get("order"), false));
    }

    private static Object orderStatus(JSONObject request) {
        JSONObject msg = request.getJSONObject("msg");
        DynamicObject message = new DynamicObject(new DynamicObjectType("platform_erp_message"));
        message.set("system_code", request.getString("systemCode"));
        message.set("billno", msg == null ? null : msg.getString("billNo"));
        message.set("msg_type", msg == null ? null : msg.getString("msgType"));
        message.set("message", msg == null ? null : msg.getString("message"));
        message.set("received_at", new Date());
        DataStore.save(message);
        return PlatformServer.ok(message.getPkValue());
    }
}
