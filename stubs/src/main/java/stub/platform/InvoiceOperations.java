// Stand-in for the invoicing platform's invoice operations and its message server (area B):
//   invoice/issue             numbers an invoice on the seller's device or tax channel and keeps it
//                             with its lines (platform_invoice; numbers run per tax number and invoice
//                             type in platform_invoice_seq, one run "xdp" a year for the all-electronic types
//                             but paper 87xdp, which gets a code). The same orderNo issued again answers the first
//                             result. A red invoice needs its blue one kept here and at most its
//                             remaining amount; the blue's remaining amount and status follow.
//   invoice/cancel            cancels a kept paper invoice of the current month on its device.
//   allele/ele-paper-abolish  the same for an all-electronic paper invoice.
//   allele/red-pre-query      an invoice's use (purpose) and accounting status, RPA channel codes.
//   lqpt/invoice-status       the same in the Leqi channel's codes.
//   msg/email, msg/sms        send an invoice e-mail or SMS; sent messages are kept (platform_message).
// Kept invoices hold neutral status codes: vatuse / excisetaxuse "00" unused, "01" deducted, "02" not
// deducted...; accountstatus "00" not booked, "01" booked. A data file may preset them.
package stub.platform;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.imc.bdm.common.util.ImcConfigUtil;

final class InvoiceOperations {

    static final String INVOICE = "platform_invoice";

    private static final String SEQUENCE = "platform_invoice_seq";

    private static final String MESSAGE = "platform_message";

    /** tax-control invoice types (numbered with a 12-digit code and an 8-digit number on a device) */
    private static final List<String> TAX_CONTROL = Arrays.asList("004", "007", "005", "025", "026", "028");

    /** all-electronic types (20-digit number, no code; the paper 87xdp is numbered like the paper types) */
    static final List<String> ALL_ELE = Arrays.asList("08xdp", "10xdp", "87xdp", "83xdp", "84xdp");

    /** paper types: only these (and all-electronic paper invoices) can be cancelled */
    private static final List<String> PAPER = Arrays.asList("004", "007", "005", "025", "87xdp");

    /** request line fields kept with an invoice (and sent back by allele/invoice-download), as {request, kept} */
    static final String[][] ITEM_FIELDS = {{"goodsName", "goodsname"}, {"revenueCode", "goodscode"},
            {"taxRate", "taxrate"}, {"amount", "amount"}, {"tax", "tax"}};

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    private InvoiceOperations() {
    }

    static void register() {
        PlatformServer.register("invoice/issue", InvoiceOperations::issue);
        PlatformServer.register("invoice/cancel", InvoiceOperations::cancel);
        PlatformServer.register("allele/ele-paper-abolish", InvoiceOperations::cancel);
        PlatformServer.register("allele/red-pre-query", InvoiceOperations::rpaUseStatus);
        PlatformServer.register("lqpt/invoice-status", InvoiceOperations::lqptUseStatus);
        PlatformServer.register("msg/email", InvoiceOperations::email);
        PlatformServer.register("msg/sms", InvoiceOperations::sms);
    }

