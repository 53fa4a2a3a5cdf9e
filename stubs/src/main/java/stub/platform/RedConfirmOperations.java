// Part of the invoicing-platform stand-in (see PlatformServer): the red-confirmation forms of the
// all-electronic platform and the red info bills (红字信息表) of the tax devices.
//
// Kept state (in the host store, written back to the data file):
// - platform_red_confirm: one row per red-confirmation form the platform has accepted, with
//   uuid, number, status (the platform's confirm status code 01..09), enteridentity ("0" seller
//   entered, "1" buyer entered), entertaxno, sellertaxno, sellername, buyertaxno, buyername,
//   redreason, blueinvoiceno, blueinvoicecode, blueinvoicetype, blueissuedate, blueamount,
//   bluetax, amount, tax (negative), enterdate, confirmdate, redinvoiceno, redinvoicedate and the
//   entry items (index, blueindex, goodscode, goodsname, spec, unit, num, price, amount, taxrate,
//   tax). Anything that submits red-confirmation forms (apply, quick red) goes through
//   "allele/red-confirm-apply", which applies the bureau's rule on the buyer's confirmation: a form
//   the seller enters with no buyer, or for an invoice kept on the platform (platform_invoice,
//   InvoiceOperations) that the buyer has neither deducted (vatuse "00") nor booked (accountstatus
//   "00"), needs no confirmation (01); otherwise it waits for the buyer (02). A form the buyer
//   enters waits for the seller (03).
// - platform_red_info: the red info bills known to the platform (xxbbh, sqdh, xxbzt, ztms, fpdm,
//   fphm, xfmc, xfsh, gfmc, gfsh, fpzl, hjje, hjse, zhsj, tkrq, sqfsh (applicant tax number) and
//   the entry fyxm), answered by "redinfo/download".
// - "redconfirm/upload/result": the result of a form's upload on the Leqi combined channel, from
//   platform_red_confirm.
// - "msg/red-confirm-mail": the message server's notice e-mail about a form, kept in
//   platform_message.
//
// Status codes: 01 no confirmation needed, 02 seller entered / waiting for the buyer, 03 buyer
// entered / waiting for the seller, 04 confirmed by both, 05 refused by the buyer, 06 refused by
// the seller, 08 revoked by the entering party, 09 revoked after confirmation.
package stub.platform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.Values;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public final class RedConfirmOperations {
    public static final String ENTITY = "platform_red_confirm";
    public static final String RED_INFO = "platform_red_info";
    /** Statuses in which a form still holds its red amount. */
    private static final List<String> LIVE = Arrays.asList("01", "02", "03", "04");

    private RedConfirmOperations() {
    }

    static void register() {
        PlatformServer.register("allele/red-confirm-apply", RedConfirmOperations::apply);
        PlatformServer.register("allele/red-confirm-query", RedConfirmOperations::list);
        PlatformServer.register("allele/red-confirm-detail", RedConfirmOperations::detail);
        PlatformServer.register("allele/red-confirm-confirm", RedConfirmOperations::confirm);
        PlatformServer.register("allele/red-confirm-revoke", RedConfirmOperations::revoke);
        PlatformServer.register("redinfo/download", RedConfirmOperations::downloadRedInfo);
        PlatformServer.register("lqpt/red-confirm-query", RedConfirmOperations::lqList);
        PlatformServer.register("lqpt/red-confirm-detail", RedConfirmOperations::lqDetail);
        PlatformServer.register("redconfirm/upload/result", RedConfirmOperations::uploadResult);
        PlatformServer.register("msg/red-confirm-mail", RedConfirmOperations::mail);
    }

    /**
     * A new red-confirmation form. Request: taxNo (the entering party), enterIdentity, sellerTaxNo,
     * sellerName, buyerTaxNo, buyerName, blueInvoiceNo, blueInvoiceCode, blueInvoiceType,
     * blueIssueDate, blueAmount, blueTax, redReason, amount, tax, items. Answers uuid, number,
     * status and enterDate. A form the seller enters needs no confirmation (01) when there is no
     * buyer or the blue invoice is neither deducted nor booked on the platform; otherwise it waits
     * for the buyer (02). A form the buyer enters waits for the seller (03).
     */
    static Object apply(JSONObject req) {
        String identity = req.getString("enterIdentity");
        String taxNo = req.getString("taxNo");
        String seller = req.getString("sellerTaxNo");
        String buyer = req.getString("buyerTaxNo");
        if (StringUtils.isBlank(taxNo)) {
            throw new PlatformServer.Refused("4001", "录入方税号不能为空");
        }
        if (!"0".equals(identity) && !"1".equals(identity)) {
            throw new PlatformServer.Refused("4002", "录入方身份不正确");
        }
        if (!taxNo.equalsIgnoreCase("0".equals(identity) ? seller : buyer)) {
            throw new PlatformServer.Refused("4003", "录入方税号与发票" + ("0".equals(identity) ? "销方" : "购方") + "不一致");
        }
        String blueNo = req.getString("blueInvoiceNo");
        if (StringUtils.isBlank(blueNo)) {
            throw new PlatformServer.Refused("4004", "蓝字发票号码不能为空");
        }
        BigDecimal amount = Values.decimal(req.get("amount")).abs();
        if (amount.signum() == 0) {
            throw new PlatformServer.Refused("4005", "红冲金额不能为零");
        }
        BigDecimal blueAmount = Values.decimal(req.get("blueAmount")).abs();
        BigDecimal used = BigDecimal.ZERO;
        for (DynamicObject form : DataStore.find(ENTITY, new QFilter("blueinvoiceno", "=", blueNo)
                .and("status", "in", LIVE).toArray())) {
            used = used.add(Values.decimal(form.get("amount")).abs());
        }
        if (blueAmount.signum() > 0 && used.add(amount).compareTo(blueAmount) > 0) {
            throw new PlatformServer.Refused("4006", "蓝字发票" + blueNo + "可红冲金额不足，剩余可红冲金额："
                    + blueAmount.subtract(used).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        }
        DynamicObject form = new DynamicObject(new DynamicObjectType(ENTITY));
        Date now = new Date();
        form.set("uuid", UUID.randomUUID().toString().replace("-", ""));
        form.set("number", new SimpleDateFormat("yyyyMMdd").format(now)
                + String.format("%012d", DataStore.find(ENTITY, null).size() + 1));
        form.set("status", "0".equals(identity) ? (StringUtils.isBlank(buyer) || unusedByBuyer(req) ? "01" : "02") : "03");
        form.set("enteridentity", identity);
        form.set("entertaxno", taxNo);
        form.set("sellertaxno", seller);
        form.set("sellername", req.getString("sellerName"));
        form.set("buyertaxno", buyer);
        form.set("buyername", req.getString("buyerName"));
        form.set("redreason", req.getString("redReason"));
        form.set("blueinvoiceno", blueNo);
        form.set("blueinvoicecode", req.getString("blueInvoiceCode"));
        form.set("blueinvoicetype", req.getString("blueInvoiceType"));
        form.set("blueissuedate", req.getString("blueIssueDate"));
        form.set("blueamount", Values.decimal(req.get("blueAmount")));
        form.set("bluetax", Values.decimal(req.get("blueTax")));
        form.set("amount", amount.negate());
        form.set("tax", Values.decimal(req.get("tax")).abs().negate());
        form.set("enterdate", now);
        DynamicObjectCollection items = new DynamicObjectCollection(new DynamicObjectType("items"), form);
        JSONArray reqItems = req.getJSONArray("items");
        for (int i = 0; reqItems != null && i < reqItems.size(); i++) {
            JSONObject it = reqItems.getJSONObject(i);
            DynamicObject row = new DynamicObject(new DynamicObjectType("items"));
            row.set("index", i + 1);
            row.set("blueindex", it.getString("blueIndex"));
            row.set("goodscode", it.getString("goodsCode"));
            row.set("goodsname", it.getString("goodsName"));
            row.set("spec", it.getString("spec"));
            row.set("unit", it.getString("unit"));
            row.set("num", it.getString("num"));
            row.set("price", it.getString("price"));
            row.set("amount", Values.decimal(it.get("amount")));
            row.set("taxrate", it.getString("taxRate"));
            row.set("tax", Values.decimal(it.get("tax")));
            items.add(row);
        }
        form.set("items", items);
        DataStore.save(form);
        JSONObject answer = new JSONObject(true);
        answer.put("uuid", form.getString("uuid"));
        answer.put("number", form.getString("number"));
        answer.put("status", form.getString("status"));
        answer.put("enterDate", Values.string(form.get("enterdate")));
        return PlatformServer.ok(answer);
    }

    /** Whether the blue invoice of a form is kept on the platform, neither deducted nor booked. */
    private static boolean unusedByBuyer(JSONObject req) {
        DynamicObject blue = InvoiceOperations.findInvoice(req.getString("sellerTaxNo"), req.getString("blueInvoiceCode"),
                req.getString("blueInvoiceNo"));
        return blue != null && "00".equals(blue.getString("vatuse")) && "00".equals(blue.getString("accountstatus"));
    }

    /**
     * The forms a taxpayer sees. Request: taxNo, identity ("0" as seller, "1" as buyer), startDate,
     * endDate (entering dates, yyyy-MM-dd), redConfirmBillNo, redConfirmBillStatus, page,
     * pageSize. Answers totalElement, pageNo, pageSize and list (head fields of each form).
     */
    static Object list(JSONObject req) {
        String taxNo = req.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            throw new PlatformServer.Refused("4001", "纳税人识别号不能为空");
        }
        QFilter filter = new QFilter("1".equals(req.getString("identity")) ? "buyertaxno" : "sellertaxno", "=", taxNo);
        if (!StringUtils.isBlank(req.getString("redConfirmBillNo"))) {
            filter.and("number", "=", req.getString("redConfirmBillNo"));
        }
        if (!StringUtils.isBlank(req.getString("redConfirmBillStatus"))) {
            filter.and("status", "=", req.getString("redConfirmBillStatus"));
        }
        if (!StringUtils.isBlank(req.getString("startDate"))) {
            filter.and("enterdate", ">=", Values.date(req.getString("startDate").substring(0, 10)));
        }
        if (!StringUtils.isBlank(req.getString("endDate"))) {
            filter.and("enterdate", "<", new Date(Values.date(req.getString("endDate").substring(0, 10)).getTime() + 86400000L));
        }
        List<DynamicObject> found = DataStore.find(ENTITY, filter.toArray());
        int page = Math.max(1, req.getIntValue("page"));
        int size = req.getIntValue("pageSize") <= 0 ? 50 : req.getIntValue("pageSize");
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * size; i < found.size() && i < page * size; i++) {
            rows.add(head(found.get(i)));
        }
        JSONObject answer = new JSONObject(true);
        answer.put("totalElement", found.size());
        answer.put("pageNo", page);
        answer.put("pageSize", size);
        answer.put("list", rows);
        return PlatformServer.ok(answer);
    }

    /** One form with its items. Request: taxNo, govRedConfirmBillUuid (or redConfirmBillNo). */
    static Object detail(JSONObject req) {
        DynamicObject form = find(req);
        checkParty(form, req.getString("taxNo"));
        JSONObject answer = head(form);
        JSONArray items = new JSONArray();
        for (DynamicObject row : form.getDynamicObjectCollection("items")) {
            JSONObject it = new JSONObject(true);
            it.put("index", row.getString("index"));
            it.put("blueInvoiceItemIndex", row.getString("blueindex"));
            it.put("goodsCode", row.getString("goodscode"));
            it.put("goodsName", row.getString("goodsname"));
            it.put("specModel", row.getString("spec"));
            it.put("unit", row.getString("unit"));
            it.put("num", row.getString("num"));
            it.put("unitPrice", row.getString("price"));
            it.put("detailAmount", row.getBigDecimal("amount"));
            it.put("taxRate", row.getString("taxrate"));
            it.put("taxAmount", row.getBigDecimal("tax"));
            items.add(it);
        }
        answer.put("items", items);
        return PlatformServer.ok(answer);
    }

    /**
     * The other party confirms (confirmType Y) or refuses (N) a form waiting for it. Request:
     * taxNo, govRedConfirmBillUuid or redConfirmBillNo, confirmType. Answers the new status.
     */
    static Object confirm(JSONObject req) {
        DynamicObject form = find(req);
        String status = form.getString("status");
        String waiting = "02".equals(status) ? form.getString("buyertaxno")
                : "03".equals(status) ? form.getString("sellertaxno") : null;
        if (waiting == null) {
            throw new PlatformServer.Refused("4009", "红字确认单状态为" + status + "，不能确认或拒绝");
        }
        if (!waiting.equalsIgnoreCase(req.getString("taxNo"))) {
            throw new PlatformServer.Refused("4010", "只能由对方（" + waiting + "）确认或拒绝");
        }
        String type = req.getString("confirmType");
        if ("Y".equalsIgnoreCase(type)) {
            form.set("status", "04");
            form.set("confirmdate", new Date());
        } else if ("N".equalsIgnoreCase(type)) {
            form.set("status", "02".equals(status) ? "05" : "06");
        } else {
            throw new PlatformServer.Refused("4011", "确认类型只能是Y或N");
        }
        DataStore.save(form);
        return PlatformServer.ok(result(form));
    }

    /**
     * The entering party revokes a form that has no red invoice yet. Request: taxNo,
     * govRedConfirmBillUuid or redConfirmBillNo. Answers the new status.
     */
    static Object revoke(JSONObject req) {
        DynamicObject form = find(req);
        String status = form.getString("status");
        if (!LIVE.contains(status) || !StringUtils.isBlank(form.getString("redinvoiceno"))) {
            throw new PlatformServer.Refused("4012", "红字确认单状态为" + status
                    + (StringUtils.isBlank(form.getString("redinvoiceno")) ? "" : "且已开具红字发票") + "，不能撤销");
        }
        if (!form.getString("entertaxno").equalsIgnoreCase(req.getString("taxNo"))) {
            throw new PlatformServer.Refused("4013", "只能由录入方（" + form.getString("entertaxno") + "）撤销");
        }
        form.set("status", "02".equals(status) || "03".equals(status) ? "08" : "09");
        DataStore.save(form);
        return PlatformServer.ok(result(form));
    }

    /**
     * Red info bills (93007) of a device. Request: kjf_jh, kjf_sbbh (device), kjf_nsrsbh,
     * xhf_nsrsbh, ghf_nsrsbh, xxbbh, qstkrq, jstkrq (yyyy-MM-dd), xzfw (0 all, 1 applied by the
     * downloading taxpayer, 2 applied by others), fpzl. Answers zjls and hzxxb.
     */
    static Object downloadRedInfo(JSONObject req) {
        if (StringUtils.isBlank(req.getString("kjf_sbbh")) && StringUtils.isBlank(req.getString("kjf_jh"))) {
            throw new PlatformServer.Refused("9301", "设备编号不能为空");
        }
        String from = req.getString("qstkrq");
        String to = req.getString("jstkrq");
        if (!StringUtils.isBlank(from) && !StringUtils.isBlank(to) && from.compareTo(to) > 0) {
            throw new PlatformServer.Refused("9302", "起始填开日期晚于终止日期");
        }
        QFilter filter = new QFilter("fpzl", "=", req.getString("fpzl"));
        if (!StringUtils.isBlank(req.getString("xhf_nsrsbh"))) {
            filter.and("xfsh", "=", req.getString("xhf_nsrsbh"));
        }
        if (!StringUtils.isBlank(req.getString("ghf_nsrsbh"))) {
            filter.and("gfsh", "=", req.getString("ghf_nsrsbh"));
        }
        if (!StringUtils.isBlank(req.getString("xxbbh"))) {
            filter.and("xxbbh", "=", req.getString("xxbbh"));
        }
        if (!StringUtils.isBlank(from)) {
            filter.and("tkrq", ">=", Values.date(from));
        }
        if (!StringUtils.isBlank(to)) {
            filter.and("tkrq", "<=", Values.date(to));
        }
        String self = req.getString("kjf_nsrsbh");
        if ("1".equals(req.getString("xzfw"))) {
            filter.and("sqfsh", "=", self);
        } else if ("2".equals(req.getString("xzfw"))) {
            filter.and("sqfsh", "!=", self);
        }
        JSONArray bills = new JSONArray();
        for (DynamicObject bill : DataStore.find(RED_INFO, filter.toArray())) {
            JSONObject b = new JSONObject(true);
            for (String key : new String[]{"sqdh", "xxbbh", "xxbzt", "ztms", "fpdm", "fphm", "xfmc", "xfsh",
                    "gfmc", "gfsh", "hjje", "hjse", "zhsj"}) {
                b.put(key, bill.get(key));
            }
            b.put("invoicetype", bill.getString("fpzl"));
            b.put("date", Values.string(bill.get("tkrq")).substring(0, 10));
            JSONArray fyxm = new JSONArray();
            for (DynamicObject row : bill.getDynamicObjectCollection("fyxm")) {
                fyxm.add(new JSONObject(row.values()));
            }
            b.put("fyxm", fyxm);
            bills.add(b);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("zjls", bills.size());
        answer.put("hzxxb", bills);
        return PlatformServer.ok(answer);
    }

    /**
     * The same forms through the lqpt channel, under its field names. Request: nsrsbh, yhjslx
     * ("0" as seller, "1" as buyer), hzfpxxqrdbh, hzqrxxztDm, lrrqq, lrrqz, pageNumber, pageSize.
     */
    static Object lqList(JSONObject req) {
        JSONObject allEle = new JSONObject();
        allEle.put("taxNo", req.getString("nsrsbh"));
        allEle.put("identity", req.getString("yhjslx"));
        allEle.put("redConfirmBillNo", req.getString("hzfpxxqrdbh"));
        allEle.put("redConfirmBillStatus", req.getString("hzqrxxztDm"));
        allEle.put("startDate", req.getString("lrrqq"));
        allEle.put("endDate", req.getString("lrrqz"));
        allEle.put("page", req.getIntValue("pageNumber"));
        allEle.put("pageSize", req.getIntValue("pageSize"));
        JSONObject page = ((JSONObject) list(allEle)).getJSONObject("data");
        JSONArray rows = new JSONArray();
        for (Object o : page.getJSONArray("list")) {
            JSONObject h = (JSONObject) o;
            JSONObject row = new JSONObject(true);
            row.put("uuid", h.get("govRedConfirmBillUuid"));
            row.put("hzfpxxqrdbh", h.get("redConfirmBillNo"));
            row.put("lrfsf", h.get("enterIdentity"));
            row.put("xsfnsrsbh", h.get("salerTaxNo"));
            row.put("xsfmc", h.get("salerName"));
            row.put("gmfnsrsbh", h.get("buyerTaxNo"));
            row.put("gmfmc", h.get("buyerName"));
            row.put("lzfphm", h.get("blueInvoiceNo"));
            row.put("hzcxje", h.get("redInvoiceAmount"));
            row.put("hzcxse", h.get("redTaxAmount"));
            row.put("hzqrxxztDm", h.get("redConfirmBillStatus"));
            row.put("lrrq", h.get("redConfirmEnterDate"));
            rows.add(row);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("total", page.get("totalElement"));
        answer.put("pageNumber", page.get("pageNo"));
        answer.put("pageSize", page.get("pageSize"));
        answer.put("list", rows);
        return PlatformServer.ok(answer);
    }

    /** One form through the lqpt channel. Request: nsrsbh, xsfnsrsbh, uuid, hzqrdbh. */
    static Object lqDetail(JSONObject req) {
        JSONObject allEle = new JSONObject();
        allEle.put("taxNo", req.getString("nsrsbh"));
        allEle.put("govRedConfirmBillUuid", req.getString("uuid"));
        allEle.put("redConfirmBillNo", req.getString("hzqrdbh"));
        DynamicObject form = find(allEle);
        checkParty(form, allEle.getString("taxNo"));
        String blueType = form.getString("blueinvoicetype");
        JSONObject d = new JSONObject(true);
        d.put("uuid", form.getString("uuid"));
        d.put("hzfpxxqrdbh", form.getString("number"));
        d.put("lrfsf", form.getString("enteridentity"));
        d.put("xsfnsrsbh", form.getString("sellertaxno"));
        d.put("xsfmc", form.getString("sellername"));
        d.put("gmfnsrsbh", form.getString("buyertaxno"));
        d.put("gmfmc", form.getString("buyername"));
        d.put("lzfpdm", form.getString("blueinvoicecode"));
        d.put("lzfphm", form.getString("blueinvoiceno"));
        d.put("sfzzfpbz", Arrays.asList("004", "007", "005", "025").contains(blueType) ? "Y" : "N");
        d.put("lzfppzDm", Arrays.asList("08xdp", "004", "028").contains(blueType) ? "01" : "02");
        d.put("lzkprq", Values.string(form.get("blueissuedate")));
        d.put("lzhjje", form.getBigDecimal("blueamount"));
        d.put("lzhjse", form.getBigDecimal("bluetax"));
        d.put("hzcxje", form.getBigDecimal("amount"));
        d.put("hzcxse", form.getBigDecimal("tax"));
        d.put("chyyDm", form.getString("redreason"));
        d.put("hzqrxxztDm", form.getString("status"));
        d.put("ykjhzfpbz", StringUtils.isBlank(form.getString("redinvoiceno")) ? "N" : "Y");
        d.put("hzfphm", form.getString("redinvoiceno"));
        d.put("hzkprq", Values.string(form.get("redinvoicedate")));
        d.put("lrrq", Values.string(form.get("enterdate")));
        d.put("qrrq", Values.string(form.get("confirmdate")));
        JSONArray items = new JSONArray();
        for (DynamicObject row : form.getDynamicObjectCollection("items")) {
            JSONObject it = new JSONObject(true);
            it.put("xh", row.getString("index"));
            it.put("lzmxxh", row.getString("blueindex"));
            it.put("sphfwssflbm", row.getString("goodscode"));
            String name = row.getString("goodsname");
            int star = name.indexOf('*', 1);
            it.put("hwhyslwfwmc", name);
            it.put("xmmc", star > 0 ? name.substring(star + 1) : name);
            it.put("spfwjc", star > 0 ? name.substring(1, star) : "");
            it.put("ggxh", row.getString("spec"));
            it.put("dw", row.getString("unit"));
            it.put("fpspdj", row.getString("price"));
            it.put("fpspsl", row.getString("num"));
            it.put("je", row.getBigDecimal("amount"));
            it.put("sl1", row.getString("taxrate"));
            it.put("se", row.getBigDecimal("tax"));
            items.add(it);
        }
        d.put("hzqrxxmxList", items);
        return PlatformServer.ok(d);
    }

    /**
     * The result of uploading a form through the Leqi combined channel. Request: taxNo, taskNo (the
     * upload's async task), redConfirmNo. A form the platform keeps under that number was accepted:
     * answers redConfirmNo, redConfirmUuid and confirmStatus; one it does not keep is refused (4007).
     */
    static Object uploadResult(JSONObject req) {
        JSONObject byNumber = new JSONObject();
        byNumber.put("redConfirmBillNo", req.getString("redConfirmNo"));
        DynamicObject form = find(byNumber);
        checkParty(form, req.getString("taxNo"));
        JSONObject answer = new JSONObject(true);
        answer.put("redConfirmNo", form.getString("number"));
        answer.put("redConfirmUuid", form.getString("uuid"));
        answer.put("confirmStatus", form.getString("status"));
        return PlatformServer.ok(answer);
    }

    /**
     * The message server's notice e-mail about a red-confirmation form (no attachment). Request:
     * to, subject, content. Kept in platform_message like the other messages.
     */
    static Object mail(JSONObject req) {
        String to = req.getString("to");
        if (!StringUtils.isEmail(to)) {
            throw new PlatformServer.Refused("3001", "邮箱地址不正确：" + to);
        }
        if (StringUtils.isBlank(req.getString("subject")) || StringUtils.isBlank(req.getString("content"))) {
            throw new PlatformServer.Refused("3004", "邮件主题和内容不能为空");
        }
        DynamicObject message = new DynamicObject(new DynamicObjectType("platform_message"));
        message.set("channel", "email");
        message.set("receiver", to);
        message.set("subject", req.getString("subject"));
        message.set("content", req.getString("content"));
        message.set("sendtime", new Date());
        DataStore.save(message);
        JSONObject answer = new JSONObject(true);
        answer.put("messageId", message.getPkValue());
        return PlatformServer.ok(answer);
    }

    private static DynamicObject find(JSONObject req) {
        String uuid = req.getString("govRedConfirmBillUuid");
        String number = req.getString("redConfirmBillNo");
        List<DynamicObject> found = !StringUtils.isBlank(uuid)
                ? DataStore.find(ENTITY, new QFilter("uuid", "=", uuid).toArray())
                : !StringUtils.isBlank(number) ? DataStore.find(ENTITY, new QFilter("number", "=", number).toArray())
                : new ArrayList<>();
        if (found.isEmpty()) {
            throw new PlatformServer.Refused("4007", "红字确认单不存在");
        }
        return found.get(0);
    }

    /** Refuses a taxpayer (when one is given) who is neither the seller nor the buyer of the form. */
    private static void checkParty(DynamicObject form, String taxNo) {
        if (!StringUtils.isBlank(taxNo) && !taxNo.equalsIgnoreCase(form.getString("sellertaxno"))
                && !taxNo.equalsIgnoreCase(form.getString("buyertaxno"))) {
            throw new PlatformServer.Refused("4008", "无权查看该红字确认单");
        }
    }

    /** The head of a form, under the names of the all-electronic download answer. */
    private static JSONObject head(DynamicObject form) {
        JSONObject h = new JSONObject(true);
        h.put("govRedConfirmBillUuid", form.getString("uuid"));
        h.put("redConfirmBillNo", form.getString("number"));
        h.put("redConfirmBillStatus", form.getString("status"));
        h.put("enterIdentity", form.getString("enteridentity"));
        h.put("redConfirmEnterDate", Values.string(form.get("enterdate")));
        h.put("confirmDate", Values.string(form.get("confirmdate")));
        h.put("redReason", form.getString("redreason"));
        h.put("salerTaxNo", form.getString("sellertaxno"));
        h.put("salerName", form.getString("sellername"));
        h.put("buyerTaxNo", form.getString("buyertaxno"));
        h.put("buyerName", form.getString("buyername"));
        h.put("blueInvoiceNo", form.getString("blueinvoiceno"));
        h.put("blueInvoiceCode", form.getString("blueinvoicecode"));
        h.put("blueInvoiceType", form.getString("blueinvoicetype"));
        h.put("blueInvoiceDate", Values.string(form.get("blueissuedate")));
        h.put("blueInvoiceAmount", form.getBigDecimal("blueamount"));
        h.put("blueTaxAmount", form.getBigDecimal("bluetax"));
        h.put("redInvoiceAmount", form.getBigDecimal("amount"));
        h.put("redTaxAmount", form.getBigDecimal("tax"));
        h.put("redInvoiceNo", form.getString("redinvoiceno"));
        h.put("redInvoiceDate", Values.string(form.get("redinvoicedate")));
        return h;
    }

    private static JSONObject result(DynamicObject form) {
        JSONObject answer = new JSONObject(true);
        answer.put("uuid", form.getString("uuid"));
        answer.put("number", form.getString("number"));
        answer.put("status", form.getString("status"));
        return answer;
    }
}
