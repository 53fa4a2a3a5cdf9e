/*
 * Checks a bill against enabled risk rules before an action and stops at the first rule it hits.
 * The single-bill riskControl loads the rules for the bill's org or org 0 and tests each one with
 * hit. It saves a record for the first hit and returns its reason. The batch variant runs that
 * check per bill and gathers the hits by bill number and key, and getApiResult turns that map into
 * one failure result. The open-API and API wrappers format a single reason into a failure result.
 */
package kd.imc.sim.formplugin.risk.control;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.vo.openapi.ResponseVo;

import org.apache.commons.lang3.StringUtils;

/**
 * 风险控制中心：开票、红冲前按组织启用的风控规则（sim_risk_control_rule）检查单据。
 * 规则字段：org（组织，0 为全部组织）、action（受管控动作）、enable、buyertaxno（受管控的购方税号，空为不限）、
 * maxamount（单张价税合计上限，空或 0 为不限）。命中的规则记入 sim_risk_control_record，单据不再继续。
 */
public class BillRiskControlService {

    /**
     * 开放接口单张单据的风险控制
     *
     * @return 命中风控时的失败结果，未命中为 null
     */
    public static ApiResult riskControlSingleOpenApi(DynamicObject bill, String entity,
                                                     RiskControlRecordConstant.ExecuteActionEnum action) {
        String reason = riskControl(bill, entity, action);
        if (reason == null) {
            return null;
        }
        return ResponseVo.fail(ApiErrCodeEnum.BILL_RISK_CONTROL.getCode(),
                String.format("%s%s", ApiErrCodeEnum.BILL_RISK_CONTROL.getMsg(), reason));
    }

    /** 检查单据，命中规则时记录并返回命中原因，未命中为 null */
    public static String riskControl(DynamicObject bill, String entity, RiskControlRecordConstant.ExecuteActionEnum action) {
        // Red confirmation bills keep the org in org and other bills in orgid; the same entity
        // test picks the number field in billNo.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("sim_red_confirm_bill".equals(entity) ? "org" : "orgid"));
        QFilter filter = new QFilter("enable", "=", "1").and("action", "=", action.getCode())
                .and(new QFilter("org", "=", orgId).or("org", "=", 0L));
        DynamicObject[] rules = BusinessDataServiceHelper.load("sim_risk_control_rule", "id,number,org,action,buyertaxno,maxamount", filter.toArray());
        // Rule order comes from the load; only the first hit is recorded and returned, and later
        // rules are not tested.
        for (DynamicObject rule : rules) {
            String reason = hit(rule, bill);
            if (reason != null) {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sim_risk_control_record");
                record.set("billno", billNo(bill, entity));
                record.set("entity", entity);
                record.set("action", action.getCode());
                record.set("rule", rule.getString("number"));
                record.set("reason", reason);
                record.set("createtime", new Date());
                ImcSaveServiceHelper.save(record);
                return reason;
            }
        }
        return null;
    }

    /** 单据编号：红字确认单存于 number，其他单据存于 billno */
    private static String billNo(DynamicObject bill, String entity) {
        return bill.getString("sim_red_confirm_bill".equals(entity) ? "number" : "billno");
    }

    private static String hit(DynamicObject rule, DynamicObject bill) {
        String buyerTaxNo = rule.getString("buyertaxno");
        // The buyer tax number test runs first and ignores case, so a bill that meets both
        // conditions reports only the buyer reason.
        if (StringUtils.isNotBlank(buyerTaxNo) && buyerTaxNo.equalsIgnoreCase(bill.getString("buyertaxno"))) {
            return String.format(ResManager.loadKDString("（规则%1$s：购方%2$s受管控）", "BillRiskControlService_0", "imc-sim-formplugin"),
                    rule.getString("number"), buyerTaxNo);
        }
        BigDecimal max = rule.getBigDecimal("maxamount");
        // The total is compared by magnitude, so red bills with negative totals are checked too:
        // with maxamount 10000, a total of -12000 gives 12000 and hits.
        BigDecimal total = bill.getBigDecimal("totalamount").abs();
        // signum above zero skips rules whose limit is 0, which count as unlimited.
        if (max.signum() > 0 && total.compareTo(max) > 0) {
            return String.format(ResManager.loadKDString("（规则%1$s：价税合计%2$s超过上限%3$s）", "BillRiskControlService_1", "imc-sim-formplugin"),
                    rule.getString("number"), total.toPlainString(), max.toPlainString());
        }
        return null;
    }

    /**
     * 批量检查单据：DATA_BIZ_NO_MAP 为命中单据的编号到命中原因，DATA_BIZ_KEY_ARR 为命中单据的主键集合
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static JSONObject riskControl(List<DynamicObject> bills, String entity,
                                         RiskControlRecordConstant.ExecuteActionEnum action) {
        // The ordered map keeps hit bills in input order for the message. If two hit bills share a
        // number, only the later reason is kept, while both keys stay in the set.
        JSONObject bizNoMap = new JSONObject(true);
        Set keys = new HashSet<>();
        for (DynamicObject bill : bills) {
            // Each hit bill also gets its own record, saved by the single-bill check.
            String reason = riskControl(bill, entity, action);
            if (reason != null) {
                bizNoMap.put(billNo(bill, entity), reason);
                keys.add(bill.getPkValue());
            }
        }
        JSONObject result = new JSONObject();
        result.put("DATA_BIZ_NO_MAP", bizNoMap);
        result.put("DATA_BIZ_KEY_ARR", keys);
        return result;
    }

    /**
     * 批量检查的结果：有单据命中时为失败结果（列出单据及原因），否则为 null
     */
    public static ApiResult getApiResult(JSONObject dataBizNoMap) {
        if (dataBizNoMap == null || dataBizNoMap.isEmpty()) {
            return null;
        }
        StringBuilder reasons = new StringBuilder();
        // Builds one segment per hit bill, so bills A and B give the error prefix followed by both
        // reasons, each ended with a full-width semicolon.
        for (Map.Entry<String, Object> entry : dataBizNoMap.entrySet()) {
            reasons.append(String.format(ResManager.loadKDString("单据“%1$s”%2$s；", "BillRiskControlService_2",
                    "imc-sim-formplugin"), entry.getKey(), entry.getValue()));
        }
        return ResponseVo.fail(ApiErrCodeEnum.BILL_RISK_CONTROL.getCode(),
                ApiErrCodeEnum.BILL_RISK_CONTROL.getMsg() + reasons);
    }

    /**
     * 接口单张单据（如红字确认单确认）的风险控制
     *
     * @return 命中风控时的失败结果，未命中为 null
     */
    public static ApiResult riskControlSingleApi(DynamicObject bill, String entity,
                                                 RiskControlRecordConstant.ExecuteActionEnum action) {
        // Behaves the same as the open-API check; both return null when nothing hits.
        return riskControlSingleOpenApi(bill, entity, action);
    }
}
