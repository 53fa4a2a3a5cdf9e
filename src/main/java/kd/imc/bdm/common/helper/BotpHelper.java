/*
 * Fills the back-flow fields on pushed bills in place, so results can later be traced to their
 * source. Each blank source bill number, source system and item source entry id is copied from the
 * bill's own fields, and nothing is saved here.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据转换（BOTP）回流：推送生成的开票申请单记下来源单据，开票结果据此回写来源系统
 */
public class BotpHelper {

    /**
     * 补充回流字段：来源单据编号、来源系统为空时取单据编号和推送系统，明细的来源分录取推送的明细 id
     */
    public static void dealPushArFields(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            if (StringUtils.isBlank(bill.getString("sourcebillno"))) {
                bill.set("sourcebillno", bill.getString("billno"));
            }
            if (StringUtils.isBlank(bill.getString("sourcesys"))) {
                bill.set("sourcesys", bill.getString("systemsource"));
            }
            // Only blank source entry ids are set; values already present are kept.
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                if (StringUtils.isBlank(item.getString("sourceentryid"))) {
                    item.set("sourceentryid", item.getString("billsourceid"));
                }
            }
        }
    }
}
