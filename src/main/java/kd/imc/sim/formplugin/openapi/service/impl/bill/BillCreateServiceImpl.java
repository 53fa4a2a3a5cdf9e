/*
 * Handles an open-API request to issue invoices for a list of bill numbers held in the bill
 * center. It parses the JSON payload and requires a phone or mail contact. It then loads the
 * matching bill-center records, optionally narrowed by a source-system filter read from
 * configuration, and rejects the request on duplicate records or failed amount checks. Records
 * with no downstream documents are updated and pushed into application bills through the
 * "pushandsave" operation, after which the approval switch decides between starting an external
 * workflow and issuing at once. Already pushed records are checked first and rejected as finished;
 * otherwise they are pushed again when partly invoiced, or passed through the same approval switch
 * or to the message queue through their linked application bills and invoices.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.sys.ExternalApprovalService;
import kd.imc.sim.billcenter.sys.OperaCommonLogicService;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.imc.sim.common.constant.BillCenterSystemEnum;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票申请(服务)
 * @see OpenApiService
 */
public class BillCreateServiceImpl implements OpenApiService {

    /**
     * The logger is the class's only field, so each call works purely on its own locals and on the
     * database.
     */
    private static final Log LOG = LogFactory.getLog(BillCreateServiceImpl.class);

    /**
     * Validation failures come back as fail results rather than exceptions. However,
     * KDBizException thrown by warpInvoiceType or dealCheckBillCenterDataAllInvoiced, and an error
     * from issuing or the approval start for already pushed bills, is not caught here and leaves
     * the method.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {
        // A null request, blank data and an empty billNos list all get the same "empty input"
        // message.
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "BillCreateServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        // The data is read as a JSON object whose keys are billNos, sysSource,
        // buyerRecipientPhone, buyerRecipientMail, invoiceType, buyerBankAndAccount, userId and
        // rejectId.
        JSONObject paramObject = JSONObject.parseObject(requestVo.getData());
        LOG.info("单据开票请求参数:{}", paramObject);
        JSONArray billNos = paramObject.getJSONArray("billNos");
        if (billNos == null || billNos.isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "BillCreateServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        // Each element goes through getString, so a numeric bill number is matched by its text
        // form; a number repeated in the request only repeats a value inside the in-filter.
        List<String> billList = new ArrayList<>(billNos.size());
        for (int i = 0; i < billNos.size(); i++) {
            billList.add(billNos.getString(i));
        }
        // When sysSource is missing, getSystemCodeQFilter returns null and records are matched by
        // bill number alone.
        String systemCode = paramObject.getString("sysSource");
        LOG.info("系统编码:{}, 订单号列表:{}", systemCode, billList.toArray());
        //"邮箱""短信"至少填写一项
        String buyerRecipientPhone = paramObject.getString("buyerRecipientPhone");
        String buyerRecipientMail = paramObject.getString("buyerRecipientMail");
        LOG.info("buyerRecipientPhone:{}, buyerRecipientMail:{}", buyerRecipientPhone, buyerRecipientMail);
        // isEmpty rather than isBlank is used, so a phone value of a single space with no mail
        // still passes this check.
        if(StringUtils.isEmpty(buyerRecipientPhone) && StringUtils.isEmpty(buyerRecipientMail)){
            String errorMsg = ResManager.loadKDString("请填写“邮箱”和“短信”其中一项。","BillCreateServiceImpl_1", "imc-sim-webapi", new Object[0]);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        }
        //1.根据单据编号查询相关的 账单中心数据
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // The query matches any record whose billno is in the list; combined with the optional
        // system filter it can return several records per number.
        QFilter qFilter = new QFilter("billno", "in", billList);
        QFilter qFilter2 = getSystemCodeQFilter(systemCode);
        if(qFilter2 != null){
            qFilter = qFilter.and(qFilter2);
        }
        // At least one record must match. If three numbers are sent and only one matches,
        // processing goes on with that one and the others are not reported.
        DynamicObject[] dynamicObjects = billCenterInvoiceCommonService.getBillCenterData(qFilter);
        if (dynamicObjects.length < 1) {
            String errorMsg = ResManager.loadKDString("未匹配到相关的账单中心数据。", "BillCreateServiceImpl_2", "imc-sim-webapi", new Object[0]);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        }
        //2.校验账单中心的单据编号是否有多笔数据
        String errorMsg = dealCheckBillCenterDataMethod(dynamicObjects);
        if (StringUtils.isNotEmpty(errorMsg)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        }
        //3.判断账单中心是否存在异常数据
        errorMsg = dealCheckBillCenterDataIsException(dynamicObjects);
        if (StringUtils.isNotEmpty(errorMsg)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        }

        //单据是未下推的
        ArrayList<DynamicObject> unPushBillList = new ArrayList<>();

        // Maps each target entity name to the ids found downstream of the pushed records; the ids
        // of every record that has targets are merged into it.
        Map<String, HashSet<Long>> hasPushTargetBillMap = new HashMap<>();

        // Holds the invoice_status values of pushed records only. Whenever the map above is
        // non-empty this set is non-empty as well, because both are filled in the same branch.
        Set<String> invoicedStatusSet = new HashSet<>();

        //4.判单单据是否下推
        for (DynamicObject billCenterObject : dynamicObjects) {
            long billCenterId = billCenterObject.getLong("id");
            String invoiceStatus = billCenterObject.getString("invoice_status");
            // Each record is looked up on its own so it can be sorted into the unpushed list or
            // the pushed map; an empty result means nothing was generated from it.
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("sim_isomerism_bill_data", new Long[]{billCenterId});
            if (targetBills.isEmpty()) {
                //账单中心当前单据未下推
                unPushBillList.add(billCenterObject);
            } else {
                //账单中心当前单据已经下推
                for (Map.Entry<String, HashSet<Long>> targetEntry : targetBills.entrySet()) {
                    hasPushTargetBillMap.computeIfAbsent(targetEntry.getKey(), k -> new HashSet<>()).addAll(targetEntry.getValue());
                }
                invoicedStatusSet.add(invoiceStatus);
            }
        }
        // The pushed records are checked first, so a refused request pushes none of its unpushed records.
        if (!hasPushTargetBillMap.isEmpty()) {
            //判断已下推单据的开票状态中是否不存在状态2
            boolean allInvoiced = dealCheckBillCenterDataAllInvoiced(invoicedStatusSet);
            //判断是否已开启工作流/提前结束
            boolean flag = dealCheckApplyBillIsFinishMethod(hasPushTargetBillMap);
            LOG.info("BillCreateServiceImpl, allInvoiced:{}, flag:{}", allInvoiced, flag);
            // Example: statuses {"1"} and one application bill with validstate "2" gives a
            // rejection, while statuses {"1","2"} always moves on to the partial-invoice check.
            if (allInvoiced && flag) {
                String tipMsg = ResManager.loadKDString("当前账单数据关联的“开票申请单”已经完成开票，请勿重新提交开票。", "BillCreateServiceImpl_9", "imc-sim-webapi", new Object[0]);
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), tipMsg);
            }
        }
        //账单中心当前单据未下推
        if (!unPushBillList.isEmpty()) {
            LOG.info("BillCreateServiceImpl 账单中心未下推:{}", unPushBillList.size());
            //发票种类为02时更新条目
            dealUpdateBillItemOpenInvoiceMethod(unPushBillList.toArray(new DynamicObject[0]), paramObject);

            //处理发票种类-传递code,转码
            String actual_invoiceType = warpInvoiceType(paramObject);
            LOG.info("BillCreateServiceImpl, actual_invoiceType:{}", actual_invoiceType);
            //纸质专票和电子专票需要判断 buyerBankAndAccount买方银行账号是否为空,为空，拦截
            boolean flag = dealCheckPaperSpecialInvoiceData(actual_invoiceType, paramObject);
            if (flag) {
                String tipMsg = ResManager.loadKDString("开具纸质或电子税控专票时，“银行账号”、“地址信息”不能为空。", "BillCreateServiceImpl_3", "imc-sim-webapi", new Object[0]);
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), tipMsg);
            }

            //账单中心未下推，更新账单中心数据
            billCenterInvoiceCommonService.dealUpdateBillInvoiceDataMethod(unPushBillList.toArray(new DynamicObject[0]), paramObject, actual_invoiceType);

            // When every matched record was unpushed, the push result becomes the response. In a
            // mixed request the unpushed records are pushed here as well, and flow goes on to the
            // pushed branch unless the push fails.
            //未下推的继续下推申请单据
            ApiResult unPushResult = dealPushOpenInvoiceMethod(unPushBillList.toArray(new DynamicObject[0]), paramObject, actual_invoiceType);
            if (hasPushTargetBillMap.isEmpty() || !unPushResult.getSuccess()) {
                return unPushResult;
            }
        }
        //处理已下推的账单
        boolean hasPushUnOpened = false;
        if (!hasPushTargetBillMap.isEmpty()) {
            LOG.info("BillCreateServiceImpl 账单中心已下推:{}", hasPushTargetBillMap.size());

            //判断该账单中心的当前单据，是不是已部分开票
            List<DynamicObject> partInvoicedList = dealCheckBillCenterDataPartInvoiced(dynamicObjects);
            LOG.info("BillCreateServiceImpl 账单中心部分下推的订单列表集合:{}", partInvoicedList.size());

            // A failed push result is returned here as the response.
            if (partInvoicedList != null && partInvoicedList.size() > 0) {
                //发票种类为02时更新条目
                dealUpdateBillItemOpenInvoiceMethod(partInvoicedList.toArray(new DynamicObject[0]), paramObject);

                //处理发票种类-传递code,转码
                String actual_invoiceType = warpInvoiceType(paramObject);

                //部分开票的继续下推申请单据
                ApiResult partPushResult = dealPushOpenInvoiceMethod(partInvoicedList.toArray(new DynamicObject[0]), paramObject, actual_invoiceType);
                if (!partPushResult.getSuccess()) {
                    return partPushResult;
                }
            } else {
                //下面根据申请单关联的发票进行开票或提交到MQ
                hasPushUnOpened = true;
            }
        }

        LOG.info("BillCreateServiceImpl, hasPushUnOpened:{}", hasPushUnOpened);
        // This is reached only when pushed records exist and none match the partly invoiced
        // pattern; issuing then starts from the application bills already generated.
        if (hasPushUnOpened) {
            HashSet<Long> hashSet = hasPushTargetBillMap.get("sim_original_bill");
            ArrayList<Long> billDds = new ArrayList<>(hashSet);
            DynamicObject[] originalBillList = BusinessDataServiceHelper.load(billDds.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));

            List<Object> commonBillIds = new ArrayList<>(originalBillList.length);
            for (DynamicObject dynamicObject : originalBillList) {
                commonBillIds.add(dynamicObject.getPkValue());
            }
            // This finds invoices linked to the application bills through the relation table,
            // keyed by the source bill id sbillid.
            DynamicObjectCollection relations = QueryServiceHelper.query(
                    "sim_bill_inv_relation",
                    String.join(",","tbillid","ttable","tbillno"),
                    OrgHelper.getIdFilter(commonBillIds,"sbillid").toArray());

            // With no linked invoice, the application bills go through the same workflow switch
            // used after a push.
            if (relations.isEmpty()) {
                //没有关联发票时，拿申请单进行开票
                dealOpenApprovalWorkFlowMethod(originalBillList);
            } else {
                // The relation's tbillid values are loaded as invoice records.
                DynamicObject[] invoiceDynamicArray = BusinessDataServiceHelper.load(relations.stream().map(r -> r.get("tbillid")).toArray(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
                List<DynamicObject> unIssueList = new ArrayList<>();
                for (DynamicObject dynamicObject : invoiceDynamicArray) {
                    // 发票号码为空的视为未开票
                    if (StringUtils.isEmpty(dynamicObject.getString("invoiceno"))) {
                        unIssueList.add(dynamicObject);
                    }
                }
                IssueInvoiceMqHelper.submitInvoice2MQ(unIssueList.toArray(new DynamicObject[0]));
            }
        }

        // Reached after the pushed-records handling, including the partial path whose push
        // succeeded.
        return ResponseVo.success(ResManager.loadKDString("提交成功", "BillCreateServiceImpl_4", "imc-sim-webapi", new Object[0]));
    }

    /**
     * Builds the source-system part of the query from configuration keyed by sysSource. A blank
     * source yields null, meaning no restriction.
     */
    private QFilter getSystemCodeQFilter(String sysSource){
        if(!StringUtils.isEmpty(sysSource)){
            String config = ImcConfigUtil.getValue("sim_billsysource_mapping",sysSource);
            // The literal config value "NULL" turns off the system filter for this source.
            if("NULL".equals(config)){
                //为"NULL"的无需限定系统编码
                return null;
            }
            if(!StringUtils.isEmpty(config)){
                // Config such as "A,B" gives system_code in [A, B]; entries are not trimmed, so
                // spaces around commas become part of the codes.
                String[] array = config.split(",");
                return new QFilter("system_code","in", array);
            }
            // 如果没有配置，PW做特殊处理
            if ("PW".equalsIgnoreCase(sysSource)) {
                return new QFilter("system_code","in", new String[]{
                        BillCenterSystemEnum.SYSTEM_GALA_GZPW.getCode(),
                        BillCenterSystemEnum.SYSTEM_GALA_ZHPW.getCode(),
                        BillCenterSystemEnum.SYSTEM_NEW_TAX.getCode(),
                        BillCenterSystemEnum.SYSTEM_NEW_GZPWN.getCode(),
                        BillCenterSystemEnum.SYSTEM_NEW_ZHPWN.getCode()});
            }
            // 否则 单系统，就是本身
            return new QFilter("system_code","=", sysSource);
        }
        return null;
    }

