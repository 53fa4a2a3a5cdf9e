/*
 * Handles an open-API request to withdraw invoicing application bills (sim_original_bill) by
 * serial number, for one organization resolved from the request. processer resolves the org,
 * validates the parameters, and runs filterOkBillNo and checkRelationInvoices to decide, per bill,
 * whether it can be withdrawn. Only if every bill passes does it delete each bill and its linked
 * records, through deleteWaitAndRelation and deleteReverseBill. The ExceptionBillNo objects carry
 * state from the checking phase to the deleting phase: the red confirm bills, red info records and
 * pending invoice ids gathered during checks are what deletion later rolls back or removes. So the
 * checks must run before deletion.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.helper.ThirdOrgHelper;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.common.vo.openapi.BillWithdrawRequestVo;
import kd.imc.sim.common.vo.openapi.ExceptionBillNo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.invoicebatch.control.WaitInvoiceControl;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillRollbackOp;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class BillWithdrawImpl implements OpenApiService {
    private static final Log LOGGER = LogFactory.getLog(BillWithdrawImpl.class);

    /**
     * Bill source types for which filterOkBillNo refuses a withdraw when sim_bill_relation holds a
     * row with this bill as source; deleteReverseBill handles the same two values.
     */
    public static final ImmutableSet<String> reverseBill = ImmutableSet.of("C", "B");

    /**
     * Mark value meaning a bill passed every check; failing entries get mark 0. It is compared by
     * intValue in the abort loop and by equals in the filter.
     */
    private static final Integer OK_MARK = 1;

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // A null request fails at once, before any parsing or org lookup.
        if(null==requestVo){
            return ApiResult.fail(ApiErrCodeEnum.BILL_WITHDRAW_ILLEGAL_PARAM.getMsg(), ApiErrCodeEnum.BILL_WITHDRAW_ILLEGAL_PARAM.getCode());
        }
        BillWithdrawRequestVo withdrawRequestVo = JSON.parseObject(requestVo.getData(), BillWithdrawRequestVo.class);
        // getOrgId returns either the org primary key or a ready failure ApiResult, told apart by
        // instanceof. It may also rewrite orgCode and fill a blank seller tax id, so it must run
        // before check, which validates that tax id.
        final Object orgId = getOrgId(requestVo, withdrawRequestVo);
        if (orgId instanceof ApiResult) {
            return (ApiResult) orgId;
        }
        // check signals success only through an OK code in the returned map; any other code is
        // passed back with its message.
        final Map<String, String> rMap = check(withdrawRequestVo);
        if (!ApiErrCodeEnum.OK.getCode().equals(rMap.get("code"))) {
            return ApiResult.fail(rMap.get("msg"), rMap.get("code"));
        }
        // Yields one entry per requested serial number, in request order, each marked pass or
        // fail.
        List<ExceptionBillNo> exceptionBillNoList = filterOkBillNo(withdrawRequestVo.getSerialNos(), orgId);
        // The first failing bill aborts the whole request with its bill number and reason, so
        // nothing is deleted unless every bill passed.
        for (ExceptionBillNo exceptionBillNo : exceptionBillNoList) {
            if (exceptionBillNo.getMark().intValue() != OK_MARK) {
                return ApiResult.fail(String.format(ResManager.loadKDString("单据编号%1$s%2$s", "BillWithdrawImpl_1", "imc-sim-webapi"), exceptionBillNo.getBillNo(),
                        exceptionBillNo.getMessage()), exceptionBillNo.getErrorCode());
            }
        }
        // The response list shares its entry objects with the filtered list, so the message and
        // code set during deletion show in the response.
        List<ExceptionBillNo> allBIllNos = exceptionBillNoList;
        exceptionBillNoList = exceptionBillNoList.stream().filter(f -> OK_MARK.equals(f.getMark())).collect(Collectors.toList());
        for (ExceptionBillNo checkOverBill : exceptionBillNoList) {
            // Each bill gets its own new transaction, so a failure rolls back only that bill's
            // deletes while bills already processed stay committed. deleteReverseBill reloads the
            // bill by id, so the bill itself is deleted last.
            TXHandle tx = TX.requiresNew();
            try {
                deleteWaitAndRelation(checkOverBill);
                deleteReverseBill(checkOverBill);
                DeleteServiceHelper.delete("sim_original_bill", new QFilter("id", "=", checkOverBill.getBillId()).toArray());
                // Reached only when every delete succeeded; after a rollback the entry gets a
                // failure code and the exception message and is still listed in the response.
                checkOverBill.setMessage(ApiErrCodeEnum.BILL_WITHDRAW_OK.getMsg());
                checkOverBill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_OK.getCode());
            } catch (Exception e) {
                LOGGER.error(String.format("回退开票申请单报错，开票申请单单据编号[%s]", checkOverBill.getBillNo()), e);
                // The exception is logged and not rethrown, so the loop continues with the next
                // bill; close in finally ends the transaction either way.
                tx.markRollback();
                checkOverBill.setMessage(e.getMessage());
                checkOverBill.setErrorCode(ErrorType.FAIL.getCode());
            } finally {
                tx.close();
            }
        }
        return ResponseVo.success(JSON.toJSONString(allBIllNos));
    }

    /**
     * 回退关联发票、红字相关信息：回退红字确认单，删除单据与发票的关联，重置红字信息表来源，删除待开发票
     */
    private void deleteWaitAndRelation(ExceptionBillNo checkOverBill) {
        // The red confirm set is filled by checkRelationInvoices only for confirms that passed its
        // rollback test; they are rolled back before the relation rows are removed.
        Set<DynamicObject> redConfirms = checkOverBill.getRedConfirms();
        if (CollectionUtils.isNotEmpty(redConfirms)) {
            RedConfirmBillRollbackOp redconfirmOp = new RedConfirmBillRollbackOp();
            DynamicObject[] redConfirmArray = redConfirms.toArray(new DynamicObject[0]);
            redconfirmOp.rollBackRedConfirms(redConfirmArray);
            redConfirms.clear();
        }
        // Removes every bill-to-invoice relation row whose source is this bill, whether or not any
        // red records were collected.
        DeleteServiceHelper.delete("sim_bill_inv_relation",
                new QFilter("sbillid", "=", checkOverBill.getBillId()).toArray());
        Set<DynamicObject> redInfos = checkOverBill.getRedInfos();
        if (CollectionUtils.isNotEmpty(redInfos)) {
            for (DynamicObject redInfo : redInfos) {
                // Red infos collected during checks are those with a matching pending invoice;
                // their source flag is reset to "1" and saved in one update.
                redInfo.set("infosource", "1");
            }
            SaveServiceHelper.update(redInfos.toArray(new DynamicObject[0]));
        }

        // Pending invoice ids are set only when checkRelationInvoices found invoices that were all
        // unissued or failed without an issued copy; on every other success path the list is null
        // and nothing more is deleted.
        final List<Long> backInvoiceIds = checkOverBill.getFailInvoiceIds();
        if (CollectionUtils.isEmpty(backInvoiceIds)) {
            return;
        }
        LOGGER.info(String.format("回退的待开发票编号为：%s", SerializationUtils.toJsonString(backInvoiceIds)));
        // Deletes the pending invoices by primary key through the sim_vatinvoice entity type.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_vatinvoice"), backInvoiceIds.toArray());
    }

    /**
     * 删除作废蓝票和红冲蓝票
     */
    private void deleteReverseBill(ExceptionBillNo checkOverBill) {
        String billSourceType = checkOverBill.getBillSourceType();
        // Only source types accepted by isSpecialSourcType go further; all others return without
        // touching reverse-bill data.
        if (!OriginalBillConstant.isSpecialSourcType(billSourceType)) {
            //不是作废蓝票和红冲蓝票
            return;
        }

        // Reloads the full bill by id, which works only because processer deletes the bill after
        // this method.
        final DynamicObject originalBill = BusinessDataServiceHelper
                .loadSingle(checkOverBill.getBillId(), "sim_original_bill");
        // For "C" the bill's invoice code and number go into the pair list and no red bills are
        // passed; for "B" the bill itself is passed as a red bill and the pair list stays empty.
        // Both helpers are called either way.
        if ("C".equals(billSourceType)
                || "B".equals(billSourceType)) {
            List<Pair<String, String>> invalidInvoiceCodeNo = new ArrayList<>(4);
            List<DynamicObject> redBills = new ArrayList<>(4);
            if ("C".equals(billSourceType)) {
                invalidInvoiceCodeNo.add(Pair.of(originalBill.getString("invoicecode"), originalBill.getString("invoiceno")));
            } else {
                redBills.add(originalBill);
            }
            OriginalBillHelper.invalidBillDelete(invalidInvoiceCodeNo);
            OriginalBillHelper.redBillDelete(redBills, invalidInvoiceCodeNo);
        }

        // Removes sim_bill_relation rows whose target is this bill; this runs for every special
        // source type, including ones other than "C" and "B".
        DeleteServiceHelper.delete("sim_bill_relation", new QFilter("tbillid", "in", Stream.of(originalBill).map(DataEntityBase::getPkValue).toArray()).toArray());
    }

    private Object getOrgId(RequestVo requestVo, BillWithdrawRequestVo withdrawRequestVo) {
        // With an org code given, the org is found by number and the tax id is checked against it;
        // without one, the org is derived from the seller tax id.
        if (StringUtils.isNotBlank(withdrawRequestVo.getOrgCode())) {
            // For the business system code tested here the incoming org code is a third-party
            // number, so it is translated to the internal org number first.
            if ("KINGDEECLOUD".equals(requestVo.getBusinessSystemCode())) {
                withdrawRequestVo.setOrgCode(ThirdOrgHelper.getOrgNumberByThirdOrgNumber(withdrawRequestVo.getOrgCode()));
            }
            DynamicObject orgDynamicObject = TaxUtils.getOrgDynamicObjectByOrgNumber(withdrawRequestVo.getOrgCode());

            SaleInfo saleInfoByOrg = TaxUtils.getSaleInfoByOrgDynamicObject(orgDynamicObject);
            // A blank seller tax id is filled from the org's sale info, so a request carrying only
            // the org code passes the later tax id check.
            if (StringUtils.isBlank(withdrawRequestVo.getSellerTaxpayerId())) {
                withdrawRequestVo.setSellerTaxpayerId(saleInfoByOrg.getSaleTaxNo());
            } else if (!saleInfoByOrg.getSaleTaxNo().equals(withdrawRequestVo.getSellerTaxpayerId())) {
                // A mismatch is returned as an ApiResult inside the Object result, which processer
                // detects with instanceof.
                return ApiResult.fail(ResManager.loadKDString("“组织编号”与传入的“销方税号”不匹配，请检查。", "BillWithdrawImpl_0", "imc-sim-webapi")
                );
            }
            return orgDynamicObject.getPkValue();
        } else {
            // Finds the enterprise record whose number equals the seller tax id; the tax id has
            // not yet been validated by check at this point.
            DynamicObject epInfoObj = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "", new QFilter("number", "=", withdrawRequestVo.getSellerTaxpayerId()).toArray());
            if (null == epInfoObj) {
                return ApiResult.fail(ApiErrCodeEnum.BILL_WITHDRAW_NON_EPINFO.getMsg(), ApiErrCodeEnum.BILL_WITHDRAW_NON_EPINFO.getCode());
            }
            // Picks the org linked to that enterprise whose enterprisemainorg flag is "1".
            QFilter qFilter = new QFilter("epinfo", "=", epInfoObj.getPkValue());
            qFilter.and("enterprisemainorg", "=", "1");
            DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "", qFilter.toArray());
            if (null == org) {
                return ApiResult.fail(ApiErrCodeEnum.BILL_WITHDRAW_NON_EPINFO.getMsg(), ApiErrCodeEnum.BILL_WITHDRAW_NON_EPINFO.getCode());
            }
            return org.getPkValue();
        }

    }

    /**
     * 校验参数
     */
    private Map<String, String> check(BillWithdrawRequestVo rVo) {
        // The map starts as OK; each failing rule overwrites code and msg and returns at once, so
        // only the first failure is reported.
        Map<String, String> rMap = new HashMap<>(2);
        rMap.put("code", ApiErrCodeEnum.OK.getCode());
        rMap.put("msg", ApiErrCodeEnum.OK.getMsg());
        // A blank tax id becomes an empty string so the regex check receives a non-null value and
        // rejects it.
        String sellerTaxpayerId = StringUtils.isBlank(rVo.getSellerTaxpayerId()) ? "" : rVo.getSellerTaxpayerId();
        if (!RegexUtil.isNsrsbh(sellerTaxpayerId)) {
            rMap.put("code", ApiErrCodeEnum.BILL_WITHDRAW_ILLEGAL_TAX_NO.getCode());
            rMap.put("msg", ApiErrCodeEnum.BILL_WITHDRAW_ILLEGAL_TAX_NO.getMsg());
            return rMap;
        }

        if (null == rVo.getSerialNos() || rVo.getSerialNos().isEmpty()) {
            rMap.put("code", ApiErrCodeEnum.BILL_WITHDRAW_NON_BILL_NO.getCode());
            rMap.put("msg", ApiErrCodeEnum.BILL_WITHDRAW_NON_BILL_NO.getMsg());
            return rMap;
        }

        // At most 50 serial numbers per request; 51 gives the limit error.
        if (rVo.getSerialNos().size() > 50) {
            rMap.put("code", ApiErrCodeEnum.BILL_WITHDRAW_LIMIT.getCode());
            rMap.put("msg", ApiErrCodeEnum.BILL_WITHDRAW_LIMIT.getMsg());
            return rMap;
        }
        return rMap;

    }

    /**
     * 检查开票申请单是否可以回退
     */
    private List<ExceptionBillNo> filterOkBillNo(List<String> billNoList, Object orgId) {
        // Checks run in a fixed order and the first failure sets mark 0, records a reason and
        // moves to the next number. Every input number yields exactly one entry, so a number
        // repeated in the request is checked and listed twice.
        List<ExceptionBillNo> filterBillList = new ArrayList<>(billNoList.size());
        for (String billNo : billNoList) {
            // Matching on both bill number and org means a bill from another org counts as not
            // found.
            QFilter billFilter = new QFilter("billno", "=", billNo).and("orgid", "=", orgId);
            DynamicObject billObj =
                    BusinessDataServiceHelper.loadSingle("sim_original_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", false), billFilter.toArray());

            ExceptionBillNo bill = new ExceptionBillNo();
            bill.setBillNo(billNo);
            //查询不到单据
            if (null == billObj) {
                bill.setMessage(ApiErrCodeEnum.BILL_WITHDRAW_NON_BILL.getMsg());
                bill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_NON_BILL.getCode());
                bill.setMark(0);
                filterBillList.add(bill);
                continue;
            }

            bill.setBillId(billObj.getLong("id"));
            bill.setBillSourceType(billObj.getString("billsourcetype"));

            // Only bill source values "2" and "5" may be withdrawn; anything else, including null,
            // fails.
            String billSource = billObj.getString("billsource");
            //单据来源不是2或5时不能回退
            if (!"2".equals(billSource)
                    && !"5".equals(billSource)) {
                bill.setMessage(ApiErrCodeEnum.BILL_WITHDRAW_SYSTEMSOURCE_NULL.getMsg());
                bill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_SYSTEMSOURCE_NULL.getCode());
                bill.setMark(0);
                filterBillList.add(bill);
                continue;
            }
            //有效状态为2时不能回退
            if ("2".equals(billObj.getString("validstate"))) {
                bill.setMessage(ApiErrCodeEnum.BILL_WITHDRAW_VALID_STATES_ERROR.getMsg());
                bill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_VALID_STATES_ERROR.getCode());
                bill.setMark(0);
                filterBillList.add(bill);
                continue;
            }

            // For these source types, any sim_bill_relation row with this bill as source blocks
            // the withdraw.
            if (reverseBill.contains(billObj.getString("billsourcetype"))) {
                DynamicObject[] billRelations = BusinessDataServiceHelper.load("sim_bill_relation", String.join(",", "sbillid", "tbillid"),
                        new QFilter("sbillid", "in", billObj.getPkValue()).toArray());
                //特殊票如果被回冲，强制判断存在回冲单据就不能回退
                if (billRelations.length > 0) {
                    bill.setMessage(ApiErrCodeEnum.BILL_WITHDRAW_EXIST_REPLAY_NULL.getMsg());
                    bill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_EXIST_REPLAY_NULL.getCode());
                    bill.setMark(0);
                    filterBillList.add(bill);
                    continue;
                }
            }
            //是否在开发票中 开发票缓存key ：组织id + !!! + 单据编号；工作台提交开票缓存key  单据ID+workbench
            String issueCacheKey = CacheHelper.get(DynamicObjectUtil.getDynamicObjectLongValue(billObj.get("orgid")) + "!!!" + billObj.getString("billno"));
            String processCacheKey = CacheHelper.get(billObj.getPkValue() + "workbench");
            if (StringUtils.isNotBlank(issueCacheKey) || StringUtils.isNotBlank(processCacheKey)) {
                bill.setMessage(ApiErrCodeEnum.BILL_WITHDRAW_PROCESS_NULL.getMsg());
                bill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_PROCESS_NULL.getCode());
                bill.setMark(0);
                filterBillList.add(bill);
                continue;
            }

            // confirmstate为0且开启回退配置时直接允许回退
            if ("0".equals(billObj.getString("confirmstate"))) {
                if ("1".equals(ImcConfigUtil.getValue("sim_original_bill",
                        OpenApiInterfaceCodeEnum.BILL_WITHDRAW.getCode().replace(".", "_").toLowerCase()))) {
                    bill.setMark(OK_MARK);
                    filterBillList.add(bill);
                    continue;
                }
            }
            String batchStatus = billObj.getString("batchstatus");
            // A batch status in this set blocks the withdraw; the message shows the status
            // description, not the raw code.
            if (BillHelper.dealBatchStatusSet.contains(batchStatus)) {
                String message = String.format(ResManager.loadKDString("单据编号“%1$s”的单据异步处理状态为“%2$s”,不能回退。", "BillWithdrawImpl_8", "imc-sim-webapi"),
                        billObj.getString("billno"), BillHelper.getBatchStatusDescription(billObj.getString("batchstatus")));
                bill.setMessage(message);
                bill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_STATUS_ERROR.getCode());
                bill.setMark(0);
                filterBillList.add(bill);
                continue;
            }

            // checkRelationInvoices leaves an ErrorType code on the entry; on failure it is
            // replaced by the irrevocable code and the fail messages are joined with ';', e.g.
            // ["a", "b"] becomes "a;b;".
            checkRelationInvoices(bill, billObj);
            String errCode = bill.getErrorCode();
            if (!StringUtils.equals(errCode, ErrorType.SUCCESS.getCode())) {
                StringBuilder tipMsg = new StringBuilder();
                for (String failMsg : bill.getFailMessageList()) {
                    tipMsg.append(failMsg).append(';');
                }
                bill.setMessage(tipMsg.toString());
                bill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_IRREVOCABLE.getCode());
                bill.setMark(0);
                filterBillList.add(bill);
                continue;
            }

            // A passing bill keeps the ErrorType success code until processer sets the withdraw-OK
            // code after deletion.
            bill.setMark(OK_MARK);
            filterBillList.add(bill);
        }
        return filterBillList;
    }

    /**
     * Decides whether the bill's linked invoices allow a withdraw, and records what deletion must
     * undo. Each relation target is a red confirm bill, a red info record or the pending invoice
     * itself; targets are resolved to pending invoice ids, which are loaded within the bill's org
     * and checked for issue status. The result is written into exceptionResult as an ErrorType
     * code, fail messages, the collected red records and, on success, the ids of pending invoices
     * to delete.
     */
    private void checkRelationInvoices(final ExceptionBillNo exceptionResult, final DynamicObject originalBill) {
        LOGGER.info(String.format("checkRelationInvoices：%s", originalBill.getString("billno")));
        DynamicObject[] billRelations = BusinessDataServiceHelper.load("sim_bill_inv_relation",
                String.join(",", "tbillid", "ttable",
                        "tbillno"), new QFilter("sbillid", "=", originalBill.getPkValue()).toArray());
        //未关联待开发票
        if (billRelations == null || billRelations.length == 0) {
            // With no linked invoices the bill passes, unless its confirmstate is not "0" and it
            // has a match-bill relation; no invoice ids are recorded in either case.
            if (!"0".equals(originalBill.getString("confirmstate"))
                    && QueryServiceHelper.exists("sim_matchbill_relation",
                    new QFilter("sbillid", "=",
                            originalBill.getPkValue()).toArray())) {
                exceptionResult.setErrorCode(ErrorType.FAIL.getCode());
                exceptionResult.setFailMessageList(Collections.singletonList(
                        String.format(ResManager.loadKDString("单据已关联匹配单，不能回退，单据编号“%s”。", "BillWithdrawImpl_6", "imc-sim-webapi"), originalBill.getString("billno"))));
                return;
            }
            exceptionResult.setErrorCode(ErrorType.SUCCESS.getCode());
            return;
        }

        // Linked invoices with confirmstate "0" always block here; the config fast path in
        // filterOkBillNo has already returned for bills it accepts.
        if ("0".equals(originalBill.getString("confirmstate"))) {
            exceptionResult.setErrorCode(ErrorType.FAIL.getCode());
            exceptionResult.setFailMessageList(Collections.singletonList(
                    String.format(ResManager.loadKDString("单据已关联发票，不能回退，单据编号“%s”。", "BillWithdrawImpl_5", "imc-sim-webapi"), originalBill.getString("billno"))));
            return;
        }

        // Collects every resolved pending invoice id; red2InvoiceIdMap maps a red target id to the
        // pending invoice found for it.
        Set<Object> invoieIdSet = new HashSet<>(billRelations.length);
        //key:billId,value:invoiceId
        Map<Object, Object> red2InvoiceIdMap = new HashMap<>(billRelations.length);
        List<String> tipMessageList = new ArrayList<>(billRelations.length);
        //校验红字确认单是否在有效状态
        for (DynamicObject billRelation : billRelations) {
            Object tBillId = billRelation.get("tbillid");
            //红字信息表、红字确认单关联一个待开发票
            if (red2InvoiceIdMap.containsKey(tBillId)) {
                continue;
            }

            String tTable = billRelation.getString("ttable");
            if ("sim_red_confirm_bill".equals(tTable)) {
                final DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                        String.join(",",
                                "orderno",
                                "uploadstatus",
                                "confirmstatus",
                                "number",
                                "govuuid",
                                "salertaxno",
                                "source",
                                "uploaddate",
                                "originalinvoicecode",
                                "originalinvoiceno",
                                "occupystatus",
                                "applicant",
                                "uploadbatchno",
                                "returnstatus"), new QFilter("id", "=", tBillId).toArray());
                // A target id with no red confirm record is ignored rather than treated as a
                // failure.
                if (redConfirms.length == 0) {
                    continue;
                }
                for (DynamicObject redConfirm : redConfirms) {
                    // A confirm can be rolled back if its upload status is "0" or its confirm
                    // status is in the valid set; upload status "2" replaces this with the
                    // helper's answer.
                    boolean isBack = "0".equals(redConfirm.getString("uploadstatus"))
                            || RedConfirmStatusEnum.validConfirmStatus.contains(redConfirm.getString("confirmstatus"));
                    if ("2".equals(redConfirm.getString("uploadstatus"))) {
                        isBack = RedConfirmBillHelper.isAllowDelFailRedComfrimBill(redConfirm.getPkValue());
                        // The helper answered false, which the message reports as the tax bureau
                        // showing the confirm as entered; the check stops with that single
                        // message.
                        if (!isBack) {
                            tipMessageList.add(ResManager.loadKDString("税局查询红字确认单状态为已录入，已为您更新红字确认单状态，请刷新数据。", "BillWithdrawImpl_7", "imc-sim-webapi"));
                            exceptionResult.setErrorCode(ErrorType.FAIL.getCode());
                            exceptionResult.setFailMessageList(tipMessageList);
                            return;
                        }
                    }
                    // The first confirm that cannot be rolled back ends the whole check with a
                    // message naming its confirm status.
                    if (!isBack) {
                        tipMessageList.add(String.format(ResManager.loadKDString("红字确认单不满足回退条件,确认状态为“%s”。", "BillWithdrawImpl_2", "imc-sim-webapi"), RedConfirmStatusEnum
                                .getBillCodeByDesc(redConfirm.getString("confirmstatus"))));
                        exceptionResult.setErrorCode(ErrorType.FAIL.getCode());
                        exceptionResult.setFailMessageList(tipMessageList);
                        return;
                    }
                    // The set is created lazily; a passing confirm is collected for rollback even
                    // when no pending invoice is found for it.
                    if (exceptionResult.getRedConfirms() == null) {
                        exceptionResult.setRedConfirms(new HashSet<>(redConfirms.length));
                    }
                    exceptionResult.getRedConfirms().add(redConfirm);
                    DynamicObject waitInvoice = RedConfirmBillHelper.getInvoiceFromRedConfirm(redConfirm);
                    if (waitInvoice != null) {
                        red2InvoiceIdMap.put(tBillId, waitInvoice.getPkValue());
                        invoieIdSet.add(waitInvoice.getPkValue());
                    }
                }
            } else if ("sim_red_info".equals(tTable)) {
                final DynamicObject[] redInfos = BusinessDataServiceHelper.load("sim_red_info",
                        String.join(",", "infocode", "org", "infosource"),
                        new QFilter("id", "=", tBillId).toArray());
                if (redInfos.length == 0) {
                    continue;
                }
                for (DynamicObject redInfo : redInfos) {
                    // The pending invoice for a red info is found by its org and info code,
                    // ignoring invoices whose invoicestatus is "6".
                    QFilter qFilter = new QFilter("orgid", "=",
                            DynamicObjectUtil.getDynamicObjectLongValue(redInfo.get("org")))
                            .and("infocode", "=", redInfo.getString("infocode"))
                            .and("invoicestatus", "!=", "6");
                    final DynamicObject waitInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "",
                            qFilter.toArray());
                    // Red infos without such an invoice are not collected, so their source flag is
                    // left unchanged at deletion.
                    if (waitInvoice == null) {
                        continue;
                    }
                    if (exceptionResult.getRedInfos() == null) {
                        exceptionResult.setRedInfos(new HashSet<>(redInfos.length));
                    }
                    exceptionResult.getRedInfos().add(redInfo);
                    red2InvoiceIdMap.put(tBillId, waitInvoice.getPkValue());
                    invoieIdSet.add(waitInvoice.getPkValue());
                }
            } else {
                // For any other target table the target id is itself the pending invoice id.
                invoieIdSet.add(tBillId);
            }
        }

        // Only pending invoices in the bill's own org are loaded, so ids resolved to another org
        // are left out of the check and of deletion.
        QFilter invoiceFilter = new QFilter("orgid", "=", originalBill.getDynamicObject("orgid").getPkValue());
        invoiceFilter.and("id", "in", invoieIdSet);
        //单据关联的待开发票集合
        final DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                WaitInvoiceControl.checkAllEIssueField, invoiceFilter.toArray());
        // When none of the ids load, the bill passes without recording invoice ids.
        if (invoices == null || invoices.length == 0) {
            exceptionResult.setErrorCode(ErrorType.SUCCESS.getCode());
            return;
        }
        int noneCount = 0;
        List<DynamicObject> failInvoices = new ArrayList<>(invoices.length);
        //校验流水号的发票开票状态
        for (DynamicObject invoice : invoices) {
            // Every invoice is checked before failing, so the message list names each invoice
            // whose status is neither unissued nor failed, by its order number.
            String issueStatus = invoice.getString("issuestatus");
            if (!IssueStatusEnum.none.getCode().equals(issueStatus) && !IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                tipMessageList.add(
                        String.format(ResManager.loadKDString("流水号为“%s”发票开票状态不支持回撤，仅支持“未开票”、“开票失败”回撤。", "BillWithdrawImpl_3", "imc-sim-webapi")
                        , invoice.getString("orderno")));
            }
            if (IssueStatusEnum.none.getCode().equals(issueStatus)) {
                noneCount++;
            } else if (IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                failInvoices.add(invoice);
            }
        }

        if (!CollectionUtils.isEmpty(tipMessageList)) {
            exceptionResult.setErrorCode(ErrorType.FAIL.getCode());
            exceptionResult.setFailMessageList(tipMessageList);
            return;
        }

        // When all invoices are unissued, e.g. 3 of 3, the bill passes and all their ids are
        // recorded for deletion without any remote query.
        if (noneCount == invoices.length) {
            exceptionResult.setErrorCode(ErrorType.SUCCESS.getCode());
            exceptionResult.setFailInvoiceIds(Arrays.stream(invoices).map(i -> i.getLong("id")).collect(Collectors.toList()));
            return;
        }

        try {
            // Only the failed invoices are queried for an issued copy; with 2 unissued and 1
            // failed, one invoice is queried.
            final List<JSONObject> issuedInvoiceList = new WaitInvoiceControl().getIssuedInvoiceList(failInvoices.toArray(new DynamicObject[0]));

            if (CollectionUtils.isEmpty(issuedInvoiceList)) {
                LOGGER.info("待开都没有开具成功");
            } else {
                for (JSONObject invoiceJson : issuedInvoiceList) {
                    // For the issue channel value tested here the invoice counts as still being
                    // processed and blocks the withdraw.
                    if ("leqiCombine".equals(invoiceJson.getString("issueChannel"))) {
                        tipMessageList.add(String.format(ResManager.loadKDString("流水号%s在开票业务处理中，无法回撤，请确认是否开票", "BillWithdrawImpl_9", "imc-sim-webapi"), invoiceJson.getString("fplsh")));
                        continue;
                    }

                    String description = invoiceJson.getString("description");
                    // A non-blank description from the query is used as the fail message as it
                    // stands; otherwise the message names the serial, code and number of the
                    // issued invoice.
                    if (StringUtils.isNotBlank(description)) {
                        tipMessageList.add(description);
                        continue;
                    }
                    // 已开发票，不能回退，发票流水号xx，发票代码xx，发票号xx
                    tipMessageList.add(String.format(ResManager.loadKDString("发票流水号%1$s存在已开发票，发票代码%2$s，发票号码%3$s；",
                            "BillWithdrawImpl_4", "imc-sim-webapi"), invoiceJson.getString("fplsh"), invoiceJson.getString("fpdm"), invoiceJson.getString("fphm")));
                }
            }
        } catch (KDBizException e) {
            LOGGER.error("getIssuedInvoiceList异常", e);
            // A KDBizException from the query counts as a failure with its message; other
            // exception types are not caught here and propagate out of filterOkBillNo.
            tipMessageList.add(e.getMessage());
        }
        if (!CollectionUtils.isEmpty(tipMessageList)) {
            exceptionResult.setErrorCode(ErrorType.FAIL.getCode());
            exceptionResult.setFailMessageList(tipMessageList);
            return;
        }
        // No failed invoice has an issued copy, so every loaded invoice, unissued and failed
        // alike, is recorded for deletion.
        exceptionResult.setFailInvoiceIds(Arrays.stream(invoices).map(i -> i.getLong("id")).collect(Collectors.toList()));
        exceptionResult.setErrorCode(ErrorType.SUCCESS.getCode());
    }
}
