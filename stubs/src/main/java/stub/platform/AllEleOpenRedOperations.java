// Part of the invoicing-platform stand-in (see PlatformServer) for the all-electronic open and quick
// red (areas C2, C3). It keeps nothing of its own: it reads the invoices that "invoice/issue" keeps
// (platform_invoice, InvoiceOperations) and the red-confirmation forms of RedConfirmOperations
// (platform_red_confirm).
//   allele/invoice-download    an issued invoice by seller tax number and number (code for
//                              tax-control invoices), with what can still be red-lettered.
//   allele/red-confirm-apply   wraps RedConfirmOperations' apply with the bureau's rule on the
//                              buyer's confirmation: a form the seller enters for an invoice the
//                              buyer has neither deducted (vatuse "00") nor booked (accountstatus
//                              "00") needs no confirmation (status 01); otherwise it waits for the
//                              buyer (02), as apply answers.
package stub.platform;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

import java.text.SimpleDateFormat;
import java.util.List;

final class AllEleOpenRedOperations {

    private AllEleOpenRedOperations() {
    }

    static void register() {
        PlatformServer.register("allele/invoice-download", AllEleOpenRedOperations::download);
        PlatformServer.register("allele/red-confirm-apply", AllEleOpenRedOperations::applyRedConfirm);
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
        data.put("issueTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(kept.getDate("issuetime")));
        return PlatformServer.ok(data);
    }

    static Object applyRedConfirm(JSONObject req) {
        JSONObject answer = (JSONObject) RedConfirmOperations.apply(req);
        JSONObject data = answer.getJSONObject("data");
        if (!"02".equals(data.getString("status"))) {
            return answer;
        }
        DynamicObject blue = InvoiceOperations.findInvoice(req.getString("sellerTaxNo"), req.getString("blueInvoiceCode"),
                req.getString("blueInvoiceNo"));
        if (blue == null || !"00".equals(blue.getString("vatuse")) || !"00".equals(blue.getString("accountstatus"))) {
            return answer;
        }
        List<DynamicObject> forms = DataStore.find(RedConfirmOperations.ENTITY,
                new QFilter("uuid", "=", data.getString("uuid")).toArray());
        DynamicObject form = forms.get(0);
        form.set("status", "01");
        DataStore.save(form);
        data.put("status", "01");
        return answer;
    }
}