    /**
     * 如果账单中心提交后出现异常时，先驳回，再次提交的时候，需要清理之前的驳回数据
     * @param paramObject
     */
    private void dealClearBillCenterRejectMethod(JSONObject paramObject) {
        String wxOpenId = paramObject.getString("userId");
        String rejectId = paramObject.getString("rejectId");
        LOG.info("dealClearBillCenterRejectMethod, wxOpenId:{}, rejectId:{}", wxOpenId, rejectId);
        if (StringUtils.isEmpty(wxOpenId) || StringUtils.isEmpty(rejectId)) {
            return;
        }
        //操作标识
        String opType = BillCenterLogEnum.APPROVAL_RESULT_OP_TYPE.getBillStatus();
        //查询日志单的 标识为驳回
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(rejectId)).and("operate_type", "=", opType);
        // Because the filter is an id equality, at most one log row is loaded and then deleted.
        DynamicObject[] billLogArray = BusinessDataServiceHelper.load("sim_bill_log", "id", qFilter.toArray());
        if (billLogArray == null || billLogArray.length == 0) {
            LOG.error("未加载到相关的驳回记录数据。");
            return;
        }
        List<Long> billLogIdList = new ArrayList<>(billLogArray.length);
        for (DynamicObject billLogObject : billLogArray) {
            billLogIdList.add(billLogObject.getLong("id"));
        }
        LOG.info("dealClearBillCenterRejectMethod, billLogIdList大小:{}", billLogIdList.size());
        /*删除该数据*/
        QFilter billLogFilter = new QFilter("id", "in", billLogIdList);
        DeleteServiceHelper.delete("sim_bill_log", billLogFilter.toArray());
        LOG.info("dealClearBillCenterRejectMethod, 清理驳回数据成功！");
    }

    /**
     * 判断该账单中心的当前单据，是不是已部分开票
     * 条件: 开票状态为2 , 推送状态为0或-1 , 存在条目项的推送状态为-1,并且 可开票标识为1
     * @param dynamicObjects
     * @return 满足条件的单据列表
     */
    private List<DynamicObject> dealCheckBillCenterDataPartInvoiced(DynamicObject[] dynamicObjects) {
        // A record qualifies only when invoice_status is "2", pushstatus is "0" or "-1", and at
        // least one entry row has invoicable_switch "1" with rowpushstatus "-1".
        List<DynamicObject> partInvoicedList = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject billCenterObject : dynamicObjects) {
            boolean isExist = false;
            String billNo = billCenterObject.getString("billno");
            String invoiceStatus = billCenterObject.getString("invoice_status");
            String pushStatus = billCenterObject.getString("pushstatus");
            LOG.info("dealCheckBillCenterDataPartInvoiced, billNo:{}, invoiceStatus:{}, pushStatus:{}", billNo, invoiceStatus, pushStatus);
            //开票状态为2
            if ("2".equals(invoiceStatus)) {
                //推送状态为0或-1
                if ("0".equals(pushStatus) || "-1".equals(pushStatus)) {
                    //条目
                    DynamicObjectCollection itemObjectCollection = billCenterObject.getDynamicObjectCollection("sim_isomerism_item_data");
                    for (DynamicObject itemObject : itemObjectCollection) {
                        //判断条目项中,是否存在推送状态为-1并且 可开票标识为1 的数据
                        String rowpushstatus = itemObject.getString("rowpushstatus");//条目明细行的推送状态
                        String invoicable_switch = itemObject.getString("invoicable_switch");//可开票标识
                        LOG.info("dealCheckBillCenterDataPartInvoiced, rowpushstatus:{}, invoicable_switch:{}", rowpushstatus, invoicable_switch);
                        // The first qualifying row decides; the loop breaks so each record is
                        // added at most once.
                        if ("1".equals(invoicable_switch) && "-1".equals(rowpushstatus)) {
                            isExist = true;
                            break;
                        }
                    }
                }
            }
            //添加到集合当中
            if (isExist) {
                //部分条目项转单据级下推
                partInvoicedList.add(billCenterObject);
            }
        }
        return partInvoicedList;
    }

    /**
     * 校验已下推单据的开票状态
     * 存在开票状态为2的,返回false
     * 否则,返回true
     * 开票状态集合为空时抛出异常
     * @param invoicedStatusSet
     * @return
     */
    private boolean dealCheckBillCenterDataAllInvoiced(Set<String> invoicedStatusSet) {
        // An empty set raises KDBizException; from processer this cannot happen, because the set
        // is filled whenever pushed targets exist.
        if (invoicedStatusSet.isEmpty()) {
            String tipMsg = ResManager.loadKDString("当前账单中心的开票状态为空。", "BillCreateServiceImpl_13", "imc-sim-webapi", new Object[0]);
            throw new KDBizException(tipMsg);
        }
        // Any single status "2" makes the result false; for example {"1","3"} returns true and
        // {"1","2"} returns false.
        for (String invoiceStatus : invoicedStatusSet) {
            if ("2".equals(invoiceStatus)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 发票种类为02时，更新明细条目的开票信息
     *
     * @param billDataCollection
     * @param paramObject
     */
    private void dealUpdateBillItemOpenInvoiceMethod(DynamicObject[] billDataCollection, JSONObject paramObject) {
        //发票种类（小程序 - 01：专票，02：普票）
        String invoiceType = paramObject.getString("invoiceType");

        // The service is created on every call; for invoiceType "01" or anything else but "02" it
        // is not used.
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        if ("02".equals(invoiceType)) {
            billCenterInvoiceCommonService.dealUpdateBillItemOpenInvoiceMethod(billDataCollection);
        }
    }

    /**
     * 判断已下推的申请单中是否存在生效状态为2的单据
     * true , 则不能再次提交
     * false, 可以继续操作
     * @param hasPushTargetBillMap
     * @return
     */
    private boolean dealCheckApplyBillIsFinishMethod(Map<String, HashSet<Long>> hasPushTargetBillMap) {
        //这里获取到账单中心下推的单据,截止到申请单
        HashSet<Long> hashSet = hasPushTargetBillMap.get("sim_original_bill");
        ArrayList<Long> billDds = new ArrayList<>(hashSet);
        DynamicObject[] originalBillList = BusinessDataServiceHelper.load(billDds.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));

        for (DynamicObject dynamicObject : originalBillList) {
            Object pkId = dynamicObject.getPkValue();
            // Each bill is loaded again by its primary key, and validstate is read from that copy;
            // a null result is skipped.
            DynamicObject originalBill = BusinessDataServiceHelper.loadSingle(pkId, "sim_original_bill");
            if (originalBill != null) {
                String billNo = originalBill.getString("billno");
                String validState = originalBill.getString("validstate");
                LOG.info("dealCheckApplyBillIsFinishMethod, billNo:{}, validState:{}, pkId:{}", billNo, validState, pkId);
                // The first bill with validstate "2" ends the scan with true; false means none had
                // that state.
                if ("2".equals(validState)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 校验账单中心是异常数据
     * @param dynamicObjects
     * @return
     */
    private String dealCheckBillCenterDataIsException(DynamicObject[] dynamicObjects) {
        // Returns the message for the first failing record, or null when all pass; null array
        // elements are skipped.
        OperaCommonLogicService operaCommonLogicService = new OperaCommonLogicService();
        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (dynamicObject != null) {
                String systemCode = dynamicObject.getString("system_code");
                // Only records whose system_code the mapping service reports as Opera get the two
                // amount checks; other systems always pass.
                boolean isOpera = billCenterOrgMappingService.dealCheckSystemCodeIsOpera(systemCode);
                if (isOpera) {
                    String billNo = dynamicObject.getString("billno");
                    // The item-versus-payment check runs first, and the folio total comparison
                    // runs only if it passes, so each record reports at most one of the two
                    // messages.
                    boolean flag = operaCommonLogicService.dealCheckItemPaymentAmountMethod(dynamicObject);
                    if (!flag) {
                        String tipMsg = String.format(ResManager.loadKDString("当前订单编号:%1$s，对应的消费项总金额与支付项总金额不相等，不支持自助开票，请联系客服手工开票！",
                                "BillCreateServiceImpl_5", "imc-sim-webapi", new Object[0]), billNo);
                        return tipMsg;
                    }
                    boolean isEqualFlag = operaCommonLogicService.dealComparedAmountIsEqualMethod(dynamicObject);
                    if (!isEqualFlag) {
                        String tipMsg = String.format(ResManager.loadKDString("当前订单编号“%1$s”中FOLIO_NO内明细项总额和支付项总额不等，不支持自助开票，请手工处理开票。",
                                "BillCreateServiceImpl_6", "imc-sim-webapi", new Object[0]), billNo);
                        return tipMsg;
                    }
                }
            }
        }

        return null;
    }

    /**
     * 纸质专票和电子专票逻辑判断:buyerBankAndAccount买方银行账号不能为空
     * true , 银行或账号缺失,需要拦截
     * false ,校验通过
     * @param invoiceType
     * @param paramObject
     * @return
     */
    private boolean dealCheckPaperSpecialInvoiceData(String invoiceType, JSONObject paramObject) {
        // Expects buyerBankAndAccount as "bank,account". Example: "BankX,123" passes, while
        // "BankX", "BankX,", ",123", "NULL,123" and "BankX,NULL" are all blocked.
        if (StringUtils.isNotEmpty(invoiceType) && (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType) || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType))) {
            String buyerBankAndAccount = paramObject.getString("buyerBankAndAccount");//买方银行账号
            LOG.info("dealCheckPaperSpecialInvoiceData, invoiceType:{}, buyerBankAndAccount:{}", invoiceType, buyerBankAndAccount);
            if (StringUtils.isEmpty(buyerBankAndAccount)) {
                return true;
            }
            // String.split drops trailing empty strings, so "," gives an empty array and "BankX,"
            // gives one element; both count as missing data.
            String[] bankAndAccountArray = buyerBankAndAccount.split(",");
            if (bankAndAccountArray == null || bankAndAccountArray.length == 0) {
                return true;
            }
            if (bankAndAccountArray.length == 1) {
                return true;
            }
            // Only the first two parts are checked; "A,B,C" passes and the third part is ignored.
            String buyerbank = bankAndAccountArray[0];
            String buyerbankacc = bankAndAccountArray[1];
            //1.buyerbank为空
            if (StringUtils.isEmpty(buyerbank)) {
                return true;
            }
            if ("NULL".equals(buyerbank)) {
                return true;
            }
            //2.buyerbankacc为空
            if (StringUtils.isEmpty(buyerbankacc)) {
                return true;
            }
            if ("NULL".equals(buyerbankacc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验账单中心的单据编号是否有多笔相同的数据
     * 有重复的,返回错误信息,不能走后续操作
     * 有不重复的,null,进行后续操作
     * @param dynamicObjects
     * @return
     */
    private String dealCheckBillCenterDataMethod(DynamicObject[] dynamicObjects) {
        // Counts records per system_code plus hyphen plus billno key. Two records with system "S1"
        // and bill "B7" give "S1-B7" with count 2 and produce the message for B7.
        Map<String, Integer> billCenterMap = new HashMap<>(dynamicObjects.length);
        Map<String, String> billNoMap = new HashMap<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String systemCode = dynamicObject.getString("system_code");
            String billNo = dynamicObject.getString("billno");
            LOG.info("dealCheckBillCenterDataMethod, systemCode:{}, billNo:{}", systemCode, billNo);
            String key = systemCode + "-" + billNo;
            billNoMap.put(key, billNo);
            // The same bill number under different systems gives different keys and is not treated
            // as a duplicate.
            if (billCenterMap.containsKey(key)) {
                Integer num = billCenterMap.get(key);
                billCenterMap.put(key, num + 1);
            } else {
                billCenterMap.put(key, 1);
            }
        }
        LOG.info("dealCheckBillCenterDataMethod, billCenterMap大小:{}", billCenterMap.size());
        //校验
        for (Map.Entry<String, Integer> entryObject : billCenterMap.entrySet()) {
            String key = entryObject.getKey();
            Integer num = entryObject.getValue();
            if (num != null && num > 1) {
                // The bill number for the message is looked up by the key.
                String billNo = billNoMap.get(key);
                return String.format(ResManager.loadKDString("当前订单号“%1$s”，在账单中心出现多笔相同的数据，不能够提交“开票申请”。", "BillCreateServiceImpl_7", "imc-sim-webapi", new Object[0]), billNo);
            }
        }
        return null;
    }

    /**
     * 处理发票种类-传递code,转码
     * @param paramObject
     * @return
     */
    private String warpInvoiceType(JSONObject paramObject) {
        //发票种类（小程序 - 01：专票，02：普票）
        String invoiceType = paramObject.getString("invoiceType");
        //配置表：发票类型（1：纸质发票，2：电子发票，其他：全电发票）
        String value = ImcConfigUtil.getValue(CacheKeyEnum.SCII_INVOICE_TYPE);
        //发票种类（小程序），发票种类（发票开具）
        if ("01".equals(invoiceType)) {
            // Example: invoiceType "01" with config "2" gives the electronic special code, and
            // with config "3" or empty it gives the all-electronic special code.
            if ("1".equals(value)) {
                //专票-纸质专票
                invoiceType = InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode();
            } else if ("2".equals(value)) {
                //专票-电子票专票
                invoiceType = InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode();
            } else {
                //专票-全电专票
                invoiceType = InvoiceType.ALL_E_SPECIAL.getTypeCode();
            }
        } else if ("02".equals(invoiceType)) {
            if ("1".equals(value)) {
                //普票-纸质普票
                invoiceType = InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode();
            } else if ("2".equals(value)) {
                //普票-电子普票
                invoiceType = InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode();
            } else {
                //普票-全电普票
                invoiceType = InvoiceType.ALL_E_NORMAL.getTypeCode();
            }
        } else {
            // A value that has a base code is returned unchanged, so callers may send a final
            // invoice type code directly instead of "01" or "02".
            boolean codeFlag = StringUtils.isNotEmpty(InvoiceType.getBaseCodeByInvoiceTypeCode(invoiceType));
            if (codeFlag) {
                return invoiceType;
            } else {
                String errorMsg = ResManager.loadKDString("发票种类不合法。", "BillCreateServiceImpl_10", "imc-sim-webapi", new Object[0]);
                throw new KDBizException(errorMsg);
            }
        }
        return invoiceType;
    }

    /**
     * 下推账单并且保存到【开票申请单】的操作
     * 操作中如有异常,直接进行拦截
     *
     * @param dynamicObjects
     * @param paramObject
     * @param actual_invoiceType
     * @return
     */
    private ApiResult dealPushOpenInvoiceMethod(DynamicObject[] dynamicObjects, JSONObject paramObject, String actual_invoiceType) {
        // Every exception inside, including ones from the workflow start and the reject cleanup
        // after the save, is caught and returned as a fail result carrying the exception message.
        try {
            //发票种类（小程序 - 01：专票，02：普票）
            String invoiceType = paramObject.getString("invoiceType");
            LOG.info("dealPushOpenInvoiceMethod, 小程序invoiceType:{}, actual_invoiceType:{}", invoiceType, actual_invoiceType);
            //1.下推操作
            OperationResult operationResult = OperationServiceHelper.executeOperate("pushandsave", "sim_isomerism_bill_data", dynamicObjects, null);

            if (!operationResult.isSuccess()) {
                String message = operationResult.getAllErrorOrValidateInfo().get(0).getMessage();
                String errorMsg;
                // Only the part between the first and second full-width colon is kept. For example
                // "X：Y" gives "Y", while a message without that colon is used whole.
                if (StringUtils.isNotEmpty(message) && message.contains("：")) {
                    errorMsg = message.split("：")[1];
                } else {
                    errorMsg = message;
                }
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
            }
            //2.下推成功后的申请单列表
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // Success ids are cast to Long; a different key type would raise ClassCastException,
            // which the catch below reports.
            Long[] longs = new Long[successPkIds.size()];
            for (int i = 0; i < longs.length; i++) {
                longs[i] = (Long) successPkIds.get(i);
            }

            // The application bills generated by this push are found again through the tracker
            // from the pushed source ids.
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("sim_isomerism_bill_data", longs);

            HashSet<Long> hashSet = targetBills.get("sim_original_bill");
            //申请单
            ArrayList<Long> billDds = new ArrayList<>(hashSet);
            DynamicObject[] originalBillList = BusinessDataServiceHelper.load(billDds.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));

            // For "02" the mapped code is written onto each application bill and saved; for "01"
            // the bills keep whatever the push set.
            if ("02".equals(invoiceType)) {
                for (DynamicObject dynamicObject : originalBillList) {
                    dynamicObject.set("invoicetype", actual_invoiceType);
                }
                //更新发票种类
                ImcSaveServiceHelper.update(originalBillList);
            }

            //判断是否开启工作流、判断是否提前结束
            dealOpenApprovalWorkFlowMethod(originalBillList);

            //单据下推成功后，如果是"驳回"单据过来的,需要清理之前的数据
            dealClearBillCenterRejectMethod(paramObject);
        } catch (Exception e) {
            LOG.error("dealPushOpenInvoiceMethod error", e);
            String errorMsg = e.getMessage();
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("下推“开票申请单”失败，错误内容:%1$s。", "BillCreateServiceImpl_8", "imc-sim-webapi", new Object[0]), errorMsg));
        }
        return ResponseVo.success(ResManager.loadKDString("提交成功", "BillCreateServiceImpl_4", "imc-sim-webapi", new Object[0]));
    }

    /**
     * 判断是否开启工作流、判断是否提前结束
     * @param originalBillList
     */
    private void dealOpenApprovalWorkFlowMethod(DynamicObject[] originalBillList) {
        // A blank switch or any value other than "Y" issues the bills at once; "Y" hands them to
        // an external approval class named in configuration.
        String approval_switch_cfg = ImcConfigUtil.getValue(CacheKeyEnum.APPROVAL_WORK_FLOW_SWITCH.getConfigType(),
                CacheKeyEnum.APPROVAL_WORK_FLOW_SWITCH.getConfigKey());
        if (StringUtils.isBlank(approval_switch_cfg)) {
            //未配置
            IssueInvoiceControlHelper.issueInvoice(originalBillList, Integer.valueOf(1), true, true, "IMAC");
        } else if ("Y".equals(approval_switch_cfg)) {
            //开启
            //设置为审批中，等待审批回调，进行下发操作
            for (DynamicObject originalBillObject : originalBillList) {
                // validstate "0" is saved before the class is looked up, so a missing or failing
                // class leaves the bills in that state while the error is raised.
                originalBillObject.set("validstate", "0");
            }
            ImcSaveServiceHelper.update(originalBillList);

            //根据 实现子类
            String sub_work_flow_class = ImcConfigUtil.getValue(CacheKeyEnum.APPROVAL_WORK_FLOW_CLASS.getConfigType(),
                    CacheKeyEnum.APPROVAL_WORK_FLOW_CLASS.getConfigKey());
            if (StringUtils.isBlank(sub_work_flow_class)) {
                String errorMsg = ResManager.loadKDString("开启工作流失败：未配置相关的实现子类。", "BillCreateServiceImpl_11", "imc-sim-webapi", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            ExternalApprovalService externalApprovalService;
            try {
                // The configured name must be a loadable class with an accessible no-argument
                // constructor; it is called with an empty JSONObject and the bills.
                Class<ExternalApprovalService> clazz = (Class<ExternalApprovalService>) Class.forName(sub_work_flow_class);
                externalApprovalService = clazz.newInstance();
            } catch (Exception e) {
                // Any failure in loading or creating the class is reported with the same
                // "no matching class" message, and the original exception is not attached.
                String errorMsg = ResManager.loadKDString("开启工作流失败：未匹配到相关的实现子类。", "BillCreateServiceImpl_12", "imc-sim-webapi", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            externalApprovalService.dealOpenApprovalWorkFlowMethod(new JSONObject(), originalBillList);
            LOG.info("dealOpenApprovalWorkFlowMethod, 开启流程成功！");
        } else {
            //关闭 自动开票
            IssueInvoiceControlHelper.issueInvoice(originalBillList, Integer.valueOf(1), true, true, "IMAC");
        }
    }
}
