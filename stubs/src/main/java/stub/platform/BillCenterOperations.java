// Stand-in for the bill center's front systems (parking, ticketing, hotel... systems that push
// their orders to the bill center), reached by the project's ExternalSystemDataHandler. What they
// keep lives in the store: platform_front_bill {system_code, billno, qrcode, bill: the order as
// the front system gives it} and platform_front_callback (the status callbacks they received).
//   billcenter/getBillData        {systemCode, billNo}: the system's orders with that number
//   billcenter/getQrCode          {systemCode, billNo}: the order's receipt QR code (made once, then kept)
//   billcenter/pushCallBackStatus {systemCode, billNo, opType, innerParam}: a result-status callback
package stub.platform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.Values;

import java.util.Date;
import java.util.List;

public final class BillCenterOperations {
    private BillCenterOperations() {
    }

    public static void register() {
        PlatformServer.register("billcenter/getBillData", BillCenterOperations::getBillData);
        PlatformServer.register("billcenter/getQrCode", BillCenterOperations::getQrCode);
        PlatformServer.register("billcenter/pushCallBackStatus", BillCenterOperations::pushCallBackStatus);
    }

    private static List<DynamicObject> orders(JSONObject request, boolean required) {
        String system = request.getString("systemCode");
        if (system == null || system.isEmpty()) {
            throw new PlatformServer.Refused("2000", "systemCode is required");
        }
        QFilter filter = new QFilter("system_code", "=", system);
        if (request.getString("billNo") != null) {
            filter = filter.and("billno", "=", request.getString("billNo"));
        }
        List<DynamicObject> found = DataStore.find("platform_front_bill", filter.toArray());
        if (required && found.isEmpty()) {
            throw new PlatformServer.Refused("2001", "order " + request.getString("billNo") + " of " + system
                    + " not found");
        }
        return found;
    }

    private static Object getBillData(JSONObject request) {
        JSONArray bills = new JSONArray();
        for (DynamicObject order : orders(request, false)) {
            bills.add(Values.toPlain(order.get("bill"), false));
        }
        return PlatformServer.ok(bills);
    }

    private static Object getQrCode(JSONObject request) {
        DynamicObject order = orders(request, true).get(0);
        if (order.getString("qrcode") == null || order.getString("qrcode").isEmpty()) {
            order.set("qrcode", order.getString("system_code") + "-" + order.getString("billno") + "-"
                    + DataStore.newId());
            DataStore.save(order);
        }
        return PlatformServer.ok(order.getString("qrcode"));
    }

    private static Object pushCallBackStatus(JSONObject request) {
        DynamicObject order = orders(request, true).get(0);
        DynamicObject callback = new DynamicObject(new DynamicObjectType("platform_front_callback"));
        callback.set("system_code", order.getString("system_code"));
        callback.set("billno", order.getString("billno"));
        callback.set("op_type", request.getString("opType"));
        callback.set("inner_param", request.getString("innerParam"));
        callback.set("received_at", new Date());
        DataStore.save(callback);
        JSONObject data = new JSONObject(true);
        data.put("billNo", order.getString("billno"));
        data.put("received", DataStore.find("platform_front_callback",
                new QFilter("billno", "=", order.getString("billno")).toArray()).size());
        return PlatformServer.ok(data);
    }
}