    /** Issues (numbers and keeps) one invoice; reusable by every area that issues invoices. */
    static Object issue(JSONObject request) {
        String taxNo = required(request, "taxNo", "销方税号不能为空");
        String type = required(request, "invoiceType", "发票种类不能为空");
        if (!TAX_CONTROL.contains(type) && !ALL_ELE.contains(type)) {
            throw new PlatformServer.Refused("1002", "不支持的发票种类：" + type);
        }
        boolean elePaper = "1".equals(request.getString("isElePaper"));
        if (TAX_CONTROL.contains(type) && !elePaper && StringUtils.isBlank(request.getString("deviceNo"))) {
            throw new PlatformServer.Refused("1003", "税控发票须指定开票设备");
        }
        String orderNo = required(request, "orderNo", "订单号不能为空");
        DynamicObject done = findOne(INVOICE, new QFilter("taxno", "=", taxNo).and("orderno", "=", orderNo));
        if (done != null) {
            return PlatformServer.ok(issueAnswer(done));
        }
        JSONArray items = request.getJSONArray("items");
        if (items == null || items.isEmpty()) {
            throw new PlatformServer.Refused("1004", "发票没有明细");
        }
        BigDecimal amount = decimal(request.get("invoiceAmount"));
        BigDecimal tax = decimal(request.get("totalTax"));
        BigDecimal sumAmount = BigDecimal.ZERO;
        BigDecimal sumTax = BigDecimal.ZERO;
        for (Object o : items) {
            JSONObject item = (JSONObject) o;
            if (StringUtils.isBlank(item.getString("goodsName"))) {
                throw new PlatformServer.Refused("1005", "明细商品名称不能为空");
            }
            sumAmount = sumAmount.add(decimal(item.get("amount")));
            sumTax = sumTax.add(decimal(item.get("tax")));
        }
        if (sumAmount.subtract(amount).abs().compareTo(new BigDecimal("0.01")) > 0) {
            throw new PlatformServer.Refused("1006", "明细金额合计" + sumAmount.toPlainString() + "与发票金额" + amount.toPlainString() + "不符");
        }
        if (sumTax.subtract(tax).abs().compareTo(new BigDecimal("1.27")) > 0) {
            throw new PlatformServer.Refused("1007", "明细税额合计与发票税额不符");
        }
        DynamicObject blue = null;
        if (amount.signum() < 0) {
            String blueNo = required(request, "originalInvoiceNo", "红字发票须指定原蓝票号码");
            blue = findInvoice(taxNo, request.getString("originalInvoiceCode"), blueNo);
            if (blue == null) {
                throw new PlatformServer.Refused("1008", "原蓝票不存在：" + blueNo);
            }
            if ("6".equals(blue.getString("status"))) {
                throw new PlatformServer.Refused("1009", "原蓝票已作废");
            }
            if (amount.abs().compareTo(blue.getBigDecimal("remainamount")) > 0) {
                throw new PlatformServer.Refused("1010", "红冲金额超过原蓝票剩余可红冲金额" + blue.getBigDecimal("remainamount").toPlainString());
            }
        }
        Date now = new Date();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        boolean noCode = ALL_ELE.contains(type) && !PAPER.contains(type);
        long seq = nextNumber(taxNo, noCode ? "xdp" : type, noCode ? year : 0);
        String yy = String.format("%02d", year % 100);
        String code = "";
        String number;
        if (noCode) {
            number = yy + "44" + "0000" + String.format("%012d", seq);
        } else {
            code = "04403260" + typeDigits(type) + "11";
            number = String.format("%08d", seq);
        }
        DynamicObject kept = new DynamicObject(new DynamicObjectType(INVOICE));
        kept.set("taxno", taxNo);
        kept.set("invoicetype", type);
        kept.set("invoicecode", code);
        kept.set("invoiceno", number);
        kept.set("orderno", orderNo);
        kept.set("billno", request.getString("billNo"));
        kept.set("deviceno", request.getString("deviceNo"));
        kept.set("iselepaper", elePaper ? "1" : "0");
        kept.set("issuetime", now);
        kept.set("buyertaxno", request.getString("buyerTaxNo"));
        kept.set("buyername", request.getString("buyerName"));
        kept.set("invoiceamount", amount);
        kept.set("totaltax", tax);
        kept.set("totalamount", decimal(request.get("totalAmount")));
        kept.set("remainamount", amount.signum() > 0 ? amount : BigDecimal.ZERO);
        kept.set("itemcount", items.size());
        DynamicObjectCollection lines = new DynamicObjectCollection(new DynamicObjectType("items"), kept);
        for (Object o : items) {
            DynamicObject line = new DynamicObject(new DynamicObjectType("items"));
            for (String[] f : ITEM_FIELDS) {
                line.set(f[1], ((JSONObject) o).get(f[0]));
            }
            lines.add(line);
        }
        kept.set("items", lines);
        kept.set("originalinvoicecode", request.getString("originalInvoiceCode"));
        kept.set("originalinvoiceno", request.getString("originalInvoiceNo"));
        kept.set("status", "0");
        kept.set("vatuse", "00");
        kept.set("excisetaxuse", "00");
        kept.set("accountstatus", "00");
        if (!PAPER.contains(type) && !elePaper) {
            kept.set("fileurl", ImcConfigUtil.getValue("imc_platform", "url") + "/file/" + number + ".pdf");
        }
        DataStore.save(kept);
        if (blue != null) {
            BigDecimal remain = blue.getBigDecimal("remainamount").add(amount);
            blue.set("remainamount", remain);
            blue.set("status", remain.signum() == 0 ? "3" : "5");
            DataStore.save(blue);
        }
        return PlatformServer.ok(issueAnswer(kept));
    }

