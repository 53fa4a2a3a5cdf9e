/*
 * Fills in fields on invoice application bills before they are saved. It sets drawer, payee and
 * reviewer from a drawer strategy, fills a missing invoice type from ordered rules, and links a
 * negative bill to its original blue invoice found in sim_vatinvoice. A static helper also picks,
 * per bill, the setting that governs matching negative bills to blue invoices. The methods change
 * the bills they are given or return a map, and none of them saves anything. Strategies, rules and
 * settings are chosen first-match in array order, so callers set priority by ordering them.
 */
package kd.imc.sim.formplugin.match;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.table.MatchBillConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票申请单的匹配：开票人（按开票人策略）、发票种类（按发票种类管理）及负数单据的原蓝票
 */
public class BillMatchHelper {

    /** 开票人策略取值：取开票设备（数电票取企业信息）上维护的人员 */
    private static final String FROM_EQUIPMENT = "1";

    /** 开票人策略取值：取策略上指定的人员 */
    private static final String FROM_STRATEGY = "2";

    /**
     * Position i of a strategy's comma-separated drawerstrategy value applies to PERSONS[i], so
     * this order must match that value.
     */
    private static final String[] PERSONS = {"drawer", "payee", "reviewer"};

    /**
     * 按开票人策略匹配开票人、收款人、复核人。策略按顺序取第一个适用于单据发票种类的（策略未限定发票种类时都适用），
     * 都不适用时取默认策略。策略值 drawerstrategy 依次为三者的取值方式：1 取开票设备（数电票取企业信息），
     * 2 取策略上指定的人员，其余保留单据上的值；取到空值时也保留单据上的值。
     */
    public void matchDrawer(DynamicObject bill, DynamicObject[] drawerStrategies, DynamicObject defaultStrategy) {
        DynamicObject strategy = defaultStrategy;
        String invoiceType = bill.getString("invoicetype");
        for (DynamicObject candidate : drawerStrategies) {
            String types = candidate.getString("invoicetype");
            // Types are wrapped in commas so only whole codes match: types "01,02" with invoice
            // type "02" gives ",01,02," containing ",02,", while "2" would not match. A bill
            // without an invoice type matches only strategies that list no types.
            if (StringUtils.isBlank(types) || (StringUtils.isNotBlank(invoiceType)
                    && ("," + types + ",").contains("," + invoiceType + ","))) {
                strategy = candidate;
                break;
            }
        }
        // Example: "1,2" takes the drawer from the equipment and the payee from the strategy,
        // while the reviewer has no entry and keeps its bill value.
        String[] sources = StringUtils.defaultString(strategy.getString("drawerstrategy")).split(",");
        DynamicObject source = null;
        for (int i = 0; i < PERSONS.length && i < sources.length; i++) {
            String value = null;
            if (FROM_EQUIPMENT.equals(sources[i].trim())) {
                // Loaded on first need and reused for later persons; a null result is looked up
                // again for the next person set to 1.
                if (source == null) {
                    source = personSource(bill);
                }
                value = source == null ? null : source.getString(PERSONS[i]);
            } else if (FROM_STRATEGY.equals(sources[i].trim())) {
                value = strategy.getString(PERSONS[i]);
            }
            if (StringUtils.isNotBlank(value)) {
                bill.set(PERSONS[i], value);
            }
        }
    }

