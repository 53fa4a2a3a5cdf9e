/*
 * Receives billing requests pushed through the open API, turns each valid record into a
 * sim_original_bill record, saves new ones or updates stored ones, and then starts automatic
 * issuing, merged issuing or a scan link. The public processer parses the JSON array. The second
 * processer overload does all the work under a distributed lock, and resultWithBillStatus adds the
 * stored status of each bill number to the reply. The work runs in two passes over the list: a
 * pre-check pass fills in org, seller and price data and sorts bills into already pushed, to
 * update and new, then a build pass validates, enriches and converts each new bill. The
 * autoInvoice and autoMerge sets hold primary keys added by warpDataByAutoInvoice and carry bills
 * from the build pass to executeAutoIssueInvoice. Many steps change the BillVo in place, so their
 * order matters: the org id must exist before the permission check, billProperty before the
 * red-confirm lookup, and the primary key before a bill joins an issuing set.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.constant.ApiConfig;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvItemSettingConstant;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillInpatientChargeVO;
import kd.imc.bdm.common.dto.BillInpatientMedicalVO;
import kd.imc.bdm.common.dto.BillOutpatientMedicalVO;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.InvItemConfigHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.IssuePolicyHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceQueryUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.helper.ThirdOrgHelper;
import kd.imc.sim.async.LqCombineRedConfirmQueryImpl;
import kd.imc.sim.billcenter.sys.ExternalApprovalService;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.allele.AllEleRedConfirmBillUploadResponseDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.ExtHelper;
import kd.imc.sim.common.helper.InvTitleMatchHelper;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.common.helper.OriginalBillValidateHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.cache.GoodsInfoCacheHelper;
import kd.imc.sim.common.helper.goodsinfo.UnitConversionHelp;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;
import kd.imc.sim.common.utils.BuyerNameCampareUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillValidResultController;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.formplugin.openapi.helper.SimOpenApiHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;
import kd.imc.sim.scan.ImacScanService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Keeps no per-call state in fields: each processer call builds its own working sets and maps, and
 * the protected steps are the points a subclass can override.
 */