    private static JSONObject issueAnswer(DynamicObject kept) {
        JSONObject data = new JSONObject(true);
        data.put("invoiceCode", kept.getString("invoicecode"));
        data.put("invoiceNo", kept.getString("invoiceno"));
        data.put("issueTime", format(kept.getDate("issuetime")));
        data.put("deviceNo", kept.getString("deviceno"));
        data.put("fileUrl", kept.getString("fileurl"));
        return data;
    }

    /** Cancels a kept paper invoice issued this month. */
    static Object cancel(JSONObject request) {
        String taxNo = required(request, "taxNo", "销方税号不能为空");
        String number = required(request, "invoiceNo", "发票号码不能为空");
        DynamicObject kept = findInvoice(taxNo, request.getString("invoiceCode"), number);
        if (kept == null) {
            throw new PlatformServer.Refused("2001", "设备上无此发票：" + number);
        }
        if ("6".equals(kept.getString("status"))) {
            throw new PlatformServer.Refused("2002", "发票已作废");
        }
        if (!"0".equals(kept.getString("status"))) {
            throw new PlatformServer.Refused("2003", "已红冲的发票不能作废");
        }
        if (!PAPER.contains(kept.getString("invoicetype")) && !"1".equals(kept.getString("iselepaper"))) {
            throw new PlatformServer.Refused("2004", "电子发票不能作废，请开具红字发票");
        }
        SimpleDateFormat month = new SimpleDateFormat("yyyyMM");
        Date now = new Date();
        if (!month.format(kept.getDate("issuetime")).equals(month.format(now))) {
            throw new PlatformServer.Refused("2005", "跨月发票不能作废，请开具红字发票");
        }
        kept.set("status", "6");
        kept.set("canceler", request.getString("canceler"));
        kept.set("cancelreason", request.getString("abolishReason"));
        kept.set("canceltime", now);
        DataStore.save(kept);
        JSONObject data = new JSONObject(true);
        data.put("invoiceCode", kept.getString("invoicecode"));
        data.put("invoiceNo", kept.getString("invoiceno"));
        data.put("cancelTime", format(now));
        return PlatformServer.ok(data);
    }

    /** Use and accounting status in the RPA channel's codes (VAT use "03" is unused there). */
    static Object rpaUseStatus(JSONObject request) {
        String taxNo = request.getString("salerTaxNo") == null ? request.getString("taxNo") : request.getString("salerTaxNo");
        DynamicObject kept = findInvoice(taxNo, request.getString("originalInvoiceCode"),
                required(request, "originalInvoiceNo", "发票号码不能为空"));
        if (kept == null) {
            throw new PlatformServer.Refused("2001", "税局未查到此发票");
        }
        JSONObject data = new JSONObject(true);
        String vatUse = kept.getString("vatuse");
        data.put("valueAddedTaxUses", "00".equals(vatUse) ? "03" : vatUse);
        data.put("exciseTaxPurposes", kept.getString("excisetaxuse"));
        data.put("creditingStatus", kept.getString("accountstatus"));
        return PlatformServer.ok(data);
    }

