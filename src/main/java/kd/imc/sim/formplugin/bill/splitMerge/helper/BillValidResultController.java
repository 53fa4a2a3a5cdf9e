/*
 * Decides how a pushed invoicing application bill relates to an existing sim_original_bill with
 * the same organisation and bill number. Both public methods find that bill through loadOldBill.
 * handleValidResult turns what it finds into an ApiResult, or records the old primary key on the
 * BillVo. setOldPk copies that key onto a newly built bill, so that saving it replaces the old
 * one.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.vo.openapi.ResponseVo;

import org.apache.commons.lang3.StringUtils;

/**
 * 重复推送的开票申请单：按组织和单据编号找已有的单据，决定新增、覆盖、恢复还是视为已推送
 */
public class BillValidResultController {

    /** 已有单据的主键缓存（秒） */

    /**
     * 推送单据与已有单据的比对结果：
     * <ul>
     * <li>没有同号单据：通过，data 为空，按新单据生成；</li>
     * <li>同号单据已开票或开票中（开票状态不为 0、或有效状态为 2）：视为已推送，提示“开票申请单”推送成功，不再处理；</li>
     * <li>同号单据已作废（有效状态 1）：恢复为有效，作为 data 返回，由推送按原单更新；</li>
     * <li>其余（未开票的有效单据）：通过，记下原单主键，推送生成的新单据覆盖原单。</li>
     * </ul>
     */
    public static ApiResult handleValidResult(BillVo bill) {
        DynamicObject old = loadOldBill(bill.getBillNo(), bill.getOrgId());
        String passed = ResManager.loadKDString("校验通过。", "BillValidResultController_0", "imc-sim-service", new Object[0]);
        if (old == null) {
            return ResponseVo.success(passed, null);
        }
        // The issued test runs before the validstate 1 test, so a bill with a non-zero
        // confirmstate is reported as already pushed even when it is also marked 1; a blank or "0"
        // confirmstate counts as not issued.
        String confirmState = old.getString("confirmstate");
        boolean issued = (StringUtils.isNotBlank(confirmState) && !"0".equals(confirmState))
                || "2".equals(old.getString("validstate"));
        if (issued) {
            return ResponseVo.success(ResManager.loadKDString("“开票申请单”推送成功。", "BillValidResultController_3",
                    "imc-sim-service", new Object[0]), null);
        }
        if ("1".equals(old.getString("validstate"))) {
            // The restored state is set only on the loaded object; this method does not save it.
            old.set("validstate", "0");
            ApiResult result = ResponseVo.success(passed, null);
            result.setData(old);
            return result;
        }
        bill.setSameBillNoPk(old.getPkValue());
        return ResponseVo.success(passed, null);
    }

    /**
     * 同组织下已有同号单据时，新生成的单据沿用其主键（保存即覆盖原单）
     */
    public static void setOldPk(DynamicObject dynamicBill) {
        String billNo = dynamicBill.getString("billno");
        DynamicObject old = loadOldBill(billNo, dynamicBill.get("orgid"));
        if (old == null) {
            return;
        }
        dynamicBill.set("id", old.getPkValue());
    }

    /**
     * A blank bill number returns null without any query, so both callers treat the bill as new;
     * the query loads every property of sim_original_bill.
     */
    private static DynamicObject loadOldBill(String billNo, Object orgId) {
        if (StringUtils.isBlank(billNo)) {
            return null;
        }
        QFilter filter = new QFilter("billno", "=", billNo).and("orgid", "=", orgId);
        return BusinessDataServiceHelper.loadSingle("sim_original_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true), filter.toArray());
    }
}