public class BillPushServiceImpl implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(BillPushServiceImpl.class);

    /**
     * 查询原蓝票时使用的字段（发票类型、开票日期、购方地址电话、购方银行账号、购方名称、购方税号）
     */
    protected static final String TYPE_TIME_SELECT_PROPERTIES =
            "invoicetype,issuetime,buyeraddr,buyerbank,buyername,buyertaxno";

    /**
     * 开票申请单推送：解析推送数据并处理，返回结果附带单据状态
     *
     * @param requestVo 请求信息
     * @return 处理结果
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {
        // Any parse failure, including malformed JSON or a field that does not fit BillVo, ends
        // here with the parser's message, and neither the lock nor any validation runs. An empty
        // array goes on to the second overload and fails there as no data.
        List<BillVo> bills;
        try {
            bills = JSON.parseArray(requestVo.getData(), BillVo.class);
        } catch (Exception e) {
            LOGGER.error("开票申请单推送异常Exception ",e);
            String errorMsg = String.format(ResManager.loadKDString("接收的数据转换异常:%s", "BillPushServiceImpl_46", "imc-sim-webapi",
                    new Object[0]), e.getMessage());
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        }
        // The status lookup runs after both success and failure. A push that failed this time can
        // still come back as success when bills with these numbers already exist for the org that
        // was found during processing.
        ApiResult apiResult = processer(requestVo, bills);
        return resultWithBillStatus(apiResult, bills);
    }

    /**
     * 处理推送的开票申请单列表：校验、生成或更新开票申请单，并按标记自动开票
     */
    public ApiResult processer(RequestVo requestVo, List<BillVo> bills) {
        // Stays null until the lock is created, so the finally block unlocks only when a lock
        // exists. The early returns for empty input, batch-level checks, the batch limit and a
        // missing bill number all happen before that point.
        DLock lock = null;

        long startTime = System.currentTimeMillis();

        String errorMsg;
        try {
            if (CollectionUtils.isEmpty(bills)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(),
                        ResManager.loadKDString("单据数据未传入", "BillPushServiceImpl_0",
                                "imc-sim-webapi", new Object[0]));
            }

            // Runs over the whole list before any per-bill work. A non-blank message rejects the
            // batch as a whole with that text.
            String checkMsg = OriginalBillValidateHelper.dealCheckBillVoMethod(bills);
            if (StringUtils.isNotBlank(checkMsg)) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), checkMsg);
            }

            // The limit comes from ApiConfig. A batch one record larger than the limit is refused
            // before any lookup, and the message shows the current limit.
            if (!ApiConfig.checkDisposeLimit(bills.size())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_EXCEED_BATCH_LIMIT.getCode(),
                        String.format(ResManager.loadKDString("单批次推送超过超过处理最大值，当前最大值“%s”。如需调整请，" +
                                        "前往发票云开票设置页面进行配置。",
                                "BillPushServiceImpl_1", "imc-sim-webapi", new Object[0]),
                                ApiConfig.getDisposeLimit()));
            }
            //自动合并规则
            int mergeRule = bills.get(0).getAutoMerge();

            DynamicObject sellerInvoiceSetting = null;
            //自动开票单据 集合 用于自动开票,autoMerge 自动合并开票单据集合，用于自动合并开票
            Set<Object> autoInvoice = new HashSet<>(bills.size());
            // Both sets hold primary keys of sim_original_bill records, not bill numbers.
            // warpDataByAutoInvoice puts a bill into autoMerge when its merge flag is 1, 2 or 3
            // and into autoInvoice otherwise, so one call adds a key to at most one set.
            Set<Object> autoMerge = new HashSet<>(bills.size());
            // 已处理单据编号集合
            Set<String> billNos = new HashSet<>(bills.size());
            //存在之前的单据，当前做更新操作
            ArrayList<DynamicObject> updateList = Lists.newArrayList();
            //新增单据
            ArrayList<DynamicObject> saveList = Lists.newArrayList();
            //需要更新的单据编号集合
            ArrayList<String> updateNo = Lists.newArrayList();

            // Stays empty unless goods-info defaults are loaded below. goodsMapping reads it only
            // through getMappingGoodsInfo, when the first bill has no condition flag.
            Map<String, DynamicObject> pushGoodsInfoData = Maps.newHashMapWithExpectedSize(bills.size());

            //已经推送过的单据集合
            ArrayList<String> alreadyPushNo = Lists.newArrayList();

            // The first bill stands for the whole batch in several places: the lock key, the
            // invoice title setting, the material loading mode, invoice type management, drawer
            // strategies and the batch number written to saved bills.
            BillVo billVo = bills.get(0);
            // 校验单据编号
            if (StringUtils.isEmpty(billVo.getBillNo())) {
                return ResponseVo.fail(ApiErrCodeEnum.FIND_ORDER_NO.getCode(), ApiErrCodeEnum.FIND_ORDER_NO.getMsg());
            }
            // 已校验权限的组织
            Set<Long> hasPermOrgs = new HashSet<>(bills.size());
            // 按销方税号和单据编号加分布式锁
            lock = DLock.create("BILL_PUSH_" + billVo.getSellerTaxpayerId() + billVo.getBillNo());
            // The key joins the first bill's seller tax number and bill number as pushed, before
            // warpOrgId fills in the tax number. A push that gives only an org code therefore
            // locks on "BILL_PUSH_null" plus the bill number. A second push with the same key that
            // cannot get the lock gets the "being handled" code instead of running in parallel.
            if (!lock.tryLock(1000)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_HANDLER_ING.getCode(),
                        ApiErrCodeEnum.BILL_HANDLER_ING.getMsg());
            }
            // Caches the issue-invoice setting per org id during the pre-check pass. An org with
            // no setting stores null, so its lookup repeats for each of its bills.
            HashMap<Long, DynamicObject> issueConfigMap = new HashMap<>();

            //逐张预校验单据
            for (BillVo bill1 : bills)
            {
                // Spaces are stripped and letters upper-cased before the 20-character check, so "
                // 91ab 12 " counts as 6 characters. A null buyer tax number becomes empty; a null
                // buyer name throws here and ends in the generic push-failure message.
                bill1.setBuyerTaxpayerId(bill1.getBuyerTaxpayerId() == null ? "" : bill1.getBuyerTaxpayerId().replaceAll(" ", "").toUpperCase());
                bill1.setBuyerName(bill1.getBuyerName().trim());
                //购方纳税人识别号长度不能超过20
                if (bill1.getBuyerTaxpayerId().length() > 20) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getMsg());
                }
                //校验购销方信息
                ApiResult errorResult = OriginalBillValidateHelper.dealValidateBuyerSellerInfo(bill1);
                if (errorResult != null) {
                    return errorResult;
                }
                // A null detail list is refused here. An empty list is not refused by this check
                // or by the detail limit check below.
                if (bill1.getBillDetail() == null) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_ITEM_DATA.getCode(), ResManager.loadKDString("传入明细为空或明细格式不是billDetail。", "BillPushServiceImpl_2", "imc-sim-webapi", new Object[0]));
                }
                if (!ApiConfig.checkDetailLimit(bill1.getBillDetail().size())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_DETAIL_LIMIT.getCode(),
                            String.format(ResManager.loadKDString("单据编号“%1s”明细推送超过处理最大值，当前最大值为“%2$s”。如需调整请，" +
                                            "请前往发票云开票设置页面进行配置。",
                                    "BillPushServiceImpl_3", "imc-sim-webapi", new Object[0]),
                                    bill1.getBillNo(), ApiConfig.getDetailLimit()));
                }
                // 补全组织及销方信息
                warpOrgId(bill1, requestVo.getBusinessSystemCode());
                // warpOrgId sets the org id, the seller tax number and name and, for types that
                // are not all-electronic, the device; the permission check below needs that org
                // id. A MsgException thrown there bypasses this catch and reaches the outer
                // handler with its own code.
                try {
                    // Each org is checked at most once per call. Its id is recorded after its
                    // first bill, whether or not the parameter turned checking on.
                    if (!hasPermOrgs.contains(bill1.getOrgId()) && SystemParameterHelper.getSimParameterBoolean(bill1.getOrgId(), "billpush_check_perm")) {
                        // 判断用户是否有单据新增权限
                        PermissionHelper.checkPermission("sim", "sim_original_bill", bill1.getOrgId(), ImcPermItemEnum.ITEM_NEW);
                    }
                } catch (KDBizException e) {
                    // Any KDBizException raised in this block, including one from the parameter
                    // lookup, is reported with code 19999 and its own message.
                    return ResponseVo.fail("19999", e.getMessage());
                }
                hasPermOrgs.add(bill1.getOrgId());

                String sellerTaxNo = bill1.getSellerTaxpayerId();
                String invoiceType = bill1.getInvoiceType();
                // Marking a bill as paper-electronic ("1") puts it under the all-electronic rules
                // later on. Price rounding, drawer lookup by account, remark limits and unit
                // conversion all test isElePaper as well as the invoice type.
                if (AllEleAuthHelper.elePaperSetValue(sellerTaxNo, invoiceType)) {
                    bill1.setIsElePaper("1");
                }

                // The controller has three outcomes used below. A failure stops the whole batch. A
                // success whose message is the "already pushed" text marks the bill as done. A
                // success that carries a stored bill as data sends the bill to update or skip.
                ApiResult apiResult = BillValidResultController.handleValidResult(bill1);
                if (!apiResult.getSuccess()) {
                    return apiResult;
                }

                String msg = ResManager.loadKDString("“开票申请单”推送成功。", "BillValidResultController_3", "imc-sim-service", new Object[0]);
                // Compares localized text loaded under another resource key, so the two strings
                // must stay identical in every language for already-pushed bills to be recognised.
                if (msg.equals(apiResult.getMessage())) {
                    alreadyPushNo.add(bill1.getBillNo());
                }
                // A stored bill whose validstate is "2" counts as already pushed and is left
                // alone. Any other state puts the stored object on the update list, and the build
                // pass then runs only the auto-issue step on it instead of rebuilding it.
                if (apiResult.getData() != null && StringUtils.isNotBlank(apiResult.getData())) {
                    DynamicObject billDB = (DynamicObject) apiResult.getData();
                    if (!"2".equals(billDB.getString("validstate"))) {
                        updateList.add(billDB);
                        updateNo.add(bill1.getBillNo());
                    } else {
                        alreadyPushNo.add(bill1.getBillNo());
                    }
                }

                // Country data is filled in before the buyer check and before every later
                // validation that may read the nation fields.
                fillNation(bill1);

                // This runs in the pre-check pass, so billProperty is still the value pushed by
                // the caller; checkBlueBuyerInfo therefore also takes a negative detail sum as negative.
                ApiResult buyerCheckResult = checkBlueBuyerInfo(bill1);
                if (buyerCheckResult != null) {
                    return buyerCheckResult;
                }

                // Runs before saveOriginalItemData records oriUnitPrice, so the recorded original
                // price is the adjusted one, not the raw pushed value.
                checkInputItemPrice(issueConfigMap, bill1);
            }

            // 已经推送的开票申请单直接返回
            try {
                // Compares counts. When the already-pushed list is as long as the batch, nothing
                // is saved and the success reply has no data; resultWithBillStatus then fills in
                // the stored statuses.
                if (alreadyPushNo.size() == bills.size()) {
                    return ResponseVo.success(ResManager.loadKDString("“开票申请单”推送成功。", "BillPushServiceImpl_8", "imc-sim-webapi", new Object[0]), (String)null);
                }

                // Title mapping is switched on or off for the whole batch by the setting of the
                // first bill's org.
                DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(billVo.getOrgId());
                boolean isOpenTitleMapping = invTitleSetting != null
                        && invTitleSetting.getBoolean(InvTitleSettingHelper.InvTitleMappingEnum.TIT_MAPP_BILL_PUSH.getCode());
                //外部传入的辅助属性
                InvTitleMatchHelper.setAsstactInfo(bills, isOpenTitleMapping, invTitleSetting);

                //抬头匹配
                InvTitleMatchHelper.matchInvTitle(bills, isOpenTitleMapping, invTitleSetting);

                //根据销方税号设置销方信息
                BillValidaterHelper.setSaleInfoByTaxNo(bills);

                // Runs after the pre-check pass, so a buyer name, tax number or details filled in
                // from a red-confirm bill skip the pre-check validations. They still go through
                // goods mapping and the build-pass validations.
                fillInfoFromRedConfirm(bills);

                // The first bill's condition flag picks the mapping mode for every bill: either
                // material lookup by bill list, or push-rule goods data, which is loaded only when
                // the load tag asks for it.
                if (billVo.getCondition()) {
                    //批量加载物料信息
                    MaterialToGoodsInfoHelp.instanceMaterialInfoUtilByBillList(bills, bills.get(0).getOrgId(), false);
                } else {
                    //是否加载商品信息默认值
                    boolean isLoad = MaterialToGoodsInfoHelp.getLoadTag(bills);
                    if (isLoad) {
                        pushGoodsInfoData = MaterialToGoodsInfoHelp.loadPushGoodsInfoData(bills.get(0).getOrgId(), bills);
                    }
                }
                //开票项映射
                Map<String, Object> invItemConfig = InvItemConfigHelper.getInvItemConfig(bills.get(0).getOrgId());
                // Mapping runs once for all bills, including those already pushed or queued for
                // update, and rewrites their details in place before the build pass reads them.
                goodsMapping(bills, billNos, pushGoodsInfoData, billVo.getCondition(), bills.get(0).getOrgId(), invItemConfig);

                // A missing privilege flag becomes 0 on every detail of every bill.
                // processBillAllDiscount later reads this flag through intValue when it builds
                // discount lines.
                bills.stream().flatMap(bill-> bill.getBillDetail().stream())
                        .forEach(detailVo -> {
                            if (StringUtils.isBlank(detailVo.getPrivilegeFlag())) {
                                detailVo.setPrivilegeFlag(Integer.valueOf("0"));
                            }
                        });
            } finally {
                // Clearing in finally releases the material data loaded for this batch on every
                // exit, including the early success return for a fully pushed batch.
                MaterialInfoUtil.clear();
            }
            long goodsMatchTime = System.currentTimeMillis();
            LOGGER.info("goodsMatchTime " + (goodsMatchTime - startTime));

            // Numbers each new bill within the call. With a generated part G, the first saved bill
            // gets originbillseq "100_G_1000", the next "100_G_1001", and so on. Updated and
            // skipped bills use no number.
            int serialNo = 1000;
            // A single bill with source 5 or 7 sends the whole batch down the scan-link path
            // instead of automatic issuing.
            boolean billFromScan = false;
            String batchNumber = "100_" + UUID.getBatchNumber() + '_';
            BillMatchHelper billMatchHelper = new BillMatchHelper();
            //查询发票类型管理
            QFilter qFilter = ImcBaseDataHelper.getInvoiceTypeManage(billVo.getOrgId()).and("sourcetype", "=", "0");
            // Loads only records with sourcetype "0" for the first bill's org, ordered by priority
            // ascending and then ctrlstrategy descending; matchInvoiceType receives them in that
            // order.
            DynamicObject[] invoiceTypeManage = BusinessDataServiceHelper.load("bdm_invoicetype_manage",String.join(",", "filter_tag", "invoicetype"),
                    qFilter.toArray(), String.format("%s asc, %s desc", "priority", "ctrlstrategy"));
            // 查询开票人策略
            DynamicObject[] drawerStrategyArr = DrawerStrategyHelper.queryDrawerStrategyByOrg(billVo.getOrgId());

            // An unsaved strategy object with drawerstrategy "1,1,1", which matchDrawer receives
            // next to the org's configured strategies.
            DynamicObject defaultDrawerStrategy = BusinessDataServiceHelper.newDynamicObject("bdm_drawer_strategy");
            defaultDrawerStrategy.set("drawerstrategy", "1,1,1");

            // Shared across the build pass, so RedInfoHelper.checkInfoCode can see the info codes
            // of bills handled earlier in the same call.
            HashMap<String, String> infoCodeMap = Maps.newHashMapWithExpectedSize(bills.size());

            for (BillVo bill : bills) {
                if (alreadyPushNo.contains(bill.getBillNo())) {
                    continue;
                }
                //发票云申请单新增原购方名称字段，原值为传入值，保持不变
                bill.setOriBuyerName(bill.getBuyerName());
                bill.setOriBuyerAddr(bill.getBuyerAddressAndTel());
                bill.setOriBuyerBank(bill.getBuyerBankAndAccount());

                // The caller's business system code is stored as systemsource; setMatchStatus
                // later tests it for "KINGDEE_FI".
                bill.setSystemSource(requestVo.getBusinessSystemCode());

                bill.setFromBillPush(true);
                // A blank source becomes "2". Sources 5 and 7 turn automatic issuing off. When no
                // invoice type was given and the special type is an all-electronic special type,
                // they also set the type to all-electronic normal.
                if (StringUtils.isBlank(bill.getBillSource())) {
                    //单据来源默认为2
                    bill.setBillSource("2");
                } else if ("5".equals(bill.getBillSource()) || "7".equals(bill.getBillSource())) {
                    // 来源为5或7时不自动开票
                    bill.setAutoInvoice(0);
                    if (StringUtils.isEmpty(bill.getInvoiceType()) && InvoiceSpecialType.allEleSpecialType(bill.getSpecialType())) {
                        bill.setInvoiceType(InvoiceType.ALL_E_NORMAL.getTypeCode());
                    }
                    billFromScan = true;
                }

                // 校验字段长度并保存明细原始数据
                saveOriginalItemData(bill);

                // 更新单据的逻辑
                if (updateNo.contains(bill.getBillNo())) {
                    // An existing bill is not rebuilt from the pushed data: only
                    // warpDataByAutoInvoice runs on the stored object, none of the later
                    // validations do, and its number is not added to billNos. saveOriginalItemData
                    // has already run on the pushed data before this branch.
                    for (DynamicObject dynamicObject : updateList) {
                        if (dynamicObject.getString("billno").equals(bill.getBillNo())) {
                            ApiResult updateResult = warpDataByAutoInvoice(autoInvoice, autoMerge, bill, dynamicObject);
                            if (updateResult != null) {
                                return updateResult;
                            }
                        }
                    }
                    continue;
                }

                // Loaded for each new bill with every property. A seller tax number with no
                // enterprise record stops the batch, naming that bill.
                DynamicObject enterpriseBaseInfoDynamicObject = BusinessDataServiceHelper.loadSingle(
                        "bdm_enterprise_baseinfo",
                        PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_baseinfo"),
                        new QFilter("number", "=", bill.getSellerTaxpayerId()).toArray());
                //校验销方纳税人识别号是否已维护
                if (null == enterpriseBaseInfoDynamicObject) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号“%1$s”销方纳税人识别号“%2$s”未在平台维护，请检查。",
                                    "BillPushServiceImpl_4", "imc-sim-webapi", new Object[0]),
                                    bill.getBillNo(), bill.getSellerTaxpayerId()));
                }
                // 开票人
                String originalDrawer = bill.getDrawer();
                // A throwaway conversion used only for drawer matching and for reading payee and
                // reviewer. The record that is saved is converted again from the bill after all
                // later changes.
                DynamicObject originalBill = DynamicObjectUtil.bean2DynamicObject(bill,
                        BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
                boolean isEtaxInvoice = InvoiceUtils.isAllEInvoice(bill.getInvoiceType())
                        || "1".equals(bill.getIsElePaper());
                // When an account is given and the type is all-electronic or paper-electronic, the
                // drawer comes from the account, unless EnterpriseHelper.isLqptChannel holds for
                // the seller; then the strategy match is used, as in every other case.
                if (StringUtils.isNotBlank(bill.getAccount()) && isEtaxInvoice){
                    if (!EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId())) {
                        bill.setDrawer(AllEleAuthHelper.getDrawerByAccount(bill.getSellerTaxpayerId(), bill.getAccount()));
                    } else {
                        billMatchHelper.matchDrawer(originalBill, drawerStrategyArr, defaultDrawerStrategy);
                        bill.setDrawer(originalBill.getString("drawer"));
                    }
                } else {
                    billMatchHelper.matchDrawer(originalBill, drawerStrategyArr, defaultDrawerStrategy);
                    bill.setDrawer(originalBill.getString("drawer"));
                }
                // Payee and reviewer are copied from originalBill on every path. On the account
                // path matchDrawer did not run, so they keep whatever the conversion copied from
                // the bill.
                bill.setPayee(originalBill.getString("payee"));
                bill.setReviewer(originalBill.getString("reviewer"));
                // Falls back to the drawer given in the push when neither the account nor a
                // strategy produced one.
                if (StringUtils.isBlank(bill.getDrawer())) {
                    LOGGER.info("drawerMatchNobody未匹配到开票人用接口推入的开票人");
                    bill.setDrawer(originalDrawer);
                }
                //匹配发票类型
                billMatchHelper.matchInvoiceType(bill, invoiceTypeManage);

                // Auto-merge counts as on only for 1, 2 or 3; any other value, including 0, means
                // no merge.
                boolean autoMergeFlag = bill.getAutoMerge() == 1 || bill.getAutoMerge() == 2 || bill.getAutoMerge() == 3;
                boolean autoMergeOrAutoIssue = autoMergeFlag || bill.getAutoInvoice() == 1;
                // Both constructor arguments get the same flag, so bills that will be merged or
                // issued automatically get the same setting for both checks.
                BillCheckProcessDto process = new BillCheckProcessDto(autoMergeOrAutoIssue, autoMergeOrAutoIssue);

                // billNos holds the numbers of new bills already built in this call, so the common
                // check can see earlier bills of the batch. Updated bills are not in it.
                ApiResult validResult = BillValidaterHelper.validBillCommon(bill, billNos, ValidTypeEnum.BILL, true, process);
                if (!validResult.getSuccess()) {
                    return validResult;
                }

                validResult = BillValidaterHelper.validAllEDeduction(bill, ValidTypeEnum.BILL);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                // 申报项目名称
                if (StringUtils.isNotBlank(bill.getDeductionItem())) {
                    // Only a non-blank deduction item is checked against the configured list.
                    ApiResult deductionItemResult = checkDeductionItem(bill.getBillNo(), bill.getDeductionItem());
                    if (!deductionItemResult.getSuccess()) {
                        return deductionItemResult;
                    }
                }
                // 校验特殊票种
                BillValidaterHelper.validSpecialType(bill);

                // The results of validSpecialType and checkReductionTaxType are not checked here,
                // so either one can stop the push only by throwing.
                BillValidaterHelper.checkReductionTaxType(bill);

                // 校验购方信息
                validResult = BillValidaterHelper.validBillBuyer(bill, ValidTypeEnum.BILL);
                if (!validResult.getSuccess()) {
                    return validResult;
                }

                // 校验销方信息
                validResult = BillValidaterHelper.validBillSeller(bill, enterpriseBaseInfoDynamicObject,
                        sellerInvoiceSetting, ValidTypeEnum.BILL);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                //根据原蓝票补充负数明细税额
                fillTaxAmountFromBlueInvoice(bill);
                // 校验明细
                validResult = BillValidaterHelper.validBillDetailEntrance(bill, ValidTypeEnum.BILL);
                // Negative tax amounts were filled in from the blue invoice just before this
                // check, so filled values go through detail validation. At that point billProperty
                // is still the pushed value, because it is derived from the total only further
                // down.
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                // Example for the size check below: a total of -100 with a deduction of 120 fails
                // because 100 is less than 120. Both are compared by absolute value, so the sign
                // of the deduction does not matter.
                if (bill.getDeduction().compareTo(BigDecimal.ZERO) != 0) {
                    // 如果差额大于发票金额
                    if (bill.getTotalAmount().abs().compareTo(bill.getDeduction().abs()) < 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%s]差额大于发票金额",
                                        "BillPushServiceImpl_5",
                                        "imc-sim-webapi", new Object[0]),
                                        bill.getBillNo()));
                    }
                    // 非折扣行中，要么每行都有扣除额，要么都没有

                    List<BillDetailVo> details = bill.getBillDetail().stream().filter(
                            detail -> Integer.parseInt("1") != detail.getLineProperty()).collect(Collectors.toList());

                    // Discount lines (line property 1) are ignored. Example: two normal lines with
                    // deductions 10 and null fail, because one line has a deduction and the other
                    // has none; deductions 10 and 5 pass.
                    if (details
                            .stream()
                            .anyMatch(detail -> MathUtils.isNullOrZero(detail.getDeduction())) &&
                            details
                                    .stream()
                                    .anyMatch(detail -> !MathUtils.isNullOrZero(detail.getDeduction()))) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                String.format(ResManager.loadKDString(
                                        "单据编号“%s”多行明细扣除额时，应每行都填写“扣除额”。",
                                        "BillPushServiceImpl_6", "imc-sim-webapi", new Object[0]),
                                        bill.getBillNo()));
                    }
                }
                // 给bill设置单据属性
                if (bill.getTotalAmount().compareTo(BigDecimal.ZERO) >= 0) {
                    // The sign of the total after validation sets the property: zero counts as a
                    // positive bill (1), anything below zero as negative (-1). Later steps read
                    // this value, including the discount step and the red-confirm lookup.
                    bill.setBillProperty(1);
                } else {
                    bill.setBillProperty(-1);
                }
                // 单据级折扣计算
                processBillAllDiscount(bill);

                // Uses the first detail's rate as the bill rate. Discount lines are always
                // inserted after their own line, so the first detail is still the first pushed
                // line. An empty detail list would throw here.
                bill.setTaxRate(bill.getBillDetail().get(0).getTaxRate());

                //特殊票种默认为00
                if (StringUtils.isBlank(bill.getSpecialType())) {
                    bill.setSpecialType("00");
                }
                //数电项目校验
                validResult = BillValidaterHelper.validAllESpecial(bill, autoMergeOrAutoIssue);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                //校验煤炭类型编码和煤质信息
                validResult = BillValidaterHelper.checkCoalTypeCodeAndQuality(bill, autoMergeOrAutoIssue);
                if (!validResult.getSuccess()) {
                    return validResult;
                }

                String billName;
                // The label only feeds messages from RedInfoHelper.checkInfoCode: ETC and
                // paper-electronic bills are described as red confirmation bills, all others as
                // red information tables.
                if (InvoiceUtils.isEtcInvoice(bill.getInvoiceType()) ||
                        AllEleAuthHelper.isElePaper(bill.getIsElePaper())) {
                    billName = ResManager.loadKDString("红字确认单", "BillPushServiceImpl_56", "imc-sim-webapi", new Object[0]);
                } else {
                    billName = ResManager.loadKDString("红字信息表", "BillPushServiceImpl_57", "imc-sim-webapi", new Object[0]);
                }
                // Must follow the billProperty assignment, because it acts only on negative bills.
                // It can set infoCode, which the bean conversion right after it copies into the
                // record.
                setRedConfirmBillNumber(bill);
                //生成单据
                DynamicObject dynamicBill = DynamicObjectUtil.bean2DynamicObject(bill,
                        BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
                // itemcount comes from the converted entry rows, so it includes any discount lines
                // added by processBillAllDiscount.
                dynamicBill.set("itemcount", dynamicBill.getDynamicObjectCollection("sim_original_bill_item").size());

                // The key has to be set before warpDataByAutoInvoice, which stores getPkValue in
                // the issuing sets.
                setBillPk(bill, dynamicBill);
                //扩展字段
                setExtJsonData(bill, dynamicBill);

                // specialtype cannot be null here, because a blank special type was set to "00"
                // above. Codes with no case, such as "00", need no extra data.
                switch (dynamicBill.getString("specialtype")) {
                    case "E06":
                        // Lease rows are paired with estateLeaseItems by position: row i gets seq
                        // i + 1 and the dates of item i. Both lists must have the same length and
                        // order.
                        DynamicObjectUtil.bean2DynamicObject(bill.getEstateLeaseInfo(), dynamicBill);
                        DynamicObjectCollection leases = dynamicBill.getDynamicObjectCollection("estatesales");
                        for (int i = 0; i < leases.size(); i++) {
                            leases.get(i).set("seq", i + 1);
                            leases.get(i).set("leasestartdate", DateUtils.handleDate(
                                    bill.getEstateLeaseItems().get(i).getStartLeaseDate()));
                            leases.get(i).set("leaseenddate", DateUtils.handleDate(
                                    bill.getEstateLeaseItems().get(i).getEndLeaseDate()));
                        }
                        break;
                    case "E03":
                        DynamicObjectUtil.bean2DynamicObject(bill.getBuildInfo(), dynamicBill);
                        break;
                    case "E05":
                        // An E05 bill with no co-buyer flag loses any co-buyer rows and gets flag
                        // "0".
                        if (StringUtils.isEmpty(dynamicBill.getString("cobuyerflag"))) {
                            dynamicBill.getDynamicObjectCollection("cobuyers").clear();
                            dynamicBill.set("cobuyerflag", "0");
                        }
                        break;
                    case "E07":
                        // The vessel period check reads the raw request data, not the converted
                        // bill.
                        BillValidaterHelper.dealCheckVessalShipPeriodMethod(requestVo.getInterfaceCode(), requestVo.getData());
                        BillValidaterHelper.dealSetPeriodDateMethod(dynamicBill);
                        break;
                    case "E14":
                        // E14 bills take the unit price from the amount on lines whose quantity is
                        // 1.
                        improveVehiclePrice(dynamicBill);
                        break;
                    case "E13":
                        DynamicObjectUtil.bean2DynamicObject(bill.getTractorInfo(), dynamicBill);
                        break;
                    case "E10":
                        writeMedicalInpatientInfo(bill, dynamicBill);
                        break;
                    case "E11":
                        writeMedicalOutpatientInfo(bill, dynamicBill);
                        break;
                    default:
                        break;
                }
                //设置特殊票种分录序号并清理分录
                new SimOpenApiHelper().setSpecialItemsSeqAndClearSpecialItems(dynamicBill);

                // Coal quality data is copied only when the push includes it.
                if (null != bill.getCoalQuality()) {
                    DynamicObjectUtil.bean2DynamicObject(bill.getCoalQuality(), dynamicBill);
                }

                // Runs after the conversion, so the parsed dates overwrite what the bean
                // conversion wrote into the date fields. The first bad date ends the batch with
                // its message.
                ApiResult errorResult = checkBillDate(bill, dynamicBill);
                if (errorResult != null) {
                    return errorResult;
                }
                // 先根据入参的红字信息表编号判断，未查询到时再按原蓝票信息处理
                DynamicObject redInfoOrRedConfirmBill = RedInfoHelper.checkInfoCode(bill, bill.getOrgId(), infoCodeMap, billName);
                // When an info code leads to a stored record and the invoice is all-electronic,
                // that record wins over the pushed blue invoice data. Its number, issue time, type
                // and red reason are copied, and a different pushed blue number throws. The
                // applicant value "2" is stored as salerorbuyer "0".
                if (null != redInfoOrRedConfirmBill && InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
                    dynamicBill.set("salerorbuyer", getSalerOrBuyer(redInfoOrRedConfirmBill));
                    // 开票申请单原蓝票信息以红字确认单的原蓝票信息为准
                    String originalinvoiceno = redInfoOrRedConfirmBill.getString("originalinvoiceno");
                    if (StringUtils.isNotBlank(bill.getBlueinvoiceNo()) && !originalinvoiceno.equals(bill.getBlueinvoiceNo())) {
                        throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”的待红冲发票号码与红字信息表“%2$s”的待红冲发票号码不一致，请检查。",
                                "BillPushServiceImpl_7", "imc-sim-webapi", new Object[0]),
                                bill.getBillNo(), bill.getInfoCode()));
                    }
                    dynamicBill.set("blueinvoiceno", originalinvoiceno);
                    dynamicBill.set("originalissuetime", redInfoOrRedConfirmBill.get("originalissuetime"));
                    dynamicBill.set("blueinvoicetype", redInfoOrRedConfirmBill.getString("originalinvoicetype"));
                    //转换红冲原因代码
                    String redReason = redInfoOrRedConfirmBill.getString("redreason");
                    // The stored red reason code is converted to the code used on billing
                    // requests.
                    redReason = RedConfirmBillRedReasonEnum.getBillCodeByCode(redReason);
                    dynamicBill.set("redreason", redReason);
                    dynamicBill.set("infocode", bill.getInfoCode());
                    ExtHelper.addExtFieldBillToRedConfirm(dynamicBill, redInfoOrRedConfirmBill, true);
                } else {
                    // For other negative bills, the pushed blue code and number are written as
                    // given. All-electronic ones with a blue number default to the seller as
                    // applicant ("0") and to the "invoice error" red reason when those are blank.
                    if (bill.getBillProperty() == Integer.parseInt("-1")) {
                        //负数单据写入传入的原蓝票信息
                        dynamicBill.set("blueinvoicecode", bill.getBlueinvoiceCode());
                        dynamicBill.set("blueinvoiceno", bill.getBlueinvoiceNo());

                        if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType())
                                && StringUtils.isNotBlank(bill.getBlueinvoiceNo())) {
                            // 申请人传空时，默认为销方
                            if (StringUtils.isBlank(dynamicBill.getString("salerorbuyer"))) {
                                dynamicBill.set("salerorbuyer", "0");
                            }
                            // 红冲原因传空时默认为开票有误
                            if (StringUtils.isBlank(dynamicBill.getString("redreason"))) {
                                dynamicBill.set("redreason", RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode());
                            }
                        }
                    }
                }
                // Reads the values now on the record, which may come from the matched red record,
                // from the push, or from the red-confirm enrichment done before goods mapping.
                String blueInvoiceCode = StringUtils.trimToEmpty(dynamicBill.getString("blueinvoicecode"));
                String blueInvoiceNo = StringUtils.trimToEmpty(dynamicBill.getString("blueinvoiceno"));
                //原蓝票存在时，回填为空的原蓝票类型、开票日期、购方地址电话及银行账号
                if (StringUtils.isNotEmpty(blueInvoiceNo)) {
                    // Only blank fields are filled from the local blue invoice; if that invoice is
                    // missing, the record is left as it is.
                    QFilter blueInvoiceFilter = InvoiceUtils.getInvoiceFilter(blueInvoiceCode, blueInvoiceNo);
                    DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                            TYPE_TIME_SELECT_PROPERTIES, blueInvoiceFilter.toArray());
                    if (invoice != null) {
                        if (StringUtils.isBlank(dynamicBill.get("blueinvoicetype"))) {
                            dynamicBill.set("blueinvoicetype", invoice.get("invoicetype"));
                        }
                        if (StringUtils.isBlank(dynamicBill.get("originalissuetime"))) {
                            dynamicBill.set("originalissuetime", invoice.get("issuetime"));
                        }
                        if (StringUtils.isBlank(dynamicBill.get("buyeraddr"))) {
                            dynamicBill.set("buyeraddr", invoice.get("buyeraddr"));
                        }
                        if (StringUtils.isBlank(dynamicBill.get("buyerbank"))) {
                            dynamicBill.set("buyerbank", invoice.get("buyerbank"));
                        }
                    }
                }
                // 先从缓存中移除上次查询的
                CacheHelper.remove("sim_repeat_push_bill_id_" + bill.getBillNo());
                BillValidResultController.setOldPk(dynamicBill);

                // 设置业务管控
                IssuePolicyHelper.setBizControl(bill.getIssueBizType(), dynamicBill);

                // A failure here stops the batch before this bill joins saveList. Bills built
                // before it are not saved either, because saving happens only after the loop.
                errorResult = warpDataByAutoInvoice(autoInvoice, autoMerge, bill, dynamicBill);
                if (errorResult != null) {
                    return errorResult;
                }

                dynamicBill.set("createdate", new Date());
                dynamicBill.set("originbillseq", batchNumber + serialNo);
                // The remaining amount and tax start equal to the bill's amount and tax, since
                // none of a new bill has been issued yet.
                dynamicBill.set("surplusamount", dynamicBill.get("invoiceamount"));
                dynamicBill.set("surplustax", dynamicBill.get("totaltax"));
                // The bill status is derived for table sim_original_bill with "2" as the status
                // argument, and the comprehensive status is derived from that bill status.
                dynamicBill.set("billstatus", BillHelper.getBillStatusByTableName("sim_original_bill", "2", bill.getOrgId(), dynamicBill));
                dynamicBill.set("comprehensivestatus", BillHelper.getComprehensiveStatusByBillStatus(dynamicBill.getString("billstatus")));

                dynamicBill.set("billsourcetype", "A");
                //设置显示配置，如果接口无参数那么取系统参数，如果接口有带参数就以参数为准
                dynamicBill.set("showbuyerbank", getShowBank(bill.getOrgId(), bill.getShowBuyerBank(), "showbuyerbank"));
                dynamicBill.set("showsalerbank", getShowBank(bill.getOrgId(), bill.getShowSalerBank(), "showsalerbank"));
                dynamicBill.set("showbuyeraddresstel", getShowAddrTel(bill.getOrgId(), bill.getShowBuyerAddressTel(), "showbuyeraddresstel"));
                dynamicBill.set("showsaleraddresstel", getShowAddrTel(bill.getOrgId(), bill.getShowSalerAddressTel(), "showsaleraddresstel"));
                String productType = dynamicBill.getString("producttype");
                if (StringUtils.isBlank(productType)) {
                    dynamicBill.set("producttype", "1");
                }
                //KINGDEE_FI来源且无原蓝票及信息表的负数单据设为未处理匹配状态
                setMatchStatus(dynamicBill);
                // setMatchStatus has just run on the completed record. setCreator then uses the
                // pushed creator name or, failing that, the current user.
                setCreator(bill, dynamicBill);

                IssueInvoiceService.updateTaxOrg(dynamicBill);
                //写入批次号
                if (StringUtils.isNotBlank(billVo.getBatchNo())) {
                    // The first bill's batch number is written to every saved bill;
                    // dealCountBillBatchQuantity counts stored records by this field.
                    dynamicBill.set("batchbelong", billVo.getBatchNo());
                }
                saveList.add(dynamicBill);
                // serialNo advances only here, once the bill is queued for saving.
                serialNo++;
                //已处理的单据加入单据集合
                billNos.add(bill.getBillNo());
            }
            // Null keys are dropped, so the key list used to load bills for issuing holds only
            // real ids.
            autoInvoice.removeIf(Objects::isNull);
            autoMerge.removeIf(Objects::isNull);
            //补充回流字段
            BotpHelper.dealPushArFields(saveList.toArray(new DynamicObject[0]));
            // Saving happens only after every bill has passed, so one failure in the build pass
            // leaves the whole batch unsaved. New bills are checked for negative-bill differences
            // and matched before saving; updated bills are saved as they are.
            if (CollectionUtils.isNotEmpty(saveList)) {
                BillHelper.getNegativeBillDiffError(saveList.toArray(new DynamicObject[0]));
                billMatchHelper.matchAll(saveList, "0");
                ImcSaveServiceHelper.save(saveList);
            }
            if (CollectionUtils.isNotEmpty(updateList)) {
                ImcSaveServiceHelper.update(updateList);
            }
            //风控用的
            Set<String> dataBizKeySet = null;
            JSONObject dataBizJson = null;
            // Risk control covers both new and updated bills. Any exception here is only logged,
            // which leaves no keys to remove and a null map for the later risk result.
            try {
                ArrayList<DynamicObject> dataList = new ArrayList<>(saveList);
                dataList.addAll(updateList);
                JSONObject riskResult = BillRiskControlService.riskControl(dataList, "sim_original_bill",
                        RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE);
                dataBizJson = riskResult.getJSONObject("DATA_BIZ_NO_MAP");
                dataBizKeySet = (Set<String>) riskResult.get("DATA_BIZ_KEY_ARR");
            } catch (Exception e) {
                LOGGER.error("riskControlException", e);
            }
            // Bills reported by risk control are taken out of both issuing sets, so they are saved
            // but not issued.
            if (CollectionUtils.isNotEmpty(dataBizKeySet)) {
                autoInvoice.removeAll(dataBizKeySet);
                autoMerge.removeAll(dataBizKeySet);
            }

            LOGGER.info("autoInvoiceSize:" + autoInvoice.size());
            // Batches on the scan path never issue automatically. If the scan service reports an
            // error, the flow goes on to the risk result and the plain success reply.
            if (billFromScan) {
                MsgResponse msgResponse = ImacScanService.getWeChatScanUrl(saveList.toArray(new DynamicObject[]{}), requestVo);
                if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
                    // Request version "2" gets the whole scan response as data; any other version
                    // gets only its url_link value.
                    JSONObject jsonObject = JSON.parseObject(msgResponse.getRespData());
                    // 兼容新版本数据格式
                    if ("2".equals(requestVo.getVersion())) {
                        return ResponseVo.success(ResManager.loadKDString("“开票申请单”推送成功。", "BillPushServiceImpl_8", "imc-sim-webapi", new Object[0]), jsonObject.toJSONString());
                    }
                    return ResponseVo.success(ResManager.loadKDString("“开票申请单”推送成功。", "BillPushServiceImpl_8", "imc-sim-webapi", new Object[0]), jsonObject.getString("url_link"));
                }
            } else {
                // Runs after saving, so the count of stored bills in the batch includes the bills
                // saved just now.
                boolean canIssueFlag = dealCountBillBatchQuantity(bills);

                // A null batch number makes executeAutoIssueInvoice load bills by the collected
                // keys. A non-null result is an issuing failure and is returned as it is, after
                // the bills were already saved.
                ApiResult issueApiResult = executeAutoIssueInvoice(autoInvoice, autoMerge, mergeRule, canIssueFlag, null);
                if (null != issueApiResult) {
                    return issueApiResult;
                }
            }
            // When risk control produced a reply, it replaces the success reply, even when issuing
            // ran.
            ApiResult riskControlResult = BillRiskControlService.getApiResult(dataBizJson);
            if (riskControlResult != null) {
                return riskControlResult;
            }
            LOGGER.info("“开票申请单”推送成功。");
            return ResponseVo.success(ResManager.loadKDString("“开票申请单”推送成功。", "BillPushServiceImpl_8", "imc-sim-webapi", new Object[0]), null);
        } catch (MsgException msgException) {
            // A MsgException with no code is reported with the generic error code.
            return ResponseVo.fail(StringUtils.isEmpty(msgException.getErrorCode()) ? ApiErrCodeEnum.ERROR.getCode() : msgException.getErrorCode(), msgException.getErrorMsg());
        } catch (KDBizException e) {
            // Business exceptions are reported with their message and are not logged.
            errorMsg = e.getMessage();
        } catch (Exception e) {
            LOGGER.error("开票申请单推送异常Exception ",e);
            errorMsg = String.format(ResManager.loadKDString("推送异常，请稍后重试 %s", "BillPushServiceImpl_10", "imc-sim-webapi", new Object[0]), e.getMessage());
            // JSON and number format errors, such as a non-numeric tax preference mark on a
            // red-confirm line, get the data conversion message instead of the retry message.
            if (e instanceof JSONException) {
                errorMsg = String.format(ResManager.loadKDString("接收的数据转换异常:%s", "BillPushServiceImpl_46", "imc-sim-webapi", new Object[0]), e.getMessage());
            } else if (e instanceof NumberFormatException) {
                errorMsg = String.format(ResManager.loadKDString("接收的数据转换异常:%s", "BillPushServiceImpl_46", "imc-sim-webapi", new Object[0]), e.getMessage());
            }
        } finally {
            // Runs on every exit after the lock was created, including the failure returns inside
            // both loops.
            if (lock != null) {
                lock.unlock();
            }
        }

        // Reached only after a KDBizException or another non-message exception; every other path
        // returns inside the try.
        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
    }

    /**
     * Reuses sameBillNoPk when one was supplied for a stored bill with the same number, so the new
     * record keeps that id; otherwise a new global long id is generated.
     */
    public void setBillPk(BillVo bill, DynamicObject dynamicBill) {
        Object pk;
        if (null != bill.getSameBillNoPk()) {
            pk = bill.getSameBillNoPk();
        } else {
            pk = DBServiceHelper.genGlobalLongId();
        }
        dynamicBill.set("id", pk);
    }

    /**
     * Only negative bills (property -1 or a negative detail sum) with a blue invoice number are
     * checked, and only when that invoice is stored locally. Names are compared with
     * BuyerNameCampareUtil, tax numbers exactly. A blank value on either side skips that comparison.
     */
    protected ApiResult checkBlueBuyerInfo(BillVo bill) {
        // && binds tighter than ||, so the test reads: (the property is -1, or the details exist
        // and their amounts sum below zero) and a blue number is given. Example: property 1 with
        // detail amounts -50 and -30 sums to -80 and is checked. Null amounts are left out of the
        // sum.
        if ((bill.getBillProperty() == -1 || bill.getBillDetail() != null && bill.getBillDetail().stream()
                .map(BillDetailVo::getAmount).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add).signum() < 0)
                && !StringUtils.isBlank(bill.getBlueinvoiceNo())) {
            String blueInvoiceCode = StringUtils.trimToEmpty(bill.getBlueinvoiceCode());
            String blueInvoiceNo = StringUtils.trimToEmpty(bill.getBlueinvoiceNo());
            QFilter blueFilter = InvoiceUtils.getInvoiceFilter(blueInvoiceCode, blueInvoiceNo);
            DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    TYPE_TIME_SELECT_PROPERTIES, blueFilter.toArray());
            // A blue invoice that is not stored locally cannot be compared, so the push goes on.
            if (blueInvoice == null) {
                return null;
            }
            String blueBuyerName = blueInvoice.getString("buyername");
            String blueBuyerTaxNo = blueInvoice.getString("buyertaxno");
            String inputBuyerName = bill.getBuyerName();
            String inputBuyerTaxNo = bill.getBuyerTaxpayerId();

            if (StringUtils.isNotBlank(inputBuyerName) && StringUtils.isNotBlank(blueBuyerName) &&
                    !BuyerNameCampareUtil.compareBuyerName(blueBuyerName, inputBuyerName)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据%1$s传入的购方名称%2$s与原蓝票购方名称%3$s不一致，请检查。",
                                "BillPushServiceImpl_421", "imc-sim-webapi", new Object[0]),
                                bill.getBillNo(), inputBuyerName, blueBuyerName));
            }

            // Tax numbers are compared as exact strings. The pushed one was upper-cased and
            // stripped of spaces in the pre-check; the stored one is used as read.
            if (StringUtils.isNotBlank(inputBuyerTaxNo) && StringUtils.isNotBlank(blueBuyerTaxNo) &&
                    !inputBuyerTaxNo.equals(blueBuyerTaxNo)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据%1$s传入的购方税号%2$s与原蓝票购方税号%3$s不一致，请检查。",
                                "BillPushServiceImpl_537", "imc-sim-webapi", new Object[0]),
                                bill.getBillNo(), inputBuyerTaxNo, blueBuyerTaxNo));
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Only purchase-type special types on all-electronic invoices get a nation. An explicit nation
     * code wins; otherwise the nation is derived from the card type and buyer tax number, and a
     * failed derivation leaves the nation fields unchanged.
     */
    private void fillNation(BillVo bill) {
        //填充国家信息
        String specialType = bill.getSpecialType();
        if (InvoiceSpecialType.isPurchaseType(specialType) &&
                InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
            String nationCode = bill.getNationCode();
            if (StringUtils.isNotBlank(nationCode)) {
                // The first result of the code query is used, and its number and id replace the
                // pushed code; the code expects at least one match.
                DynamicObject[] nations = InvoiceUtils.queryNations(nationCode);
                bill.setNation(nations[0]);
                bill.setNationCode(nations[0].getString("number"));
                bill.setNationPk(nations[0].getLong("id"));
            } else if (StringUtils.isNotBlank(bill.getBuyerTaxpayerId()) &&
                    StringUtils.isNotBlank(bill.getCardType())) {
                DynamicObject nation = InvoiceUtils.getNation(bill.getCardType(),
                        bill.getBuyerTaxpayerId());
                if (null != nation) {
                    bill.setNation(nation);
                    bill.setNationCode(nation.getString("number"));
                    bill.setNationPk(nation.getLong("id"));
                }
            }
        }
    }

    /**
     * 判断同一批次的单据是否已全部推送，全部推送后才可开票
     */
    protected boolean dealCountBillBatchQuantity(List<BillVo> bills) {
        // Example: batchQuantity 5 with 5 bills in this call returns true at once. With 2 bills in
        // this call, it returns true only when 5 stored bills have the first bill's batch number
        // and comprehensive status "01". A batch with no batch numbers, or with no quantity on the
        // first bill, never waits.
        Set<String> batchNoSet = new HashSet<>(8);
        Integer batchQuantity = bills.get(0).getBatchQuantity();
        for (BillVo billVo : bills) {
            String batchNo = billVo.getBatchNo();
            if (StringUtils.isNotBlank(batchNo)) {
                batchNoSet.add(batchNo);
            }
        }
        if (batchNoSet.isEmpty()) {
            return true;
        }
        if (batchQuantity == null) {
            return true;
        }
        if (batchQuantity.intValue() == bills.size()) {
            return true;
        }
        String batchNo = bills.get(0).getBatchNo();
        QFilter qFilter = new QFilter("batchbelong", "=", batchNo).and("comprehensivestatus", "=", "01");
        DynamicObject[] originalBills = BusinessDataServiceHelper.load("sim_original_bill", "id", qFilter.toArray());
        return batchQuantity.intValue() == originalBills.length;
    }

    /**
     * 按开票设置处理明细单价：提示模式校验单价合法性，否则按规则调整单价
     */
    private void checkInputItemPrice(HashMap<Long, DynamicObject> issueConfigMap, BillVo bill) {
        // In split mode a non-zero price is replaced by the result of PriceHelper.getValue; in tip
        // mode it is only checked by checkPriceLegal. A null or non-numeric price parses to zero,
        // and zero prices are neither adjusted nor checked. An org with no issue setting keeps
        // every price.
        Long orgId = bill.getOrgId();
        DynamicObject issueInvSetting = issueConfigMap.get(orgId);
        if (null == issueInvSetting) {
            issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(orgId);
            issueConfigMap.put(orgId, issueInvSetting);
        }
        if (null != issueInvSetting) {
            boolean isHint = InvoiceUtils.isPriceTip(issueInvSetting);
            boolean isSplit = !isHint;
            List<BillDetailVo> billDetails = bill.getBillDetail();
            if (null != billDetails && billDetails.size() > 0) {
                boolean isEle = InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || "1".equals(bill.getIsElePaper());
                for (BillDetailVo billDetail : billDetails) {
                    String price = billDetail.getPrice();
                    BigDecimal priceValue = BigDecimal.ZERO;
                    try {
                        priceValue = new BigDecimal(price);
                    } catch (Exception e) {
                    }
                    if (isSplit && !BigDecimalUtil.compareZero(priceValue)) {
                        BigDecimal newPriceValue = PriceHelper.getValue(priceValue, isEle);
                        billDetail.setPrice(newPriceValue.toPlainString());
                    }
                    if (isHint && !BigDecimalUtil.compareZero(priceValue)) {
                        PriceHelper.checkPriceLegal(priceValue, "单价", isEle);
                    }
                }
            }
        }
    }

    /**
     * 数电票传入红字确认单编号时，根据红字确认单补充金额、明细、原蓝票及购方信息
     */
    private void fillInfoFromRedConfirm(List<BillVo> bills) {
        // The first bill's invoice type decides for the whole batch. Batches that are not
        // all-electronic, and batches without any info code, are left alone.
        if (!InvoiceUtils.isAllEInvoice(bills.get(0).getInvoiceType())) {
            return;
        }
        Set<String> redConfirmNumbers = bills.stream().map(bill -> bill.getInfoCode())
                .filter(infoCode -> StringUtils.isNotBlank(infoCode)).collect(Collectors.toSet());
        if (redConfirmNumbers.size() == 0) {
            return;
        }
        // Groups bills by info code, so each red-confirm bill is matched with every bill that
        // names it.
        HashMap<String, List<BillVo>> redConfirmBillNoBillVos = new HashMap<>();
        for (BillVo bill : bills) {
            String infoCode = bill.getInfoCode();
            if (StringUtils.isNotBlank(infoCode)) {
                List<BillVo> billVos = redConfirmBillNoBillVos.computeIfAbsent(infoCode, k -> new ArrayList<>());
                billVos.add(bill);
            }
        }
        String sellerTaxpayerId = bills.get(0).getSellerTaxpayerId();
        // 农产品收购时按购方税号查询
        boolean isFarmSale = "E12".equals(bills.get(0).getSpecialType());
        // Red-confirm bills are looked up under the first bill's seller tax number, matched
        // against salertaxno, or against buyertaxno when the first bill's special type is E12.
        QFilter baseFilter = new QFilter("salertaxno", "=", sellerTaxpayerId);
        if (isFarmSale) {
            baseFilter = new QFilter("buyertaxno", "=", sellerTaxpayerId);
        }
        QFilter redConfirmFilter = new QFilter("number", "in", redConfirmNumbers).and(baseFilter);
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true), redConfirmFilter.toArray());
        // Collectors.toMap throws IllegalStateException when two loaded records share a number,
        // which ends the push with the generic failure message.
        Map<String, DynamicObject> redConfirmBillNoMap = Arrays.stream(redConfirms)
                .collect(Collectors.toMap(redConfirm -> redConfirm.getString("number"), redConfirm -> redConfirm));
        for (Map.Entry<String, List<BillVo>> entry : redConfirmBillNoBillVos.entrySet()) {
            String redConfirmBillNo = entry.getKey();
            List<BillVo> billVos = entry.getValue();
            // Every named red-confirm bill must be found under that tax number. A missing one
            // stops the push, naming the first bill that used it.
            if (null == redConfirmBillNoMap.get(redConfirmBillNo)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s传入的“红字确认单”%2$s在发票云系统不存在，请先下载至发票云。",
                        "BillPushServiceImpl_75", "imc-sim-webapi", new Object[0]), billVos.get(0).getBillNo(),
                        redConfirmBillNo));
            }
        }
        if (redConfirms.length == 0) {
            return;
        }
        for (Map.Entry<String, List<BillVo>> entry : redConfirmBillNoBillVos.entrySet()) {
            String redConfirmBillNo = entry.getKey();
            List<BillVo> value = entry.getValue();
            // 多张单据对应同一红字确认单时不补充
            if (value.size() > 1) {
                // A red-confirm bill named by two or more bills in the batch is only checked for
                // existence; none of those bills is filled from it.
                continue;
            }
            BillVo billVo = value.get(0);
            DynamicObject redConfirm = redConfirmBillNoMap.get(redConfirmBillNo);
            BigDecimal totalAmount = billVo.getTotalAmount();
            BigDecimal totalTaxAmount = billVo.getTotalTaxAmount();
            int isIncludeTax = billVo.getIncludeTaxFlag();
            List<BillDetailVo> billDetails = billVo.getBillDetail();
            BigDecimal totalItemAmount = BigDecimal.ZERO;
            BigDecimal totalItemTax = BigDecimal.ZERO;
            if (null != billDetails && billDetails.size() > 0) {
                for (BillDetailVo billDetail : billDetails) {
                    BigDecimal billDetailAmount = billDetail.getAmount();
                    if (null == billDetailAmount) {
                        billDetailAmount = BigDecimal.ZERO;
                    }
                    totalItemAmount = totalItemAmount.add(billDetailAmount);
                    BigDecimal taxAmount = billDetail.getTaxAmount();
                    if (null == taxAmount) {
                        taxAmount = BigDecimal.ZERO;
                    }
                    totalItemTax = totalItemTax.add(taxAmount);
                }
            }
            // A pushed blue code or number must equal the record's value. Blank pushed values are
            // filled in from the record further down.
            if (StringUtils.isNotBlank(billVo.getBlueinvoiceCode())
                    && !Objects.equals(billVo.getBlueinvoiceCode(), redConfirm.getString("originalinvoicecode"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据“%1$s”传入的原蓝票代码号码信息和红字确认单“%2$s”的原蓝票代码号码信息不一致，请检查。",
                        "BillPushServiceImpl_74", "imc-sim-webapi", new Object[0]), billVo.getBillNo(),
                        redConfirm.getString("number")));
            }
            if (StringUtils.isNotBlank(billVo.getBlueinvoiceNo())
                    && !Objects.equals(billVo.getBlueinvoiceNo(), redConfirm.getString("originalinvoiceno"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据“%1$s”传入的原蓝票代码号码信息和红字确认单“%2$s”的原蓝票代码号码信息不一致，请检查。",
                        "BillPushServiceImpl_74", "imc-sim-webapi", new Object[0]), billVo.getBillNo(),
                        redConfirm.getString("number")));
            }
            // When the negativebilldiff parameter is zero, totals that are zero are filled from
            // the record and must then equal it exactly. Any other value skips both the fill and
            // the comparison.
            BigDecimal negativeBillDiff = SystemParameterHelper.getSimParameterBigDecimal(
                    DynamicObjectUtil.getDynamicObjectLongValue(billVo.getOrgId()), "negativebilldiff");
            if (MathUtils.isZero(negativeBillDiff)) {
                setTotalAmountInfo(billVo, redConfirm, totalAmount, totalTaxAmount, isIncludeTax, totalItemAmount,
                        totalItemTax);
            }
            // Details are generated only when the bill has none, after the totals step.
            addItemFromRedConfirm(billVo, redConfirm);
            // Buyer data, phone, mail and issue time are filled only where blank. The blue invoice
            // number, code and type are replaced whenever the record has them.
            if (StringUtils.isBlank(billVo.getBuyerName())) {
                billVo.setBuyerName(redConfirm.getString("buyername"));
            }
            if (StringUtils.isBlank(billVo.getBuyerTaxpayerId())) {
                billVo.setBuyerTaxpayerId(redConfirm.getString("buyertaxno"));
            }
            if (StringUtils.isNotBlank(redConfirm.getString("originalinvoiceno"))) {
                billVo.setBlueinvoiceNo(redConfirm.getString("originalinvoiceno"));
            }
            if (StringUtils.isNotBlank(redConfirm.getString("originalinvoicecode"))) {
                billVo.setBlueinvoiceCode(redConfirm.getString("originalinvoicecode"));
            }
            if (StringUtils.isNotBlank(redConfirm.getString("originalinvoicetype"))) {
                billVo.setBlueInvoiceType(redConfirm.getString("originalinvoicetype"));
            }
            // Written with a time part; checkBillDate later parses it with the date-only pattern,
            // which reads up to the day and ignores the rest.
            if (StringUtils.isBlank(billVo.getOriginalIssueTime())) {
                String dateStr = DateUtils.format(redConfirm.getDate("originalissuetime"), "yyyy-MM-dd HH:mm:ss");
                billVo.setOriginalIssueTime(dateStr);
            }
            if (StringUtils.isBlank(billVo.getBuyerRecipientPhone())) {
                billVo.setBuyerRecipientPhone(redConfirm.getString("buyerphone"));
            }
            if (StringUtils.isBlank(billVo.getBuyerRecipientMail())) {
                billVo.setBuyerRecipientMail(redConfirm.getString("buyeremail"));
            }
            // The applicant is copied as is. salerOrBuyer becomes "0" for the seller code and "1"
            // for any other value, including blank.
            billVo.setApplicant(redConfirm.getString("applicant"));
            if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(redConfirm.getString("applicant"))) {
                billVo.setSalerOrBuyer("0");
                continue;
            }
            billVo.setSalerOrBuyer("1");
        }
    }

    /**
     * 单据未传明细时，根据红字确认单明细生成
     */
    private void addItemFromRedConfirm(BillVo billVo, DynamicObject redConfirm) {
        // A bill that already has details keeps them, even when they differ from the record's
        // lines.
        List<BillDetailVo> billDetails = billVo.getBillDetail();
        if (null != billDetails && billDetails.size() > 0) {
            return;
        }
        // Tax-inclusive bills (flag 1) use the tax-inclusive unit price and tax amount as price
        // and amount; any other flag uses the net values.
        int includeTaxFlag = billVo.getIncludeTaxFlag();
        boolean isIncludeTax = 1 == includeTaxFlag;
        ArrayList<BillDetailVo> billDetailVos = new ArrayList<>();
        billVo.setBillDetail(billDetailVos);
        DynamicObjectCollection redConfirmItems = redConfirm.getDynamicObjectCollection("items");
        for (DynamicObject redConfirmItem : redConfirmItems) {
            BillDetailVo billDetailVo = new BillDetailVo();
            billDetailVos.add(billDetailVo);
            billDetailVo.setRevenueCode(redConfirmItem.getString("goodscode"));
            String goodsName = redConfirmItem.getString("goodsname");
            // 去掉“*分类简称*”前缀
            if (goodsName.charAt(0) == '*') {
                // The char code 42 is '*'. Example: "*Food*Apple" gives subValue "Food*Appl", the
                // '*' at position 4 gives index 6, and the name becomes "Apple". A name with only
                // a leading '*', such as "*Apple", gives index 1 and loses just that character. An
                // empty name would throw at charAt(0).
                String subValue = goodsName.substring(1, goodsName.length() - 1);
                int index = subValue.indexOf(42) + 2;
                goodsName = goodsName.substring(index, goodsName.length());
            }
            billDetailVo.setGoodsName(goodsName);
            billDetailVo.setTaxRate(redConfirmItem.getString("taxrate"));
            billDetailVo.setQuantity(redConfirmItem.getBigDecimal("num").toPlainString());
            if (isIncludeTax) {
                billDetailVo.setPrice(redConfirmItem.getBigDecimal("taxunitprice").toPlainString());
                billDetailVo.setAmount(redConfirmItem.getBigDecimal("taxamount"));
            } else {
                billDetailVo.setPrice(redConfirmItem.getBigDecimal("unitprice").toPlainString());
                billDetailVo.setAmount(redConfirmItem.getBigDecimal("amount"));
            }
            // Every generated line gets line property 2, the same value processBillAllDiscount
            // gives to lines it attaches a discount to.
            billDetailVo.setLineProperty(2);
            billDetailVo.setUnits(redConfirmItem.getString("unit"));
            billDetailVo.setSpecification(redConfirmItem.getString("specification"));
            billDetailVo.setPrivilegeContent(redConfirmItem.getString("zzstsgl"));
            if (StringUtils.isNotBlank(redConfirmItem.getString("taxpremark"))) {
                // The mark must be an integer string; anything else throws NumberFormatException,
                // which processer reports as a data conversion error.
                billDetailVo.setPrivilegeFlag(Integer.parseInt(redConfirmItem.getString("taxpremark")));
            }
            // originseq links each generated line to its line on the original invoice.
            billDetailVo.setOriginalSeq(redConfirmItem.getInt("originseq"));
        }
    }

    /**
     * 补充为零的金额、税额，并校验与红字确认单一致
     */
    private void setTotalAmountInfo(BillVo billVo, DynamicObject redConfirm, BigDecimal totalAmount,
                                    BigDecimal totalTaxAmount, int isIncludeTax, BigDecimal totalItemAmount, BigDecimal totalItemTax) {
        // Net bills (flag 0) are compared with invoiceamount and all others with totalamount.
        // Example: a pushed total of 0 and tax of 0 against a record of -100 and -13 take -100 and
        // -13 and pass, while a pushed total of -90 fails.
        if (0 == isIncludeTax) {
            if (BigDecimalUtil.compareZero(totalAmount)) {
                billVo.setTotalAmount(redConfirm.getBigDecimal("invoiceamount"));
            }
            if (BigDecimalUtil.compareZero(totalTaxAmount)) {
                billVo.setTotalTaxAmount(redConfirm.getBigDecimal("totaltax"));
            }
            if (billVo.getTotalAmount().compareTo(redConfirm.getBigDecimal("invoiceamount")) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据“%1$s”传入的金额和红字确认单%2$s的金额不一致，请检查。",
                        "BillPushServiceImpl_71", "imc-sim-webapi", new Object[0]), billVo.getBillNo(),
                        redConfirm.getString("number")));
            }
        } else {
            if (BigDecimalUtil.compareZero(totalAmount)) {
                billVo.setTotalAmount(redConfirm.getBigDecimal("totalamount"));
            }
            if (BigDecimalUtil.compareZero(totalTaxAmount)) {
                billVo.setTotalTaxAmount(redConfirm.getBigDecimal("totaltax"));
            }
            if (billVo.getTotalAmount().compareTo(redConfirm.getBigDecimal("totalamount")) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据“%1$s”传入的金额和红字确认单“%2$s”的价税合计不一致，请检查。",
                        "BillPushServiceImpl_72", "imc-sim-webapi", new Object[0]), billVo.getBillNo(),
                        redConfirm.getString("number")));
            }
        }
        // Tax is compared for both flags, after any fill.
        if (billVo.getTotalTaxAmount().compareTo(redConfirm.getBigDecimal("totaltax")) != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据“%1$s”传入的税额和红字确认单“%2$s”的税额不一致，请检查。",
                    "BillPushServiceImpl_73", "imc-sim-webapi", new Object[0]), billVo.getBillNo(),
                    redConfirm.getString("number")));
        }
    }

    /**
     * KINGDEE_FI来源且无原蓝票及信息表编号的负数单据，匹配状态设为未处理
     */
    protected void setMatchStatus(DynamicObject dynamicBill) {
        // Only negative records from the KINGDEE_FI source that have no blue code, no blue number
        // and no info code are marked as unprocessed for matching.
        if ("-1".equals(dynamicBill.getString("billproperties"))) {
            String blueInvoiceCode = dynamicBill.getString("blueinvoicecode");
            String blueInvoiceNo = dynamicBill.getString("blueinvoiceno");
            String infoCode = dynamicBill.getString("infocode");
            String systemSource = dynamicBill.getString("systemsource");
            if (StringUtils.isBlank(blueInvoiceCode) && StringUtils.isBlank(blueInvoiceNo)
                    && StringUtils.isBlank(infoCode) && "KINGDEE_FI".equals(systemSource)) {
                dynamicBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode());
            }
        }
    }

    /**
     * 数电负数单据明细税额缺失时，在金额与原蓝票逐行一致的情况下取原蓝票税额
     */
    private void fillTaxAmountFromBlueInvoice(BillVo billVo) {
        // The fill is off unless config key fillTaxFromBlueInvoice under BillPushServiceImplRed is
        // "1". It then handles only negative all-electronic bills that have a blue number, no info
        // code and at least one detail.
        if (!"1".equals(ImcConfigUtil.getValue("BillPushServiceImplRed", "fillTaxFromBlueInvoice"))) {
            return;
        }
        if (billVo.getBillProperty() != -1) {
            return;
        }
        if (!InvoiceUtils.isAllEInvoice(billVo.getInvoiceType())) {
            return;
        }
        if (StringUtils.isNotEmpty(billVo.getInfoCode())) {
            return;
        }
        if (StringUtils.isEmpty(billVo.getBlueinvoiceNo())) {
            return;
        }
        List<BillDetailVo> billDetails = billVo.getBillDetail();
        if (billDetails == null || billDetails.isEmpty()) {
            return;
        }
        // && binds tighter than ||, so a detail needs filling when its tax is null, or when its
        // rate is non-blank and not "0" while its tax is zero. A zero-rated line with zero tax
        // does not trigger the fill.
        boolean needFill = billDetails.stream()
                .anyMatch(detail -> detail.getTaxAmount() == null || StringUtils.isNotBlank(detail.getTaxRate())
                        && !"0".equals(detail.getTaxRate()) && detail.getTaxAmount().compareTo(BigDecimal.ZERO) == 0);
        if (!needFill) {
            return;
        }
        String blueInvoiceCode = StringUtils.trimToEmpty(billVo.getBlueinvoiceCode());
        String blueInvoiceNo = StringUtils.trimToEmpty(billVo.getBlueinvoiceNo());
        QFilter blueFilter = InvoiceQueryUtil.getInvoiceByCodeAndNo(blueInvoiceCode, blueInvoiceNo);
        // A 20-character blue number is looked up by number alone, without the code.
        if (blueInvoiceNo.length() == 20) {
            blueFilter = new QFilter("invoiceno", "=", blueInvoiceNo);
        }
        DynamicObject blueInvoiceObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), blueFilter.toArray());
        if (blueInvoiceObj == null) {
            return;
        }
        BigDecimal billTotalAmount = billVo.getTotalAmount();
        // A zero or missing bill total is replaced by the sum of the detail amounts, with nulls
        // counted as zero.
        if (MathUtils.isNullOrZero(billTotalAmount)) {
            billTotalAmount = billDetails.stream()
                    .map(detail -> detail.getAmount() != null ? detail.getAmount() : BigDecimal.ZERO)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        // Tax-inclusive bills are compared with the blue invoice's total including tax, others
        // with its net amount; both sides are compared by absolute value.
        BigDecimal blueAmount = billVo.getIncludeTaxFlag() == 1 ? blueInvoiceObj.getBigDecimal("totalamount")
                : blueInvoiceObj.getBigDecimal("invoiceamount");
        if (blueAmount == null || billTotalAmount.abs().compareTo(blueAmount.abs()) != 0) {
            return;
        }
        DynamicObjectCollection blueItems = blueInvoiceObj.getDynamicObjectCollection("items");
        // Lines are matched by position, so the bill must have exactly as many details as the blue
        // invoice has lines.
        if (blueItems == null || blueItems.size() != billDetails.size()) {
            return;
        }
        boolean amountMatched = true;
        for (int i = 0; i < billDetails.size(); i++) {
            BigDecimal detailAmount = billDetails.get(i).getAmount();
            if (detailAmount == null) {
                amountMatched = false;
                break;
            }
            DynamicObject blueItem = blueItems.get(i);
            BigDecimal blueDetailAmount;
            // Example: a blue line with amount 100 and tax 13 matches a tax-inclusive detail of
            // -113 or a net detail of -100. A detail of -112 ends the fill with nothing changed.
            if (billVo.getIncludeTaxFlag() == 1) {
                blueDetailAmount = blueItem.getBigDecimal("amount").add(blueItem.getBigDecimal("taxamount"));
            } else {
                blueDetailAmount = blueItem.getBigDecimal("amount");
            }
            if (detailAmount.abs().compareTo(blueDetailAmount.abs()) != 0) {
                amountMatched = false;
                break;
            }
        }
        if (!amountMatched) {
            return;
        }
        // Only details whose tax is null or zero change, each to the negated absolute tax of the
        // blue line at the same position, so a blue tax of 13 gives -13. A zero blue tax leaves
        // the detail as it is.
        for (int i = 0; i < billDetails.size(); i++) {
            BillDetailVo detail = billDetails.get(i);
            if (detail.getTaxAmount() == null || detail.getTaxAmount().compareTo(BigDecimal.ZERO) == 0) {
                BigDecimal blueTax = blueItems.get(i).getBigDecimal("taxamount");
                if (blueTax.compareTo(BigDecimal.ZERO) != 0) {
                    detail.setTaxAmount(blueTax.abs().negate());
                }
            }
        }
    }

    /**
     * 数电负数自动开票单据未传红字确认单编号时，根据原蓝票查找红字确认单编号
     */
    protected void setRedConfirmBillNumber(BillVo billVo) {
        // Acts only on negative all-electronic bills with no info code, so billProperty must
        // already be derived from the total.
        if (billVo.getBillProperty() != -1) {
            return;
        }
        if (!InvoiceUtils.isAllEInvoice(billVo.getInvoiceType())) {
            return;
        }
        if (StringUtils.isNotEmpty(billVo.getInfoCode())) {
            return;
        }
        // For a negative total, each detail with an originaldetailRowNo of 1 or more copies it
        // into originalSeq, even when the bill is not issued automatically.
        if (billVo.getTotalAmount().compareTo(BigDecimal.ZERO) < 0) {
            List<BillDetailVo> billDetailVos = billVo.getBillDetail();
            for (BillDetailVo billDetailVo : billDetailVos) {
                if (billDetailVo.getOriginaldetailRowNo() != null
                        && billDetailVo.getOriginaldetailRowNo().intValue() >= 1) {
                    billDetailVo.setOriginalSeq(billDetailVo.getOriginaldetailRowNo());
                }
            }
        }
        // The rest runs only for automatic issuing, which needs a blue number and a local copy of
        // the blue invoice.
        if (billVo.getAutoInvoice() != 1) {
            return;
        }
        if (StringUtils.isEmpty(billVo.getBlueinvoiceNo())) {
            throw new KDBizException(String.format(ResManager.loadKDString("开票申请单“%1$s”,原蓝票信息不能为空，否则无法开票",
                    "BillPushServiceImpl_11", "imc-sim-webapi", new Object[0]), billVo.getBillNo()));
        }
        String blueInvoiceCode = StringUtils.trimToEmpty(billVo.getBlueinvoiceCode());
        String blueInvoiceNo = StringUtils.trimToEmpty(billVo.getBlueinvoiceNo());
        QFilter blueFilter = InvoiceQueryUtil.getInvoiceByCodeAndNo(blueInvoiceCode, blueInvoiceNo);
        // As in fillTaxAmountFromBlueInvoice, a 20-character number is looked up by number alone.
        if (StringUtils.isNotBlank(blueInvoiceNo) && blueInvoiceNo.length() == 20) {
            blueFilter = new QFilter("invoiceno", "=", blueInvoiceNo);
        }
        DynamicObject blueInvoiceObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), blueFilter.toArray());
        if (null == blueInvoiceObj) {
            throw new KDBizException(String.format(ResManager.loadKDString("开票申请单%1$s“原蓝票”在发票云系统不存在，请先将原蓝票下载至发票云。",
                    "BillPushServiceImpl_47", "imc-sim-webapi", new Object[0]), billVo.getBillNo()));
        }
        // A blue invoice with special type "02" cannot be reversed by a bill whose applicant is
        // "2".
        if ("02".equals(blueInvoiceObj.getString("specialtype")) && "2".equals(billVo.getApplicant())) {
            throw new KDBizException(ResManager.loadKDString("农产品收购票购销身份不能是销方",
                    "RedConfirmBillApplyServiceImpl_10", "imc-sim-webapi", new Object[0]));
        }
        DynamicObject redConfirmObj = null;
        // 红冲金额小于原蓝票金额时为部分红冲
        if (billVo.getTotalAmount().abs().compareTo(blueInvoiceObj.getBigDecimal("invoiceamount")) < 0) {
            // Example: a total of -50 against a blue invoice of 100 is a partial reversal and goes
            // to doPartRed. A total of -100, or larger in size, looks up red-confirm bills by blue
            // code and number. The blue amount is compared as stored, without abs.
            redConfirmObj = doPartRed(billVo);
        } else {
            QFilter redConfirmFilter = new QFilter("originalinvoicecode", "=",
                    StringUtils.trimToEmpty(billVo.getBlueinvoiceCode()));
            redConfirmFilter.and("originalinvoiceno", "=", StringUtils.trimToEmpty(billVo.getBlueinvoiceNo()));
            DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                    String.join(",", "issuestatus", "source", "number", "confirmstatus", "invoiceno"),
                    redConfirmFilter.toArray());
            // Any red-confirm bill with issue status "0" for this blue invoice stops the push;
            // otherwise the last record in load order is kept.
            for (DynamicObject redConfirm : redConfirms) {
                if ("0".equals(redConfirm.getString("issuestatus"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("开票申请单“%1$s”,已开具发票，发票号码“%2$s”。",
                            "BillPushServiceImpl_54", "imc-sim-webapi", new Object[0]), billVo.getBillNo(),
                            redConfirm.getString("invoiceno")));
                }
                redConfirmObj = redConfirm;
            }
        }
        // A kept record is used only when its issue status is the code of IssueStatusEnum.none and
        // its source is neither 5 nor 10; otherwise the caller must pass the confirmation number.
        // When used, its number becomes the bill's info code.
        if (redConfirmObj != null) {
            String source = redConfirmObj.getString("source");
            if (!IssueStatusEnum.none.getCode().equals(redConfirmObj.getString("issuestatus")) || "5".equals(source)
                    || "10".equals(source)) {
                throw new KDBizException(String.format(ResManager.loadKDString("开票申请单“%1s”，原蓝票发票代码号码“%2$s”，已经生成了“红字确认单”，请填写“确认单编号”。",
                        "BillPushServiceImpl_12", "imc-sim-webapi", new Object[0]), billVo.getBillNo(),
                        billVo.getBlueinvoiceNo()));
            }
            billVo.setInfoCode(redConfirmObj.getString("number"));
        }
    }

    /**
     * Only equipment of type "8" gets a default terminal, and only when no terminal was pushed and
     * the device is the seller's default device.
     */
    private void setDefaultTerminalNo(BillVo billVo, SaleInfo saleInfo, DynamicObject equipmentDynamicObject) {
        if (!"8".equals(equipmentDynamicObject.getString("equipmenttype"))) {
            return;
        }
        String terminalNo = billVo.getTerminalNo();
        if (StringUtils.isBlank(terminalNo) && saleInfo.getDefaultDev().equals(billVo.getDeviceNo())) {
            billVo.setTerminalNo(saleInfo.getDefaultTerminal());
        }
    }

    /**
     * 整单折扣：按明细金额比例生成折扣行，尾差分摊到折扣行
     */
    public void processBillAllDiscount(BillVo bill) {
        // Example, for a net bill (flag 0) with three lines of 100.00 at 13% and a bill discount
        // of 10: the discount becomes -10 and the base is 300. Each share is 100 / 300 × -10 =
        // -3.333..., cut to -3.33 by rounding mode 1 (ROUND_DOWN), so the three lines total -9.99
        // and -0.01 is left over. The final loop moves that cent onto one discount line, which
        // ends at -3.34. Each discount tax is -3.33 × 0.13 = -0.4329, which mode 4 (ROUND_HALF_UP)
        // rounds to -0.43.
        if (MathUtils.isZero(bill.getBillDiscountAmount())) {
            return;
        }
        // Negative bills are refused outright, so billProperty must be set before this runs.
        if (bill.getBillProperty() == -1) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("负数单据不能有整单折扣行。",
                            "BillPushServiceImpl_13", "imc-sim-webapi", new Object[0]));
        }
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal includeTaxAmount = BigDecimal.ZERO;
        BigDecimal billTotalAmount = BigDecimal.ZERO;
        BigDecimal billIncludeTaxAmount = BigDecimal.ZERO;
        // A positive discount is turned negative; a negative one is used as given.
        if (!MathUtils.bigDecimalIsNegativeValue(bill.getBillDiscountAmount())) {
            bill.setBillDiscountAmount(bill.getBillDiscountAmount().negate());
        }
        BigDecimal surplusAllDiscountAmount = bill.getBillDiscountAmount();
        // 汇总未带折扣行的正常行金额
        for (int i = 0; i < bill.getBillDetail().size(); i++) {
            // This first loop only builds the base. It leaves out discount lines (property 1) and
            // lines of property 2 that are directly followed by a discount line, since those
            // already carry their own discount.
            BillDetailVo detail = bill.getBillDetail().get(i);
            boolean hasZKItem = false;
            if (i < bill.getBillDetail().size() - 1 && bill.getBillDetail().get(i + 1) != null
                    && 1 == bill.getBillDetail().get(i + 1).getLineProperty()) {
                hasZKItem = true;
            }
            if (detail.getLineProperty() != 1 && (detail.getLineProperty() != 2 || !hasZKItem)) {
                billTotalAmount = detail.getAmount().add(billTotalAmount);
                billIncludeTaxAmount = detail.getIncludeTaxAmount().add(billIncludeTaxAmount);
            }
        }
        // A zero base means the included lines sum to zero, for example because every line already
        // has a discount, and the whole-bill discount is refused.
        if (MathUtils.isZero(billTotalAmount)) {
            throw new MsgException(ResManager.loadKDString("整单折扣金额填写有误，明细已有折扣行，无法整单折扣。",
                    "BillPushServiceImpl_14", "imc-sim-webapi", new Object[0]));
        }
        // The deduction is taken off the base before the size check. The discount must be strictly
        // smaller than the base, so a discount of 300 on a base of 300 is refused.
        if (bill.getIncludeTaxFlag() == 0) {
            if (!MathUtils.isZero(bill.getDeduction())) {
                billTotalAmount = billTotalAmount.subtract(bill.getDeduction());
            }
            if (bill.getBillDiscountAmount().negate().compareTo(billTotalAmount) >= 0) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号“%1$s” 整单折扣金额应小于%2$s。",
                                "BillPushServiceImpl_15", "imc-sim-webapi", new Object[0]), bill.getBillNo(), billTotalAmount));
            }
        } else {
            if (!MathUtils.isZero(bill.getDeduction())) {
                billIncludeTaxAmount = billIncludeTaxAmount.subtract(bill.getDeduction());
            }
            if (bill.getBillDiscountAmount().negate().compareTo(billIncludeTaxAmount) >= 0) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号“%1$s” 整单折扣金额应小于%2$s。",
                                "BillPushServiceImpl_15", "imc-sim-webapi", new Object[0]), bill.getBillNo(),
                                billIncludeTaxAmount));
            }
        }
        // Keys are the list positions of inserted discount lines. They stay valid because each
        // later insert happens at a higher position.
        Map<Integer, BillDetailVo> discountItems = new HashMap<>();
        for (int i = 0; i < bill.getBillDetail().size(); i++) {
            BillDetailVo detail = bill.getBillDetail().get(i);
            // detailRowNo is set to the current list position, so numbers shift as discount lines
            // are inserted.
            detail.setDetailRowNo(i);
            boolean hasZKItem = false;
            if (i < bill.getBillDetail().size() - 1 && bill.getBillDetail().get(i + 1) != null
                    && 1 == bill.getBillDetail().get(i + 1).getLineProperty()) {
                hasZKItem = true;
            }
            // Every existing line, discount lines included, is added to the new totals rounded to
            // two places; each new discount line is added when it is inserted.
            totalAmount = totalAmount.add(detail.getAmount().setScale(2, RoundingMode.HALF_UP));
            totalTaxAmount = totalTaxAmount.add(detail.getTaxAmount().setScale(2, RoundingMode.HALF_UP));
            includeTaxAmount = includeTaxAmount.add(detail.getIncludeTaxAmount().setScale(2, RoundingMode.HALF_UP));
            // Lines that already have their own discount, and discount lines themselves, get
            // nothing. Every other line is set to property 2 and gets a discount line directly
            // after it.
            if (detail.getLineProperty() != 1 && !hasZKItem) {
                detail.setLineProperty(2);
                String itemTaxRate = detail.getTaxRate();
                BillDetailVo discountLine;
                if (bill.getIncludeTaxFlag() == 1) {
                    BigDecimal includeBigDecimal = detail.getIncludeTaxAmount();
                    // On tax-inclusive bills, a line with a deduction first has the tax-inclusive
                    // value of its amount minus the deduction taken off, before its share is
                    // computed.
                    if (!MathUtils.isZero(detail.getDeduction())) {
                        BigDecimal bigDecimal = MathUtils.notIncludeTaxConvertToHs(detail.getAmount()
                                .subtract(detail.getDeduction()), new BigDecimal(detail.getTaxRate()));
                        includeBigDecimal = includeBigDecimal.subtract(bigDecimal);
                    }
                    // The share is computed at 100 decimal places with HALF_UP and then cut to two
                    // places with ROUND_DOWN, so the shares usually fall a few cents short of the
                    // discount; the rest is kept in surplusAllDiscountAmount.
                    BigDecimal discountTaxAmount = includeBigDecimal.divide(billIncludeTaxAmount, 100, 4)
                            .multiply(bill.getBillDiscountAmount()).setScale(2, 1);
                    surplusAllDiscountAmount = surplusAllDiscountAmount.subtract(discountTaxAmount);
                    // The net discount is the tax-inclusive share divided by 1 plus the rate, at
                    // two places, and the tax is the difference. A rate string that is not a
                    // number throws here.
                    BigDecimal discountAmount = discountTaxAmount.divide(BigDecimal.ONE.add(new BigDecimal(itemTaxRate)),
                            2, 4);
                    BigDecimal discountTax = discountTaxAmount.subtract(discountAmount);
                    discountLine = new BillDetailVo(detail.getGoodsName(), discountTaxAmount, detail.getTaxRate(),
                            discountTax, detail.getRevenueCode(), detail.getRevenueName(),
                            detail.getPrivilegeFlag().intValue(), detail.getPrivilegeContent(),
                            bill.getIncludeTaxFlag());
                } else {
                    // Net bills take each share from amount minus deduction, over a base that had
                    // the bill deduction removed.
                    BigDecimal amount = detail.getAmount();
                    if (!MathUtils.isZero(detail.getDeduction())) {
                        amount = amount.subtract(detail.getDeduction());
                    }
                    BigDecimal discountAmount = amount.divide(billTotalAmount, 100, 4)
                            .multiply(bill.getBillDiscountAmount()).setScale(2, 1);
                    surplusAllDiscountAmount = surplusAllDiscountAmount.subtract(discountAmount);
                    BigDecimal discountTax = discountAmount.multiply(new BigDecimal(itemTaxRate)).setScale(2, 4);
                    discountLine = new BillDetailVo(detail.getGoodsName(), discountAmount, detail.getTaxRate(),
                            discountTax, detail.getRevenueCode(), detail.getRevenueName(),
                            detail.getPrivilegeFlag().intValue(), detail.getPrivilegeContent(),
                            bill.getIncludeTaxFlag());
                }
                discountItems.put(i + 1, discountLine);
                discountLine.setDetailRowNo(i + 1);
                // Inserting at i + 1 and then stepping i past it keeps the loop from visiting the
                // new discount line.
                bill.getBillDetail().add(i + 1, discountLine);
                i++;
                totalAmount = totalAmount.add(discountLine.getAmount());
                totalTaxAmount = totalTaxAmount.add(discountLine.getTaxAmount());
                includeTaxAmount = includeTaxAmount.add(discountLine.getIncludeTaxAmount());
            }
        }
        // 尾差按0.01逐行分摊到折扣行
        while (surplusAllDiscountAmount.compareTo(BigDecimal.ZERO) != 0) {
            // Each pass takes 0.01 from the amount and the tax-inclusive amount of the discount
            // lines, in map order, until the rest is zero. The tax of an adjusted line and the tax
            // total stay as computed.
            List<BillDetailVo> billDetails = bill.getBillDetail();
            Set<Map.Entry<Integer, BillDetailVo>> entries = discountItems.entrySet();
            for (Map.Entry<Integer, BillDetailVo> entry : entries) {
                BillDetailVo billDetailVo = billDetails.get(entry.getKey().intValue());
                billDetailVo.setIncludeTaxAmount(billDetailVo.getIncludeTaxAmount().subtract(InvoiceConstant.DIFF_01));
                billDetailVo.setAmount(billDetailVo.getAmount().subtract(InvoiceConstant.DIFF_01));
                // remainAmount follows the tax-inclusive or the net amount, matching the bill's
                // tax flag.
                billDetailVo.setRemainAmount(bill.getIncludeTaxFlag() == 1 ? billDetailVo.getIncludeTaxAmount()
                        : billDetailVo.getAmount());
                includeTaxAmount = includeTaxAmount.subtract(InvoiceConstant.DIFF_01);
                totalAmount = totalAmount.subtract(InvoiceConstant.DIFF_01);
                surplusAllDiscountAmount = surplusAllDiscountAmount.add(InvoiceConstant.DIFF_01);
                if (surplusAllDiscountAmount.compareTo(BigDecimal.ZERO) == 0) {
                    break;
                }
            }
        }
        // The bill totals are replaced by the sums built here, and the original tax-inclusive
        // total is set to the same value.
        bill.setIncludeTaxAmount(includeTaxAmount);
        bill.setTotalAmount(totalAmount);
        bill.setTotalTaxAmount(totalTaxAmount);
        bill.setOriginalIncludeTaxAmount(includeTaxAmount);
    }

    /**
     * 设置创建人：传入时按名称查询用户，否则取当前用户
     */
    protected void setCreator(BillVo billVo, DynamicObject dynamicBill) {
        // A named creator must exist as a user with that name; otherwise the push stops with a
        // message naming the creator.
        if (!StringUtils.isEmpty(billVo.getCreator())) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "id",
                    new QFilter("name", "=", billVo.getCreator()).toArray());
            if (user == null) {
                throw new MsgException(String.format(ResManager.loadKDString("创建人(制单人)“%s”不存在，请前往“基础服务>人员管理”中新增。",
                        "BillPushServiceImpl_16", "imc-sim-webapi", new Object[0]), billVo.getCreator()));
            }
            dynamicBill.set("creator", user.getPkValue());
        } else {
            dynamicBill.set("creator", RequestContext.get().getUserId());
        }
    }

    /**
     * 执行自动开票、自动合并开票，成功返回null
     */
    public ApiResult executeAutoIssueInvoice(Set<Object> autoInvoiceSet, Set<Object> autoMergeSet, int mergeRule,
                                             boolean canIssueFlag, String batchNo) {
        // A result is returned only on failure. null means issuing was started for the collected
        // bills, or that nothing needed it.
        ApiResult apiResult = ApiResult.success(null);
        try {
            DynamicObject[] bills;
            DynamicObject[] invoiceBills;
            DynamicObject[] mergeBills;
            // With a batch number, every bill of that batch with confirmstate "0" is used for both
            // issuing kinds, though each kind still runs only if its set is non-empty. processer
            // passes null and takes the key branch.
            if (StringUtils.isNotBlank(batchNo)) {
                QFilter qFilter = new QFilter("batchbelong", "=", batchNo).and("confirmstate", "=", "0");
                String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true);
                bills = BusinessDataServiceHelper.load("sim_original_bill", selectProperties, qFilter.toArray());
                invoiceBills = bills;
                mergeBills = bills;
            } else {
                ArrayList<Object> pkValueList = new ArrayList<>(autoInvoiceSet);
                pkValueList.addAll(autoMergeSet);
                bills = BusinessDataServiceHelper.load(pkValueList.toArray(),
                        EntityMetadataCache.getDataEntityType("sim_original_bill"));
                // Every loaded bill needs a tax classification code on each item. A single blank
                // code stops issuing for all bills, which processer has already saved. itemcount
                // is refreshed from the loaded items.
                for (DynamicObject bill : bills) {
                    DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_original_bill_item");
                    for (DynamicObject billItem : billItems) {
                        if (StringUtils.isBlank(billItem.getString("goodscode"))) {
                            throw new MsgException(ResManager.loadKDString("“税收分类编码”不能为空，或“开票名称”未能匹配到开票项。",
                                    "BillPushServiceImpl_17", "imc-sim-webapi", new Object[0]));
                        }
                    }
                    bill.set("itemcount", billItems.size());
                }
                // Bills are split by set membership; a bill in neither set is loaded but not
                // issued.
                invoiceBills = Arrays.stream(bills).filter(b -> autoInvoiceSet.contains(b.getPkValue()))
                        .toArray(DynamicObject[]::new);
                mergeBills = Arrays.stream(bills).filter(b -> autoMergeSet.contains(b.getPkValue()))
                        .toArray(DynamicObject[]::new);
            }
            boolean[] mergeRuleArray = dealGetMergeRuleMethod(mergeRule);
            LOGGER.info("BillPush bills length:{}, mergeRuleArray:{}, canIssueFlag:{}",
                    new Object[]{Integer.valueOf(bills.length), mergeRuleArray, Boolean.valueOf(canIssueFlag)});
            // Nothing is issued while canIssueFlag is false, for example while a batch is still
            // incomplete; the saved bills wait for a later call.
            if (autoInvoiceSet.size() > 0 && canIssueFlag) {
                dealOpenApprovalWorkFlowMethod(invoiceBills);
            }
            if (autoMergeSet.size() > 0 && canIssueFlag) {
                boolean isMergeBill = mergeRuleArray[0];
                boolean isMergeBillDetail = mergeRuleArray[1];
                IssueInvoiceControlHelper.issueInvoice(mergeBills, Integer.valueOf(1), isMergeBill, isMergeBillDetail);
            }
            return null;
        } catch (MsgException msgException) {
            LOGGER.error("开票申请单推送异常MsgException ", msgException);
            String errorMsg;
            // For the singleMoreThanTaxControl code, the error message is placed into the template
            // as the bill reference.
            if ("singleMoreThanTaxControl".equals(msgException.getErrorCode())) {
                errorMsg = String.format(ResManager.loadKDString("单据“%s”存在明细超过税控尾差，请调整数据后开票。",
                        "BillPushServiceImpl_9", "imc-sim-webapi", new Object[0]), msgException.getErrorMsg());
            } else {
                errorMsg = msgException.getErrorMsg();
            }
            apiResult.setErrorCode(StringUtils.isEmpty(msgException.getErrorCode()) ? ApiErrCodeEnum.ERROR.getCode()
                    : msgException.getErrorCode());
            apiResult.setMessage(errorMsg);
            return apiResult;
        } catch (KDBizException e) {
            // A KDBizException with a blank code falls back to the generic code and keeps its
            // message.
            apiResult.setErrorCode(StringUtils.isEmpty(e.getErrorCode().getCode()) ? ApiErrCodeEnum.ERROR.getCode()
                    : e.getErrorCode().getCode());
            apiResult.setMessage(e.getMessage());
            return apiResult;
        } catch (Exception e) {
            // Any other exception keeps only its message, under the generic code.
            apiResult.setErrorCode(ApiErrCodeEnum.ERROR.getCode());
            apiResult.setMessage(e.getMessage());
            return apiResult;
        }
    }

    /**
     * 合并规则：1 合并明细，2 合并单据，3 合并单据和明细，其他不合并
     *
     * @return [是否合并单据, 是否合并明细]
     */
    private boolean[] dealGetMergeRuleMethod(int mergeRule) {
        // Maps the rule to [merge bills, merge details]: 1 gives [false, true], 2 gives [true,
        // false], 3 gives [true, true], and anything else gives [false, false].
        boolean[] mergeRuleArray = new boolean[2];
        boolean isMergeBill;
        boolean isMergeBillDetail;
        if (1 == mergeRule) {
            isMergeBill = false;
            isMergeBillDetail = true;
        } else if (2 == mergeRule) {
            isMergeBill = true;
            isMergeBillDetail = false;
        } else if (3 == mergeRule) {
            isMergeBill = true;
            isMergeBillDetail = true;
        } else {
            isMergeBill = false;
            isMergeBillDetail = false;
        }
        mergeRuleArray[0] = isMergeBill;
        mergeRuleArray[1] = isMergeBillDetail;
        return mergeRuleArray;
    }

    /**
     * 审批工作流开关为Y时交由配置的实现类发起审批，否则直接开票
     */
    private void dealOpenApprovalWorkFlowMethod(DynamicObject[] originalBillList) {
        // Only the exact value "Y" turns approval on. A blank value, or any other value, issues
        // directly without merging bills or details.
        String approvalSwitchCfg = ImcConfigUtil.getValue(CacheKeyEnum.APPROVAL_WORK_FLOW_SWITCH.getConfigType(),
                CacheKeyEnum.APPROVAL_WORK_FLOW_SWITCH.getConfigKey());
        if (org.apache.commons.lang3.StringUtils.isBlank(approvalSwitchCfg)) {
            IssueInvoiceControlHelper.issueInvoice(originalBillList, Integer.valueOf(1), false, false);
        } else if ("Y".equals(approvalSwitchCfg)) {
            // Bills sent to approval get validstate "0" and are saved before the approval class is
            // looked up, so a missing or wrong class leaves them saved in that state.
            for (DynamicObject originalBillObject : originalBillList) {
                originalBillObject.set("validstate", "0");
            }
            ImcSaveServiceHelper.update(originalBillList);
            String subWorkFlowClass = ImcConfigUtil.getValue(CacheKeyEnum.APPROVAL_WORK_FLOW_CLASS.getConfigType(),
                    CacheKeyEnum.APPROVAL_WORK_FLOW_CLASS.getConfigKey());
            if (org.apache.commons.lang3.StringUtils.isBlank(subWorkFlowClass)) {
                String errorMsg = ResManager.loadKDString("开启工作流失败：未配置相关的实现子类。",
                        "BillCreateServiceImpl_11", "imc-sim-webapi", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            ExternalApprovalService externalApprovalService;
            try {
                // The configured class needs a public no-argument constructor. Any reflective
                // error becomes the "no matching implementation" error; an approval error is passed on.
                Class<ExternalApprovalService> clazz = (Class<ExternalApprovalService>) Class.forName(subWorkFlowClass);
                externalApprovalService = clazz.newInstance();
            } catch (Exception e) {
                String errorMsg = ResManager.loadKDString("开启工作流失败：未匹配到相关的实现子类。",
                        "BillCreateServiceImpl_12", "imc-sim-webapi", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            // The implementation receives an empty JSON object and the bills.
            externalApprovalService.dealOpenApprovalWorkFlowMethod(new JSONObject(), originalBillList);
        } else {
            IssueInvoiceControlHelper.issueInvoice(originalBillList, Integer.valueOf(1), false, false);
        }
    }

    /**
     * 解析并写入单据中的日期字段，格式不正确时返回失败结果
     */
    protected ApiResult checkBillDate(BillVo bill, DynamicObject dynamicBill) {
        // Parsing is strict, so out-of-range months or days are rejected; parse(String) ignores
        // text after the day, so "2026-12-01 10:00:00" passes as 2026-12-01. A blank bill date
        // becomes the current time. The first bad field ends the check.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormat.setLenient(false);
        if (StringUtils.isNotBlank(bill.getBillDate())) {
            try {
                dynamicBill.set("billdate", simpleDateFormat.parse(bill.getBillDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]对应单据日期[%2$s]格式不正确(yyyy-MM-dd)",
                                "BillPushServiceImpl_18", "imc-sim-webapi", new Object[0]), bill.getBillNo(),
                                bill.getBillDate()));
            }
        } else {
            dynamicBill.set("billdate", new Date());
        }
        // Contract, exchange and original issue dates are optional; a blank one leaves the
        // record's field as converted.
        if (StringUtils.isNotBlank(bill.getContractDate())) {
            try {
                dynamicBill.set("contractdate", simpleDateFormat.parse(bill.getContractDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]对应合同日期[%2$s]格式不正确(yyyy-MM-dd)",
                                "BillPushServiceImpl_19", "imc-sim-webapi", new Object[0]), bill.getBillNo(),
                                bill.getContractDate()));
            }
        }
        if (StringUtils.isNotBlank(bill.getExchangeDate())) {
            try {
                dynamicBill.set("exchangedate", simpleDateFormat.parse(bill.getExchangeDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号“%1$s”对应汇率日期“%2$s”格式不正确(yyyy-MM-dd)。",
                                "BillPushServiceImpl_20", "imc-sim-webapi", new Object[0]), bill.getBillNo(),
                                bill.getExchangeDate()));
            }
        }
        // originalIssueTime may have been filled from a red-confirm record with a time part; this
        // pattern keeps only the date.
        if (StringUtils.isNotBlank(bill.getOriginalIssueTime())) {
            try {
                dynamicBill.set("originalissuetime", simpleDateFormat.parse(bill.getOriginalIssueTime()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号“%1$s”对应待冲蓝票日期“%2$s”格式不正确(yyyy-MM-dd)。",
                                "BillPushServiceImpl_21", "imc-sim-webapi", new Object[0]), bill.getBillNo(),
                                bill.getOriginalIssueTime()));
            }
        }
        if (bill.getEstateLeaseInfo() != null && StringUtils.isNotBlank(bill.getEstateLeaseInfo().getStartLeaseDate())) {
            try {
                dynamicBill.set("startleasedate", simpleDateFormat.parse(bill.getEstateLeaseInfo().getStartLeaseDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号“%1$s”租赁期起日期“%2$s”格式不正确(yyyy-MM-dd)。",
                                "BillPushServiceImpl_22", "imc-sim-webapi", new Object[0]), bill.getBillNo(),
                                bill.getEstateLeaseInfo().getStartLeaseDate()));
            }
        }
        if (bill.getEstateLeaseInfo() != null && StringUtils.isNotBlank(bill.getEstateLeaseInfo().getEndLeaseDate())) {
            try {
                dynamicBill.set("endleasedate", simpleDateFormat.parse(bill.getEstateLeaseInfo().getEndLeaseDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号“%1$s”租赁期止日期“%2$s”格式不正确(yyyy-MM-dd)。",
                                "BillPushServiceImpl_23", "imc-sim-webapi", new Object[0]), bill.getBillNo(),
                                bill.getEstateLeaseInfo().getEndLeaseDate()));
            }
        }
        // 旅客运输出行日期只保留日期部分
        DynamicObjectCollection travelerCollection = dynamicBill.getDynamicObjectCollection("travelers");
        // Each travel date is formatted and parsed again with the date pattern, which drops the
        // time of day.
        for (DynamicObject travelerItem : travelerCollection) {
            Date travelerDate = travelerItem.getDate("traveldate");
            if (travelerDate != null) {
                String travelerDateStr = simpleDateFormat.format(travelerDate);
                try {
                    travelerItem.set("traveldate", simpleDateFormat.parse(travelerDateStr));
                } catch (ParseException e) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号“%1$s”对应旅客运输分录中出行日期“%2$s”格式不正确(yyyy-MM-dd)。",
                                    "BillPushServiceImpl_45", "imc-sim-webapi", new Object[0]), bill.getBillNo(), travelerDateStr));
                }
            }
        }
        return null;
    }

    /**
     * 根据自动开票、自动合并标记校验单据，并将单据主键加入对应集合
     *
     * @param autoInvoiceNos 自动开票单据主键集合
     * @param autoMergeNos   自动合并开票单据主键集合
     * @param bill           传入的单据Vo
     * @param dynamicBill    生成的开票申请单
     */
    protected ApiResult warpDataByAutoInvoice(Set<Object> autoInvoiceNos, Set<Object> autoMergeNos,
                                              BillVo bill, DynamicObject dynamicBill) {
        // Unless config SIM_BILL_AUTO_MERGE_1_ALLOW_PUSH is "1", a merge flag of 1, 2 or 3 needs
        // auto-invoice 1. Bills not issued automatically, because auto-invoice is not 1 or the
        // source is 5, join no set and end with an empty split rule.
        boolean allowPush = "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.SIM_BILL_AUTO_MERGE_1_ALLOW_PUSH));
        boolean autoMergeFlag = bill.getAutoMerge() == 1 || bill.getAutoMerge() == 2 || bill.getAutoMerge() == 3;
        if (!allowPush && autoMergeFlag && bill.getAutoInvoice() != 1) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_IS_AUTO.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%s]的自动合并标志为合并时，自动开票标记需标记为自动开票状态。",
                            "BillPushServiceImpl_24", "imc-sim-webapi", new Object[0]), bill.getBillNo()));
        }
        // 来源为5时不自动开票
        if (bill.getAutoInvoice() == 1 && !"5".equals(bill.getBillSource())) {
            // Negative bills issued automatically need blue invoice data. Special invoices whose
            // applicant is not the seller need the info code, blue code and blue number. Other
            // non-all-electronic invoices need the blue code and number. All-electronic invoices
            // need neither at this point.
            if (bill.getAutoInvoice() == 1 && bill.getBillProperty() == -1) {
                if (InvoiceUtils.isSpecialInvoice(bill.getInvoiceType())) {
                    if (!RedInfoConstant.ApplicantEnum.SALER.getCode().equals(bill.getApplicant())) {
                        if (StringUtils.isBlank(bill.getInfoCode())) {
                            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(),
                                    String.format(ResManager.loadKDString("单据编号“%s”负数专用发票红字信息表为空，不能自动开票。",
                                            "BillPushServiceImpl_25", "imc-sim-webapi", new Object[0]), bill.getBillNo()));
                        }

                        if (StringUtils.isBlank(bill.getBlueinvoiceCode())) {
                            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(),
                                    String.format(ResManager.loadKDString("单据编号“%s”负数专用发票原蓝票代码为空，不能自动开票。",
                                            "BillPushServiceImpl_26", "imc-sim-webapi", new Object[0]), bill.getBillNo()));
                        }

                        if (StringUtils.isBlank(bill.getBlueinvoiceNo())) {
                            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(),
                                    String.format(ResManager.loadKDString("单据编号“%s”负数专用发票原蓝票号码为空，不能自动开票。",
                                            "BillPushServiceImpl_27", "imc-sim-webapi", new Object[0]), bill.getBillNo()));
                        }
                    }
                } else if (StringUtils.isBlank(bill.getBlueinvoiceCode())
                        && !InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(),
                            String.format(ResManager.loadKDString("单据编号“%s”自动开票原发票代码为空。",
                                    "BillPushServiceImpl_28", "imc-sim-webapi", new Object[0]), bill.getBillNo()));
                } else if (StringUtils.isBlank(bill.getBlueinvoiceNo())
                        && !InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICENUMBER.getCode(),
                            String.format(ResManager.loadKDString("单据编号“%s”自动开票原发票号码为空。",
                                    "BillPushServiceImpl_29", "imc-sim-webapi", new Object[0]), bill.getBillNo()));
                }

                // The local blue invoice is looked up by exact code and number. If it is found,
                // neither the bill's total nor its tax may be larger in size than the invoice's
                // remaining reversible amount or tax. Example: with 100 remaining, a total of -120
                // fails.
                QFilter filter = new QFilter("invoicecode", "=", bill.getBlueinvoiceCode()).and("invoiceno", "=", bill.getBlueinvoiceNo());
                String selFields = PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true);
                DynamicObject vatObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", selFields, filter.toArray());
                if (null != vatObj) {
                    if (bill.getTotalAmount().abs().compareTo(vatObj.getBigDecimal("remainredamount").abs()) > 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.OVER_CANRED_AMOUNT.getCode(),
                                String.format(ResManager.loadKDString("单据编号“%s”金额大于“发票可红冲金额”。",
                                        "BillPushServiceImpl_30", "imc-sim-webapi", new Object[0]), bill.getBillNo()));
                    }
                    if (bill.getTotalTaxAmount().abs().compareTo(vatObj.getBigDecimal("canredtaxamount").abs()) > 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.OVER_CANRED_AMOUNT.getCode(),
                                String.format(ResManager.loadKDString("单据编号“%s”税额大于“发票可红冲税额”。",
                                        "BillPushServiceImpl_31", "imc-sim-webapi", new Object[0]), bill.getBillNo()));
                    }
                }
                // The prefix naming the blue invoice always comes first, and a pushed remark
                // follows it directly.
                String firstRemark = String.format(ResManager.loadKDString("对应正数发票代码“%1$s”号码“%2$s”。",
                        "BillPushServiceImpl_32", "imc-sim-webapi", new Object[0]),
                        bill.getBlueinvoiceCode(), bill.getBlueinvoiceNo());
                // A bill without a remark gets only the prefix, and no length check runs.
                if (StringUtils.isBlank(bill.getRemark())) {
                    bill.setRemark(firstRemark);
                } else {
                    String inRemarkStr = bill.getRemark();
                    bill.setRemark((firstRemark).concat(inRemarkStr));

                    boolean isAllEle = InvoiceUtils.isAllEInvoice(bill.getInvoiceType())
                            || AllEleAuthHelper.isElePaper(bill.getIsElePaper());
                    if (isAllEle) {
                        // All-electronic and paper-electronic remarks may have at most 450
                        // characters, others at most 230 by GBK length. Over the limit the push
                        // fails, unless the org allows cutting, in which case the remark is cut to
                        // the limit. The non-electronic message reports the room left after the
                        // prefix, 230 minus its GBK length.
                        if (String.valueOf(bill.getRemark()).length() > 450) {
                            if (!InvoiceUtils.isCutRemark(bill.getOrgId())) {
                                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_REMARK_OVER.getCode(),
                                        String.format(ResManager.loadKDString("单据编号“%1$s”红字发票备注“%3$s”长度超限,最大长度为“%2$s”。",
                                                "BillPushServiceImpl_33", "imc-sim-webapi", new Object[0]),
                                                bill.getBillNo(), 450, bill.getRemark()));
                            }
                            String billRemark = InvoiceUtils.cutRemarkChar(bill.getRemark(), 450);
                            bill.setRemark(billRemark);
                        }
                    } else {
                        if (GBKUtils.getGBKLength(bill.getRemark()) > 230) {
                            if (!InvoiceUtils.isCutRemark(bill.getOrgId())) {
                                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_REMARK_OVER.getCode(),
                                        String.format(ResManager.loadKDString("单据编号“%1$s”红字发票备注“%3$s”长度超限,最大长度为“%2$s”。",
                                                "BillPushServiceImpl_33", "imc-sim-webapi", new Object[0]),
                                                bill.getBillNo(), (230 - GBKUtils.getGBKLength(firstRemark)), bill.getRemark()));
                            }
                            String billRemark = GBKUtils.cutGBKString(bill.getRemark(), 230);
                            bill.setRemark(billRemark);
                        }
                    }
                }
            }
            // The key joins autoMerge for merge flags 1, 2 or 3 and autoInvoice otherwise.
            if (1 != bill.getAutoMerge() && 2 != bill.getAutoMerge() && 3 != bill.getAutoMerge()) {
                //进入自动开票集合
                autoInvoiceNos.add(dynamicBill.getPkValue());
            } else {
                autoMergeNos.add(dynamicBill.getPkValue());
            }
        } else {
            //不自动开票时清空拆分规则
            dynamicBill.set("splitrule", "");
        }
        return null;
    }

    /**
     * 根据组织编码或销方税号补全组织、销方信息，并为非数电票确定开票设备
     *
     * @param billVo             传入的单据
     * @param businessSystemCode 业务系统编码
     */
    protected void warpOrgId(BillVo billVo, String businessSystemCode) {
        DynamicObject orgDynamicObject;
        SaleInfo saleInfo;
        // With an org code, the seller tax number and name are filled from the org when blank and
        // must match it when given. Without an org code, the seller tax number is required and the
        // org is found from it.
        if (StringUtils.isNotBlank(billVo.getOrgCode())) {
            if("KINGDEECLOUD".equals(businessSystemCode)){
                //	如果businessSystemCode为：KINGDEECLOUD，那么传入的orgCode为第三方组织编码，需要转为平台组织编码
                billVo.setOrgCode(ThirdOrgHelper.getOrgNumberByThirdOrgNumber(billVo.getOrgCode()));
            }
            orgDynamicObject = TaxUtils.getOrgDynamicObjectByOrgNumber(billVo.getOrgCode());
            saleInfo = TaxUtils.getSaleInfoByOrgDynamicObject(orgDynamicObject);
            if (StringUtils.isEmpty(billVo.getSellerTaxpayerId())) {
                // 通过OrgCode组装销方税号
                billVo.setSellerTaxpayerId(saleInfo.getSaleTaxNo());
            } else if (!saleInfo.getSaleTaxNo().equals(billVo.getSellerTaxpayerId())) {
                throw new MsgException(String.format(ResManager.loadKDString("组织编号“%s”与传入的“销方税号”不匹配，请检查。",
                        "BillPushServiceImpl_34", "imc-sim-webapi", new Object[0]), billVo.getOrgCode()));
            }
            if (StringUtils.isEmpty(billVo.getSellerName())) {
                // 通过OrgCode组装销方名称
                billVo.setSellerName(saleInfo.getSaleName());
            } else if (!saleInfo.getSaleName().equals(billVo.getSellerName())) {
                throw new MsgException(String.format(ResManager.loadKDString("组织编号“%s”与传入的“销方名称”不匹配，请检查。",
                        "BillPushServiceImpl_44", "imc-sim-webapi", new Object[0]), billVo.getOrgCode()));
            }
        } else {
            if (StringUtils.isEmpty(billVo.getSellerTaxpayerId())) {
                throw new MsgException(ApiErrCodeEnum.NON_SELLER_INFO.getCode(), ApiErrCodeEnum.NON_SELLER_INFO.getMsg());
            }
            orgDynamicObject = TaxUtils.getOrgDynamicObjectByTaxNo(billVo.getSellerTaxpayerId());
            saleInfo = TaxUtils.getSaleInfoByOrgDynamicObject(orgDynamicObject);
        }
        LOGGER.info(String.format("BillPush 传入的税号是：%s,orgCode是：%s,设备编号是：%s", billVo.getSellerTaxpayerId(),
                billVo.getOrgCode(), billVo.getDeviceNo()));

        //重新赋值billVo的组织id
        billVo.setOrgId(orgDynamicObject.getLong("id"));
        // All-electronic invoices need no device, so the method stops once the org id is set.
        if (InvoiceUtils.isAllEInvoice(billVo.getInvoiceType())) {
            return;
        }
        DynamicObject equipmentDynamicObject = null;
        // A pushed device number must exist for the seller. A disabled device ("disen" is "0")
        // blocks only bills that are issued automatically.
        if (StringUtils.isNotBlank(billVo.getDeviceNo())) {
            equipmentDynamicObject = EquipmentUtil.getEquipmentDynamicObjectByDevNo(billVo.getDeviceNo(),
                    billVo.getSellerTaxpayerId());
            if (equipmentDynamicObject == null) {
                throw new MsgException(ApiErrCodeEnum.FIND_EQINFO_NOTFINDEQ.getCode(),
                        ApiErrCodeEnum.FIND_EQINFO_NOTFINDEQ.getMsg());
            }
            if (billVo.getAutoInvoice() == 1 && "0".equalsIgnoreCase(equipmentDynamicObject.getString("disen"))) {
                throw new MsgException(String.format(ResManager.loadKDString("单据“%1$s”对应的设备“%2$s”已禁用。",
                        "BillPushServiceImpl_35",
                        "imc-sim-webapi", new Object[0]), billVo.getBillNo(), billVo.getDeviceNo()));
            }
        } else {
            // 从配置中获取业务系统对应随机规则
            String randomEq = ImcConfigUtil.getValue(CacheKeyEnum.SIM_BILL_RANDOM_EQUIPMENT);
            String eqType = null;
            // Example: a config of {"SYS_A":"X"} gives type X for business system SYS_A and null
            // for SYS_B, which then uses the org's default device. "ALL" allows any type, and text
            // that is not JSON also leaves the type null. When a type is set but no random device
            // is found, the default device is not tried.
            if (!CacheKeyEnum.SIM_BILL_RANDOM_EQUIPMENT.getDefaultValue().equals(randomEq)) {
                if ("ALL".equalsIgnoreCase(randomEq)) {
                    eqType = "ALL";
                } else {
                    try {
                        JSONObject json = JSONObject.parseObject(randomEq);
                        eqType = json.getString(businessSystemCode);
                    }catch (Exception e){

                    }
                }
                if (eqType != null) {
                    equipmentDynamicObject = EquipmentUtil.getRandomActiveEquipmentByOrgDynamicObject(orgDynamicObject,
                            eqType, billVo.getInvoiceType());
                }
            }
            if (eqType == null && equipmentDynamicObject == null) {
                equipmentDynamicObject = EquipmentUtil.getDefaultEquipmentByOrgDynamicObject(orgDynamicObject);
            }
            // Only automatic issuing needs a device; other bills are kept without one.
            if (equipmentDynamicObject == null && billVo.getAutoInvoice() == 1) {
                throw new MsgException(ApiErrCodeEnum.INV_STOCK_NON_DEVICE.getCode(),
                        ApiErrCodeEnum.INV_STOCK_NON_DEVICE.getMsg());
            }
            // A found device's number replaces the pushed value and may bring a default terminal
            // with it.
            if (equipmentDynamicObject != null) {
                billVo.setDeviceNo(equipmentDynamicObject.getString("equipmentno"));
                setDefaultTerminalNo(billVo, saleInfo, equipmentDynamicObject);
            }
        }
    }

    /**
     * 商品信息映射
     *
     * @param bills
     */
    protected static void goodsMapping(List<BillVo> bills, Set<String> billNos, Map<String, DynamicObject> pushGoodsInfoData, boolean isCondition, long orgId, Map<String, Object> invItemConfig) {
        // The completion setting is read first but is used only when the new-bill item mapping in
        // invItemConfig is off.
        boolean completion = MaterialToGoodsInfoHelp.getCompletion(orgId);
        // This branch returns at its end, so completion filling never runs when the item mapping
        // is on.
        if (null != invItemConfig && Boolean.parseBoolean(String.valueOf(invItemConfig.get(InvItemSettingConstant.BusTypeEnum.ORGINAL_BILL_NEW.getValue())))) {
            Pair<Map<String, DynamicObject>, Map<String, DynamicObject>> goodsNameAndCodeMap = getGoodsNameAndCodeMap(bills, orgId);
            UnitConversionHelp unitConversionHelp = new UnitConversionHelp();
            for (BillVo bill : bills) {
                for (BillDetailVo detail : bill.getBillDetail()) {
                    // 物料类型为空时置为null
                    if (StringUtils.isBlank(detail.getMaterialType())) {
						detail.setMaterialType(null);
					}

                    // Under the goods-info rule or the condition flag, a detail whose code or name
                    // hits the goods-info maps after filling counts as mapped and skips the
                    // material lookup.
                    if (GoodsInfoConstant.PushMatchRulesEnum.GOODS_INFO.getCode().equals(bill.getPushMatchRules()) || isCondition) {
                        //通过商品编码和商品名称映射货物信息表
                        MaterialToGoodsInfoHelp.fillInGoodsInfo(detail, goodsNameAndCodeMap.getKey(), goodsNameAndCodeMap.getValue(), false, false);
                        if (goodsNameAndCodeMap.getValue().containsKey(detail.getGoodsCode()) || goodsNameAndCodeMap.getKey().containsKey(detail.getGoodsName())) {
                            LOGGER.info(String.format("编号：%s，名称：%s 作为开票项映射成功", detail.getGoodsCode(), detail.getGoodsName()));
                            continue;
                        }
                    }

                    DynamicObject goodByMaterial;
                    // Otherwise the goods info comes from a material lookup when the condition
                    // flag is set, or from the preloaded push data by the bill's match rule. A
                    // null result leaves the detail unchanged.
                    if (isCondition) {
                        goodByMaterial = MaterialToGoodsInfoHelp.getGoodInfoByMaterial(bill, detail.getGoodsCode(), detail.getGoodsName(), orgId);
                    } else {
                        //按推送匹配规则匹配商品信息
                        goodByMaterial = MaterialToGoodsInfoHelp.getMappingGoodsInfo(detail, bill.getPushMatchRules(), pushGoodsInfoData);
                    }
                    if (null != goodByMaterial) {
                        //开票项映射成功，回填明细
                        MaterialToGoodsInfoHelp.setDetail(detail, goodByMaterial, bill.getFillValueRule());
                        // Unit conversion applies only under the default-material rule.
                        if (GoodsInfoConstant.PushMatchRulesEnum.DEFAULT_MATERIAL.getCode().equals(bill.getPushMatchRules())) {
                            boolean isAllEle = InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || "1".equals(bill.getIsElePaper());
                            unitConversionHelp.setUnitConversion(goodByMaterial, detail, isAllEle);
                        }
                    }
                }
            }
            return;
        }
        //默认补充
        if (completion) {
            Pair<Map<String, DynamicObject>, Map<String, DynamicObject>> goodsNameAndCodeMap = getGoodsNameAndCodeMap(bills, orgId);
            boolean isCompletionPolicylogo = MaterialToGoodsInfoHelp.getCompletionPolicylogo(orgId);
            for (BillVo bill : bills) {
                for (BillDetailVo detail : bill.getBillDetail()) {
                    // 物料类型为空时置为null
                    if (StringUtils.isBlank(detail.getMaterialType())) {
						detail.setMaterialType(null);
					}
                    // Completion mode fills each detail from the goods-info maps, with completion
                    // on and the org's policy-logo setting.
                    MaterialToGoodsInfoHelp.fillInGoodsInfo(detail, goodsNameAndCodeMap.getKey(), goodsNameAndCodeMap.getValue(), true, isCompletionPolicylogo);
                }
            }
        } else {
            LOGGER.info(String.format("API推单开关未打开,billNo：%s未进行开票项映射", JSON.toJSONString(billNos)));
        }
    }

    private static Pair<Map<String, DynamicObject>, Map<String, DynamicObject>> getGoodsNameAndCodeMap(List<BillVo> bills, long orgId) {
        // The names and codes of every detail of every bill, nulls included, go into two sets, so
        // goods info is read with two cached lookups for the org.
        Set<String> goodsNameSet = new HashSet<>(bills.size());
        Set<String> goodsCodeSet = new HashSet<>(bills.size());
        for (BillVo bill : bills) {
            //获取明细
            List<BillDetailVo> billDetail = bill.getBillDetail();
            //收集商品名称和商品编码
            for (BillDetailVo billDetailVo : billDetail) {
                goodsNameSet.add(billDetailVo.getGoodsName());
                goodsCodeSet.add(billDetailVo.getGoodsCode());
            }
        }
        Map<String, DynamicObject> goodsNameMap = GoodsInfoCacheHelper.getGoodsInfo("name", orgId, goodsNameSet);
        Map<String, DynamicObject> goodsCodeMap = GoodsInfoCacheHelper.getGoodsInfo("number", orgId, goodsCodeSet);
        return Pair.of(goodsNameMap, goodsCodeMap);
    }

    //校验字段长度并保存明细原始数据
    protected void saveOriginalItemData(BillVo bill) {
        // Length checks use the lengths defined on sim_original_bill and on its item entry.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("sim_original_bill");
        DataEntityPropertyCollection properties = entityType.getProperties();
        //文本字段校验长度
        BillValidaterHelper.checkLength(properties, "textfield1", bill, bill.getTextField1());
        BillValidaterHelper.checkLength(properties, "textfield2", bill, bill.getTextField2());
        BillValidaterHelper.checkLength(properties, "textfield3", bill, bill.getTextField3());
        BillValidaterHelper.checkLength(properties, "textfield4", bill, bill.getTextField4());
        BillValidaterHelper.checkLength(properties, "textfield5", bill, bill.getTextField5());

        EntryProp itemsProp = (EntryProp) entityType.getProperty("sim_original_bill_item");
        DataEntityPropertyCollection itemProperties = itemsProp.getDynamicCollectionItemPropertyType().getProperties();

        List<BillDetailVo> billDetail = bill.getBillDetail();

        //替换特殊字符
        String specialChars = ImcConfigUtil.getValue(CacheKeyEnum.SIM_REPLACE_SPCIAL_CHARACTERS.getConfigType(), CacheKeyEnum.SIM_REPLACE_SPCIAL_CHARACTERS.getConfigKey());
        // Replacement is on only when the special-character config is non-blank.
        boolean isRepalce = StringUtils.isNotBlank(specialChars);

        boolean isAllEle = InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || "1".equals(bill.getIsElePaper());
        for (BillDetailVo billDetailVo : billDetail) {
            // A pushed detail id becomes the bill source id.
            if (!StringUtils.isEmpty(billDetailVo.getDetailId())) {
                billDetailVo.setBillSourceId(billDetailVo.getDetailId());
            }
            //赋值开票前数据
            billDetailVo.setOriGoodsName(billDetailVo.getGoodsName());
            // oriGoodsName was saved before characters are replaced, so it keeps the name as
            // pushed.
            if (isRepalce) {
                replaceSpecialChar(specialChars, billDetailVo);
            }
            //校验单价和数量
            billDetailVo.setPrice(PriceHelper.getStrValue(billDetailVo.getPrice(), "单价", isAllEle));
            // Price and quantity are normalized first, and the normalized values become
            // oriUnitPrice and oriNum.
            billDetailVo.setQuantity(UnitPriceHelper.getNumStrValue(billDetailVo.getQuantity(), "数量"));

            billDetailVo.setOriNum(billDetailVo.getQuantity());
            billDetailVo.setOriUnit(billDetailVo.getUnits());
            billDetailVo.setOriUnitPrice(billDetailVo.getPrice());
            //校验长度
            BillValidaterHelper.checkLength(itemProperties, "extrafield", bill, billDetailVo.getExtraField());
            BillValidaterHelper.checkLength(itemProperties, "extrafield2", bill, billDetailVo.getExtraField2());
            BillValidaterHelper.checkLength(itemProperties, "extrafield3", bill, billDetailVo.getExtraField3());
            BillValidaterHelper.checkLength(itemProperties, "extrafield4", bill, billDetailVo.getExtraField4());
            BillValidaterHelper.checkLength(itemProperties, "extrafield5", bill, billDetailVo.getExtraField5());
        }
    }

    private void replaceSpecialChar(String specialChars, BillDetailVo billDetailVo) {
        // The config is split on commas, so a comma itself cannot be listed. Example: "#,@" turns
        // the goods name "A#B@C" into "ABC", and the specification gets the same treatment.
        String[] charArray = specialChars.split(",");
        String goodsName = billDetailVo.getGoodsName();
        for (String c : charArray){
            goodsName = getReplacedChar(goodsName, c);
        }
        billDetailVo.setGoodsName(goodsName);
        String specification = billDetailVo.getSpecification();
        for (String c : charArray){
            specification = getReplacedChar(specification, c);
        }
        billDetailVo.setSpecification(specification);
    }

    private String getReplacedChar(String goodsName, String c) {
        // A blank name or an empty character returns the name unchanged.
        if (StringUtils.isBlank(goodsName) || StringUtils.isEmpty(c)) {
			return goodsName;
		}
        // String.replace removes every occurrence, but a removal can join the text around it into
        // a new occurrence, so the method repeats until none is left. Example: removing "ab" turns
        // "aabb" into "ab" and then into "".
        String result = goodsName.replace(c, "");
        if (!result.contains(c)) {
            return result;
        }
        return getReplacedChar(result, c);
    }

    protected String getSalerOrBuyer(DynamicObject redInfo) {
        // Applicant "2" maps to "0"; any other value, including null, is returned as stored.
        if ("2".equals(redInfo.getString("applicant"))) {
            return "0";
        }
        return redInfo.getString("applicant");
    }

    /**
     * 回填扩展字段的json数据【基础资料类型的字段根据编码查询id设置】
     *
     * @param billVo
     * @param dynamicBill
     */
    @SuppressWarnings("rawtypes")
    protected void setExtJsonData(BillVo billVo, DynamicObject dynamicBill) {
        // Header and detail extension fields are resolved with one query per base data entity,
        // shared by every line.
        JSONObject extJson = billVo.getExtJson();
        DynamicObjectCollection itemCollection = dynamicBill.getDynamicObjectCollection("sim_original_bill_item");
        List<BillDetailVo> billDetailList = billVo.getBillDetail();
        
        // 第一步：收集所有需要查询的基础资料编码
        Map<String, Set<String>> basedataCodes = new HashMap<>(); // key: entityId, value: 编码集合
        // 收集表头的基础资料编码
        collectBasedataCodes(extJson, dynamicBill, basedataCodes);
        // 收集明细的基础资料编码
        if (CollectionUtils.isNotEmpty(billDetailList)) {
            // Detail i is paired with item row i by position, and collecting stops at the shorter
            // of the two lists.
            for (int i = 0; i < billDetailList.size() && i < itemCollection.size(); i++) {
                BillDetailVo billDetailVo = billDetailList.get(i);
                collectBasedataCodes(billDetailVo.getExtJson(), itemCollection.get(i), basedataCodes);
            }
        }
        
        // 第二步：一次性批量查询所有编码对应的ID
        Map<String, Map<String, Object>> basedataIdMap = batchQueryBasedataIds(basedataCodes, billVo.getOrgId()); // key: entityId, value: Map<code, id>

        // 第三步：设置表头扩展字段，直接使用查询结果的 map
        setExtJsonData(extJson, dynamicBill, basedataIdMap);
        
        // 第四步：设置明细扩展字段，直接使用查询结果的 map
        if (CollectionUtils.isNotEmpty(billDetailList)) {
            // Setting walks every pushed detail and reads item row i for each one.
            for (int i = 0; i < billDetailList.size(); i++) {
                BillDetailVo billDetailVo = billDetailList.get(i);
                JSONObject detailExtJson = billDetailVo.getExtJson();
                setExtJsonData(detailExtJson, itemCollection.get(i), basedataIdMap);
            }
        }
    }
    
    /**
     * 收集扩展字段中基础资料类型的编码
     * 
     * @param extJson 扩展字段JSON
     * @param dynamicObject 动态对象
     * @param basedataCodes 收集结果，key: entityId, value: 编码集合
     */
    private void collectBasedataCodes(JSONObject extJson, DynamicObject dynamicObject, Map<String, Set<String>> basedataCodes) {
        // Collects only keys that exist on the object, are base data fields and hold a non-blank
        // string; numeric values are ids and need no lookup.
        if (extJson == null || extJson.isEmpty()) {
            return;
        }
        
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        
        for (String key : extJson.keySet()) {
            if (!DynamicObjectUtil.checkDynamicObjectHasField(dynamicObject, key)) {
                continue;
            }
            
            IDataEntityProperty property = properties.get(key);
            if (!(property instanceof BasedataProp)) {
                continue;
            }
            
            Object value = extJson.get(key);
            if (!(value instanceof Number) && (value instanceof String) && StringUtils.isNotBlank((String) value)) {
                BasedataProp basedataProp = (BasedataProp) property;
                String entityId = basedataProp.getBaseEntityId();
                basedataCodes.computeIfAbsent(entityId, k -> new HashSet<>()).add((String) value);
            }
        }
    }
    
    /**
     * 批量查询基础资料根据编码查询ID
     * 
     * @param basedataCodes 编码集合，key: entityId, value: 编码集合
     * @param orgId 当前单据组织（用于过滤基础资料）
     * @return 查询结果，key: entityId, value: Map<code, id>
     */
    private Map<String, Map<String, Object>> batchQueryBasedataIds(Map<String, Set<String>> basedataCodes, Long orgId) {
        // Each entity gets its own code-to-id map. The map stays empty when the query fails, so
        // those codes are skipped later while the other entities are still resolved.
        Map<String, Map<String, Object>> result = new HashMap<>(basedataCodes.size()); // key: entityId, value: Map<code, id>
        
        for (Map.Entry<String, Set<String>> entry : basedataCodes.entrySet()) {
            String entityId = entry.getKey();
            Set<String> codes = entry.getValue();
            Map<String, Object> codeIdMap = new HashMap<>(codes.size());
            result.put(entityId, codeIdMap);
            
            // 批量查询
            try {
                // 构建查询条件：code in (...)
                QFilter filter = new QFilter("number", "in", codes);
                // 有组织时按基础资料的组织过滤规则过滤
                if (orgId != null && orgId > 0) {
                    // The org filter is added only for a positive org id; an entity that cannot be
                    // filtered by org is queried without it.
                    try {
                        // 使用基础资料规则进行基础资料过滤
                        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
                        if (orgFilter != null) {
                            filter.and(orgFilter);
                        }
                    } catch (Exception e) {
                        // 基础资料不支持按组织过滤时跳过组织过滤
                        LOGGER.info(String.format("扩展字段基础资料[%s]不支持按组织过滤，跳过组织过滤，原因:%s", entityId, e.getMessage()));
                    }
                }
                DynamicObjectCollection rows = QueryServiceHelper.query(entityId, "id,number", new QFilter[]{filter});
                for (DynamicObject row : rows) {
                    // When two rows share a number, the id of the last one read is kept.
                    codeIdMap.put(row.getString("number"), row.get("id"));
                }
            } catch (Exception e) {
                // 如果实体不存在或查询失败，记录日志但不抛出异常，避免影响其他字段的处理
                LOGGER.info(String.format("扩展字段基础资料[%s]按编码批量查询失败:%s", entityId, e.getMessage()));
            }
        }
        
        return result;
    }
    
    /**
     * 设置扩展字段（直接使用批量查询结果的 map，避免重复查询）
     * 
     * @param extJson 扩展字段JSON
     * @param dynamicObject 要设置的实体
     * @param basedataIdMap 基础资料ID映射，key: entityId, value: Map<code, id>
     */
    private void setExtJsonData(JSONObject extJson, DynamicObject dynamicObject, Map<String, Map<String, Object>> basedataIdMap) {
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        if (extJson != null && !extJson.isEmpty()) {
            for (String key : extJson.keySet()) {
                // Keys not on the object are ignored. Decimal and date fields are converted from
                // the JSON, base data goes through the code lookup, and all other fields are set
                // as they come.
                if (DynamicObjectUtil.checkDynamicObjectHasField(dynamicObject, key)) {
                    IDataEntityProperty property = properties.get(key);
                    if (property instanceof DecimalProp) {
                        dynamicObject.set(key, extJson.getBigDecimal(key));
                    } else if (property instanceof DateTimeProp) {
                        dynamicObject.set(key, extJson.getTimestamp(key));
                    } else if (property instanceof BasedataProp) {
                        // 基础资料类型：直接从批量查询结果中获取id
                        BasedataProp basedataProp = (BasedataProp) property;
                        setBasedataExtField(dynamicObject, key, extJson.get(key), basedataProp, basedataIdMap);
                    } else {
                        dynamicObject.set(key, extJson.get(key));
                    }
                }
            }
        }
    }
    
    /**
     * 设置基础资料类型的扩展字段值
     * 
     * 说明：
     * - 字符串按编码从批量查询结果中取ID赋值，未查询到时跳过
     * - 数字类型视为ID直接赋值
     * - 其他类型直接赋值
     * 
     * @param dynamicObject 要设置的实体
     * @param key 扩展字段key
     * @param value 扩展字段值（可能为字符串编码、number类型ID等）
     * @param basedataProp 基础资料属性
     * @param basedataIdMap 基础资料ID映射，key: entityId, value: Map<code, id>（批量查询结果）
     */
    private void setBasedataExtField(DynamicObject dynamicObject, String key, Object value, BasedataProp basedataProp, Map<String, Map<String, Object>> basedataIdMap) {
        // An unknown code leaves the field's current value in place, which may be a value the bean
        // conversion wrote earlier.
        if (value == null) {
            dynamicObject.set(key, null);
            return;
        }
        
        // 数字类型视为ID，直接赋值，不进行编码查询
        if (value instanceof Number) {
            dynamicObject.set(key, value);
            return;
        }
        
        // 只处理字符串类型的编码，从批量查询结果中获取id
        if (value instanceof String) {
            String strValue = (String) value;
            if (StringUtils.isBlank(strValue)) {
                dynamicObject.set(key, null);
                return;
            }
            
            // 从批量查询结果中获取id
            String entityId = basedataProp.getBaseEntityId();
            Map<String, Object> codeIdMap = basedataIdMap.get(entityId);
            Object pk = codeIdMap == null ? null : codeIdMap.get(strValue);
            
            if (pk != null) {
                dynamicObject.set(key, pk);
            } else {
                // 未查询到对应基础资料，跳过赋值
                LOGGER.info(String.format("扩展字段[%s]基础资料[%s]按编码[%s]未查询到记录，跳过赋值", key, entityId, strValue));
            }
        } else {
            // 其他类型（非字符串、非数字），直接赋值
            dynamicObject.set(key, value);
        }
    }

    /**
     * A blank pushed flag reads the bdm parameter named by param for the org. A non-blank flag, or
     * a param name other than the two known ones, goes to checkShowBank.
     */
    public static boolean getShowBank(Long orgId, String showBank, String param) {
        if (StringUtils.isEmpty(showBank)) {
            if ("showbuyerbank".equals(param)) {
                return SystemParameterHelper.getBdmParameterBoolean(orgId, "showbuyerbank");
            } else if ("showsalerbank".equals(param)) {
                return SystemParameterHelper.getBdmParameterBoolean(orgId, "showsalerbank");
            }
        }
        return AllEleIssueInvoiceImpl.checkShowBank(showBank);
    }

    public static boolean getShowAddrTel(Long orgId, String showAddrTel, String param) {
        if (StringUtils.isEmpty(showAddrTel)) {
            if ("showbuyeraddresstel".equals(param)) {
                return SystemParameterHelper.getBdmParameterBoolean(orgId, "showbuyeraddresstel");
            } else if ("showsaleraddresstel".equals(param)) {
                return SystemParameterHelper.getBdmParameterBoolean(orgId, "showsaleraddresstel");
            }
        }
        // Address and phone flags use the same checkShowBank conversion as the bank flags.
        return AllEleIssueInvoiceImpl.checkShowBank(showAddrTel);
    }

    /**
     * 部分红冲：校验红冲原因和明细原蓝票序号，并查找可用的红字确认单
     */
    private DynamicObject doPartRed(BillVo billVo) {
        //部分红冲时 校验红冲原因和原蓝票序号
        if (StringUtils.isEmpty(billVo.getRedReason())) {
            // A partial reversal needs a red reason, and the "invoice error" reason is refused.
            throw new KDBizException(
                    String.format(ResManager.loadKDString("开票申请单“%1$s”,部分红冲时“红冲原因”不能为空。", "BillPushServiceImpl_51",
                                    "imc-sim-webapi", new Object[0]),
                            billVo.getBillNo()));
        }
        if (RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode().equals(billVo.getRedReason())) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("开票申请单“%1$s”，红冲原因为“开票有误”时，不能部分红冲。",
                                    "BillPushServiceImpl_52",
                                    "imc-sim-webapi", new Object[0]),
                            billVo.getBillNo()));
        }
        List<BillDetailVo> billDetailVos = billVo.getBillDetail();
        Set<Integer> originalSeqSet = new HashSet<>(billDetailVos.size());
        for (int i = 0; i < billDetailVos.size(); i++) {
            // Each line needs an original line number of 1 or more. originaldetailRowNo is used
            // when present and copied into originalSeq; otherwise originalSeq itself must be set.
            // Example: numbers 1, 2, 2 give a set of size 2 for 3 lines and are refused as
            // duplicates.
            if (billDetailVos.get(i).getOriginaldetailRowNo() == null) {
                if (billDetailVos.get(i).getOriginalSeq() == null) {
                    throw new KDBizException(
                            String.format(
                                    ResManager.loadKDString("开票申请单“%1$s”，部分红冲时，请传输“原蓝票序号”。",
                                            "BillPushServiceImpl_48",
                                            "imc-sim-webapi", new Object[0]),
                                    billVo.getBillNo()));
                }
                if (billDetailVos.get(i).getOriginalSeq() < 1) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString(
                                    "开票申请单“%1$s”,部分红冲场景下，负数单据明细对应的“原蓝票序号”不能为空，且应从1开始，请检查。",
                                    "BillPushServiceImpl_49", "imc-sim-webapi", new Object[0]),
                            billVo.getBillNo()));
                }
                originalSeqSet.add(billDetailVos.get(i).getOriginalSeq());
            } else {
                if (billDetailVos.get(i).getOriginaldetailRowNo() < 1) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString(
                                    "开票申请单“%1$s”,部分红冲场景下，负数单据明细对应的“原蓝票序号”不能为空，且应从1开始，请检查。",
                                    "BillPushServiceImpl_49", "imc-sim-webapi", new Object[0]),
                            billVo.getBillNo()));
                }
                billDetailVos.get(i).setOriginalSeq(billDetailVos.get(i).getOriginaldetailRowNo());
                originalSeqSet.add(billDetailVos.get(i).getOriginaldetailRowNo());
            }
        }
        if (originalSeqSet.size() < billDetailVos.size()) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("开票申请单“%1$s”,明细对应原蓝票序号存在重复，同一单据内原蓝票序号应唯一，请检查。",
                            "BillPushServiceImpl_50", "imc-sim-webapi", new Object[0]),
                    billVo.getBillNo()));
        }

        DynamicObject redConfirmBill = null;
        // Red-confirm bills are found through relation records whose source bill number is this
        // bill's number; when there is no relation, by red-confirm records whose billno is the
        // bill number.
        DynamicObject[] billRelations =
                BusinessDataServiceHelper.load("sim_bill_inv_relation",
                        String.join(",", "tbillid", "ttable", "tbillno"),
                        new QFilter("sbillno", "=", billVo.getBillNo()).toArray());
        List<Long> tbillIds = new ArrayList<>(billDetailVos.size());
        for (DynamicObject billRelation : billRelations) {
            tbillIds.add(billRelation.getLong("tbillid"));
        }

        DynamicObject[] redConfirms;
        if (CollectionUtils.isNotEmpty(tbillIds)) {
            redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                    String.join(",", "number", "govuuid", "salertaxno", "source", "uploaddate", "uploadstatus",
                            "issuestatus", "invoiceno", "invoiceamount", "totalamount", "confirmstatus"),
                    new QFilter("id", "in", tbillIds).toArray());
        } else {
            redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", false),
                    new QFilter("billno", "=", billVo.getBillNo()).toArray());
        }
        LqCombineRedConfirmQueryImpl queryService = new LqCombineRedConfirmQueryImpl();
        Set<String> failErrorCodeSet = queryService.queryFailErrorCode();
        for (DynamicObject redConfirm : redConfirms) {
            // Records whose upload status is not "1" are skipped, unless
            // EnterpriseHelper.isLeqiCombineChannel holds for the issuing tax number and the
            // status is "2". For those, the latest async query result is fetched.
            if (!"1".equals(redConfirm.getString("uploadstatus"))) {
                // 判断纳税人识别号是否是联企的纳税人识别号
                String taxNo = RedConfirmBillHelper.getIssueTaxNo(redConfirm);
                if (EnterpriseHelper.isLeqiCombineChannel(taxNo) && "2".equals(redConfirm.getString("uploadstatus"))) {
                    // 根据异步查询工单查询最新异步查询结果
                    DynamicObject asyncObj = RedConfirmBillHelper.queryAsyncQueryObj(redConfirm);
                    if (null != asyncObj) {
                        // 查询红字确认单上传结果
                        AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> queryResponse = queryService.queryRedConfirmUploadResult(asyncObj, redConfirm);
                        if (!queryResponse.getSuccess()) {
                            // A failed upload whose error code is in the fail set ends the search
                            // and returns what was found so far, which may be null. Any other
                            // failure stops the push.
                            if (failErrorCodeSet.contains(queryResponse.getErrcode())) {
                                // 错误码属于失败错误码集合时继续开票流程
                                return redConfirmBill;
                            }
                            throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s的原蓝票号码%2$s已有红字确认单在申请中，请检查。", "BillPushServiceImpl_97", "imc-sim-webapi", new Object[0]),
                                    billVo.getBillNo(), redConfirm.getString("invoiceno")));
                        }
                    }
                } else {
                    continue;
                }
            }
            // For each remaining record, issue status "0" stops the push, and so does an amount
            // that differs from the bill total, compared with sign. A confirm status outside
            // validConfirmStatus makes the record the candidate; the last such record wins.
            if ("0".equals(redConfirm.getString("issuestatus"))) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("开票申请单“%1$s”,已开具发票，发票号码“%2$s”。", "BillPushServiceImpl_54",
                                "imc-sim-webapi", new Object[0]),
                        billVo.getBillNo(), redConfirm.getString("invoiceno")));
            }
            if (billVo.getTotalAmount().compareTo(redConfirm.getBigDecimal("invoiceamount")) != 0) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString(
                                "开票申请单“%1$s”,已存在红字确认单，红字确认单编号为“%2$s”，价税合计为“%3$s”。",
                                "BillPushServiceImpl_55", "imc-sim-webapi", new Object[0]),
                        billVo.getBillNo(), redConfirm.getString("number"), redConfirm.getString("totalamount")));
            }
            // 确认状态不在有效确认状态集合中时作为可用的红字确认单
            if (!RedConfirmStatusEnum.validConfirmStatus.contains(redConfirm.getString("confirmstatus"))) {
                redConfirmBill = redConfirm;
            }
        }
        return redConfirmBill;
    }


    /**
     * 查询申请单最新的单据状态，放入返回结果
     *
     * @param apiResult 结果
     * @param bills     传入的单据列表
     */
    private ApiResult resultWithBillStatus(ApiResult apiResult, List<BillVo> bills) {
        if (CollectionUtils.isEmpty(bills)) {
            return apiResult;
        }
        try {
            // Bill numbers are deduplicated, so each stored record is reported once.
            Set<String> billNos = new HashSet<>(1);
            for (BillVo billVo : bills) {
                billNos.add(billVo.getBillNo());
            }
            QFilter f = new QFilter("billno", "in", billNos);
            // Uses the first bill's org id, which warpOrgId filled in if processing got that far.
            f.and("orgid", "=", bills.get(0).getOrgId());
            DynamicObject billDbs[] = BusinessDataServiceHelper.load("sim_original_bill", String.join(",", "billno", "comprehensivestatus"), f.toArray());
            // When no stored record is found, the processing result is returned unchanged, failure
            // included.
            if (null == billDbs || billDbs.length == 0) {//没有对应的单据
                return apiResult;
            }
            //存在单据时视为成功
            apiResult.setSuccess(true);
            // Any found record turns the result into success. Data already present is kept;
            // otherwise data becomes {"billStatusInfo":[{"billNo":...,"billStatus":...}]}, holding
            // the comprehensive status of each found record.
            if (null != apiResult.getData()) {//已经有data了就不处理了
                return apiResult;
            }
            //构建data{billStatusInfo:dataArray}
            JSONArray data = new JSONArray();
            for (int i = 0; i < billDbs.length; i++) {
                JSONObject bill = new JSONObject();
                bill.put("billNo", billDbs[i].get("billno"));
                bill.put("billStatus", billDbs[i].get("comprehensivestatus"));
                data.add(bill);
            }
            JSONObject billStatusInfo = new JSONObject();
            billStatusInfo.put("billStatusInfo", data);
            apiResult.setData(billStatusInfo.toJSONString());
            return apiResult;
        } catch (Exception e) {
            // An error in the lookup returns the result unchanged.
            return apiResult;
        }
    }

    /**
     * 数量为1的明细，单价取金额
     */
    protected void improveVehiclePrice(DynamicObject invoice) {
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : items) {
            BigDecimal num = item.getBigDecimal("num");
            BigDecimal amount = item.getBigDecimal("amount");
            // compareTo treats 1 and 1.00 alike, so both qualify. Lines with a null quantity or
            // amount keep their unit price.
            if (num != null && num.compareTo(BigDecimal.ONE) == 0 && amount != null) {
                item.set("unitprice", amount);
            }
        }
    }

    /**
     * 写入住院医疗服务扩展信息
     */
    private void writeMedicalInpatientInfo(BillVo bill, DynamicObject dynamicBill) {
        // A missing inpatient block leaves the record unchanged; both hospitalization dates go
        // through DateUtils.handleDate.
        BillInpatientMedicalVO inpatient = bill.getInpatientMedicalService();
        if (inpatient == null) return;
        DynamicObjectUtil.bean2DynamicObject(inpatient, dynamicBill);
        dynamicBill.set("hospitalizationstartdate", DateUtils.handleDate(inpatient.getHospitalizationStartDate()));
        dynamicBill.set("hospitalizationenddate", DateUtils.handleDate(inpatient.getHospitalizationEndDate()));
        // Existing charge rows are replaced only when the push lists at least one charge.
        List<BillInpatientChargeVO> charges = inpatient.getInpatientCharges();
        if (charges != null && !charges.isEmpty()) {
            DynamicObjectCollection chargeItems = dynamicBill.getDynamicObjectCollection("inpatientcharges");
            chargeItems.clear();
            for (BillInpatientChargeVO charge : charges) {
                DynamicObject chargeItem = chargeItems.addNew();
                DynamicObjectUtil.bean2DynamicObject(charge, chargeItem);
            }
        }
    }

    /**
     * 写入门诊医疗服务扩展信息
     */
    private void writeMedicalOutpatientInfo(BillVo bill, DynamicObject dynamicBill) {
        BillOutpatientMedicalVO outpatient = bill.getOutpatientMedicalService();
        if (outpatient == null) return;
        DynamicObjectUtil.bean2DynamicObject(outpatient, dynamicBill);
        // The outpatient visit time goes through the same date handling as the inpatient dates.
        dynamicBill.set("outpatientvisittime", DateUtils.handleDate(outpatient.getOutpatientVisitTime()));
    }

    /**
     * 系统配置查询校验：校验推单明细-申报项目名称
     */
    private static ApiResult checkDeductionItem(String serialNo, String deductionItem) {
        Map<String, String> map = ImcConfigUtil.getValue("DEDUCTION_ITEM_CODE_MAP");
        // An item is valid when any config key ends with "|" followed by the item. Example: the
        // key "01|X" accepts "X", but "01|XY" does not accept "Y".
        boolean valid = map.keySet().stream()
                .anyMatch(key -> key.endsWith("|" + deductionItem));
        if (!valid) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据%1$s的「申报项目名称」%2$s不合法，请检查。", "BillPushServiceImpl_589", "imc-sim-webapi",
                            new Object[0]), serialNo, deductionItem));
        }
        // Success carries an empty message; processer reads only the success flag.
        return ResponseVo.success("");
    }
}
