/*
 * A scheduled task that matches negative bills against issued blue invoices. execute loads every
 * sim_billmatch_data row still at matchstatus 0, parses its stored request into a MinusBillDTO,
 * runs match, and stores the status, the serialized result and the time. callback then posts the
 * result when a URL is set, and the row is updated once with both outcomes. match walks each
 * negative detail over the candidates from loadBlueInvoices, picking rows with sameGoods. A map of
 * amounts already taken, shared by all details of the bill, keeps any blue row from being used
 * past its remainder.
 */
package kd.imc.sim.formplugin.issuing.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillMatch.BillMatchResultResponseVo;
import kd.imc.bdm.common.dto.BillMatch.MatchBillDetailVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 负数单据匹配原蓝票的后台任务：逐条处理匹配中（matchstatus 0）的负数匹配数据（sim_billmatch_data），
 * 每行负数明细按税收分类编码、商品名称、税率在同购方的已开蓝票中按剩余可红冲金额（按金额匹配）或数量（按数量匹配）
 * 从新到旧分摊，全部足额时匹配成功（1），否则失败（2），结果写回 responsedata_tag，有回调地址时推送给业务系统。
 */
public class MatchBillAsyncTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(MatchBillAsyncTask.class);

    /**
     * A matchStandard equal to this value matches by amount; any other value matches by quantity.
     */
    private static final String AMOUNT_STANDARD = "1";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        DynamicObject[] matchData = BusinessDataServiceHelper.load("sim_billmatch_data",
                "batchno,billno,matchstatus,requestdata_tag,responsedata_tag,matchtime,callbackurl,callbackstatus,callbackretry", new QFilter("matchstatus", "=", "0").toArray());
        for (DynamicObject data : matchData) {
            // Rows are handled one at a time and each is updated right after its own match, so an
            // exception in one row stops the loop with the earlier rows already saved.
            MinusBillDTO minusBill = JSON.parseObject(data.getString("requestdata_tag"), MinusBillDTO.class);
            BillMatchResultResponseVo result = match(minusBill);
            data.set("matchstatus", result.getMatchStatus());
            data.set("responsedata_tag", SerializationUtils.toJsonString(result));
            data.set("matchtime", new Date());
            // callback runs before the update, so callbackstatus and callbackretry are saved in
            // the same update as the match result.
            callback(data);
            ImcSaveServiceHelper.update(data);
            LOG.info("负数单据" + minusBill.getBillNo() + "匹配结果：" + result.getMatchStatus());
        }
    }

    /**
     * 有回调地址时把匹配结果推送给业务系统；推送失败时回调重试次数加一，留待重推
     */
    private static void callback(DynamicObject data) {
        String url = data.getString("callbackurl");
        if (StringUtils.isBlank(url)) {
            return;
        }
        // Only IOException is caught; the row is then marked 0 and its retry count rises by one,
        // e.g. from 2 to 3, while a successful post marks it 1.
        try {
            kd.imc.bdm.common.util.HttpUtil.postJson(url, data.getString("responsedata_tag"));
            data.set("callbackstatus", "1");
        } catch (java.io.IOException e) {
            LOG.error("负数匹配结果回调失败：" + url, e);
            data.set("callbackstatus", "0");
            data.set("callbackretry", data.getInt("callbackretry") + 1);
        }
    }

    private BillMatchResultResponseVo match(MinusBillDTO minusBill) {
        BillMatchResultResponseVo result = new BillMatchResultResponseVo();
        result.setBillNo(minusBill.getBillNo());
        MinusBillMatchConfig config = minusBill.getConfig();
        boolean byAmount = AMOUNT_STANDARD.equals(config.getMatchStandard());
        DynamicObject[] blueInvoices = loadBlueInvoices(minusBill, config);
        // 同一原蓝票行已被本单前面明细占用的部分
        Map<Object, BigDecimal> used = new java.util.HashMap<>();
        List<JSONObject> matched = new ArrayList<>();
        for (MatchBillDetailVo item : minusBill.getItems()) {
            // need is the absolute amount or quantity of the detail, with a blank value read as
            // zero, so a detail with nothing to match passes at once.
            BigDecimal need = new BigDecimal(StringUtils.defaultIfBlank(byAmount ? item.getAmount() : item.getNum(), "0")).abs();
            // Candidates come newest first, so each detail drains the newest matching blue rows
            // before older ones.
            for (DynamicObject invoice : blueInvoices) {
                for (DynamicObject blueItem : invoice.getDynamicObjectCollection("items")) {
                    // Once need is met the item loop breaks; the invoice loop goes on, but it
                    // breaks again at once for each remaining invoice.
                    if (need.signum() == 0) {
                        break;
                    }
                    if (!sameGoods(item, blueItem)) {
                        continue;
                    }
                    // What remains to red-flush is reduced by what earlier details of this bill
                    // took; example: a blue row with 100 left gives 60 to a first detail, and a
                    // second detail needing 70 sees 40, takes it and looks for the other 30
                    // elsewhere.
                    BigDecimal remain = blueItem.getBigDecimal(byAmount ? "itemremainredamount" : "itemremainrednum")
                            .subtract(used.getOrDefault(blueItem.getPkValue(), BigDecimal.ZERO));
                    if (remain.signum() <= 0) {
                        continue;
                    }
                    BigDecimal take = need.min(remain);
                    need = need.subtract(take);
                    used.merge(blueItem.getPkValue(), take, BigDecimal::add);
                    JSONObject line = new JSONObject(true);
                    line.put("detailId", item.getDetailId());
                    line.put("invoiceCode", invoice.getString("invoicecode"));
                    line.put("invoiceNo", invoice.getString("invoiceno"));
                    line.put("originSeq", blueItem.getString("seq"));
                    // The taken part is written as a negative value, e.g. 40 becomes -40.
                    line.put(byAmount ? "amount" : "num", take.negate());
                    if (item.getItemExtJson() != null) {
                        line.putAll(item.getItemExtJson());
                        // The amount or quantity is written again after the extension fields, so
                        // an extension key with the same name cannot replace it.
                        line.put(byAmount ? "amount" : "num", take.negate());
                    }
                    matched.add(line);
                }
            }
            // The first detail left short ends the match with status 2, its detail ID and the
            // shortfall; later details are not tried and no match results are set.
            if (need.signum() > 0) {
                result.setMatchStatus("2");
                result.setMessage(String.format(ResManager.loadKDString("明细ID“%1$s”未匹配到足额的原蓝票，差额%2$s。",
                        "MatchBillAsyncTask_0", "imc-sim-formplugin"), item.getDetailId(), need.toPlainString()));
                return result;
            }
        }
        result.setMatchStatus("1");
        result.setMatchResults(matched);
        return result;
    }

    /**
     * A blank goods code, goods name or tax rate on the detail matches any value; tax rates are
     * compared by numeric value, so 0.13 equals 0.130.
     */
    private static boolean sameGoods(MatchBillDetailVo item, DynamicObject blueItem) {
        if (StringUtils.isNotBlank(item.getGoodsCode()) && !item.getGoodsCode().equals(blueItem.getString("goodscode"))) {
            return false;
        }
        if (StringUtils.isNotBlank(item.getGoodsName()) && !item.getGoodsName().equals(blueItem.getString("goodsname"))) {
            return false;
        }
        return StringUtils.isBlank(item.getTaxRate())
                || new BigDecimal(item.getTaxRate()).compareTo(blueItem.getBigDecimal("taxrate")) == 0;
    }

    /**
     * 可红冲的原蓝票：同组织、同购方（有税号按税号，否则按名称）、同发票种类，开票成功且为正常或部分红冲的蓝票，
     * 有限定原蓝票时只取限定的，按开票日期从新到旧
     */
    private static DynamicObject[] loadBlueInvoices(MinusBillDTO minusBill, MinusBillMatchConfig config) {
        // A totalamount above zero keeps negative invoices out of the candidates.
        QFilter filter = new QFilter("orgid", "=", minusBill.getOrgId())
                .and("issuestatus", "=", IssueStatusEnum.ok.getCode())
                .and("invoicestatus", "in", new String[]{"0", "5"})
                .and("totalamount", ">", BigDecimal.ZERO);
        // The buyer is matched by tax number when the negative bill has one, otherwise by name.
        if (StringUtils.isNotBlank(minusBill.getBuyerTaxNo())) {
            filter.and("buyertaxno", "=", minusBill.getBuyerTaxNo());
        } else {
            filter.and("buyername", "=", minusBill.getBuyerName());
        }
        if (StringUtils.isNotBlank(minusBill.getInvoiceType())) {
            filter.and("invoicetype", "=", minusBill.getInvoiceType());
        }
        if (minusBill.getLimitInvoiceIds() != null && !minusBill.getLimitInvoiceIds().isEmpty()) {
            filter.and("id", "in", new ArrayList<>(minusBill.getLimitInvoiceIds()));
        }
        if (config.getMatchDays() > 0) {
            // The long literal keeps the product in long arithmetic: 30 days is 2,592,000,000 ms,
            // more than an int can hold.
            filter.and("issuetime", ">=", new Date(System.currentTimeMillis() - config.getMatchDays() * 86400000L));
        }
        return BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                filter.toArray(), "issuetime desc");
    }
}