    /** Use and accounting status in the Leqi channel's codes. */
    static Object lqptUseStatus(JSONObject request) {
        DynamicObject kept = findInvoice(request.getString("nsrsbh"), request.getString("fpdm"),
                required(request, "fphm", "发票号码不能为空"));
        if (kept == null) {
            throw new PlatformServer.Refused("2001", "乐企未查到此发票");
        }
        JSONObject data = new JSONObject(true);
        data.put("fphm", kept.getString("invoiceno"));
        data.put("kprq", format(kept.getDate("issuetime")));
        String vatUse = kept.getString("vatuse");
        data.put("fpyt", "00".equals(vatUse) ? "0" : vatUse);
        data.put("xfsyt", kept.getString("excisetaxuse"));
        data.put("rzzt", "01".equals(kept.getString("accountstatus")) ? "02" : "01");
        return PlatformServer.ok(data);
    }

    static Object email(JSONObject request) {
        String to = request.getString("to");
        if (to == null || !EMAIL.matcher(to).matches()) {
            throw new PlatformServer.Refused("3001", "邮箱地址不正确：" + to);
        }
        if (StringUtils.isBlank(request.getString("attachment"))) {
            throw new PlatformServer.Refused("3002", "邮件缺少发票文件");
        }
        return PlatformServer.ok(keepMessage("email", to, request));
    }

    static Object sms(JSONObject request) {
        String phone = request.getString("phone");
        if (!StringUtils.isPhoneNumberValid(phone)) {
            throw new PlatformServer.Refused("3003", "手机号不正确：" + phone);
        }
        return PlatformServer.ok(keepMessage("sms", phone, request));
    }

    private static JSONObject keepMessage(String channel, String to, JSONObject request) {
        DynamicObject message = new DynamicObject(new DynamicObjectType(MESSAGE));
        message.set("channel", channel);
        message.set("receiver", to);
        message.set("subject", request.getString("subject"));
        message.set("content", request.getString("content"));
        message.set("attachment", request.getString("attachment"));
        message.set("sendtime", new Date());
        DataStore.save(message);
        JSONObject data = new JSONObject(true);
        data.put("messageId", message.getPkValue());
        return data;
    }

    private static synchronized long nextNumber(String taxNo, String type, int year) {
        DynamicObject seq = findOne(SEQUENCE, new QFilter("taxno", "=", taxNo).and("invoicetype", "=", type)
                .and("year", "=", year));
        if (seq == null) {
            seq = new DynamicObject(new DynamicObjectType(SEQUENCE));
            seq.set("taxno", taxNo);
            seq.set("invoicetype", type);
            seq.set("year", year);
            seq.set("seq", 0L);
        }
        long next = seq.getLong("seq") + 1;
        seq.set("seq", next);
        DataStore.save(seq);
        return next;
    }

    static DynamicObject findInvoice(String taxNo, String code, String number) {
        QFilter filter = new QFilter("invoiceno", "=", number);
        if (!StringUtils.isBlank(taxNo)) {
            filter.and("taxno", "=", taxNo);
        }
        if (!StringUtils.isBlank(code)) {
            filter.and("invoicecode", "=", code);
        }
        return findOne(INVOICE, filter);
    }

    private static DynamicObject findOne(String entity, QFilter filter) {
        List<DynamicObject> found = DataStore.find(entity, filter.toArray());
        return found.isEmpty() ? null : found.get(0);
    }

    private static String typeDigits(String type) {
        switch (type) {
            case "004":
                return "01";
            case "005":
                return "03";
            case "025":
                return "11";
            case "026":
                return "10";
            case "028":
                return "08";
            case "87xdp":
                return "87";
            default:
                return "04";
        }
    }

    private static String required(JSONObject request, String key, String message) {
        String value = request.getString(key);
        if (StringUtils.isBlank(value)) {
            throw new PlatformServer.Refused("1001", message);
        }
        return value;
    }

    private static BigDecimal decimal(Object value) {
        return value == null || value.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
