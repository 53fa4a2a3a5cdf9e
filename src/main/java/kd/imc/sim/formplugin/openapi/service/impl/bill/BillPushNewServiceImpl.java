/*
 * Handles a push of invoice application bills sent in the new payload format and turns them into
 * sim_original_bill records. The JSON array is parsed into BillNewVo objects, checked, and
 * converted one by one into legacy BillVo beans so the validation, matching and auto-issue logic
 * inherited from BillPushServiceImpl can be reused. Under a distributed lock, each bill is
 * validated, matched to goods, titles, drawer and invoice type, and built into a DynamicObject;
 * fields that exist only in the new format are copied back through a billNo-keyed map of the
 * original payload objects. New bills are saved and existing ones updated, risk control runs, and
 * then either automatic issuing or a scan link follows. Finally the response is given the stored
 * status of every pushed bill.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiConfig;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceTypeNewEnum;
import kd.imc.bdm.common.dto.AgriculGoodsInfoVo;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDetailNewVo;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillNewVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.EstateSaleCoBuyer;
import kd.imc.bdm.common.dto.EstateSaleInfo;
import kd.imc.bdm.common.dto.OriginInvoiceInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.InvItemConfigHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;
import kd.imc.bdm.common.helper.IssuePolicyHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.ExtHelper;
import kd.imc.sim.common.helper.InvTitleMatchHelper;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.common.helper.OriginalBillValidateHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillValidResultController;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.formplugin.openapi.helper.SimOpenApiHelper;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;
import kd.imc.sim.scan.ImacScanService;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Overrides only the request entry point of BillPushServiceImpl. Helpers called without a
 * qualifier, such as warpOrgId, goodsMapping, warpDataByAutoInvoice and executeAutoIssueInvoice,
 * are not declared here and so come from that parent class.
 */
public class BillPushNewServiceImpl extends BillPushServiceImpl {
    private static final Log LOGGER = LogFactory.getLog(BillPushNewServiceImpl.class);

    /**
     * A payload that cannot be parsed is answered at once with the ERROR code, before any lock is
     * taken. Every other outcome, failures included, passes through resultWithBillStatus, which
     * can still add bill statuses to the result.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {
        List<BillNewVo> billNewVos;

        try {
            // A null or empty result is not rejected here; the first check in getApiResult turns
            // it into the BILL_PUSH_NO_DATA failure.
            billNewVos = JSON.parseArray(requestVo.getData(), BillNewVo.class);
        } catch (Exception e) {
            LOGGER.error("开票申请单推送异常Exception ", e);
            String errorMsg = String.format(ResManager.loadKDString("接收的数据转换异常:%s",
                            "BillPushServiceImpl_46", "imc-sim-webapi"),
                    e.getMessage());
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        }
        ApiResult apiResult = getApiResult(requestVo, billNewVos);
        return resultWithBillStatus(apiResult, billNewVos);
    }

    /**
     * Runs in fixed stages: payload checks, conversion, a per-bill check loop, goods and title
     * matching, a build loop that creates or updates records, saving, risk control, and then auto
     * issue or scan. Any early return in the first two loops ends the whole batch before anything
     * is saved. Caught exceptions become an ERROR-code failure carrying the message.
     */
    private ApiResult getApiResult(RequestVo requestVo, List<BillNewVo> billNewVos) {
        // Stays null until the lock is created, so the finally block releases nothing when the
        // method returns before that point.
        DLock lock = null;
        // Used only to log how long the checks and goods matching took.
        long startTime = System.currentTimeMillis();
        String errorMsg;
        try {
            if (CollectionUtils.isEmpty(billNewVos)) {
                return ResponseVo.fail(
                        ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(),
                        ResManager.loadKDString("单据数据未传入", "BillPushServiceImpl_0",
                                "imc-sim-webapi"));
            }

            LOGGER.info("BillPushNewServiceImpl, 接收到订单数量:{}", billNewVos.size());

            // 校验报文基础信息
            ApiResult errorResult = OriginalBillValidateHelper.dealValidateBillNewVoMethod(billNewVos);
            if (errorResult != null) {
                return errorResult;
            }

            // The configured batch limit is also placed in the failure text, so the caller can see
            // the current maximum.
            if(!ApiConfig.checkDisposeLimit(billNewVos.size())){
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_EXCEED_BATCH_LIMIT.getCode(),
                        String.format(ResManager.loadKDString("单批次推送超过超过处理最大值，当前最大值“%s”。如需调整请，前往发票云开票设置页面进行配置。", "BillPushServiceImpl_1", "imc-sim-webapi"), ApiConfig.getDisposeLimit()));
            }

            //报文格式转换为老格式
            List<BillVo> bills = new ArrayList<>(billNewVos.size());
            // BeanUtils failures inside the conversion propagate as checked exceptions and end in
            // the generic catch with the retry message.
            dealConvertBillVoMethod(bills, billNewVos);

            //按billNo分组BillNewVo
            Map<String, BillNewVo> billNewVoMap = new HashMap<>(billNewVos.size());
            // Keeps the new-format object for each bill number so dealSetFieldValueMethod can
            // reach fields BillVo does not carry. If two bills share a number, the later one
            // replaces the earlier one in the map.
            dealGroupBillNewVoMethod(billNewVoMap, billNewVos);

            // Read from the first bill after conversion to legacy codes (a new-format 3 becomes
            // 1). It is later passed to executeAutoIssueInvoice as the merge rule for the whole
            // batch.
            int mergeRule = bills.get(0).getAutoMerge();
            DynamicObject sellerInvoiceSetting = null;
            // Filled by warpDataByAutoInvoice with bill identifiers, then emptied of nulls and of
            // risk-flagged keys before auto issue and merge run.
            Set<Object> autoInvoice = new HashSet<>(bills.size());
            Set<Object> autoMerge = new HashSet<>(bills.size());
            // Gets a number only after a bill has been fully built, so each later bill's
            // validBillCommon sees the numbers already accepted in this batch. It is still empty
            // when goodsMapping receives it.
            Set<String> billNos = new HashSet<>(bills.size());
            //数据更新list
            ArrayList<DynamicObject> updateList = Lists.newArrayList();
            //数据保存list
            ArrayList<DynamicObject> saveList = Lists.newArrayList();
            //更新单号list
            ArrayList<String> updateNo = Lists.newArrayList();
            // 已推送的单号
            ArrayList<String> alreadyPushNo = Lists.newArrayList();
            //推送的商品信息数据
            Map<String, DynamicObject> pushGoodsInfoData = Maps.newHashMapWithExpectedSize(bills.size());
            // The first bill stands for the whole batch wherever one value is needed: the lock
            // key, the org for title, goods, invoice-type and drawer settings, and the
            // goods-loading condition.
            BillVo billVo = bills.get(0);
            if (StringUtils.isEmpty(billVo.getBillNo()))
                return ResponseVo.fail(ApiErrCodeEnum.FIND_ORDER_NO.getCode(), ApiErrCodeEnum.FIND_ORDER_NO.getMsg());
            //校验过权限的组织，避免重复校验
            Set<Long> hasPermOrgs = new HashSet<>(bills.size());
            // The key joins the seller tax number and the first bill number. A second request with
            // the same first bill waits up to 1000 ms and is then refused with BILL_HANDLER_ING.
            lock = DLock.create("BILL_PUSH_" + billVo.getSellerTaxpayerId() + billVo.getBillNo());
            if (!lock.tryLock(1000L))
                return ResponseVo.fail(ApiErrCodeEnum.BILL_HANDLER_ING.getCode(), ApiErrCodeEnum.BILL_HANDLER_ING.getMsg());
            for (BillVo bill : bills) {
                // Removes every space and upper-cases the buyer tax number before the length
                // check. For example, " 91 110abc" becomes "91110ABC". A null buyer tax number or
                // buyer name throws here and ends in the generic catch.
                bill.setBuyerTaxpayerId(bill.getBuyerTaxpayerId().replaceAll(" ", "").toUpperCase());
                //防止购方名称左右两侧有多余的空格，导致购方名称差异判断报错
                bill.setBuyerName(bill.getBuyerName().trim());
                // The limit is checked on the normalised value, so spaces in the payload do not
                // count toward the 20 characters.
                if (bill.getBuyerTaxpayerId().length() > 20) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getMsg());
                }

