// Part of the invoicing-platform stand-in (see PlatformServer) for the all-electronic open and quick
// red (areas C2, C3). It keeps nothing of its own: it reads the invoices that "invoice/issue" keeps
// (platform_invoice, InvoiceOperations); the red-confirmation forms are RedConfirmOperations'
// ("allele/red-confirm-apply").
//   allele/invoice-download    an issued invoice by seller tax number and number (code for
//                              tax-control invoices), with its lines and what can still be red-lettered.
package stub.platform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;

final class AllEleOpenRedOperations {

    private AllEleOpenRedOperations() {
    }

    static void register() {
        PlatformServer.register("allele/invoice-download", AllEleOpenRedOperations::download);
    }

    static Object download(JSONObject req) {
        String taxNo = req.getString("taxNo");
        String number = req.getString("invoiceNo");
        if (taxNo == null || taxNo.isEmpty() || number == null || number.isEmpty()) {
            throw new PlatformServer.Refused("3001", "销方税号和发票号码不能为空");
        }
        DynamicObject kept = InvoiceOperations.findInvoice(taxNo, req.getString("invoiceCode"), number);
        if (kept == null) {
            throw new PlatformServer.Refused("3002", "税局无此发票：" + number);
        }
        JSONObject data = new JSONObject(true);
        for (String[] f : new String[][]{{"invoiceType", "invoicetype"}, {"invoiceCode", "invoicecode"},
                {"invoiceNo", "invoiceno"}, {"buyerTaxNo", "buyertaxno"}, {"buyerName", "buyername"},
                {"invoiceAmount", "invoiceamount"}, {"totalTax", "totaltax"}, {"totalAmount", "totalamount"},
                {"remainAmount", "remainamount"}, {"status", "status"}}) {
            data.put(f[0], kept.get(f[1]));
        }
        data.put("issueTime", InvoiceOperations.format(kept.getDate("issuetime")));
        JSONArray items = new JSONArray();
        for (DynamicObject line : kept.getDynamicObjectCollection("items")) {
            JSONObject item = new JSONObject(true);
            for (String[] f : InvoiceOperations.ITEM_FIELDS) {
                item.put(f[0], line.get(f[1]));
            }
            items.add(item);
        }
        data.put("items", items);
        return PlatformServer.ok(data);
    }
}
