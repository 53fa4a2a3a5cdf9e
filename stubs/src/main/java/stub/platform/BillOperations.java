// Stand-in for the invoicing platform's operations that the bill jobs use (stub.platform): the
// platform answers, from the invoices it keeps (platform_invoice), whether an invoice was issued
// for a seller's order number.
package stub.platform;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

final class BillOperations {
    private BillOperations() {
    }

    static void register() {
        PlatformServer.register("invoice/query-by-orderno", BillOperations::queryByOrderNo);
    }

    /** The issued invoice of a seller's order number; data is null when none was issued. */
    static Object queryByOrderNo(JSONObject request) {
        String taxNo = request.getString("taxNo");
        String orderNo = request.getString("orderNo");
        if (taxNo == null || taxNo.isEmpty() || orderNo == null || orderNo.isEmpty()) {
            throw new PlatformServer.Refused("4001", "纳税人识别号和订单号不能为空");
        }
        List<DynamicObject> found = DataStore.find(InvoiceOperations.INVOICE,
                new QFilter("taxno", "=", taxNo).and("orderno", "=", orderNo).toArray());
        if (found.isEmpty()) {
            return PlatformServer.ok(null);
        }
        DynamicObject invoice = found.get(0);
        JSONObject data = new JSONObject(true);
        data.put("fplsh", orderNo);
        data.put("fpdm", invoice.getString("invoicecode"));
        data.put("fphm", invoice.getString("invoiceno"));
        data.put("kprq", invoice.getString("issuetime"));
        return PlatformServer.ok(data);
    }
}
