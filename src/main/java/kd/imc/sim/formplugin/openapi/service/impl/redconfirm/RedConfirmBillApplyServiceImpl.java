/*
 * Takes an open-API request to create and submit a red confirmation bill (红字确认单) against an
 * original blue invoice. processer parses the JSON into a RedConfirmApplyRequestDTO, then checks
 * and fills in defaults for its fields. If a bill with the same order number already exists, it
 * resubmits that bill. Otherwise it sends vehicle and used-car invoices to alleVehicleInvoiceRed
 * and all other invoices to alleInvoiceRed. Each path saves a sim_red_confirm_bill record before
 * calling RedConfirmBillHelper.submit. A null submit result means success and returns the JSON
 * built by createReturnJson; a non-null result is passed back to the caller unchanged.
 */
package kd.imc.sim.formplugin.openapi.service.impl.redconfirm;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.allelespecial.BillVehicheVesselShipVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.service.InvoiceAllESpecialCheckService;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.redconfirm.RedConfirmApplyRequestDTO;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.openapi.service.impl.alle.constant.EInvoiceErrCodeEnum;
import kd.imc.sim.formplugin.openapi.service.impl.alle.service.ApiRedService;
import kd.imc.sim.formplugin.openapi.service.impl.alle.service.PartRedService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillMailHelper;

/**
 * Stateless apart from the logger, so one instance can serve many calls; each call builds its own
 * helper objects.
 */
public class RedConfirmBillApplyServiceImpl implements OpenApiService {
    private static final Log log = LogFactory.getLog(RedConfirmBillApplyServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {

        //传入参数数据
        if (log.isInfoEnabled()) {
            // Logs the raw request body at info level, before any parsing or validation.
            log.info(String.format("业务系统[%s]创建红字确认单传入参数[%s]", requestVo.getBusinessSystemCode(), requestVo.getData()));
        }

        // The parsed DTO is changed in place below (order number, reason, applicant, account), so
        // later steps see the normalised values, not the raw request.
        RedConfirmApplyRequestDTO requestDTO = JSONObject.parseObject(requestVo.getData(), RedConfirmApplyRequestDTO.class);
        // A body that parses to nothing and a body without an invoice number are rejected with the
        // same error code.
        if (requestDTO == null || StringUtils.isBlank(requestDTO.getInvoiceNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("原发票号码不能为空", "RedConfirmBillApplyServiceImpl_0", "imc-sim-webapi",new Object[0]));
        }
        //流水号不为空时用流水号替换订单编号
        if (!StringUtils.isEmpty(requestDTO.getSerialNo())) {
            // The serial number takes priority: when both are sent, the order number is
            // overwritten. The order-number checks below therefore apply to the serial number.
            requestDTO.setOrderNo(requestDTO.getSerialNo());
        }

        String invoiceCode = requestDTO.getInvoiceCode();
        if (StringUtils.isBlank(invoiceCode)) {
            // The invoice number may only stand alone when it is exactly 20 characters long. For
            // example, code blank plus an 8-digit number is rejected, while code blank plus a
            // 20-character number passes.
            if (requestDTO.getInvoiceNo().length() != 20) {
                return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("“原发票号码”不正确，长度应为20。", "RedConfirmBillApplyServiceImpl_1", "imc-sim-webapi",new Object[0]));
            }
        }
        if (StringUtils.isBlank(requestDTO.getRedReason())) {
            // A blank reason defaults to INVOICE_ERR's bill code. A non-blank reason must equal
            // one of the enum's bill codes exactly, compared case-sensitively.
            requestDTO.setRedReason(RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode());
        } else {
            if (Arrays.stream(RedConfirmBillRedReasonEnum.values()).noneMatch(redReason -> redReason.getBillCode().equals(requestDTO.getRedReason()))) {
                return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("红冲原因填写错误", "RedConfirmBillApplyServiceImpl_2", "imc-sim-webapi",new Object[0]));
            }
        }
        if (StringUtils.isBlank(requestDTO.getOrderNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("流水号不能为空", "RedConfirmBillApplyServiceImpl_3", "imc-sim-webapi",new Object[0]));
        }
        // Example: "AB12" passes; "AB-12" fails because of the hyphen; a 51-character alphanumeric
        // value fails on length.
        if (!Pattern.matches("^[0-9a-zA-Z]{1,50}$", requestDTO.getOrderNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("流水号只能包含数字与字母且不超过50字符。", "RedConfirmBillApplyServiceImpl_4", "imc-sim-webapi",new Object[0]));
        }

