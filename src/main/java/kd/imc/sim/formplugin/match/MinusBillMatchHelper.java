/*
 * Writes the state of submitted red confirmation bills back to the application bills their lines
 * came from. The method gathers the source bill ids of each confirmation and loads those bills. It
 * then sets or clears the confirmation number and status and recomputes the comprehensive status.
 * Every changed bill is saved in one call at the end.
 */
package kd.imc.sim.formplugin.match;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.helper.BillHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 负数单据与蓝票的匹配：红字确认单提交后回写来源单据
 */
public class MinusBillMatchHelper {

    /**
     * 红字确认单明细来源的开票申请单（明细 billsourceid）回写红冲占用：确认单已上传时记下确认单编号和确认状态（占用），
     * 上传失败时清空（释放），并按单据状态重置综合状态。
     */
    public void writebackMatchBillAndSetBillComprehensive(List<DynamicObject> redConfirms) {
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject redConfirm : redConfirms) {
            Set<Object> billIds = new LinkedHashSet<>();
            for (DynamicObject item : redConfirm.getDynamicObjectCollection("items")) {
                if (StringUtils.isNotBlank(item.getString("billsourceid"))) {
                    // Ids are parsed with Long.valueOf, so a non-numeric billsourceid throws; the
                    // set drops duplicates that come from several lines of the same bill.
                    billIds.add(Long.valueOf(item.getString("billsourceid")));
                }
            }
            if (billIds.isEmpty()) {
                continue;
            }
            // Any uploadstatus other than "1" clears both fields, which releases the bill for
            // another confirmation.
            boolean uploaded = "1".equals(redConfirm.getString("uploadstatus"));
            for (DynamicObject bill : BusinessDataServiceHelper.load("sim_original_bill", "",
                    new QFilter("id", "in", billIds).toArray())) {
                bill.set("redconfirmno", uploaded ? redConfirm.getString("number") : "");
                bill.set("redconfirmstatus", uploaded ? redConfirm.getString("confirmstatus") : "");
                bill.set("comprehensivestatus", BillHelper.getComprehensiveStatusByBillStatus(bill.getString("billstatus")));
                changed.add(bill);
            }
        }
        if (!changed.isEmpty()) {
            ImcSaveServiceHelper.save(changed);
        }
    }
}
