// Stand-in for the invoicing platform's vehicle services (area G): the motor-vehicle certificates the
// tax authority holds, queried through the e-tax (RPA) channel (allele/vehicle-info-query) or the
// Leqi channel (lqpt/vehicle-certificate-query). Vehicle invoices are issued and cancelled by the
// invoice operations (invoice/issue, invoice/cancel, allele/ele-paper-abolish). What it keeps:
// platform_vehicle_certificate (clsbdh, clmc, cpxh1, hgzbh, jkzmsh, fdjhm, scqymc, xcrs, edzzl,
// clzzrq, jdctzclsbdhuuid, kkjjdcfpbz, bkkjjdcfpyyms).
package stub.platform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

final class VehicleOperations {

    private static final String CERTIFICATE = "platform_vehicle_certificate";

    private static final String[] FIELDS = {"clsbdh", "clmc", "cpxh1", "hgzbh", "jkzmsh", "fdjhm", "scqymc", "xcrs",
            "edzzl", "clzzrq", "jdctzclsbdhuuid", "kkjjdcfpbz", "bkkjjdcfpyyms"};

    private VehicleOperations() {
    }

    static void register() {
        PlatformServer.register("allele/vehicle-info-query", VehicleOperations::rpaQuery);
        PlatformServer.register("lqpt/vehicle-certificate-query", VehicleOperations::lqptQuery);
    }

    /** One vehicle's certificate by chassis number, in the e-tax channel's fields; refused when unknown or not invoiceable. */
    private static Object rpaQuery(JSONObject request) {
        String chassisNo = request.getString("chassisNo");
        List<DynamicObject> found = DataStore.find(CERTIFICATE, new QFilter("clsbdh", "=", chassisNo).toArray());
        if (found.isEmpty()) {
            throw new PlatformServer.Refused("5001", "未查询到车辆识别代号" + chassisNo + "的合格证信息");
        }
        DynamicObject cert = found.get(0);
        if ("N".equals(cert.getString("kkjjdcfpbz"))) {
            throw new PlatformServer.Refused("5002", "该合格证不可开具机动车发票：" + cert.getString("bkkjjdcfpyyms"));
        }
        JSONObject data = new JSONObject(true);
        data.put("chassisNo", cert.getString("clsbdh"));
        data.put("vehicleType", cert.getString("clmc"));
        data.put("vehicleName", cert.getString("clmc"));
        data.put("model", cert.getString("cpxh1"));
        data.put("complianceNo", cert.getString("hgzbh"));
        data.put("importNo", cert.getString("jkzmsh"));
        data.put("engineNo", cert.getString("fdjhm"));
        data.put("manufacturer", cert.getString("scqymc"));
        data.put("vehicleCapacity", cert.getString("xcrs"));
        if (!cert.getString("edzzl").isEmpty()) {
            data.put("vehicleWeight", new BigDecimal(cert.getString("edzzl"))
                    .divide(new BigDecimal("1000"), 4, RoundingMode.HALF_UP).toPlainString());
        }
        data.put("vehicleUuid", cert.getString("jdctzclsbdhuuid"));
        data.put("mfgImportDate", cert.getString("clzzrq"));
        return PlatformServer.ok(data);
    }

    /** The certificates of a chassis number, in the Leqi channel's fields (an empty list when none). */
    private static Object lqptQuery(JSONObject request) {
        JSONArray list = new JSONArray();
        for (DynamicObject cert : DataStore.find(CERTIFICATE, new QFilter("clsbdh", "=", request.getString("clsbdh")).toArray())) {
            JSONObject item = new JSONObject(true);
            for (String field : FIELDS) {
                item.put(field, cert.getString(field));
            }
            list.add(item);
        }
        JSONObject data = new JSONObject();
        data.put("clsbdhList", list);
        return PlatformServer.ok(data);
    }
}