                // 校验购销方是否传入空格和特殊符号
                errorResult = OriginalBillValidateHelper.dealValidateBuyerSellerInfo(bill);
                if (errorResult != null) {
                    return errorResult;
                }

                if (bill.getBillDetail() == null)
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_ITEM_DATA.getCode(), ResManager.loadKDString("传入明细为空或明细格式不是billDetail。", "BillPushServiceImpl_2", "imc-sim-webapi"));
                if (!ApiConfig.checkDetailLimit(bill.getBillDetail().size()))
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_DETAIL_LIMIT.getCode(), String.format(ResManager.loadKDString("单据编号“%1s”明细推送超过处理最大值，当前最大值为“%2$s”。如需调整请，请前往发票云开票设置页面进行配置。", "BillPushServiceImpl_3", "imc-sim-webapi"),
                            bill.getBillNo(), ApiConfig.getDetailLimit()));

                // Must run before the permission check, because everything after it reads
                // bill.getOrgId().
                warpOrgId(bill, requestVo.getBusinessSystemCode());

                try {
                    // Each org is checked at most once per request, and only when its
                    // billpush_check_perm parameter is on. A refused permission surfaces as a
                    // KDBizException and is returned with code 19999.
                    if (!hasPermOrgs.contains(bill.getOrgId()) && SystemParameterHelper.getSimParameterBoolean(bill.getOrgId(), "billpush_check_perm")) {
                        PermissionHelper.checkPermission("sim", "sim_original_bill", bill.getOrgId(), ImcPermItemEnum.ITEM_NEW);
                    }
                } catch (KDBizException e) {
                    return ResponseVo.fail("19999", e.getMessage());
                }
                // Recorded even when the parameter is off, which also spares later bills of the
                // same org the parameter lookup.
                hasPermOrgs.add(bill.getOrgId());

                String sellerTaxNo = bill.getSellerTaxpayerId();
                String invoiceType = bill.getInvoiceType();

                //判断开票类型是否需要设置为电子普票
                if (AllEleAuthHelper.elePaperSetValue(sellerTaxNo, invoiceType)) {
                    bill.setIsElePaper("1");
                }

                //1.单据合法性校验
                ApiResult apiResult = BillValidResultController.handleValidResult(bill);
                if (!apiResult.getSuccess()) {
                    return apiResult;
                }

                String msg = ResManager.loadKDString("“开票申请单”推送成功。", "BillValidResultController_3", "imc-sim-service");
                // The match is on the translated text from BillValidResultController_3, so it only
                // works while that resource stays identical.
                if (msg.equals(apiResult.getMessage())) {
                    alreadyPushNo.add(bill.getBillNo());
                }
                if (apiResult.getData() != null && kd.bos.dataentity.utils.StringUtils.isNotBlank(apiResult.getData())) {
                    DynamicObject billDB = (DynamicObject) apiResult.getData();
                    // Records whose validstate is "2" are treated as already pushed and skipped.
                    // All other stored records are updated in place instead of inserted.
                    if (!"2".equals(billDB.getString("validstate"))) {
                        updateList.add(billDB);
                        updateNo.add(bill.getBillNo());
                    } else {
                        alreadyPushNo.add(bill.getBillNo());
                    }
                }

                // A non-null result is a failure and stops the batch before anything is saved.
                ApiResult buyerCheckResult = checkBlueBuyerInfo(bill);
                if (buyerCheckResult != null) {
                    return buyerCheckResult;
                }
            }

            //2.匹配商品信息
            try {
                //获取当前组织开启的开票点映射开关状态
                DynamicObject titleSetting = InvTitleSettingHelper.getInvTitleSetting(billVo.getOrgId());
                // The mapping switch counts as off when the org has no title setting at all.
                boolean isOpen = titleSetting != null && titleSetting.getBoolean(InvTitleSettingHelper.InvTitleMappingEnum.TIT_MAPP_BILL_PUSH.getCode());
                //主体信息直接赋值到特殊字段中
                InvTitleMatchHelper.setAsstactInfo(bills, isOpen, titleSetting);
                //主体信息匹配
                InvTitleMatchHelper.matchInvTitle(bills, isOpen, titleSetting);
                // 通过销方纳税人识别号设置销方信息
                BillValidaterHelper.setSaleInfoByTaxNo(bills);
                //按通用标识选择商品信息的加载方式
                if (billVo.getCondition()) {
                    MaterialToGoodsInfoHelp.instanceMaterialInfoUtilByBillList(bills, bills.get(0).getOrgId(), false);
                } else {
                    boolean isLoad = MaterialToGoodsInfoHelp.getLoadTag(bills);
                    if (isLoad)
                        pushGoodsInfoData = MaterialToGoodsInfoHelp.loadPushGoodsInfoData(bills.get(0).getOrgId(), bills);
                }
                Map<String, Object> invItemConfig = InvItemConfigHelper.getInvItemConfig(bills.get(0).getOrgId());
                //开票申请单商品映射
                goodsMapping(bills, billNos, pushGoodsInfoData, billVo.getCondition(), bills.get(0).getOrgId(), invItemConfig);

                // 未填写优惠政策标识时默认为0
                bills.stream().flatMap(v -> v.getBillDetail().stream()).forEach(bd -> {
                    if (kd.bos.dataentity.utils.StringUtils.isBlank(bd.getPrivilegeFlag()))
                        bd.setPrivilegeFlag(Integer.valueOf("0"));
                });
            } finally {
                // In a finally block, so whatever MaterialInfoUtil holds is cleared even when
                // matching throws.
                MaterialInfoUtil.clear();
            }
            //3.生成原始单据信息
            //先去保存单据和明细
            long goodsMatchTime = System.currentTimeMillis();
            LOGGER.info("goodsMatchTime " + (goodsMatchTime - startTime));
            //序列号
            int serialNo = 1000;
            //单批次
            String batchNumber = "100_" + UUID.getBatchNumber() + '_';

            // Set to true as soon as any bill has source 5 or 7. The whole batch then follows the
            // scan-link branch instead of auto issue.
            boolean billFromScan = false;

            //单据匹配器
            BillMatchHelper billMatchHelper = new BillMatchHelper();
            // Only rules with sourcetype "0" are loaded, ordered by ascending priority and then
            // descending ctrlstrategy. That order is what matchInvoiceType receives.
            QFilter qFilter = ImcBaseDataHelper.getInvoiceTypeManage(billVo.getOrgId()).and("sourcetype", "=", "0");
            DynamicObject[] invoiceTypeManage = BusinessDataServiceHelper.load("bdm_invoicetype_manage",
                    String.join(",", "filter_tag", "invoicetype"), qFilter.toArray(),
                    String.format("%s asc, %s desc", "priority", "ctrlstrategy"));
            // 开票人 匹配
            DynamicObject[] drawerStrategyArr = DrawerStrategyHelper.queryDrawerStrategyByOrg(billVo.getOrgId());
            // 默认开票人策略
            DynamicObject defaultDrawerStrategy = BusinessDataServiceHelper.newDynamicObject("bdm_drawer_strategy");
            // This fallback strategy goes to matchDrawer together with the org's own strategies.
            defaultDrawerStrategy.set("drawerstrategy", "1,1,1");
            // 用于缓存红字信息校验结果
            HashMap<String, String> infoCodeMap = Maps.newHashMapWithExpectedSize(bills.size());

            for (BillVo bill : bills) {
                // Bills marked as already pushed in the first loop are neither rebuilt nor saved
                // again.
                if (alreadyPushNo.contains(bill.getBillNo())) {
                    continue;
                }

                // 设置原始购方名称  中间表信息
                bill.setOriBuyerName(bill.getBuyerName());
                bill.setOriBuyerAddr(bill.getBuyerAddressAndTel());
                bill.setOriBuyerBank(bill.getBuyerBankAndAccount());
                // 设置三方系统推送单据
                bill.setSystemSource(requestVo.getBusinessSystemCode());
                // 接口推送标识为true
                bill.setFromBillPush(true);
                // A blank source defaults to "2". Sources "5" and "7" switch automatic invoicing
                // off and move the batch to the scan branch.
                if (StringUtils.isBlank(bill.getBillSource())) {
                    bill.setBillSource("2");
                } else if ("5".equals(bill.getBillSource()) || "7".equals(bill.getBillSource())) {
                    // 不自动开票
                    bill.setAutoInvoice(0);
                    billFromScan = true;
                }

                /**
                 * 生成原始单据表
                 */
                saveOriginalItemData(bill);

                // Existing records only have their auto-invoice and merge ids collected; the
                // build, validation and save steps below are skipped. Unlike the insert path, the
                // result of warpDataByAutoInvoice is ignored here.
                if (updateNo.contains(bill.getBillNo())) {
                    // 原始单据已经存在，更新
                    for (DynamicObject dynamicObject : updateList) {
                        if (dynamicObject.getString("billno").equals(bill.getBillNo())) {
                            warpDataByAutoInvoice(autoInvoice, autoMerge, bill, dynamicObject);
                        }
                    }
                    continue;
                }
                // Every bill's seller tax number must match an enterprise base record, or the
                // batch fails with BILL_PUSH_TAXPAYERID_ERROR.
                DynamicObject enterpriseBaseInfoDynamicObject = BusinessDataServiceHelper.loadSingle(
                        "bdm_enterprise_baseinfo",
                        PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_baseinfo"),
                        new QFilter("number", "=", bill.getSellerTaxpayerId()).toArray()
                );
                if (null == enterpriseBaseInfoDynamicObject) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号“%1$s”销方纳税人识别号“%2$s”未在平台维护，请检查。", "BillPushServiceImpl_4", "imc-sim-webapi"),
                                    bill.getBillNo(), bill.getSellerTaxpayerId()));
                }
                // Kept so the pushed drawer can be restored when neither the account lookup nor
                // strategy matching yields one.
                String originalDrawer = bill.getDrawer();
                // A temporary record used only for drawer, payee and reviewer matching. The stored
                // record is built again from the bean further down, after validation has changed
                // it.
                DynamicObject originalBill = DynamicObjectUtil.bean2DynamicObject(bill,
                        BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));

                boolean isEtaxInvoice = InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) ||
                        "1".equals(bill.getIsElePaper());

                //开票人账号不为空、电子发票且非拢泉渠道时，开票人取账号配置
                if (StringUtils.isNotBlank(bill.getAccount()) && isEtaxInvoice && !EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId())) {
                    bill.setDrawer(AllEleAuthHelper.getDrawerByAccount(bill.getSellerTaxpayerId(), bill.getAccount()));
                } else {
                    // 按开票人策略匹配开票人
                    billMatchHelper.matchDrawer(originalBill, drawerStrategyArr, defaultDrawerStrategy);

                    bill.setDrawer(originalBill.getString("drawer"));
                }
                // 更新收款人
                bill.setPayee(originalBill.getString("payee"));
                // 更新复核人
                bill.setReviewer(originalBill.getString("reviewer"));
                if (StringUtils.isBlank(bill.getDrawer())) {
                    LOGGER.info("drawerMatchNobody" + "未匹配到开票人用接口推入的开票人");
                    bill.setDrawer(originalDrawer);
                }
                // 开票类型匹配
                billMatchHelper.matchInvoiceType(bill, invoiceTypeManage);
                // Legacy merge codes 1, 2 and 3 all mean merging. The same combined flag fills
                // both fields of BillCheckProcessDto and is passed again to validAllESpecial.
                boolean autoMergeFlag = bill.getAutoMerge() == 1 || bill.getAutoMerge() == 2 || bill.getAutoMerge() == 3;
                boolean autoMergeOrAutoIssue = autoMergeFlag || bill.getAutoInvoice() == 1;

                BillCheckProcessDto process = new BillCheckProcessDto(autoMergeOrAutoIssue, autoMergeOrAutoIssue);
                //单据通用校验
                ApiResult validResult = BillValidaterHelper.validBillCommon(bill, billNos, ValidTypeEnum.BILL, true, process);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                validResult = BillValidaterHelper.validAllEDeduction(bill, ValidTypeEnum.BILL);
                if (!validResult.getSuccess()) {
                    return validResult;
                }

                BillValidaterHelper.validSpecialType(bill);
                BillValidaterHelper.checkReductionTaxType(bill);

                //判断必填校验
                validResult = BillValidaterHelper.validBillBuyer(bill, ValidTypeEnum.BILL);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                validResult = BillValidaterHelper.validBillSeller(bill, enterpriseBaseInfoDynamicObject, sellerInvoiceSetting, ValidTypeEnum.BILL);
                if (!validResult.getSuccess()) {
                    return validResult;
                }

                validResult = BillValidaterHelper.validBillDetailEntrance(bill, ValidTypeEnum.BILL);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                // A non-zero deduction must not exceed the total in absolute value: a total of 100
                // with a deduction of 120 fails. Among lines whose lineProperty is not 1, either
                // every line carries a deduction or none does, so a 5 on one line and 0 on another
                // also fails.
                if (bill.getDeduction().compareTo(BigDecimal.ZERO) != 0) {
                    if (bill.getTotalAmount().abs().compareTo(bill.getDeduction().abs()) < 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%s]差额大于发票金额", "BillPushServiceImpl_5", "imc-sim-webapi"),
                                        bill.getBillNo()));
                    }
                    List<BillDetailVo> details = bill.getBillDetail().stream().filter(v -> Integer.parseInt("1") != v.getLineProperty()).collect(Collectors.toList());
                    if (details.stream().anyMatch(v -> MathUtils.isNullOrZero(v.getDeduction())) && details.stream().anyMatch(v -> !MathUtils.isNullOrZero(v.getDeduction()))) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号“%s”多行明细扣除额时，应每行都填写“扣除额”。", "BillPushServiceImpl_6", "imc-sim-webapi"),
                                        bill.getBillNo()));
                    }
                }

                // A zero total counts as a positive bill (1). Only totals below zero become -1,
                // and that value later selects the red-invoice branch.
                if (bill.getTotalAmount().compareTo(BigDecimal.ZERO) >= 0) {
                    bill.setBillProperty(1);
                } else {
                    bill.setBillProperty(-1);
                }

                //处理单据折扣
                processBillAllDiscount(bill);

                // The bill-level tax rate is the rate of the first detail line after discount
                // processing. A blank special type defaults to "00" so the switch below always has
                // a value.
                bill.setTaxRate(bill.getBillDetail().get(0).getTaxRate());
                if (StringUtils.isBlank(bill.getSpecialType())) {
                    bill.setSpecialType("00");
                }

                validResult = BillValidaterHelper.validAllESpecial(bill, autoMergeOrAutoIssue);
                if (!validResult.getSuccess()) {
                    return validResult;
                }

                // Built again so every change made to the bean since the first conversion is
                // carried over. The itemcount set here is later replaced by the payload's total
                // rows in dealOriginalBillInfo.
                DynamicObject dynamicBill = DynamicObjectUtil.bean2DynamicObject(bill,
                        BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
                dynamicBill.set("itemcount", dynamicBill.getDynamicObjectCollection("sim_original_bill_item").size());
                //3. 数据组装
                new BillPushServiceImpl().setBillPk(bill, dynamicBill);

                setExtJsonData(bill, dynamicBill);
                // E03 and E06 copy the building or lease info onto the record. E05 clears the
                // co-buyers and sets the flag to "0" when no flag was given;
                // dealOriginalEstateSaleInfo may later set the flag and add co-buyers again. E07
                // checks the raw request data before setting period dates.
                switch (dynamicBill.getString("specialtype")) {
                    case "E03":
                        DynamicObjectUtil.bean2DynamicObject(bill.getBuildInfo(), dynamicBill);
                        break;
                    case "E05":
                        if (StringUtils.isEmpty(dynamicBill.getString("cobuyerflag"))) {
                            dynamicBill.getDynamicObjectCollection("cobuyers").clear();
                            dynamicBill.set("cobuyerflag", "0");
                        }
                        break;
                    case "E06":
                        DynamicObjectUtil.bean2DynamicObject(bill.getEstateLeaseInfo(), dynamicBill);
                        break;
                    case "E07":
                        BillValidaterHelper.dealCheckVessalShipPeriodMethod(requestVo.getInterfaceCode(), requestVo.getData());
                        BillValidaterHelper.dealSetPeriodDateMethod(dynamicBill);
                        break;
                    default:
                        break;
                }
                //设置特殊明细行序号并清理特殊明细
                new SimOpenApiHelper().setSpecialItemsSeqAndClearSpecialItems(dynamicBill);

                //校验日期格式
                ApiResult errorResult1 = checkBillDate(bill, dynamicBill);
                if (errorResult1 != null) {
                    return errorResult1;
                }

                // 红字确认单或红字信息表名称，用于提示
                String redConfirmName = ResManager.loadKDString("红字确认单", "BillPushNewServiceImpl_1", "imc-sim-webapi");
                String redInfoName = ResManager.loadKDString("红字信息表", "BillPushNewServiceImpl_2", "imc-sim-webapi");
                // Chooses the "red information form" label unless the invoice type is an etc
                // invoice or the bill is marked ele-paper; then the "red confirmation" label is
                // used. The label only shapes messages from checkInfoCode.
                String billName = !InvoiceUtils.isEtcInvoice(bill.getInvoiceType()) && !AllEleAuthHelper.isElePaper(bill.getIsElePaper()) ? redInfoName : redConfirmName;

                //处理新的红字信息码
                setRedConfirmBillNumber(bill);

                // For all-electronic invoices with a matching record, the blue invoice fields,
                // buyer/seller side and red reason come from that record. A pushed blue number
                // that differs is thrown as a KDBizException, and its message becomes the
                // response.
                DynamicObject redInfoOrRedConfirmBill = RedInfoHelper.checkInfoCode(bill, bill.getOrgId(), infoCodeMap, billName);
                // 更新原始单据   红字确认单推送处理
                if (null != redInfoOrRedConfirmBill && InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
                    dynamicBill.set("salerorbuyer", getSalerOrBuyer(redInfoOrRedConfirmBill));
                    String originalinvoiceno = redInfoOrRedConfirmBill.getString("originalinvoiceno");
                    // 输入了待冲红号码 但是与红字确认单中的不一致
                    if (StringUtils.isNotBlank(bill.getBlueinvoiceNo())
                            && !originalinvoiceno.equals(bill.getBlueinvoiceNo())) {
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("“%1$s”的待红冲发票号码与红字信息表“%2$s”的待红冲发票号码不一致，请检查。",
                                        "BillPushServiceImpl_7", "imc-sim-webapi"), bill.getBillNo(), bill.getInfoCode()));
                    }
                    dynamicBill.set("blueinvoiceno", originalinvoiceno);
                    dynamicBill.set("originalissuetime", redInfoOrRedConfirmBill.get("originalissuetime"));
                    dynamicBill.set("blueinvoicetype", redInfoOrRedConfirmBill.getString("originalinvoicetype"));
                    String redReason = redInfoOrRedConfirmBill.getString("redreason");
                    dynamicBill.set("redreason", RedConfirmBillRedReasonEnum.getBillCodeByCode(redReason));
                    dynamicBill.set("infocode", bill.getInfoCode());
                    ExtHelper.addExtFieldBillToRedConfirm(dynamicBill, redInfoOrRedConfirmBill, true);

                    // 负数单据时设置待红冲发票代码、号码
                } else if (bill.getBillProperty() == Integer.parseInt("-1")) {
                    dynamicBill.set("blueinvoicecode", bill.getBlueinvoiceCode());
                    dynamicBill.set("blueinvoiceno", bill.getBlueinvoiceNo());
                    // 全电发票有待红冲号码时，补默认的销购方标识和红冲原因
                    if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType())
                            && kd.bos.dataentity.utils.StringUtils.isNotBlank(bill.getBlueinvoiceNo())) {
                        if (kd.bos.dataentity.utils.StringUtils.isBlank(dynamicBill.getString("salerorbuyer"))) {
                            dynamicBill.set("salerorbuyer", "0");
                        }
                        if (kd.bos.dataentity.utils.StringUtils.isBlank(dynamicBill.getString("redreason"))) {
                            dynamicBill.set("redreason", RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode());
                        }
                    }
                }
                // 通过待红冲发票代码、号码查询发票表，补全蓝票信息
                String blueInvoiceCode = StringUtils.trimToEmpty(dynamicBill.getString("blueinvoicecode"));
                String blueInvoiceNo = StringUtils.trimToEmpty(dynamicBill.getString("blueinvoiceno"));
                if (StringUtils.isNotEmpty(blueInvoiceNo)) {
                    QFilter blueInvoiceFilter = InvoiceUtils.getInvoiceFilter(blueInvoiceCode, blueInvoiceNo);

                    DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "invoicetype,issuetime,buyeraddr,buyerbank,buyername,buyertaxno",
                            blueInvoiceFilter.toArray());
                    if (invoice != null) {
                        if (kd.bos.dataentity.utils.StringUtils.isBlank(dynamicBill.get("blueinvoicetype"))) {
                            dynamicBill.set("blueinvoicetype", invoice.get("invoicetype"));
                        }
                        if (kd.bos.dataentity.utils.StringUtils.isBlank(dynamicBill.get("originalissuetime"))) {
                            dynamicBill.set("originalissuetime", invoice.get("issuetime"));
                        }
                        if (kd.bos.dataentity.utils.StringUtils.isBlank(dynamicBill.get("buyeraddr"))) {
                            dynamicBill.set("buyeraddr", invoice.get("buyeraddr"));
                        }
                        if (kd.bos.dataentity.utils.StringUtils.isBlank(dynamicBill.get("buyerbank"))) {
                            dynamicBill.set("buyerbank", invoice.get("buyerbank"));
                        }
                    }
                }
                // Drops the cached repeat-push id for this bill number before setOldPk looks for
                // an existing record.
                CacheHelper.remove("sim_repeat_push_bill_id_" + bill.getBillNo());
                // 如果旧单存在 则更新旧单
                BillValidResultController.setOldPk(dynamicBill);
                IssuePolicyHelper.setBizControl(bill.getIssueBizType(), dynamicBill);

                // Adds this bill's ids to the auto-invoice and auto-merge sets. A non-null result
                // aborts the batch before anything is saved.
                errorResult1 = warpDataByAutoInvoice(autoInvoice, autoMerge, bill, dynamicBill);
                if (errorResult1 != null) {
                    return errorResult1;
                }

                dynamicBill.set("createdate", new Date());
                dynamicBill.set("originbillseq", batchNumber + serialNo);
                // A new bill starts with its whole invoice amount and tax still open.
                dynamicBill.set("surplusamount", dynamicBill.get("invoiceamount"));
                dynamicBill.set("surplustax", dynamicBill.get("totaltax"));
                // This status and the systemsource set earlier are provisional:
                // dealSetFieldValueMethod runs last and overwrites billstatus, itemcount and
                // systemsource from the new-format payload.
                dynamicBill.set("billstatus", BillHelper.getBillStatusByTableName("sim_original_bill", "2", bill.getOrgId().longValue(), dynamicBill));
                dynamicBill.set("comprehensivestatus", BillHelper.getComprehensiveStatusByBillStatus(dynamicBill.getString("billstatus")));
                dynamicBill.set("billsourcetype", "A");
                dynamicBill.set("showbuyerbank", getShowBank(bill.getOrgId(), bill.getShowBuyerBank(), "showbuyerbank"));
                dynamicBill.set("showsalerbank", getShowBank(bill.getOrgId(), bill.getShowSalerBank(), "showsalerbank"));
                dynamicBill.set("showbuyeraddresstel", getShowAddrTel(bill.getOrgId(), bill.getShowBuyerAddressTel(), "showbuyeraddresstel"));
                dynamicBill.set("showsaleraddresstel", getShowAddrTel(bill.getOrgId(), bill.getShowSalerAddressTel(), "showsaleraddresstel"));
                String productType = dynamicBill.getString("producttype");
                if (StringUtils.isBlank(productType)) {
                    dynamicBill.set("producttype", "1");
                }
                setMatchStatus(dynamicBill);
                setCreator(bill, dynamicBill);
                IssueInvoiceService.updateTaxOrg(dynamicBill);

                //设置接口推送单据字段值
                dealSetFieldValueMethod(dynamicBill, billNewVoMap, requestVo.getBusinessSystemCode());

                saveList.add(dynamicBill);
                billNos.add(bill.getBillNo());
            }
            // Removes null ids so that only real ids reach auto issue.
            autoInvoice.removeIf(Objects::isNull);
            autoMerge.removeIf(Objects::isNull);
            BotpHelper.dealPushArFields(saveList.toArray(new DynamicObject[0]));
            if (CollectionUtils.isNotEmpty(saveList)) {
                // 匹配单据信息
                billMatchHelper.matchAll(saveList, "0");
                ImcSaveServiceHelper.save(saveList);
            }

            // 存在更新数据集...
            if (CollectionUtils.isNotEmpty(updateList)) {
                ImcSaveServiceHelper.update(updateList);
            }

            Set<String> dataBizKeySet = null;
            JSONObject dataBizJson = null;
            // 风险控制校验
            try {
                ArrayList<DynamicObject> dataList = new ArrayList<>(saveList);
                dataList.addAll(updateList);
                JSONObject riskResult = BillRiskControlService.riskControl(dataList,
                        "sim_original_bill", RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE);
                dataBizJson = riskResult.getJSONObject("DATA_BIZ_NO_MAP");
                dataBizKeySet = (Set<String>) riskResult.get("DATA_BIZ_KEY_ARR");
            } catch (Exception e) {
                LOGGER.error("riskControlException", e);
            }

            // Records that risk control flagged are removed from both sets, so they are neither
            // issued nor merged automatically.
            if (CollectionUtils.isNotEmpty(dataBizKeySet)) {
                autoInvoice.removeAll(dataBizKeySet);
                autoMerge.removeAll(dataBizKeySet);
            }

            LOGGER.info("BilNewPushAutoInvoice size:" + autoInvoice.size());
            // In the scan branch, a successful link request returns the link at once: the whole
            // JSON when request version is "2", otherwise only url_link. A failed link request
            // falls through to the risk-control check and the plain success reply, and auto issue
            // never runs.
            if (billFromScan) {
                MsgResponse msgResponse = ImacScanService.getWeChatScanUrl(saveList.toArray(new DynamicObject[0]), requestVo);
                if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
                    JSONObject jsonObject = JSON.parseObject(msgResponse.getRespData());
                    if ("2".equals(requestVo.getVersion())) {
                        return ResponseVo.success(ResManager.loadKDString("“开票申请单”推送成功。", "BillPushServiceImpl_8", "imc-sim-webapi"), jsonObject.toJSONString());
                    }
                    return ResponseVo.success(ResManager.loadKDString("“开票申请单”推送成功。", "BillPushServiceImpl_8", "imc-sim-webapi"), jsonObject.getString("url_link"));
                }
            } else {
                // A non-null result from auto issue, success or failure, becomes the response and
                // skips the risk-control check below.
                boolean canIssueFlag = dealCountBillBatchQuantity(bills);
                ApiResult issueApiResult = executeAutoIssueInvoice(autoInvoice, autoMerge, mergeRule, canIssueFlag, null);
                if (null != issueApiResult) {
                    return issueApiResult;
                }
            }
            // Returns a risk-control result when there is one, which also happens when flagged
            // bills were still saved.
            ApiResult riskControlResult = BillRiskControlService.getApiResult(dataBizJson);
            if (riskControlResult != null) {
                return riskControlResult;
            }
            billNewVoMap.clear();
            LOGGER.info("“开票申请单”推送成功。");
            return ResponseVo.success(ResManager.loadKDString("“开票申请单”推送成功。", "BillPushServiceImpl_8", "imc-sim-webapi"), null);

        } catch (KDBizException bizException) {
            errorMsg = bizException.getMessage();
        } catch (Exception e) {
            LOGGER.error("开票申请单推送异常Exception ", e);
            errorMsg = String.format(ResManager.loadKDString("推送异常，请稍后重试 %s",
                            "BillPushServiceImpl_10", "imc-sim-webapi"),
                    e.getMessage());
            if (e instanceof NumberFormatException) {
                errorMsg = String.format(ResManager.loadKDString("接收的数据转换异常:%s",
                                "BillPushServiceImpl_46", "imc-sim-webapi"),
                        e.getMessage());
            }
        } finally {
            // Runs on every exit after the lock object exists, including every early return inside
            // the try.
            if (lock != null) {
                lock.unlock();
            }
        }
        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
    }


    /**
     * 遍历billNewVos，按billNo封装
     * @param billNewVoMap
     * @param billNewVos
     */
    private void dealGroupBillNewVoMethod(Map<String, BillNewVo> billNewVoMap, List<BillNewVo> billNewVos) {
        // Any key is allowed; a repeated bill number keeps only the last object, and a null number
        // is stored under the null key of the HashMap.
        for (BillNewVo billNewVo : billNewVos) {
            String key = billNewVo.getBillNo();
            billNewVoMap.put(key, billNewVo);
        }
    }

    /**
     * 处理字段
     *
     * @param dynamicBill
     */
    private void dealSetFieldValueMethod(DynamicObject dynamicBill, Map<String, BillNewVo> billNewVoMap, String businessSystemCode) {
        // Pairs the built record with its payload through the bill number. If no match is found,
        // the method only logs an error and leaves the record unchanged.
        String billNo = dynamicBill.getString("billno");
        String key = billNo;
        BillNewVo billNewVo = billNewVoMap.get(key);
        if (billNewVo == null) {
            LOGGER.error("dealSetFieldValueMethod, billNo:{}, 对应的billNewVo对象不存在！", billNo);
            return;
        }

        dealOriginalBillInfo(dynamicBill, billNewVo, businessSystemCode);
        dealOriginalItemInfo(dynamicBill, billNewVo);

        dealOriginalAgriculGoodsConfirm(dynamicBill, billNewVo);
        dealOriginalEstateSaleInfo(dynamicBill, billNewVo);

        LOGGER.info("设置字段内容完成！");
    }

    /**
     * A system code in the payload wins over the request's business system code. The apply org and
     * the currency are looked up by number, with the currency defaulting to CNY. A blank or "0"
     * audit type sets billstatus "D", any other value sets "A".
     */
    private void dealOriginalBillInfo(DynamicObject dynamicBill, BillNewVo billNewVo, String businessSystemCode) {
        if (StringUtils.isNotBlank(billNewVo.getBusinessSystemCode())) {
            dynamicBill.set("systemsource", billNewVo.getBusinessSystemCode());
        } else {
            dynamicBill.set("systemsource", businessSystemCode);
        }
        dynamicBill.set("batchbelong", billNewVo.getBatchNo());
        String applyOrgCode = billNewVo.getApplyOrgCode();
        DynamicObject orgObject = BusinessDataServiceHelper.loadSingle(
                "bos_org",
                new QFilter("number", "=", applyOrgCode).toArray());
        dynamicBill.set("applyorgid", orgObject);
        dynamicBill.set("itemcount", billNewVo.getTotalRows());

        String billCurrency = billNewVo.getBillCurrency();
        if (StringUtils.isBlank(billCurrency)) {
            billCurrency = "CNY";
        }
        DynamicObject currencyObject = BusinessDataServiceHelper.loadSingle(
                "bd_currency",
                new QFilter("number", "=", billCurrency).toArray());
        dynamicBill.set("fromcurr", currencyObject);
        String audiType = billNewVo.getAuditType();
        if (StringUtils.isBlank(audiType) || "0".equals(audiType)) {
            dynamicBill.set("billstatus", "D");
        } else {
            dynamicBill.set("billstatus", "A");
        }
        OriginInvoiceInfoVo originInvoiceInfo = billNewVo.getOriginInvoiceInfo();
        if (originInvoiceInfo != null) {
            dynamicBill.set("redconfirmuuid", originInvoiceInfo.getRedConfirmNo());
            dynamicBill.set("redconfirmdate", originInvoiceInfo.getRedConfirmDate());
        }
    }

    /**
     * Pairs rows by position: item row i takes its values from payload line i, and seq is replaced
     * by the payload lineid. goodsname is replaced only when the payload description is not blank,
     * so the matched name survives otherwise.
     */
    private void dealOriginalItemInfo(DynamicObject dynamicBill, BillNewVo billNewVo) {
        DynamicObjectCollection itemObjectCollection = dynamicBill.getDynamicObjectCollection("sim_original_bill_item");
        if (itemObjectCollection == null || itemObjectCollection.size() == 0) {
            return;
        }
        List<BillDetailNewVo> billDetailNewVoList = billNewVo.getBillLineDetail();
        if (billDetailNewVoList == null || billDetailNewVoList.size() == 0) {
            return;
        }
        for (int i = 0; i < itemObjectCollection.size(); i++) {
            DynamicObject itemObject = itemObjectCollection.get(i);
            BillDetailNewVo billDetailNewVo = billDetailNewVoList.get(i);
            itemObject.set("seq", billDetailNewVo.getLineid());
            itemObject.set("taxfreetype", billDetailNewVo.getTaxFreeType());
            itemObject.set("originalinvoicecode", billDetailNewVo.getOriginalInvoiceCode());
            itemObject.set("originalinvoiceno", billDetailNewVo.getOriginalInvoiceNo());
            itemObject.set("originalinvoicedate", billDetailNewVo.getOriginalInvoiceDate());
            itemObject.set("originalinvoicetype", billDetailNewVo.getOriginalInvoiceType());
            itemObject.set("itemredreason", billDetailNewVo.getRedReason());
            itemObject.set("itemapplicant", billDetailNewVo.getApplicant());
            itemObject.set("itemredconfirmno", billDetailNewVo.getRedConfirmNo());
            itemObject.set("itemredconfirmuuid", billDetailNewVo.getRedConfirmUUID());
            itemObject.set("itemredconfirmdate", billDetailNewVo.getRedConfirmDate());

            String goodsName = billDetailNewVo.getGoodsDiscript();
            if (StringUtils.isNotBlank(goodsName)) {
                itemObject.set("goodsname", billDetailNewVo.getGoodsDiscript());
            }
        }
    }

    private void dealOriginalAgriculGoodsConfirm(DynamicObject dynamicBill, BillNewVo billNewVo) {
        AgriculGoodsInfoVo agriculGoodsInfoVo = billNewVo.getAgriculGoodsInfo();
        if (agriculGoodsInfoVo != null) {
        }
    }

    /**
     * Co-buyers are added with addNew after any clearing done in the E05 branch, so they add to
     * whatever the collection already holds.
     */
    private void dealOriginalEstateSaleInfo(DynamicObject dynamicBill, BillNewVo billNewVo) {
        if (billNewVo.getEstateSaleInfoV2() != null) {
            dynamicBill.set("cobuyerflag", billNewVo.getEstateSaleInfoV2().getEstateSaleCoFlag());
            List<EstateSaleCoBuyer> estateSaleCoBuyerList = billNewVo.getEstateSaleInfoV2().getEstateSaleCoBuyer();
            if (CollectionUtils.isNotEmpty(estateSaleCoBuyerList)) {
                DynamicObjectCollection saleCoBuyerCollection = dynamicBill.getDynamicObjectCollection("cobuyers");
                for (EstateSaleCoBuyer estateSaleCoBuyer : estateSaleCoBuyerList) {
                    DynamicObject saleCoBuyerItem = saleCoBuyerCollection.addNew();
                    saleCoBuyerItem.set("cobuyer", estateSaleCoBuyer.getCoBuyerName());
                    saleCoBuyerItem.set("cobuyercardtype", estateSaleCoBuyer.getIdCardType());
                    saleCoBuyerItem.set("cobuyercardno", estateSaleCoBuyer.getIdCardNumber());
                }
            }
        }
    }

    /**
     * 转换Bill对象类型
     * @param bills
     * @param billNewVos
     * @throws Exception
     */
    private void dealConvertBillVoMethod(List<BillVo> bills, List<BillNewVo> billNewVos) throws Exception {
        //先转为老格式,再赋值
        for (BillNewVo billNewVo : billNewVos) {

            // 由于新接口只要接口编码为E11，就一定不是水电煤和通行费，所以type可以不传，故此处将E16兼容为02。
            if ("E16".equals(billNewVo.getSpecialBussinessFlag())) {
                // Changes the payload object itself, so later reads of BillNewVo, including those
                // in dealSetFieldValueMethod, also see "02".
                billNewVo.setSpecialBussinessFlag("02");
            }
            BillVo billVo = new BillVo();
            //转换BillInfo
            dealConvertBillInfoMethod(billVo, billNewVo);
            //转换BillDetail
            dealConvertBillDetailMethod(billVo, billNewVo);
            //转换AgriculGoodsInfo
            dealConvertAgriculGoodsInfoMethod(billVo, billNewVo);
            //转换EstateSaleInfo和EstateSaleInfoV2
            dealConvertEstateSaleInfoV2Method(billVo, billNewVo);

            // The bills list keeps payload order, so the first converted bill matches the first
            // payload bill that getApiResult treats as representative.
            bills.add(billVo);
        }
    }

    /**
     * 转换BillInfo
     * @param billVo
     * @param billNewVo
     */
    private void dealConvertBillInfoMethod(BillVo billVo, BillNewVo billNewVo) throws Exception {
        // Apache BeanUtils copies into its first argument, so every property with the same name
        // moves from the payload to billVo. The explicit setters that follow cover the renamed
        // fields and replace any values copied under the same names.
        BeanUtils.copyProperties(billVo, billNewVo);
        billVo.setOrgCode(billNewVo.getInvoiceOrgCode());
        billVo.setSellerTaxpayerId(billNewVo.getSellerTaxNo());
        billVo.setBuyerTaxpayerId(billNewVo.getBuyerTaxNo());
        billVo.setBuyerProperty(billNewVo.getPersonFlag());
        billVo.setDrawer(billNewVo.getIssuer());//开票人
        billVo.setPayee(billNewVo.getCashier());//收款人
        billVo.setDeduction(billNewVo.getTotalDeduction());//扣除额
        billVo.setSpecialType(billNewVo.getSpecialBussinessFlag());
        billVo.setTaxationStyle(billNewVo.getTaxMethod());//征税方法
        billVo.setAccount(billNewVo.getEtaxationIssueInvAccount());  //电局账号
        //是否自动开具，是否自动合并是换成不同的值，所以单独做个转化
        dealConvertAutoIssueMerge(billVo, billNewVo);
        //转换显示的信息信息
        dealConvertShowBuyerSellerInfo(billVo, billNewVo);
        //转换商品匹配规则
        dealConvertMatchRuleMethod(billVo, billNewVo);
        //设置销方、购方地址
        dealSetSellerBuyerFieldMethod(billVo, billNewVo);
        //设置原始发票字段信息
        dealSetOriginInvoiceFiledMethod(billVo, billNewVo);

        //转换发票类型，因为发票类型报文格式变化，需要转换为老格式的发票类型
        String invoiceType = InvoiceTypeNewEnum.getInvoiceTypeOldCode(billNewVo.getInvoiceType());
        billVo.setInvoiceType(invoiceType);

        //转换原始发票相关信息
        dealConvertOriginalInvoice(billVo, billNewVo);
    }

    /**
     * 转换显示购销方银行账号、地址电话信息
     * @param billVo
     * @param billNewVo
     */
    private void dealConvertShowBuyerSellerInfo(BillVo billVo, BillNewVo billNewVo) {
        billVo.setShowBuyerBank(billNewVo.getShowBuyerCard());
        billVo.setShowBuyerAddressTel(billNewVo.getBuyerAddressAndTel());
        billVo.setShowSalerBank(billNewVo.getShowSellerCard());
        billVo.setShowSalerAddressTel(billNewVo.getShowSalerAddressTel());
    }

    /**
     * 转换商品匹配规则
     * @param billVo
     * @param billNewVo
     */
    private void dealConvertMatchRuleMethod(BillVo billVo, BillNewVo billNewVo) {
        // Maps payload rule codes to legacy push rules: "09" to "1", "03" or "07" to "2", "04" to
        // "3", and "01" or "05" to "0". Anything else, including no value, falls back to "3". For
        // example, "07" becomes "2".
        String taxCodeMatchRules = billNewVo.getTaxcodeMatchRules();
        if ("09".equals(taxCodeMatchRules)) {
            billVo.setPushMatchRules("1");
        } else if ("03".equals(taxCodeMatchRules) || "07".equals(taxCodeMatchRules)) {
            billVo.setPushMatchRules("2");
        } else if ("04".equals(taxCodeMatchRules)) {
            billVo.setPushMatchRules("3");
        } else if ("01".equals(taxCodeMatchRules) || "05".equals(taxCodeMatchRules)) {
            billVo.setPushMatchRules("0");
        } else {
            // 没值默认不匹配
            billVo.setPushMatchRules("3");
        }

        // "04" clears the fill rule, "07" becomes goodsName, "03" goodsCode and "08" materialType.
        // Any other value defaults to goodsName.
        String goodsDiscriptMatchRules = billNewVo.getGoodsDiscriptMatchRules();
        if ("04".equals(goodsDiscriptMatchRules)) {
            billVo.setFillValueRule(null);
        } else if ("07".equals(goodsDiscriptMatchRules)) {
            billVo.setFillValueRule("goodsName");
        } else if ("03".equals(goodsDiscriptMatchRules)) {
            billVo.setFillValueRule("goodsCode");
        } else if ("08".equals(goodsDiscriptMatchRules)) {
            billVo.setFillValueRule("materialType");
        } else {
            // 没值默认商品名称
            billVo.setFillValueRule("goodsName");
        }
    }

    /**
     * 转换是否自动开具、是否自动合并字段
     * @param billVo
     * @param billNewVo
     */
    private void dealConvertAutoIssueMerge(BillVo billVo, BillNewVo billNewVo) {
        // A payload value of 2 means no auto issue (0); every other value is passed through
        // unchanged.
        int autoIssue = billNewVo.getAutoIssue();
        if (autoIssue == 2) {
            autoIssue = 0;
        }
        billVo.setAutoInvoice(autoIssue);

        // Remaps merge codes: 0 stays 0, 3 becomes 1, 1 becomes 2 and 2 becomes 3. Values outside
        // 0 to 3 keep whatever copyProperties already copied into billVo.
        int new_auto_merge = billNewVo.getAutoMerge();
        if (0 == new_auto_merge) {
            billVo.setAutoMerge(0);
        } else if (3 == new_auto_merge) {
            billVo.setAutoMerge(1);
        } else if (1 == new_auto_merge) {
            billVo.setAutoMerge(2);
        } else if (2 == new_auto_merge) {
            billVo.setAutoMerge(3);
        }
    }

    /**
     * 转换原始发票字段信息
     * @param billVo
     * @param billNewVo
     */
    private void dealConvertOriginalInvoice(BillVo billVo, BillNewVo billNewVo) {
        OriginInvoiceInfoVo originInvoiceInfo = billNewVo.getOriginInvoiceInfo();
        if (originInvoiceInfo != null) {
            billVo.setBlueinvoiceNo(StringUtils.defaultIfBlank(originInvoiceInfo.getOriginalEtaxInvoiceNo(), originInvoiceInfo.getOriginalInvoiceNo()));//待开蓝字发票号码
            String invoiceType = InvoiceTypeNewEnum.getInvoiceTypeOldCode(originInvoiceInfo.getOriginalInvoiceType());
            billVo.setBlueInvoiceType(invoiceType);//待开蓝字发票发票类型

            // 如果字段值为0，转为空
            String originalInvoiceCode = originInvoiceInfo.getOriginalInvoiceCode();
            // A code of "0" is stored as null, so a literal zero never reaches the blue invoice
            // lookup.
            if ("0".equals(originalInvoiceCode)) {
                billVo.setBlueinvoiceCode(null);
            } else {
                billVo.setBlueinvoiceCode(originInvoiceInfo.getOriginalInvoiceCode());
            }
            billVo.setRedReason(originInvoiceInfo.getRedReason());//原始发票红冲说明
            billVo.setApplicant(originInvoiceInfo.getApplicant());//原始发票申请人
        }
    }

    /**转换BillDetail**/
    private void dealConvertBillDetailMethod(BillVo billVo, BillNewVo billNewVo) throws Exception {
        // Copies each line by property name first, then maps the renamed fields: goods code and
        // name, tax code to revenue code, and line amount to amount. Payload line order is kept.
        List<BillDetailNewVo> billLineDetail = billNewVo.getBillLineDetail();
        List<BillDetailVo> billDetailVoList = new ArrayList<>(billLineDetail.size());
        // 同名字段直接复制，其余字段单独设置
        for (BillDetailNewVo billDetailNewVo : billLineDetail) {
            BillDetailVo billDetailVo = new BillDetailVo();
            BeanUtils.copyProperties(billDetailVo, billDetailNewVo);
            billDetailVo.setGoodsCode(billDetailNewVo.getGoodsDiscriptCode());
            billDetailVo.setGoodsName(billDetailNewVo.getGoodsDiscript());
            billDetailVo.setRevenueCode(billDetailNewVo.getTaxCode());
            billDetailVo.setAmount(billDetailNewVo.getLineAmount());
            billDetailVoList.add(billDetailVo);
        }
        billVo.setBillDetail(billDetailVoList);
    }

    /**将新接口EstateSaleInfoV2的字段值设置成老接口的字段值**/
    private void dealConvertEstateSaleInfoV2Method(BillVo billVo, BillNewVo billNewVo) {
        // The V2 estate info takes priority. A legacy EstateSaleInfo is used only when V2 is
        // absent, and is wrapped as a one-element list.
        EstateSaleInfo estateSaleInfoV2 = billNewVo.getEstateSaleInfoV2();
        if (estateSaleInfoV2 != null) {
            List<BillEstateSaleItemVo> detailList = estateSaleInfoV2.getDetailList();
            if (CollectionUtils.isNotEmpty(detailList)) {
                //转换地址省、市
                for (BillEstateSaleItemVo saleItemVo : detailList) {
                    // When no province is given, the simple address is split into province, city
                    // and detail. The split detail is put in front of any detail already present.
                    if (StringUtils.isEmpty(saleItemVo.getProvinceAdress())) {
                        Map<String, String> adrressMap  = AllEleLqAddressSplitUtil.split(saleItemVo.getSimpleAddress());
                        saleItemVo.setProvinceAdress(adrressMap.get("province"));
                        saleItemVo.setCityAdreess(adrressMap.get("city"));
                        saleItemVo.setDetailAddress(adrressMap.get("detail") + saleItemVo.getDetailAddress());
                    }
                }
                billVo.setEstateSaleItems(detailList);
            }
        } else if (billNewVo.getEstateSaleInfo() != null) {
            //转换老版EstateSaleInfo的信息
            BillEstateSaleItemVo vo = BillValidaterHelper.billEstateSaleInfoVo2BillEstateSaleItemVo(billNewVo.getEstateSaleInfo());
            List<BillEstateSaleItemVo> saleItemVos = new ArrayList<>(1);
            saleItemVos.add(vo);
            billVo.setEstateSaleItems(saleItemVos);
        }
    }

    /**转换AgriculGoodsInfoMethod**/
    private void dealConvertAgriculGoodsInfoMethod(BillVo billVo, BillNewVo billNewVo) {
        // Only the card type is taken from the agricultural goods info.
        AgriculGoodsInfoVo agriculGoodsInfoVo = billNewVo.getAgriculGoodsInfo();
        if (agriculGoodsInfoVo != null) {
            billVo.setCardType(billNewVo.getAgriculGoodsInfo().getCardType());
        }
    }

    /**
     * 设置原始发票字段信息
     * @param billVo
     * @param billNewVo
     */
    private void dealSetOriginInvoiceFiledMethod(BillVo billVo, BillNewVo billNewVo) {
        OriginInvoiceInfoVo originInvoiceInfo = billNewVo.getOriginInvoiceInfo();
        if (originInvoiceInfo != null) {
            billVo.setBlueinvoiceCode(originInvoiceInfo.getOriginalInvoiceCode());//原票代码
            billVo.setBlueinvoiceNo(originInvoiceInfo.getOriginalInvoiceNo());//原票号码
            billVo.setBlueInvoiceType(InvoiceTypeNewEnum.getInvoiceTypeOldCode(originInvoiceInfo.getOriginalInvoiceType()));//原票票种
            billVo.setOriginalIssueTime(originInvoiceInfo.getOriginalInvoiceDate());//原票开票日期
            String originalEtaxInvoiceNo = originInvoiceInfo.getOriginalEtaxInvoiceNo();
            // A non-blank electronic invoice number replaces the plain original number as the blue
            // number.
            if (StringUtils.isNotBlank(originalEtaxInvoiceNo)) {
                billVo.setBlueinvoiceNo(originalEtaxInvoiceNo);
            }
            billVo.setInfoCode(originInvoiceInfo.getRedConfirmNo());//原始发票红字确认单编号（接口字段：红字确认单编号）

            billVo.setRedReason(originInvoiceInfo.getRedReason());//原始发票红冲说明
            billVo.setApplicant(originInvoiceInfo.getApplicant());//原始发票申请人
        }
    }

    /**
     * 设置销方、购方地址电话、银行账号信息
     * @param billVo
     * @param billNewVo
     */
    private void dealSetSellerBuyerFieldMethod(BillVo billVo, BillNewVo billNewVo) {
        // 拼接销方、购方地址电话和银行账号
        if (StringUtils.isNotBlank(billNewVo.getSellerAddress()) && StringUtils.isNotBlank(billNewVo.getSellerTelephone())) {
            billVo.setSellerAddressAndTel(billNewVo.getSellerAddress() + ", " + billNewVo.getSellerTelephone());
        } else if (StringUtils.isNotBlank(billNewVo.getSellerAddress())) {
            billVo.setSellerAddressAndTel(billNewVo.getSellerAddress());
        } else if (StringUtils.isNotBlank(billNewVo.getSellerTelephone())) {
            billVo.setSellerAddressAndTel(billNewVo.getSellerTelephone());
        }

        if (StringUtils.isNotBlank(billNewVo.getSellerBankAccount()) && StringUtils.isNotBlank(billNewVo.getSellerAccountNumber())) {
            billVo.setSellerBankAndAccount(billNewVo.getSellerBankAccount() + billNewVo.getSellerAccountNumber());
        } else if (StringUtils.isNotBlank(billNewVo.getSellerBankAccount())) {
            billVo.setSellerBankAndAccount(billNewVo.getSellerBankAccount());
        } else if (StringUtils.isNotBlank(billNewVo.getSellerAccountNumber())) {
            billVo.setSellerBankAndAccount(billNewVo.getSellerAccountNumber());
        }
        if (StringUtils.isNotBlank(billNewVo.getBuyerAddress()) && StringUtils.isNotBlank(billNewVo.getBuyerTelephone())) {
            billVo.setBuyerAddressAndTel(billNewVo.getBuyerAddress() + ", " + billNewVo.getBuyerTelephone());
        } else if (StringUtils.isNotBlank(billNewVo.getBuyerAddress())) {
            billVo.setBuyerAddressAndTel(billNewVo.getBuyerAddress());
        } else if (StringUtils.isNotBlank(billNewVo.getBuyerTelephone())) {
            billVo.setBuyerAddressAndTel(billNewVo.getBuyerTelephone());
        }

        if (StringUtils.isNotBlank(billNewVo.getBuyerBankAccount()) && StringUtils.isNotBlank(billNewVo.getBuyerAccountNumber())) {
            billVo.setBuyerBankAndAccount(billNewVo.getBuyerBankAccount() + billNewVo.getBuyerAccountNumber());
        } else if (StringUtils.isNotBlank(billNewVo.getBuyerBankAccount())) {
            billVo.setBuyerBankAndAccount(billNewVo.getBuyerBankAccount());
        } else if (StringUtils.isNotBlank(billNewVo.getBuyerAccountNumber())) {
            billVo.setBuyerBankAndAccount(billNewVo.getBuyerAccountNumber());
        }

        //设置显示信息字段
        billVo.setShowBuyerBank(billNewVo.getShowBuyerCard());
        billVo.setShowSalerBank(billNewVo.getShowSellerCard());
        billVo.setShowBuyerAddressTel(billNewVo.getShowBuyerAddressTel());
        billVo.setShowSalerAddressTel(billNewVo.getShowSellerAddressTel());
    }

    /**
     * 适配大批量開票，推送接口中返回开票状况
     * @param apiResult
     * @param bills
     * @return
     */
    private ApiResult resultWithBillStatus(ApiResult apiResult, List<BillNewVo> bills) {
        // Loads the stored status of the pushed bills under the seller org of the first bill. If
        // at least one is found, the result is marked as a success whatever it said before. Data
        // already on the result is kept; otherwise it becomes a JSON object with a billStatusInfo
        // array of billNo and billStatus pairs. Any exception leaves the result unchanged.
        if(CollectionUtils.isEmpty(bills)) {
            return apiResult;
        }

        try {
            Set<String> billNos = new HashSet<>(1);
            for (BillVo billVo : (List<BillVo>) (List) bills) {
                billNos.add(billVo.getBillNo());
            }
            QFilter qFilter = new QFilter("billno", "in", billNos);
            DynamicObject org1 = TaxUtils.getOrgDynamicObjectByTaxNo(bills.get(0).getSellerTaxNo());
            qFilter.and("orgid", "=", org1.getPkValue());

            DynamicObject[] billDBs = BusinessDataServiceHelper.load("sim_original_bill",
                    String.join(",", "billno", "comprehensivestatus"), qFilter.toArray());
            if (null == billDBs || billDBs.length == 0) {
                return apiResult;
            }
            // From this point a failed push reports success whenever any of its bill numbers
            // already exist for the org; only the message keeps the failure text.
            apiResult.setSuccess(true);
            if (null != apiResult.getData()) {
                return apiResult;
            }
            JSONArray data = new JSONArray();
            for (int i = 0; i < billDBs.length; i++) {
                JSONObject bill = new JSONObject();
                bill.put("billNo", billDBs[i].get("billno"));
                bill.put("billStatus", billDBs[i].get("comprehensivestatus"));
                data.add(bill);
            }
            JSONObject billStatusInfo = new JSONObject();
            billStatusInfo.put("billStatusInfo", data);
            apiResult.setData(billStatusInfo.toJSONString());
            return apiResult;
        } catch (Exception e) {
            return apiResult;
        }

    }
}
