/*
 * Derives status codes for invoice request bills and checks the amounts on negative bills. A new
 * bill's status comes either from an organisation audit parameter ('A' or 'D') or from its source
 * (a BillStatusEnum code), and a bill status maps to a two-digit comprehensive status.
 * getNegativeBillDiffError throws on the first negative bill whose line total is too far from its
 * header amount.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 开票申请单的状态与金额校验
 */
public class BillHelper {

    /** 单据状态：暂存（待审核） */
    public static final String BILL_STATUS_SAVE = "A";

    /** 单据状态：待开票 */
    public static final String BILL_STATUS_WAIT_ISSUE = "D";

    /**
     * 新生成单据的单据状态：组织开启了对应来源的审核（开票参数 billaudit_来源，如 billaudit_2 为接口推送）时为暂存待审核，
     * 否则直接待开票
     *
     * @param tableName 单据实体
     * @param source    单据来源（2 接口推送）
     * @param orgId     组织
     * @param bill      单据
     */
    public static String getBillStatusByTableName(String tableName, String source, long orgId, DynamicObject bill) {
        // The parameter key is built from the source, e.g. source '2' reads 'billaudit_2'; true
        // gives 'A' and false gives 'D'.
        boolean needAudit = SystemParameterHelper.getSimParameterBoolean(orgId, "billaudit_" + source);
        return needAudit ? BILL_STATUS_SAVE : BILL_STATUS_WAIT_ISSUE;
    }

    /**
     * 单据状态对应的综合状态：暂存为 00（待审核），待开票为 01，其余为 02（处理中）
     */
    public static String getComprehensiveStatusByBillStatus(String billStatus) {
        if (BILL_STATUS_SAVE.equals(billStatus)) {
            return "00";
        }
        if (BILL_STATUS_WAIT_ISSUE.equals(billStatus)) {
            return "01";
        }
        // Any other status, including null, falls through to '02'.
        return "02";
    }

    /**
     * 负数单据的明细金额合计与表头金额之差不能超过组织的负数单据差额（开票参数 negativebilldiff，默认 0）
     */
    public static void getNegativeBillDiffError(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // Only bills whose billproperties is '-1' are checked; all others, including those
            // with no value, are skipped.
            if (!"-1".equals(bill.getString("billproperties"))) {
                continue;
            }
            BigDecimal itemAmount = BigDecimal.ZERO;
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                // Sums the amount of every line; starting from ZERO means a bill with no lines
                // totals 0.
                itemAmount = itemAmount.add(item.getBigDecimal("amount"));
            }
            // The allowed difference is taken as an absolute value, so a negative parameter
            // setting behaves like its positive.
            BigDecimal allowed = SystemParameterHelper.getSimParameterBigDecimal(
                    DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")), "negativebilldiff").abs();
            // Worked example: lines of -100.00 and -50.00 total -150.00, and a header of -149.98
            // gives a diff of 0.02, which fails when allowed is 0 and passes when allowed is 0.05.
            BigDecimal diff = itemAmount.subtract(bill.getBigDecimal("invoiceamount")).abs();
            if (diff.compareTo(allowed) > 0) {
                // The exception ends the loop, so bills later in the array are not checked.
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "负数单据“%1$s”明细金额合计与单据金额相差%2$s，超过允许的差额%3$s。", "BillHelper_0", "imc-sim-common",
                        new Object[0]), bill.getString("billno"), diff.toPlainString(), allowed.toPlainString()));
            }
        }
    }

    /**
     * 接口生成（来源 4：快捷红冲、下载）的单据无需审批，其余来源为暂存
     *
     * @param tableName 单据实体
     * @param source    单据来源
     */
    public static String getBillStatusByTableName(String tableName, String source) {
        // Source '4' gives the code of BillStatusEnum.NO_APPROVAL_REQUIRED; every other source,
        // null included, gives the code of TEMP_SAVE.
        return "4".equals(source) ? kd.imc.bdm.common.constant.BillStatusEnum.NO_APPROVAL_REQUIRED.getCode()
                : kd.imc.bdm.common.constant.BillStatusEnum.TEMP_SAVE.getCode();
    }

    /** 单据异步处理状态（batchstatus）：1 合并拆分处理中，2 开票处理中，3 回退处理中；处于其中的单据不能回退 */
    public static final java.util.Set<String> dealBatchStatusSet = java.util.Collections.unmodifiableSet(
            new java.util.HashSet<>(java.util.Arrays.asList("1", "2", "3")));

    /** 单据异步处理状态的描述 */
    public static String getBatchStatusDescription(String batchStatus) {
        // An unknown or null batch status returns the localised text for none.
        if ("1".equals(batchStatus)) {
            return ResManager.loadKDString("合并拆分处理中", "BillHelper_batch_1", "imc-sim-common");
        } else if ("2".equals(batchStatus)) {
            return ResManager.loadKDString("开票处理中", "BillHelper_batch_2", "imc-sim-common");
        } else if ("3".equals(batchStatus)) {
            return ResManager.loadKDString("回退处理中", "BillHelper_batch_3", "imc-sim-common");
        }
        return ResManager.loadKDString("无", "BillHelper_batch_0", "imc-sim-common");
    }
}