        //备注校验
        if (String.valueOf(requestDTO.getRemark()).length() > 200) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_REMARK_OVER.getCode(), ApiErrCodeEnum.BILL_PUSH_REMARK_OVER.getMsg());
        }
        if (StringUtils.isEmpty(requestDTO.getApplicant())) {
            // After this line the applicant is never empty. Later code relies on this: in
            // alleInvoiceRed "2" is the value the error message ties to the seller starting the
            // request, and the non-empty check there always copies it onto the bill.
            requestDTO.setApplicant("2");
        }

        //交通工具校验
        InvoiceAllESpecialCheckService invoiceAllESpecialCheckService = new InvoiceAllESpecialCheckService();
        //处理行程单---交通工具字段必填设置
        invoiceAllESpecialCheckService.dealCheckTravelerItemMethod(requestDTO.getOrderNo(), requestDTO.getTravelerList());
        //处理船舶/车辆必填设置
        List<BillVehicheVesselShipVo> vehicheVesselShipList = requestDTO.getVehicheVesselShipList();
        if (vehicheVesselShipList != null && !vehicheVesselShipList.isEmpty()) {
            invoiceAllESpecialCheckService.dealCheckVesselVehicheItemMethod(requestDTO.getOrderNo(), requestDTO.getVehicheVesselShipList());
        }

        String account = requestDTO.getAccount();

        // Only four fields are loaded here, enough for the duplicate count and the early-return
        // decision. The full record is loaded later only when a resubmit is needed.
        DynamicObject[] redConfirmBills = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                String.join(",", "number", "uploadstatus", "govuuid", "confirmstatus"),
                new QFilter("orderno", "=", requestDTO.getOrderNo()).toArray());
        // More than one existing bill for one order number is treated as an error rather than
        // picking one.
        if (redConfirmBills != null && redConfirmBills.length > 1) {
            //同一流水号存在多条红字确认单
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_MORE_FAIL.getCode(), String.format(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_MORE_FAIL.getMsg(), requestDTO.getOrderNo()));
        }
        if (redConfirmBills != null && redConfirmBills.length == 1) {
            DynamicObject redConfirmBill = redConfirmBills[0];
            //已上传且确认状态不在有效状态中时直接返回结果，否则继续提交
            if ("1".equals(redConfirmBill.getString("uploadstatus"))
                    && !RedConfirmStatusEnum.validConfirmStatus.contains(redConfirmBill.getString("confirmstatus"))) {
                return ResponseVo.success(createReturnJson(redConfirmBill));
            }

            // Reload the full record, because the four-field load above lacks the tax numbers,
            // identity and special type read next.
            redConfirmBill = BusinessDataServiceHelper.loadSingle(redConfirmBill.getPkValue(), "sim_red_confirm_bill");
            String sellerTaxpayerId = redConfirmBill.getString("salertaxno");
            String buyerTaxpayerId = redConfirmBill.getString("buyertaxno");

            // 更新备注，如果为空则直接清空备注
            redConfirmBill.set("remark", requestDTO.getRemark());

            String taxNo;
            // Picks whose tax number the account belongs to. When enteridentity is "0" the
            // seller's is used, except for purchase-type special types, where the buyer's is used.
            // For any other identity the buyer's is used.
            if ("0".equals(redConfirmBill.getString("enteridentity"))) {
                taxNo = sellerTaxpayerId;
                if (InvoiceSpecialType.isPurchaseType(redConfirmBill.getString("specialtype"))) {
                    taxNo = buyerTaxpayerId;
                }
            } else {
                taxNo = buyerTaxpayerId;
            }

            boolean isLeqiChannel = EnterpriseHelper.isLqptChannel(taxNo);
            // Account checks and drawer lookup run only off the Leqi channel and only when an
            // account was sent. Otherwise the bill keeps its stored account and drawer.
            if (!isLeqiChannel && StringUtils.isNotBlank(account)) {
                String msg = AllEleAuthHelper.checkIssueAccount(taxNo, account);
                if (StringUtils.isNotBlank(msg)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
                }
                redConfirmBill.set("account", account);
                redConfirmBill.set("drawer", AllEleAuthHelper.getDrawerByAccount(taxNo, account));
            }
            // Submits the modified but unsaved object; no explicit save happens on this resubmit
            // path.
            ApiResult result = RedConfirmBillHelper.submit(redConfirmBill);

            // 回写匹配单据
            MinusBillMatchHelper matchHelper = new MinusBillMatchHelper();
            // Write-back to matched bills runs whether or not submit returned an error result.
            matchHelper.writebackMatchBillAndSetBillComprehensive(Collections.singletonList(redConfirmBill));

            if (result != null) {
                return result;
            } else {
                return ResponseVo.success(createReturnJson(redConfirmBill));
            }
        }

        String invoiceType = requestDTO.getInvoiceType();
        // Only vehicle sales and used-car invoice types use the vehicle table path. A blank type,
        // or any other type, goes to the general path.
        if (StringUtils.isNotEmpty(invoiceType) && (InvoiceUtils.isAllEVehicleInv(invoiceType) || InvoiceUtils.isUsedCarInvoice(invoiceType))) {
            //车辆销售统一发票或者二手车
            return alleVehicleInvoiceRed(requestDTO, account);
        }

        return alleInvoiceRed(requestDTO, account);

    }

    /**
     * General path for non-vehicle invoices. It rejects a reused order number, loads the blue
     * invoice, and picks whose tax number and account apply. It then builds either a partial red
     * bill (copied from the invoice plus request items) or a full red bill from
     * RedConfirmBillHelper.formatRedConfirm, saves it, submits it, writes back matches and mails
     * on success.
     */
    private ApiResult alleInvoiceRed(RedConfirmApplyRequestDTO requestDTO, String account) {

        // The order number must not already belong to an invoice; it becomes the red bill's order
        // number.
        if (QueryServiceHelper.exists("sim_vatinvoice", new QFilter("orderno", "=", requestDTO.getOrderNo()).toArray())) {
            //流水号已存在
            return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("流水号已在发票中存在。", "RedConfirmBillApplyServiceImpl_5", "imc-sim-webapi",new Object[0]));
        }

        //查询蓝字发票
        DynamicObject blueInvoiceDO = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                String.join(",", "invoicestatus", "invoiceamount"),
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(requestDTO.getInvoiceCode(), requestDTO.getInvoiceNo()).toArray());

        if (blueInvoiceDO == null) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(), ResManager.loadKDString("原蓝票不存在。", "RedConfirmBillApplyServiceImpl_6", "imc-sim-webapi",new Object[0]));
        }
        // Full reload: the first query selects only two fields, but the checks below read
        // specialtype, tax numbers, orgid and remainredamount.
        blueInvoiceDO = BusinessDataServiceHelper.loadSingle(blueInvoiceDO.getPkValue(), "sim_vatinvoice");

        // 红字确认单
        DynamicObject redConfirm = null;

        //数电通行费红冲原因不支持销货退回
        if (InvoiceSpecialType.InvoiceSpecialTypeEnum.ALL_ELE_TOLL.getCode().equals(blueInvoiceDO.getString("specialtype"))
                && RedConfirmBillRedReasonEnum.SALES_RETURN.getBillCode().equals(requestDTO.getRedReason())) {
            // Toll invoices cannot use the sales-return reason.
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(), ResManager.loadKDString("数电通行费红冲原因不支持“销货退回”。", "RedConfirmBillApplyServiceImpl_14", "imc-sim-webapi",new Object[0]));
        }

        //数电金银首饰红冲原因不支持服务中止
        if (InvoiceSpecialType.isGoldSilverJewelrySpecialType(blueInvoiceDO.getString("specialtype")) &&
                RedConfirmBillRedReasonEnum.SERVICE_CUT.getBillCode().equals(requestDTO.getRedReason())) {
            // Gold, silver and jewellery invoices cannot use the service-stop reason.
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(), ResManager.loadKDString("数电金银首饰红冲原因不支持“服务中止”。", "RedConfirmBillApplyServiceImpl_15", "imc-sim-webapi",new Object[0]));
        }

        String specialType = blueInvoiceDO.getString("specialtype");

        String sellerTaxpayerId = blueInvoiceDO.getString("salertaxno");
        String buyerTaxpayerId = blueInvoiceDO.getString("buyertaxno");

        String taxNo = sellerTaxpayerId;
        // For special types "02" and "E24" (agricultural purchase and the related sale, per the
        // comment below), the buyer's tax number drives channel and account checks. Every other
        // type uses the seller's.
        if ("02".equals(specialType) || "E24".equals(specialType)) {
            //农产品|农产品销售不动产
            taxNo = buyerTaxpayerId;
        }

        //通过购方纳税人识别号查询企业基础信息
        DynamicObject buyerOrg = null;

        if (!"02".equals(specialType) && !"E24".equals(specialType)) {
            // For ordinary types, checks whether the buyer tax number is a known enterprise. An
            // unknown buyer is allowed only when the applicant is "2".
            QFilter filter = new QFilter("number", "=", buyerTaxpayerId);
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                    "name,number", filter.toArray());
            if (epInfo == null) {
                //购方不在系统中时，只能由销方发起
                if (!"2".equals(requestDTO.getApplicant())) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(),
                            ResManager.loadKDString("非收购票，如果购方不在星瀚，只能是销方发起录入", "RedConfirmBillApplyServiceImpl_11", "imc-sim-webapi",new Object[0]));
                }
            } else {
                //蓝票组织的销方税号与发票销方一致且由购方发起时，取购方组织
                SaleInfo saleInfoByOrg = TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(blueInvoiceDO.get("orgid")));
                // Switches to the buyer's organisation only when the invoice org's seller tax
                // number equals the invoice seller and the applicant is "1". buyerOrg then sets
                // createorg, useorg and enteridentity "1" on the bill built below.
                if (saleInfoByOrg.getSaleTaxNo().equals(sellerTaxpayerId) && "1".equals(requestDTO.getApplicant())) {
                    buyerOrg = TaxUtils.getOrgDynamicObjectByTaxNo(buyerTaxpayerId);
                }
            }
        } else if ("2".equals(requestDTO.getApplicant())) {
            //农产品收购发票|农产品销售不动产 购销身份不能是销方
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(), ResManager.loadKDString("农产品收购票购销身份不能是销方", "RedConfirmBillApplyServiceImpl_10", "imc-sim-webapi",new Object[0]));
        }

        boolean isLeqiChannel = EnterpriseHelper.isLqptChannel(taxNo);

        //配置了数电服务时不校验账号
        if (!isLeqiChannel && StringUtils.isBlank(ImcConfigUtil.getValue("bdm_ek_service", "AllEleService"))) {
            if (StringUtils.isNotBlank(account)) {
                String msg = AllEleAuthHelper.checkIssueAccount(taxNo, account);
                if (StringUtils.isNotBlank(msg)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
                }
            } else {
                // With no account in the request, the account comes from AllEleAuthHelper for this
                // tax number.
                account = AllEleAuthHelper.getEleAccount(taxNo, true);
            }
        }
        // Written back so buildPartRedMain can read the account from the DTO.
        requestDTO.setAccount(account);

        //红冲金额是否等于发票总金额
        boolean isAllRed = false;

        //部分红冲
        if (requestDTO.getInvoiceDetail() == null || requestDTO.getInvoiceDetail().isEmpty()) {
            // No item details means the full invoice is reversed.
            isAllRed = true;
        } else {
            BigDecimal limitRed = blueInvoiceDO.getBigDecimal("remainredamount");
            // A remaining red-able amount of zero stops any further partial red.
            if (MathUtils.isZero(limitRed)) {
                // 剩余可冲红金额为0则无法再次冲红
                return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20025.getCode(), EInvoiceErrCodeEnum.AllE_RED_20025.getMsg());
            }

            //校验发票明细
            String errorMsg = ApiRedService.dealCheckInvoiceDetailMethod(requestDTO.getOrderNo(), requestDTO.getInvoiceDetail(), blueInvoiceDO.getString("specialtype"));
            if (StringUtils.isNotBlank(errorMsg)) {
                return ResponseVo.fail(EInvoiceErrCodeEnum.ERROR.getCode(), errorMsg);
            }

            // 本次红冲金额
            BigDecimal redTotalAmount = ApiRedService.checkRedItems(requestDTO.getInvoiceDetail());

            // Compares absolute values, so items may be sent as negative amounts. Example: limit
            // 100.00 and items totalling -120 gives 120 > 100, which fails with "100.00" in the
            // message.
            if (limitRed.compareTo(redTotalAmount.abs()) < 0) {
                // 蓝票不含税剩余可冲红金额不足，无法冲红
                return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20019.getCode(), String.format(ResManager.loadKDString("超过可红冲限额，剩余可红冲金额（不含税）为:%s", "RedConfirmBillApplyServiceImpl_7", "imc-sim-webapi",new Object[0]), limitRed.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()));
            }

            // 若本次红冲金额等于蓝票金额，则走全额红冲
            if (redTotalAmount.abs().compareTo(blueInvoiceDO.getBigDecimal("invoiceamount")) == 0) {
                //全额红冲
                isAllRed = true;
            } else {
                // This compares the raw bill code before it is converted to the internal code two
                // lines below. A reason of "2" is rejected here for partial red.
                if ("2".equals(requestDTO.getRedReason())) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(),ResManager.loadKDString("“开票有误”不能部分红冲。", "RedConfirmBillApplyServiceImpl_8", "imc-sim-webapi",new Object[0]));
                }

                // 红冲原因，转成内部标志
                requestDTO.setRedReason(RedConfirmBillRedReasonEnum.getCodeByBillCode(requestDTO.getRedReason()));

                // 部分红冲
                redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
                // 复制蓝票主表
                DynamicObjectUtil.copyDynamicObject(blueInvoiceDO, redConfirm);

                //部分红冲本单不用开具日期
                redConfirm.set("issuetime", null);
                //清空复制来的备注
                redConfirm.set("remark", null);

                // 构造部分红冲关键信息
                buildPartRedMain(requestDTO, blueInvoiceDO, redConfirm);

                //收购票特殊处理，需要互换销方和购方
                RedConfirmBillHelper.setBuyerAndSalerInfo(redConfirm, blueInvoiceDO);

                //部分红冲构造红字确认单明细
                PartRedService partRedService = new PartRedService();
                // Gets the converted internal reason, not the bill code.
                partRedService.buildRedConfirmItem(blueInvoiceDO,requestDTO.getInvoiceDetail(), requestDTO.getRedReason(), redConfirm);

                //申请方
                if (StringUtils.isNotEmpty(requestDTO.getApplicant()))
                    redConfirm.set("applicant", requestDTO.getApplicant());
                //受票方创建-场景
                if (buyerOrg != null) {
                    redConfirm.set("createorg", buyerOrg);
                    redConfirm.set("useorg", buyerOrg);
                    redConfirm.set("enteridentity", "1");
                }

                // 保存红字确认单
                OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_red_confirm_bill",
                        new DynamicObject[]{redConfirm}, null);
                if (!operationResult.isSuccess()) {
                    // A failed save throws instead of returning a failure response, so the bill is
                    // never submitted or written back.
                    throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), OperationConstant.getErrorMsg(operationResult));
                }
            }
        }
        if (isAllRed) {
            // Built from the blue invoice and account. The reason is converted to its internal
            // code here, since the DTO still holds the bill code on this path.
            redConfirm = RedConfirmBillHelper.formatRedConfirm("", requestDTO.getOrderNo(),
                    RedConfirmBillRedReasonEnum.getCodeByBillCode(requestDTO.getRedReason()), blueInvoiceDO, account);

            if (StringUtils.isNotBlank(account) && !isLeqiChannel) {
                //存在账号，获取开票人
                redConfirm.set("drawer", AllEleAuthHelper.getDrawerByAccount(taxNo, account));
            }

            redConfirm.set("interfacecode", OpenApiInterfaceCodeEnum.REDCONFIRMBILL_APPLY.getCode());
            redConfirm.set("remark", requestDTO.getRemark());

            //校验发票明细
            String errorMsg = ApiRedService.dealCheckInvoiceDetailMethod(requestDTO.getOrderNo(), requestDTO.getInvoiceDetail(), blueInvoiceDO.getString("specialtype"));
            if (StringUtils.isNotBlank(errorMsg)) {
                return ResponseVo.fail(EInvoiceErrCodeEnum.ERROR.getCode(), errorMsg);
            }

            //申请方
            if (StringUtils.isNotEmpty(requestDTO.getApplicant()))
                redConfirm.set("applicant", requestDTO.getApplicant());
            //受票方创建-场景
            if (buyerOrg != null) {
                redConfirm.set("createorg", buyerOrg);
                redConfirm.set("useorg", buyerOrg);
                redConfirm.set("enteridentity", "1");
            }

            // Saved only after the item check, so a rejected request leaves no bill behind.
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_red_confirm_bill", new DynamicObject[]{redConfirm}, null);

            if (!operationResult.isSuccess()) {
                throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), OperationConstant.getErrorMsg(operationResult));
            }
        }

        // redConfirm is non-null here: every route that reaches this line assigned it in the
        // partial or full branch.
        ApiResult result = RedConfirmBillHelper.submit(redConfirm);

        // 回写匹配单据
        MinusBillMatchHelper matchHelper = new MinusBillMatchHelper();
        matchHelper.writebackMatchBillAndSetBillComprehensive(Collections.singletonList(redConfirm));

        if (result != null) {
            return result;
        } else {
            //发送红字确认单邮件
            RedConfirmBillMailHelper.sendEmailImm(redConfirm);
            return ResponseVo.success(createReturnJson(redConfirm));
        }
    }

    /**
     * 部分红冲主表字段冗余
     */
    private void buildPartRedMain(RedConfirmApplyRequestDTO requestDTO, DynamicObject blueInvoiceDO,
                                  DynamicObject redConfirm) {
        redConfirm.set("orderno", requestDTO.getOrderNo());

        redConfirm.set("org", blueInvoiceDO.get("orgid"));
        redConfirm.set("useorg", blueInvoiceDO.get("orgid"));
        // All three organisation fields take the blue invoice's orgid. The caller replaces
        // createorg and useorg when buyerOrg is set.
        redConfirm.set("createorg", blueInvoiceDO.get("orgid"));
        redConfirm.set("remark", requestDTO.getRemark());
        redConfirm.set("ctrlstrategy", "7");
        redConfirm.set("issuestatus", IssueStatusEnum.none.getCode());
        //原蓝字发票号码、发票代码
        redConfirm.set("originalinvoiceno", blueInvoiceDO.get("invoiceno"));
        redConfirm.set("originalinvoicecode", blueInvoiceDO.get("invoicecode"));
        // The red bill's own invoice number starts empty; the blue number is kept in
        // originalinvoiceno.
        redConfirm.set("invoiceno", "");
        redConfirm.set("originalissuetime", blueInvoiceDO.get("issuetime"));
        String originalInvoiceType = blueInvoiceDO.getString("invoicetype");
        redConfirm.set("originalinvoicetype", originalInvoiceType);
        // The red bill's invoice type is mapped from the blue type via blueTypeToAllEType, while
        // the original type is kept unchanged.
        redConfirm.set("invoicetype", InvoiceType.blueTypeToAllEType(originalInvoiceType));

        // Converts the blue special type to its code, and the purchase-type test below uses the
        // converted value.
        String specialType = InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeBySpecialType(blueInvoiceDO.getString("specialtype"));
        redConfirm.set("specialtype", specialType);

        //发票系统来源
        redConfirm.set("systemsource", blueInvoiceDO.getString("systemsource"));


        //未上传
        redConfirm.set("uploadstatus", "0");

        //收购票由购方发起，其他由销方发起
        if (InvoiceSpecialType.isPurchaseType(specialType)) {
            redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode());
            redConfirm.set("enteridentity", "1");
        } else {
            redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
            redConfirm.set("enteridentity", "0");
        }

        redConfirm.set("redreason", requestDTO.getRedReason());
        redConfirm.set("source", "4");
        //不需要退回
        redConfirm.set("returnstatus", "2");
        // The bill status is looked up from the table name and the source just set to "4", so
        // source must be set before this line.
        redConfirm.set("status", BillHelper.getBillStatusByTableName(
                "sim_red_confirm_bill", redConfirm.getString("source")));
        redConfirm.set("enable", "1");
        redConfirm.set("creator", RequestContext.get().getUserId());
        redConfirm.set("account", requestDTO.getAccount());
        // Unlike the caller, which may use the buyer tax number, the channel check and drawer
        // lookup here always use the seller tax number.
        boolean isLeqiChannel = EnterpriseHelper.isLqptChannel(blueInvoiceDO.getString("salertaxno"));

        if (StringUtils.isNotBlank(requestDTO.getAccount()) && !isLeqiChannel) {
            String drawer = AllEleAuthHelper.getDrawerByAccount(blueInvoiceDO.getString("salertaxno"), requestDTO.getAccount());
            if (StringUtils.isNotBlank(drawer)) {
                // An empty drawer lookup leaves whatever drawer was copied from the blue invoice.
                redConfirm.set("drawer", drawer);
            }
        }

        //红字金额存负数
        redConfirm.set("invoiceamount", redConfirm.getBigDecimal("invoiceamount").negate());
        redConfirm.set("totaltax", redConfirm.getBigDecimal("totaltax").negate());
        redConfirm.set("totalamount", redConfirm.getBigDecimal("totalamount").negate());
        //接口编码
        redConfirm.set("interfacecode", OpenApiInterfaceCodeEnum.REDCONFIRMBILL_APPLY.getCode());

    }

    /**
     * Builds the response body from three stored fields: bill number, government UUID and confirm
     * status. Missing values are taken as returned by getString.
     */
    private String createReturnJson(DynamicObject redConfirmBill) {
        JSONObject json = new JSONObject();
        json.put("number", redConfirmBill.getString("number"));
        json.put("govRedConfirmBillUuid", redConfirmBill.getString("govuuid"));
        json.put("confirmStatus", redConfirmBill.getString("confirmstatus"));
        return json.toJSONString();
    }

    /**
     * Adapts the DTO call to the public overload, passing the account as given, which may be
     * blank.
     */
    private ApiResult alleVehicleInvoiceRed(RedConfirmApplyRequestDTO requestDTO, String account) {
        return alleVehicleInvoiceRed(requestDTO.getInvoiceType(), requestDTO.getRedReason(), requestDTO.getInvoiceCode(),
                requestDTO.getInvoiceNo(), requestDTO.getOrderNo(), account);
    }

    /**
     * Red-confirm path for vehicle sales and used-car invoices stored in sim_vatinvoice_vehicles.
     * It checks the reason against the type, rejects a reused order number, loads the invoice by
     * exact code and number, and checks or looks up the account. It then builds the bill with
     * formatRedConfirmFromVehicle, saves it and submits it. Unlike the general path it does no
     * partial red, match write-back or mail.
     */
    public ApiResult alleVehicleInvoiceRed(String invoiceType, String redReason, String invoiceCode, String invoiceNo, String orderNo, String account) {
        // Vehicle sales invoices accept three reasons: invoice error, sales return and sales
        // discount.
        if (InvoiceUtils.isVehicleInvoice(invoiceType) && !(
                RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode().equals(redReason) ||
                        RedConfirmBillRedReasonEnum.SALES_RETURN.getBillCode().equals(redReason) ||
                        RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getBillCode().equals(redReason)
        )) {
            return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), String.format(ResManager.loadKDString("%s红冲原因仅支持开票有误或则销货退回或者销售折让", "RedConfirmBillApplyServiceImpl_13", "imc-sim-webapi",new Object[0]), InvoiceType.getDescription(invoiceType)));
        }

        // Used-car invoices accept only invoice error and sales return.
        if (InvoiceUtils.isUsedCarInvoice(invoiceType) && !(
                RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode().equals(redReason) ||
                        RedConfirmBillRedReasonEnum.SALES_RETURN.getBillCode().equals(redReason)
        )) {
            return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), String.format(ResManager.loadKDString("%s红冲原因仅支持开票有误或者销货退回", "RedConfirmBillApplyServiceImpl_113", "imc-sim-webapi",new Object[0]), InvoiceType.getDescription(invoiceType)));
        }

        if (QueryServiceHelper.exists("sim_vatinvoice_vehicles", new QFilter("orderno", "=", orderNo).toArray())) {
            //流水号已存在
            return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("流水号已在发票中存在。", "RedConfirmBillApplyServiceImpl_5", "imc-sim-webapi",new Object[0]));
        }

        //查询蓝字发票
        QFilter filter = new QFilter("invoicecode", "=", invoiceCode)
                .and("invoiceno", "=", invoiceNo);

        DynamicObject vehicleInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles",
                String.join(",", "invoicestatus", "invoiceamount"), filter.toArray());

        if (vehicleInvoice == null) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(), ResManager.loadKDString("原蓝票不存在。", "RedConfirmBillApplyServiceImpl_6", "imc-sim-webapi",new Object[0]));
        }
        // Full reload, as the two-field load lacks the tax numbers and invoice type read next.
        vehicleInvoice = BusinessDataServiceHelper.loadSingle(vehicleInvoice.getPkValue(), "sim_vatinvoice_vehicles");

        String taxNo = vehicleInvoice.getString("salertaxno");
        // Used-car invoices take the account's tax number from issuetaxno instead of the seller's.
        if (InvoiceUtils.isUsedCarInvoice(vehicleInvoice.getString("invoicetype"))) {
            taxNo = vehicleInvoice.getString("issuetaxno");
        }

        // Unlike the general path, the account is checked with no Leqi-channel or AllEleService
        // config bypass.
        if (StringUtils.isNotBlank(account)) {
            String msg = AllEleAuthHelper.checkIssueAccount(taxNo, account);
            if (StringUtils.isNotBlank(msg)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
            }
        } else {
            account = AllEleAuthHelper.getEleAccount(taxNo, true);
        }

        DynamicObject redConfirm = RedConfirmBillHelper.formatRedConfirmFromVehicle(orderNo, redReason, vehicleInvoice, account);


        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_red_confirm_bill", new DynamicObject[]{redConfirm}, null);
        if (!operationResult.isSuccess()) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), OperationConstant.getErrorMsg(operationResult));
        }
        // Copies the key assigned by the save into the in-memory object before submitting it,
        // taking the first of the saved PK ids.
        redConfirm.set("id", operationResult.getSuccessPkIds().get(0));
        ApiResult result = RedConfirmBillHelper.submit(redConfirm);
        if (result != null) {
            return result;
        } else {
            return ResponseVo.success(createReturnJson(redConfirm));
        }
    }

}
