/*
 * Holds the input of one split: a bill, an optional rule object and the bill-number map from a
 * merge. Each accessor stores or returns the reference as given, so nothing is copied or checked.
 */
package kd.imc.bdm.common.dto.split;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据拆分请求：合并后的单据、拆分规则（bdm_inv_split_rule_strate，可为空）及合并时的单据编号对应
 */
public class SplitRequestDTO {

    private DynamicObject bill;

    private DynamicObject ruleObj;

    private Map<String, String> billNoMap;

    public DynamicObject getBill() {
        return bill;
    }

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }

    public DynamicObject getRuleObj() {
        return ruleObj;
    }

    public void setRuleObj(DynamicObject ruleObj) {
        this.ruleObj = ruleObj;
    }

    public Map<String, String> getBillNoMap() {
        return billNoMap;
    }

    public void setBillNoMap(Map<String, String> billNoMap) {
        this.billNoMap = billNoMap;
    }
}