    /** 税控票取单据开票设备，数电票取销方企业信息 */
    private DynamicObject personSource(DynamicObject bill) {
        // Only an invoice type that is not fully electronic, with a device number present, reads
        // the tax equipment. In every other case, including a blank jqbh, the seller's enterprise
        // record found by salertaxno is used.
        if (!InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) && StringUtils.isNotBlank(bill.getString("jqbh"))) {
            return BusinessDataServiceHelper.loadSingle("bdm_tax_equipment", "drawer,payee,reviewer",
                    new QFilter("equipmentno", "=", bill.getString("jqbh")).toArray());
        }
        return BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "drawer,payee,reviewer",
                new QFilter("number", "=", bill.getString("salertaxno")).toArray());
    }

    /**
     * 单据未传发票种类时，按发票种类管理规则（已按优先级排序）匹配：第一个条件（filter_tag，字段到取值的 JSON，
     * 为空时适用于所有单据）与单据相符的规则，其发票种类即单据的发票种类
     */
    public void matchInvoiceType(BillVo bill, DynamicObject[] invoiceTypeManage) {
        if (StringUtils.isNotBlank(bill.getInvoiceType())) {
            return;
        }
        // The bean is copied into a sim_original_bill object so that conditions can be read by
        // entity field name.
        DynamicObject billObj = DynamicObjectUtil.bean2DynamicObject(bill,
                BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
        for (DynamicObject rule : invoiceTypeManage) {
            String filterTag = rule.getString("filter_tag");
            boolean matched = true;
            if (StringUtils.isNotBlank(filterTag)) {
                JSONObject conditions = JSON.parseObject(filterTag);
                for (Map.Entry<String, Object> condition : conditions.entrySet()) {
                    // Condition values are compared as text: a JSON number 1 becomes "1" and must
                    // equal the bill's field text exactly, and the first mismatch rejects the
                    // rule.
                    if (!String.valueOf(condition.getValue()).equals(billObj.getString(condition.getKey()))) {
                        matched = false;
                        break;
                    }
                }
            }
            // A rule whose conditions match but that names no invoice type is passed over and the
            // next rule is tried; if no rule applies, the bill stays without a type.
            if (matched && StringUtils.isNotBlank(rule.getString("invoicetype"))) {
                bill.setInvoiceType(rule.getString("invoicetype"));
                return;
            }
        }
    }

    /**
     * 保存前匹配单据信息：带原蓝票号码的负数单据，原蓝票在发票云中存在时记为已匹配并关联原蓝票
     *
     * @param bills     开票申请单
     * @param matchType 匹配场景（0 接口推送）
     */
    public void matchAll(List<DynamicObject> bills, String matchType) {
        for (DynamicObject bill : bills) {
            // Only negative bills (billproperties "-1") that carry a blue invoice number are
            // matched; the code may be blank, and both values are trimmed before the lookup.
            if (!"-1".equals(bill.getString("billproperties")) || StringUtils.isBlank(bill.getString("blueinvoiceno"))) {
                continue;
            }
            DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id",
                    InvoiceUtils.getInvoiceFilter(StringUtils.trimToEmpty(bill.getString("blueinvoicecode")),
                            StringUtils.trimToEmpty(bill.getString("blueinvoiceno"))).toArray());
            // When no blue invoice is found, the bill's match fields are left as they were.
            if (blueInvoice != null) {
                bill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCHED.getCode());
                bill.set("blueinvoiceid", blueInvoice.getPkValue());
            }
        }
    }

    /**
     * 单据适用的“负数匹配原蓝票配置”（sim_match_ori_inv_setting），按单据编号：取单据组织的配置中第一个适用于单据发票种类的
     * （配置未限定发票种类时都适用）；没有适用配置的单据不在结果中
     *
     * @param isApi 是否开放接口调用（接口调用时单据的组织为组织 id）
     */
    public static Map<Object, DynamicObject> getMatchOriInvSettingConfig(List<DynamicObject> bills, boolean isApi) {
        Map<Object, DynamicObject> configs = new java.util.HashMap<>(bills.size());
        for (DynamicObject bill : bills) {
            Object org = bill.get("orgid");
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org);
            String invoiceType = bill.getString("invoicetype");
            // One query per bill, filtered only by organisation; the invoice type check is done in
            // memory below.
            DynamicObject[] settings = BusinessDataServiceHelper.load("sim_match_ori_inv_setting",
                    "org,invoicetype,matchstandard,headfield,itemfield,matchdays",
                    new QFilter("org", "=", orgId).toArray());
            for (DynamicObject setting : settings) {
                String types = setting.getString("invoicetype");
                if (StringUtils.isBlank(types) || ("," + types + ",").contains("," + invoiceType + ",")) {
                    // Keyed by billno, so two bills with the same number share one entry and the
                    // later one wins.
                    configs.put(bill.getString("billno"), setting);
                    break;
                }
            }
        }
        return configs;
    }
}
