/*
 * Handles an open-API request to issue a red (reversing) digital invoice against an existing blue
 * invoice, returning an ApiResult for every outcome. processer parses the JSON payload into an
 * AllEQuickRedRequestDTO, normalises and validates it, and answers repeats of a serial number from
 * the stored invoice. It then finds the blue invoice, downloading it when absent, and takes a
 * distributed lock keyed by the serial number. Under the lock it picks one of several paths:
 * partial red through PartRedService, red by a red-confirmation number or government uuid, or full
 * red, which builds and submits a red confirmation bill. The request DTO is mutated along the way
 * and later copied onto those records; each successful path ends by saving a pending red invoice
 * and pushing it to the message queue.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.file.fpy.enums.SpecialTypeEnum;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailItemResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadItem;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.helper.OriginalBillValidateHelper;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestDTO;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestItemsDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.openapi.service.impl.alle.constant.EInvoiceErrCodeEnum;
import kd.imc.sim.formplugin.openapi.service.impl.alle.service.ApiRedService;
import kd.imc.sim.formplugin.openapi.service.impl.alle.service.PartRedService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state besides the static logger, so each processer call works only on its own request
 * DTO and the records it loads.
 */
public class AllEQuickRedInvoiceServiceImpl implements OpenApiService {

    /**
     * Shared by all paths; processer's catch block writes exceptions here at info level instead of
     * error when the infoLogError/LogError config is "1".
     */
    private static final Log log = LogFactory.getLog(AllEQuickRedInvoiceServiceImpl.class);

    /**
     * Every validation failure returns a fail result at once, and only the part from tryLock
     * onward runs under the serial-number lock. Exceptions thrown before the try block, such as
     * the MsgException from getSaleInfo or a permission failure, are not caught here and reach the
     * caller.
     */
    @Override
    public ApiResult processer(RequestVo entity) {
        // A null request and a payload that parses to null get the same "empty data" message.
        if (null == entity) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据传入为空",
                            "AllEQuickRedInvoiceServiceImpl_0",
                            "imc-sim-webapi"));
        }
        // The data string is bound by fastjson; unknown fields are ignored, and a null result is
        // handled just below.
        AllEQuickRedRequestDTO requestDTO = JSON.parseObject(entity.getData(), AllEQuickRedRequestDTO.class);
        if (requestDTO == null) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据传入为空",
                            "AllEQuickRedInvoiceServiceImpl_0",
                            "imc-sim-webapi"));
        }
        // Logs the whole parsed request before any normalisation, so the log shows what the caller
        // actually sent.
        log.info("数电快捷红冲请求的参数为：{}", JSON.toJSONString(requestDTO));
        // 购方税号 去掉空格,转大写
        if (requestDTO.getBuyerTaxpayerId() != null) {
            // Only plain spaces are removed; for example " 91ab 12" becomes "91AB12", while tabs
            // or other whitespace stay in place.
            requestDTO.setBuyerTaxpayerId(requestDTO.getBuyerTaxpayerId().replaceAll(" ", "").toUpperCase());
        }
        // The serial number acts as the bill number: it drives the idempotency lookup, the lock
        // key and the billno written onto confirmation bills and invoices.
        String billNo = requestDTO.getSerialNo();
        if (StringUtils.isEmpty(billNo)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("流水号不能为空",
                            "AllEQuickRedInvoiceServiceImpl_1",
                            "imc-sim-webapi"));
        }
        // When both invoiceNum and invoiceNo are sent, invoiceNum wins, because it overwrites
        // invoiceNo before any lookup.
        if (StringUtils.isNotEmpty(requestDTO.getInvoiceNum())) {
            requestDTO.setInvoiceNo(requestDTO.getInvoiceNum());
        }
        //校验发票种类取值
		ImmutableSet<String> keySet = ImmutableSet.of("01", "02");
		// ImmutableSet.contains returns false for null, so a missing invoice type is rejected here
		// as well.
		if (!keySet.contains(requestDTO.getInvoiceType())) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
					ResManager.loadKDString("“发票种类”不正确。",
							"AllEQuickRedInvoiceServiceImpl_2",
							"imc-sim-webapi"));
		}

		// Each helper returns null when the party data is acceptable and a ready-made fail result
		// otherwise; buyer data is checked before seller data.
		ApiResult errorResult = OriginalBillValidateHelper.dealCheckBuyerInfoByQuickRed(requestDTO.getBuyerName(), requestDTO.getBuyerTaxpayerId(), requestDTO.getBuyerBank(), requestDTO.getBuyerBankAccount(), requestDTO.getBuyerTel(), requestDTO.getBuyerAddress());
		if (errorResult != null) {
			return errorResult;
		}
		errorResult = OriginalBillValidateHelper.dealCheckSellerInfoByQuickRed(requestDTO.getSellerName(), requestDTO.getSellerTaxpayerId(), requestDTO.getSellerBank(), requestDTO.getSellerBankAccount(), requestDTO.getSellerTel(), requestDTO.getSellerAddress());
		if (errorResult != null) {
			return errorResult;
		}

        // getSaleInfo resolves the organisation by org code first and by seller tax number second,
        // and throws when both are blank.
        SaleInfo saleInfo = getSaleInfo(requestDTO.getOrgCode(), requestDTO.getSellerTaxpayerId());
        // The permission check runs only when the sim_openapi/check_auth config is "1"; otherwise
        // any caller may red-flush for the resolved org.
        if ("1".equals(ImcConfigUtil.getValue("sim_openapi", "check_auth"))) {
            //判断当前用户有没有开票的权限
            PermissionHelper.checkPermission("sim", "sim_create_invoice", saleInfo.getOrgId(), ImcPermItemEnum.IMC_SIM_INVOICE);
        }
		// A blank seller tax number is filled from the organisation so that the channel and
		// account checks below always have a tax number to use.
		if (StringUtils.isBlank(requestDTO.getSellerTaxpayerId())) {
			requestDTO.setSellerTaxpayerId(saleInfo.getSaleTaxNo());
		}

		// 是否是乐企渠道
		boolean isLeqiChannel = EnterpriseHelper.isLqptChannel(requestDTO.getSellerTaxpayerId());
		// Outside the lqpt channel the issuing account is either validated when sent or defaulted,
		// and the drawer is then always replaced by the one registered for that account, even when
		// the request gave one.
		if (!isLeqiChannel) {
			if (StringUtils.isNotBlank(requestDTO.getAccount())) {
				String msg = AllEleAuthHelper.checkIssueAccount(requestDTO.getSellerTaxpayerId(), requestDTO.getAccount());
				if (StringUtils.isNotBlank(msg)) {
					return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
				}
			} else {
				// With no default account, account stays blank and the drawer lookup below runs
				// with a blank account.
				String account = AllEleAuthHelper.getEleAccount(requestDTO.getSellerTaxpayerId(), true);
				if (StringUtils.isNotEmpty(account)) {
					requestDTO.setAccount(account);
				}
			}
			requestDTO.setDrawer(AllEleAuthHelper.getDrawerByAccount(requestDTO.getSellerTaxpayerId(), requestDTO.getAccount()));
		} else {
			// String.valueOf turns a null drawer into "null", which is 4 characters long, so a
			// missing drawer passes this 16-character limit.
			if (String.valueOf(requestDTO.getDrawer()).length() > 16) {
				return ResponseVo.fail(ApiErrCodeEnum.ALLE_DRAWER_LENGTH_ERROR.getCode(),
						ApiErrCodeEnum.ALLE_DRAWER_LENGTH_ERROR.getMsg());
			}
		}

        // A null remark becomes "null" here and passes. Longer than 450 characters is rejected
        // unless the org allows cutting, in which case the remark is cut to 450.
        if (String.valueOf(requestDTO.getRemark()).length() > 450) {
            if (!InvoiceUtils.isCutRemark(saleInfo.getOrgId())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_REMARK_OVER.getCode(), ApiErrCodeEnum.BILL_PUSH_REMARK_OVER.getMsg());
            }
            String cutRemark = InvoiceUtils.cutRemarkChar(requestDTO.getRemark(), 450);
            requestDTO.setRemark(cutRemark);
        }

        //幂等性校验
        ApiResult existResult = existWaitInvoice(billNo, saleInfo, requestDTO.getAccount());
        if (existResult != null) {
            return existResult;
        }

		// Required by every path, because the red reason is checked against the blue invoice's
		// special type and copied onto new confirmation bills.
		if (StringUtils.isEmpty(requestDTO.getRedReason())) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
					ResManager.loadKDString("红冲原因不能为空",
							"AllEQuickRedInvoiceServiceImpl_3",
							"imc-sim-webapi"));
		}

        // Checked after the invoiceNum copy above, so sending only invoiceNum also satisfies this
        // rule.
        if (StringUtils.isEmpty(requestDTO.getInvoiceNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("发票号码不能为空",
                            "AllEQuickRedInvoiceServiceImpl_4",
                            "imc-sim-webapi"));
        }

        //检查农产品信息
        String erorMsg = checkFarmProduceSaleItems(requestDTO);
        if (StringUtils.isNotBlank(erorMsg)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    erorMsg);
        }
        // 检查收票人手机号、邮箱
		erorMsg = checkBuyerEmail(requestDTO.getBuyerRecipientMail());
		if (StringUtils.isNotBlank(erorMsg)) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
					erorMsg);
		}
		// Length is measured in GBK bytes, so a phone value of more than 80 bytes is rejected even
		// when it has fewer than 80 characters.
		if (GBKUtils.getGBKLength(requestDTO.getBuyerRecipientPhone()) > 80) {
			return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR_LEN.getCode(),
					ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR_LEN.getMsg());
		}

		//数电登录状态校验
		boolean isLogin = true;
		// A non-null result means the tax-bureau login check failed for this tax number and
		// account.
		ApiResult result = ApiAllEHelper.alleLoginCheck(saleInfo.getSaleTaxNo(), requestDTO.getAccount());
		if (result != null) {
            // When the API_CHECK_LOGIN config is "0", a failed login check does not stop the
            // request. isLogin turns false instead, which later makes the full-red path only save
            // the confirmation bill and block downloading the blue invoice on the lqpt channel.
            if (!"0".equals(ImcConfigUtil.getValue(CacheKeyEnum.API_CHECK_LOGIN))) {
                return result;
            } else {
                isLogin = false;
            }
		}

        //根据发票号码&发票代码查询原蓝票是否存在
        DynamicObject blueInvoiceDO = ApiRedService.queryBlueInvoice(requestDTO.getInvoiceCode(), requestDTO.getInvoiceNo());
        if (blueInvoiceDO == null) {
			//蓝票不存在
			if ((EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo()) && !isLogin) || EnterpriseHelper.isLeqiCombineChannel(saleInfo.getSaleTaxNo())) {
				return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
			                ResManager.loadKDString("系统中原蓝票不存在。",
								"AllEQuickRedInvoiceServiceImpl_16",
			                        "imc-sim-webapi"));
			}
            // A non-null result is the download failure. On success the invoice is queried again,
            // and it can still be null when the download stored nothing matching.
            ApiResult apiResult = ApiRedService.downloadBlueInvoice(saleInfo.getOrgId(), requestDTO);
            if (apiResult != null) {
                return apiResult;
            }
            blueInvoiceDO = ApiRedService.queryBlueInvoice(requestDTO.getInvoiceCode(), requestDTO.getInvoiceNo());
        } else {
            // The tax number compared with the org's is normally the seller's, but for special
            // types "02" and "E24" it is taken from buyertaxno.
            String sellerTaxNo = blueInvoiceDO.getString("salertaxno");
            if ("02".equals(blueInvoiceDO.getString("specialtype")) || "E24".equals(blueInvoiceDO.getString("specialtype"))) {
                sellerTaxNo = blueInvoiceDO.getString("buyertaxno");
            }
            if (!saleInfo.getSaleTaxNo().equals(sellerTaxNo)) {
                return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20028.getCode(), EInvoiceErrCodeEnum.AllE_RED_20028.getMsg());
            }
        }
		// Reached after a download attempt. Both this check and the next fail when no blue invoice
		// exists: with no red-info number the error is 20026, otherwise it is the generic "blue
		// invoice not found".
		if (StringUtils.isEmpty(requestDTO.getRedInfoBillNo()) && blueInvoiceDO == null) {
			return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20026.getCode(), EInvoiceErrCodeEnum.AllE_RED_20026.getMsg());
		}
		if (blueInvoiceDO == null) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
					ResManager.loadKDString("系统中原蓝票不存在。",
							"AllEQuickRedInvoiceServiceImpl_16",
							"imc-sim-webapi"));
		}

		// The requested invoice kind must match the blue invoice kind. A normal-kind request
		// rejects blue types "004", "028" and "08xdp", and a special-kind request rejects "007",
		// "026" and "10xdp"; other blue types pass.
		String blueInvoiceType = blueInvoiceDO.getString("invoicetype");
		if (InvoiceType.ALL_E_NORMAL.getLqptCode().equals(requestDTO.getInvoiceType())) {
			ImmutableSet<String> blueSets = ImmutableSet.of("004", "028", "08xdp");
			if (blueSets.contains(blueInvoiceType)) {
				return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20029.getCode(),
						EInvoiceErrCodeEnum.AllE_RED_20029.getMsg());
			}
		} else if (InvoiceType.ALL_E_SPECIAL.getLqptCode().equals(requestDTO.getInvoiceType())) {
			ImmutableSet<String> blueSets = ImmutableSet.of("007", "026", "10xdp");
			if (blueSets.contains(blueInvoiceType)) {
				return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20030.getCode(),
						EInvoiceErrCodeEnum.AllE_RED_20030.getMsg());
			}
		}

        // Toll invoices cannot be reversed with the sales-return reason, whichever path would
        // follow.
        if (InvoiceSpecialType.InvoiceSpecialTypeEnum.ALL_ELE_TOLL.getCode().equals(blueInvoiceDO.getString("specialtype"))
                && RedConfirmBillRedReasonEnum.SALES_RETURN.getCode().equals(requestDTO.getRedReason())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(), ResManager.loadKDString(
                    "数电通行费红冲原因不支持“销货退回”。", "RedConfirmBillApplyServiceImpl_14", "imc-sim-webapi"));
        }

        // Gold, silver and jewellery special types cannot be reversed with the service-termination
        // reason.
        if (InvoiceSpecialType.isGoldSilverJewelrySpecialType(blueInvoiceDO.getString("specialtype"))
                && RedConfirmBillRedReasonEnum.SERVICE_CUT.getCode().equals(requestDTO.getRedReason())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(), ResManager.loadKDString(
                    "数电金银首饰红冲原因不支持“服务中止”。", "RedConfirmBillApplyServiceImpl_15", "imc-sim-webapi"));
        }

        DLock lock = null;
        try {
            // The key is the serial number plus "_alle_invoice_red", for example
            // "SN001_alle_invoice_red". tryLock does not wait, so a concurrent call with the same
            // serial number gets BILL_HANDLER_ING immediately.
            lock = DLock.create(requestDTO.getSerialNo() + '_' + "alle_invoice_red");
            if (lock.tryLock()) {
                List<AllEQuickRedRequestItemsDTO> requestItemsDTOS = requestDTO.getInvoiceDetail();
				//补充销售方信息
				if (StringUtils.isBlank(requestDTO.getSellerAddress()) && StringUtils.isBlank(requestDTO.getSellerTel())) {
					requestDTO.setSellerAddress(blueInvoiceDO.getString("saleraddr"));
					requestDTO.setSellerTel(blueInvoiceDO.getString("salertelno"));
				}
				if (StringUtils.isBlank(requestDTO.getSellerBank()) && StringUtils.isBlank(requestDTO.getSellerBankAccount())) {
					requestDTO.setSellerBank(blueInvoiceDO.getString("salerbank"));
					//设置银行账号
					requestDTO.setSellerBankAccount(blueInvoiceDO.getString("salerbankacc"));
				}
                //补充购方信息
				if (StringUtils.isBlank(requestDTO.getBuyerTel())
						&& StringUtils.isBlank(requestDTO.getBuyerAddress())) {
					requestDTO.setBuyerAddress(blueInvoiceDO.getString("buyeraddr"));
					requestDTO.setBuyerTel(blueInvoiceDO.getString("buyertelno"));
				}
				if (StringUtils.isBlank(requestDTO.getBuyerBank()) && StringUtils.isBlank(requestDTO.getBuyerBankAccount())) {
					requestDTO.setBuyerBank(blueInvoiceDO.getString("buyerbank"));
					requestDTO.setBuyerBankAccount(blueInvoiceDO.getString("buyerbankacc"));
				}
                //补充收票人信息
				if (StringUtils.isBlank(requestDTO.getBuyerRecipientPhone())) {
					requestDTO.setBuyerRecipientPhone(blueInvoiceDO.getString("buyerphone"));
				}
				if (StringUtils.isBlank(requestDTO.getBuyerRecipientMail())) {
					requestDTO.setBuyerRecipientMail(blueInvoiceDO.getString("buyeremail"));
				}
				// Amount checks, and a possible partial red, apply only when neither a red-info
				// number nor a government uuid is sent and detail rows are present. Without detail
				// rows the request goes straight to the full-red path.
				if (StringUtils.isEmpty(requestDTO.getRedInfoBillNo()) && StringUtils.isEmpty(requestDTO.getGovRedConfirmBillUuid()) && CollectionUtils.isNotEmpty(requestItemsDTOS)) {
						BigDecimal limitRed = blueInvoiceDO.getBigDecimal("remainredamount");
						// A zero remaining amount means the blue invoice has already been fully
						// reversed.
						if (MathUtils.isZero(limitRed)) {
							return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20025.getCode(), EInvoiceErrCodeEnum.AllE_RED_20025.getMsg());
						}
						// Compares the remaining amount with the absolute requested total. For
						// example, remaining 100.00 against a total of -120.00 fails with the
						// message "100.00".
						if (limitRed.compareTo(requestDTO.getTotalAmount().abs()) < 0) {
							return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20019.getCode(), String.format(
									ResManager.loadKDString("超过可红冲限额，剩余可红冲金额（不含税）为:%s", "AllEQuickRedInvoiceServiceImpl_5", "imc-sim-webapi"), limitRed.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()));
						}
						// checkRedItems sums the detail rows, and that sum is what the
						// partial-or-full decision uses.
						BigDecimal redTotalAmount = ApiRedService.checkRedItems(requestDTO.getInvoiceDetail());
						// A zero total skips this check. Otherwise the total must equal the row
						// sum by compareTo, so -100 and -100.00 match while -100.00 and -99.99 do
						// not.
						if ((!MathUtils.isZero(requestDTO.getTotalAmount())) && requestDTO.getTotalAmount().compareTo(redTotalAmount) != 0) {
							return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20031.getCode(), EInvoiceErrCodeEnum.AllE_RED_20031.getMsg());
						}
						// A row sum whose absolute value differs from the blue invoice amount goes
						// to PartRedService. For example, blue 500.00 with rows summing -200.00 is
						// partial, while rows summing -500.00 fall through to the full-red path.
						if (redTotalAmount.abs().compareTo(blueInvoiceDO.getBigDecimal("invoiceamount")) != 0) {
							return new PartRedService().doPartRed(blueInvoiceDO, entity.getBusinessSystemCode(), requestDTO, saleInfo, isLogin);
						} else {
							log.info("全额红冲，金额为" + redTotalAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
                        }
				}
                //判断渠道
                boolean isLqpt = EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo());
                // On the lqpt channel a red-info number is always resolved through
                // quickRedConfirmByLqNo, which downloads the confirmation details when no local
                // bill exists.
                if (isLqpt && StringUtils.isNotEmpty(requestDTO.getRedInfoBillNo())) {
                    return quickRedConfirmByLqNo(entity.getBusinessSystemCode(), saleInfo, requestDTO, blueInvoiceDO);
                }
                if (StringUtils.isNotEmpty(requestDTO.getRedInfoBillNo()) || StringUtils.isNotEmpty(requestDTO.getGovRedConfirmBillUuid())) {
                    DynamicObject redConfirm = null;
                    // The red-info number takes precedence over the government uuid when both are
                    // sent; either way the bill must already exist locally.
                    if (StringUtils.isNotEmpty(requestDTO.getRedInfoBillNo())) {
                        redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true), new QFilter("number", "=", requestDTO.getRedInfoBillNo()).toArray());
                    } else if (StringUtils.isNotEmpty(requestDTO.getGovRedConfirmBillUuid())) {
                        redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true), new QFilter("govuuid", "=", requestDTO.getGovRedConfirmBillUuid()).toArray());
                    }
                    if (redConfirm == null) {
                        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                                ResManager.loadKDString("数电红冲有误，请先新增红字确认单。",
                                        "AllEQuickRedInvoiceServiceImpl_6",
                                        "imc-sim-webapi"));
                    }
                    // Only an explicit invoiceNum is compared with the confirmation bill's
                    // original invoice number; a request that sent only invoiceNo skips this
                    // check.
                    if (StringUtils.isNotEmpty(requestDTO.getInvoiceNum())) {
                        if (!StringUtils.equals(redConfirm.getString("originalinvoiceno"), requestDTO.getInvoiceNum())) {
                            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                                    ResManager.loadKDString("传输的“原蓝票号码”与现有红字确认单原蓝票不一致，请检查数据。",
                                            "AllEQuickRedInvoiceServiceImpl_7",
                                            "imc-sim-webapi"));
                        }
                    }
                    //写入备注
                    String totalRemark = requestDTO.getRemark();
                    if (StringUtils.isNotBlank(totalRemark)) {
                        redConfirm.set("remark", totalRemark);
                    }

                    //设置银行账号
                    PartRedService.setAddrBankInfo(redConfirm, requestDTO);

                    // A confirmation bill with no billno is bound to this serial number. One
                    // already bound to another serial number is rejected, unless its source is "4"
                    // (the value downloadRedConfirm writes) or custom mode is on.
                    String redConfirmBillNo = redConfirm.getString("billno");
                    if (StringUtils.isEmpty(redConfirmBillNo)) {
                        redConfirm.set("billno", requestDTO.getSerialNo());
                    } else if (!redConfirmBillNo.equals(requestDTO.getSerialNo()) && !"4".equals(redConfirm.getString("source")) && !isAlleQuickRedCustomMode()) {
                        return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_FAIL.getCode(),
                                String.format(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_FAIL.getMsg(), redConfirmBillNo));
                    }

                    // From here on the bill's billno is overwritten with the serial number and the
                    // bill is saved.
                    return quickRedConfirmByNumber(entity.getBusinessSystemCode(), saleInfo, requestDTO, redConfirm, blueInvoiceDO);
                }
                //全额红冲
                checkAllRedAmount(blueInvoiceDO);
                return allEQuickRedInvoiceByInvoiceNo(entity.getBusinessSystemCode(), requestDTO, blueInvoiceDO, isLogin, saleInfo);
            } else {
                // Another call holds the lock for this serial number.
                return ResponseVo.fail(ApiErrCodeEnum.BILL_HANDLER_ING.getCode(), ApiErrCodeEnum.BILL_HANDLER_ING.getMsg());
            }
        } catch (Exception e) {
            // The logging level depends on config only; the response is the same either way.
            if ("1".equals(ImcConfigUtil.getValue("infoLogError", "LogError"))) {
                log.info("数电api红冲接口异常", e);
            } else {
                log.error("数电api红冲接口异常", e);
            }
            String errorMsg = e.getMessage();
            // Only JSON errors inside the try block get the "data conversion" prefix; other
            // exceptions return their own message.
            if (e instanceof JSONException) {
                errorMsg = String.format(ResManager.loadKDString("接收的数据转换异常:%s", "BillPushServiceImpl_46", "imc-sim-webapi"), e.getMessage());
            }
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        } finally {
            // The lock is released even when tryLock failed or a path returned early.
            if (lock != null) {
                lock.unlock();
            }
        }
    }

	/**
	 * 检查收票邮箱
	 * @param buyerRecipientMail buyerRecipientMail
	 */
	private String checkBuyerEmail(String buyerRecipientMail) {
		try {
			InvoiceCheckService.checkBuyerEmail(buyerRecipientMail);
			return null;
		} catch (MsgException e) {
			return e.getErrorMsg().replace("购买方", "收票");
		}
	}

	/**
	 * Returns an empty string on success or the first error message. It also rewrites each row's
	 * tax rate to its standard form and may shorten specifications in place. A null or empty
	 * detail list returns "" without resolving the organisation.
	 */
	private String checkFarmProduceSaleItems(AllEQuickRedRequestDTO requestDTO) {
		List<AllEQuickRedRequestItemsDTO> allEQuickRedRequestItemsDTOS = requestDTO.getInvoiceDetail();
        if (null != allEQuickRedRequestItemsDTOS && allEQuickRedRequestItemsDTOS.size() != 0) {
            // Resolves the organisation again from the request, because the cut-specification
            // switch is configured per org.
            SaleInfo saleInfo = getSaleInfo(requestDTO.getOrgCode(), requestDTO.getSellerTaxpayerId());
            long orgId = saleInfo.getOrgId();
            boolean isCutSpec = InvoiceUtils.isCutSpecification(orgId);
            for (int i = 0; i < allEQuickRedRequestItemsDTOS.size(); i++) {
                AllEQuickRedRequestItemsDTO allEQuickRedRequestItemsDTO = allEQuickRedRequestItemsDTOS.get(i);
                String taxRate = allEQuickRedRequestItemsDTO.getTaxRate();
                BigDecimal taxRateDecimalValue = null;
                try {
                    // An unparseable or null rate leaves taxRateDecimalValue null, and the
                    // standard-rate lookup must then return null for the row to be rejected.
                    taxRateDecimalValue = new BigDecimal(taxRate);
                } catch (Exception e) {
                }
                String standardTaxRate = ApiVerifyUtil.getStandardTaxRate(taxRateDecimalValue);
                if (null == standardTaxRate) {
                    // Row numbers in messages are 1-based; for example, the first row is reported
                    // as row 1.
                    return String.format(ResManager.loadKDString("第%s行“税率”有误，请检查。",
                            "AllEQuickRedInvoiceServiceImpl_17",
                            "imc-sim-webapi"), i + 1);
                }
                allEQuickRedRequestItemsDTO.setTaxRate(standardTaxRate);
                // A null specification becomes "null" and passes. Over 150 characters is rejected
                // unless the org allows cutting, which cuts to 150.
                if (String.valueOf(allEQuickRedRequestItemsDTO.getSpecification()).length() > 150) {
                    if (!isCutSpec) {
                        return String.format(ResManager.loadKDString("第%1$s行“规格型号”长度不能超过%2$s个字符，请检查。",
                                "AllEQuickRedInvoiceServiceImpl_171", "imc-sim-webapi"), i + 1, 150);
                    }
                    String specification = InvoiceUtils.cutSpecificationChar(allEQuickRedRequestItemsDTO.getSpecification(), 150);
                    allEQuickRedRequestItemsDTO.setSpecification(specification);
                }
            }

            String specialType = requestDTO.getSpecialType();
            // Only special type "12" gets the extra checks below; any other special type ends
            // validation successfully here.
            if (!"12".equals(specialType)) {
                return "";
            }
            // Special type "12" is accepted only with invoice type "02".
            if (!"02".equals(requestDTO.getInvoiceType())) {
                return ResManager.loadKDString("当前发票类型不支持开具自产农产品销售发票",
                        "AllEQuickRedInvoiceServiceImpl_18",
                        "imc-sim-webapi");
            }
            for (int i = 0; i < allEQuickRedRequestItemsDTOS.size(); i++) {
                AllEQuickRedRequestItemsDTO allEQuickRedRequestItemsDTO = allEQuickRedRequestItemsDTOS.get(i);
                String taxRate = allEQuickRedRequestItemsDTO.getTaxRate();
                String privilegeType = allEQuickRedRequestItemsDTO.getPrivilegeType();
                // Starts at TEN so that a rate that cannot be parsed fails the zero-rate rule
                // below. The rates here are the standard forms written by the first loop.
                BigDecimal taxRateDecimalValue = BigDecimal.TEN;
                try {
                    taxRateDecimalValue = new BigDecimal(taxRate);
                } catch (Exception e) {
                }
                //填写了优惠政策类型时，须为免税且税率为0
				if(StringUtils.isNotBlank(privilegeType) && StringUtils.isNotBlank(privilegeType)){
					// A row that names a privilege type must use type "03" with a zero rate. For
					// example, "03" with rate 0.13 fails, while a row with no privilege type is
					// not checked.
					if(!"03".equals(privilegeType) || taxRateDecimalValue.compareTo(BigDecimal.ZERO)!=0){
						return String.format(ResManager.loadKDString("第%s行明细“税率”应为0，“优惠政策内容”应为免税（“自产农产品销售”发票明细税率要求应为“免税”）。",
								"AllEQuickRedInvoiceServiceImpl_19",
								"imc-sim-webapi"), i + 1);
					}
                }
            }

        }
        return "";
    }

    /**
     * Guards the full-red path: a blue invoice with status "3" is rejected, and so is one that has
     * already been partly reversed.
     */
    private void checkAllRedAmount(DynamicObject blueInvoiceDO) {
        String invoiceStatus = blueInvoiceDO.getString("invoicestatus");
        if (StringUtils.equals(invoiceStatus, "3")) {
            throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20037.getCode(), EInvoiceErrCodeEnum.AllE_RED_20037.getMsg());
        }

        BigDecimal limitRed = blueInvoiceDO.getBigDecimal("remainredamount");
        BigDecimal invoiceAmount = blueInvoiceDO.getBigDecimal("invoiceamount");
        // A null or zero remaining amount passes. A remaining amount below the invoice amount
        // means part of the invoice is already reversed; for example, remaining 300 against an
        // amount of 500 fails with "300.00".
        if ((!MathUtils.isNullOrZero(limitRed)) && limitRed.compareTo(invoiceAmount) < 0) {
            throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20019.getCode(), String.format(
                    ResManager.loadKDString("原蓝票已被部分红冲，不可进行全额红冲，剩余可红冲金额（不含税）为“%s”。", "AllEQuickRedInvoiceServiceImpl_8", "imc-sim-webapi"),
                    limitRed.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()));
        }
    }

    /**
     * Binds an existing local confirmation bill to this request, saves it, and, when its status
     * allows, creates, saves, risk-checks and queues the pending red invoice.
     */
    private ApiResult quickRedConfirmByNumber(String systemCode, SaleInfo saleInfo, AllEQuickRedRequestDTO requestDTO, DynamicObject redConfirm, DynamicObject blueInvoiceDO) {
        // An existing order number is kept so that the bill keeps its identity across retries; a
        // new UUID is made only when none is stored.
        String orderNo = StringUtils.isEmpty(redConfirm.getString("orderno")) ? UUID.randomUUID() : redConfirm.getString("orderno");
        redConfirm.set("orderno", orderNo);
        log.info("流水号为：{}", orderNo);
        //更新流水号
        redConfirm.set("billno", requestDTO.getSerialNo());
        redConfirm.set("systemsource", systemCode);
        redConfirm.set("interfacecode", OpenApiInterfaceCodeEnum.ALLE_INVOICE_RED.getCode());
        if (StringUtils.isNotBlank(requestDTO.getDrawer())) {
            redConfirm.set("drawer", requestDTO.getDrawer());
        }
        if (StringUtils.isNotBlank(requestDTO.getAccount())) {
            redConfirm.set("account", requestDTO.getAccount());
        }
        // The bill is saved before the status and invoice-number checks, so the serial number,
        // source and drawer are stored even when the request then fails.
        SaveServiceHelper.update(new DynamicObject[]{redConfirm});
        String confirmStatus = redConfirm.getString("confirmstatus");
        // 有效状态“已通过”
        if (!RedConfirmStatusEnum.isQuickRedByNumber(confirmStatus)) {
            return ApiRedService.createReturnFail(redConfirm);
        }
        // An invoice number on the bill means a red invoice has already been issued from it.
        if (StringUtils.isNotEmpty(redConfirm.getString("invoiceno"))) {
            return ApiResult.fail(ResManager.loadKDString("红字确认单已经开具发票，请检查数据。", "AllEQuickRedInvoiceServiceImpl_9", "imc-sim-webapi"),
                    ApiErrCodeEnum.NON_INV_CODE_NUM.getCode());
        }
        // The pending red invoice is built from the bill first, then PartRedService fills it with
        // the request data.
        DynamicObject redDynamicObject = RedConfirmBillHelper.createWaitInvoice(redConfirm);
        new PartRedService().warpRedInvoiceByRedConfirm(systemCode, redConfirm, requestDTO, redDynamicObject);
        // 保存待开发票
        ImcSaveServiceHelper.save(redDynamicObject);
        // The risk check runs after the pending invoice is saved, so a blocked invoice stays
        // stored but is never queued.
        ApiResult riskControlResult = BillRiskControlService.riskControlSingleApi(redDynamicObject, "sim_vatinvoice", RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_REVERSAL);
        if (riskControlResult != null) {
            return riskControlResult;
        }
        IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{redDynamicObject});
        return ResponseVo.success(ResManager.loadKDString("提交红冲成功。",
                "AllEQuickRedInvoiceServiceImpl_10",
                "imc-sim-webapi"));
    }


	/**
	 * Loads only two fields to find the blue invoice, then reloads the full record by primary key
	 * for the helper that copies traveller data onto the confirmation bill. Nothing happens when
	 * no blue invoice matches.
	 */
	private void dealGetTravelerDataMethod(String invoiceCode, String invoiceNum, DynamicObject redConfirm) {
		QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNum);
		DynamicObject blueInvoiceObject = BusinessDataServiceHelper.loadSingle(
			"sim_vatinvoice", String.join(",", "invoicestatus", "invoiceamount"), qFilter.toArray());
		if (blueInvoiceObject != null) {
			blueInvoiceObject = BusinessDataServiceHelper.loadSingle(blueInvoiceObject.getPkValue(), "sim_vatinvoice");
			RedConfirmBillHelper.dealGetTravlerDataMethod(redConfirm, blueInvoiceObject);
		}
	}
	
	/**
	 * Same lookup pattern as the traveller method, but the helper copies vessel and ship data.
	 */
	private void dealGetVesselShipDataMethod(String invoiceCode, String invoiceNum, DynamicObject redConfirm) {
		QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNum);
		DynamicObject blueInvoiceObject = BusinessDataServiceHelper.loadSingle(
			"sim_vatinvoice", String.join(",", "invoicestatus", "invoiceamount"), qFilter.toArray());
		if (blueInvoiceObject != null) {
			blueInvoiceObject = BusinessDataServiceHelper.loadSingle(blueInvoiceObject.getPkValue(), "sim_vatinvoice");
			RedConfirmBillHelper.dealGetVesselShipDataMethod(redConfirm, blueInvoiceObject);
		}
    }

    /**
     * 查询下载数据进行红冲
     *
     * @param systemCode systemCode
     * @param saleInfo   saleInfo
     * @param requestDTO requestDTO
     */
    private ApiResult quickRedConfirmByLqNo(String systemCode, SaleInfo saleInfo, AllEQuickRedRequestDTO requestDTO, DynamicObject blueInvoiceDO) {
        String redBillNo = requestDTO.getRedInfoBillNo();
        String billNo = requestDTO.getSerialNo();
        // The org record is loaded here but is only used when a new bill has to be created.
        DynamicObject org = TaxUtils.getOrgDynamicObject(saleInfo.getOrgId());
        //查询原生红字确认单 存在则修改
        QFilter filter = new QFilter("number", "=", redBillNo);
        // An empty field list is enough to get the primary key; the full record is loaded next.
        DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "", filter.toArray());
        if (redConfirm != null) {
            redConfirm = BusinessDataServiceHelper.loadSingle(redConfirm.getPkValue(), "sim_red_confirm_bill");
            // 已经产生了发票，不允许再红冲
            String description = null;
            String issueStatus = redConfirm.getString("issuestatus");
            // 已开票
            if (IssueStatusEnum.ok.getCode().equals(issueStatus)) {
                description = ResManager.loadKDString("红字确认单已开票，无法再次开票", "AllEQuickRedInvoiceServiceImpl_21", "imc-sim-webapi");
            }
            // 已提交
            if (IssueStatusEnum.submit.getCode().equals(issueStatus)) {
                description = ResManager.loadKDString("红字确认单已提交，无法再次开票", "AllEQuickRedInvoiceServiceImpl_22", "imc-sim-webapi");
            }
            // 开票中
            if (IssueStatusEnum.underway.getCode().equals(issueStatus)) {
                description = ResManager.loadKDString("红字确认单正在开票中，无法再次开票", "AllEQuickRedInvoiceServiceImpl_23", "imc-sim-webapi");
            }
            // 判断提交失败的场景
            if (IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                // For purchase special types the matching invoice is looked up by the buyer tax
                // number, because the search uses the salertaxno column.
                String taxNo = redConfirm.getString("salertaxno");
                if (InvoiceSpecialType.isPurchaseType(redConfirm.getString("specialtype"))) {
                    taxNo = redConfirm.getString("buyertaxno");
                }
                // 已存在该红字确认单编号和税号对应的发票
                QFilter qFilter = new QFilter("infocode", "=", redBillNo).and("salertaxno", "=", taxNo);
                // A failed status still blocks re-issue when an invoice already carries this
                // red-info number for that tax number.
                if (QueryServiceHelper.exists("sim_vatinvoice", qFilter.toArray())) {
                    description = ResManager.loadKDString("红字确认单已被提交开票，状态为开票失败，请检查",
                            "AllEQuickRedInvoiceServiceImpl_24", "imc-sim-webapi");
                }
            }
            if (description != null) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), description);
            }

            //写入备注
            String totalRemark = requestDTO.getRemark();
            if (StringUtils.isNotBlank(totalRemark)) {
                redConfirm.set("remark", totalRemark);
            }

            //设置银行账号
            PartRedService.setAddrBankInfo(redConfirm, requestDTO);

            // Same billno binding rule as in processer: source "4" or custom mode allows a bill
            // already bound to another serial number.
            String redConfirmBillNo = redConfirm.getString("billno");
            if (StringUtils.isEmpty(redConfirmBillNo)) {
                redConfirm.set("billno", requestDTO.getSerialNo());
            } else if (!redConfirmBillNo.equals(requestDTO.getSerialNo()) && !"4".equals(redConfirm.getString("source")) && !isAlleQuickRedCustomMode()) {
                return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_FAIL.getCode(),
                        String.format(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_FAIL.getMsg(), redConfirmBillNo));
            }

            //重新下载红字确认单详情，填充数据
            RedConfirmDetailResponse response = downloadRedConfirmBillByRedConfirmNumber(saleInfo, redBillNo, redConfirm.getString("govuuid"));
            return warpRedConfirmData(systemCode, requestDTO, redConfirm, response);
        }
        // 从数电获取数据，保存数据库
        return downloadRedConfirm(systemCode, saleInfo, requestDTO, redBillNo, billNo, org);
    }

    /**
     * 调下载接口 根据返回数据新增红字确认单
     *
     * @param systemCode
     * @param saleInfo
     * @param requestDTO
     * @param redBillNo
     * @param billNo
     * @param org
     * @return
     */
    private ApiResult downloadRedConfirm(String systemCode, SaleInfo saleInfo,
                                         AllEQuickRedRequestDTO requestDTO, String redBillNo, String billNo, DynamicObject org) {
        // An empty uuid makes the download search by number first; it throws when nothing is
        // found.
        RedConfirmDetailResponse response = downloadRedConfirmBillByRedConfirmNumber(saleInfo, redBillNo, "");
        log.info(String.format("不存在的红字确认单数据：%s，新增红字确认单", response.getHzfpxxqrdbh()));
        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        // Copies response fields onto the bill by mapping; the set calls below override or add
        // what the mapping does not supply.
        DynamicObjectUtil.bean2DynamicObject(response, redConfirm);
        // 整理响应报文
        if (StringUtils.isNotBlank(requestDTO.getRemark())) {
            redConfirm.set("remark", requestDTO.getRemark());
        }
        redConfirm.set("orderno", UUID.randomUUID());
        redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
        // Source "4" is what lets the billno binding checks accept this bill later under a
        // different serial number.
        redConfirm.set("source", "4");
        redConfirm.set("returnstatus", "2");
        redConfirm.set("enable", "1");
        redConfirm.set("status", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
        redConfirm.set("creator", RequestContext.get().getUserId());
        // The total is the reversal amount plus the reversal tax; for example, -100.00 plus -13.00
        // gives -113.00.
        redConfirm.set("totalamount", response.getHzcxje().add(response.getHzcxse()));
        redConfirm.set("hsbz", "0");

        //设置银行账号
        PartRedService.setAddrBankInfo(redConfirm, requestDTO);

        // A "Y" flag, compared case-insensitively, means the bureau already reports a red invoice,
        // and it is stored as issue status "0"; anything else becomes "2".
        if (StringUtils.equalsIgnoreCase(response.getYkjhzfpbz(), "Y")) {
            // 已开红字发票
            redConfirm.set("issuestatus", "0");
        } else {
            // 未开红字发票
            redConfirm.set("issuestatus", "2");
        }
        //原蓝票开票日期
        if (StringUtils.isNotEmpty(response.getLzkprq())) {
            redConfirm.set("originalissuetime", DateUtils.handleDate(response.getLzkprq()));
        }
        redConfirm.set("org", org);
        redConfirm.set("useorg", org);
        redConfirm.set("createorg", org);
        redConfirm.set("ctrlstrategy", "7");
        redConfirm.set("billno", billNo);
        // The lq special-type code is translated to the local code and stored as both the current
        // and the original special type.
        String specialType = InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeByLqCode(response.getLzfpTdyslxDm());
        redConfirm.set("specialtype", specialType);
        redConfirm.set("originalspecialtype", specialType);

        redConfirm.set("buyeremail", requestDTO.getBuyerRecipientMail());
        redConfirm.set("buyerphone", requestDTO.getBuyerRecipientPhone());

        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
        // Row numbers are rewritten 1-based regardless of the order the download returned.
        for (int i = 0; i < items.size(); i++) {
            DynamicObject entryRow = items.get(i);
            entryRow.set("seq", i + 1);
            // 增值税无税金额 + 增值税税额 = 含税金额
            BigDecimal amount = entryRow.getBigDecimal("amount");
            BigDecimal tax = entryRow.getBigDecimal("tax");
            // Each row's tax-inclusive amount is its amount plus its tax.
            BigDecimal taxAmount = amount.add(tax);
            entryRow.set("taxamount", taxAmount);

            BigDecimal num = entryRow.getBigDecimal("num");
            // The unit price is left unset for rows with a null or zero quantity, which avoids
            // division by zero. For example, -113 divided by -2 at 8 decimals HALF_UP gives
            // 56.50000000.
            if (!MathUtils.isNullOrZero(num)) {
                BigDecimal taxUnitPrice = taxAmount.divide(num, 8, BigDecimal.ROUND_HALF_UP);
                entryRow.set("taxunitprice", taxUnitPrice);
            }
            // 0：正常行
            entryRow.set("rowtype", "0");
            entryRow.set("taxpremark", "0");
        }

        return warpRedConfirmData(systemCode, requestDTO, redConfirm, response);
    }

    /**
     * Enriches a new or reloaded confirmation bill from the blue invoice and the detail response,
     * saves it through the "save" operation, then decides from the bureau status and red-invoice
     * number whether to queue a red invoice.
     */
    private ApiResult warpRedConfirmData(String systemCode, AllEQuickRedRequestDTO requestDTO, DynamicObject redConfirm, RedConfirmDetailResponse response) {
        String invoiceCode = requestDTO.getInvoiceCode();
        // invoiceNum is preferred over invoiceNo when it is not null, matching the precedence used
        // in processer.
        String invoiceNum = requestDTO.getInvoiceNum() == null ? requestDTO.getInvoiceNo() : requestDTO.getInvoiceNum();
        dealGetTravelerDataMethod(invoiceCode, invoiceNum, redConfirm);
        dealGetVesselShipDataMethod(invoiceCode, invoiceNum, redConfirm);
        List<RedConfirmDetailItemResponse> mx = response.getHzqrxxmxList();
        boolean goodsNamsIsSame = false;
        // The flag is "Y" if any single row has identical project and goods names and a blank
        // short name; rows are not all required to match.
        for (RedConfirmDetailItemResponse item : mx) {
            if (item.getXmmc().equals(item.getHwhyslwfwmc()) && StringUtils.isBlank(item.getSpfwjc())) {
                goodsNamsIsSame = true;
                break;
            }
        }
        //货物和应税服务名称一致
        redConfirm.set("goodsnamesame", goodsNamsIsSame ? "Y" : "N");
        redConfirm.set("uploadstatus", "1");
        redConfirm.set("interfacecode", OpenApiInterfaceCodeEnum.ALLE_INVOICE_RED.getCode());
        redConfirm.set("systemsource", systemCode);
        // The confirmation status comes from the bureau response, not from the local bill, so the
        // later decision follows the download.
        redConfirm.set("confirmstatus", response.getHzqrxxztDm());
        //原蓝票发票种类
        InvoiceType invoiceTypeByLq = RedConfirmBillHelper.getInvoiceTypeByLq(response.getLzfphm(), response.getLzfppzDm(), response.getSfzzfpbz());
        redConfirm.set("originalinvoicetype", invoiceTypeByLq.getTypeCode());
        // A special or digital-special original gives a special-kind red invoice; every other
        // original gives the normal kind.
        if (InvoiceUtils.isSpecialInvoice(invoiceTypeByLq.getTypeCode()) || InvoiceUtils.isAllESpecialInvoice(invoiceTypeByLq.getTypeCode())) {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
        } else {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
        }
        //上传日期
        if (StringUtils.isNotEmpty(response.getLrrq())) {
            redConfirm.set("uploaddate", DateUtils.handleDate(response.getLrrq()));
        }
        //开票日期
        if (StringUtils.isNotEmpty(response.getHzkprq())) {
            redConfirm.set("issuetime", DateUtils.handleDate(response.getHzkprq()));
        }
        //确认日期
        if (StringUtils.isNotEmpty(response.getQrrq())) {
            redConfirm.set("confirmdate", DateUtils.handleDate(response.getQrrq()));
        }

        if (StringUtils.isNotBlank(requestDTO.getDrawer())) {
            redConfirm.set("drawer", requestDTO.getDrawer());
        }
        redConfirm.set("billno", requestDTO.getSerialNo());
        // 保存红冲信息单
        OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                "sim_red_confirm_bill", new DynamicObject[]{redConfirm}, null);
        // A failed save throws, and processer's catch turns it into a fail result carrying the
        // operation's error text.
        if (!operationResult.isSuccess()) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(),
                    OperationConstant.getErrorMsg(operationResult));
        }

        String confirmStatus = response.getHzqrxxztDm();
        // Only the two statuses tested here may be invoiced; other statuses return
        // createReturnFail after the bill has already been saved.
        if (StringUtils.equals(confirmStatus, RedConfirmStatusEnum.NO_CONFIRM.getBillCode())
                || StringUtils.equals(confirmStatus, RedConfirmStatusEnum.ALL_CONFIRM.getBillCode())) {
            //如果有开票号码，说明已经开票了，无需再开票
            //未开具红字发票时，可以开具红字发票
            if (StringUtils.isEmpty(response.getHzfphm())) {
                return commitRed(systemCode, requestDTO, redConfirm);
            } else {
                return ApiResult.fail(ResManager.loadKDString("红字确认单已经开具发票，请检查数据。", "AllEQuickRedInvoiceServiceImpl_9", "imc-sim-webapi"),
                        ApiErrCodeEnum.NON_INV_CODE_NUM.getCode());
            }
        }
        return ApiRedService.createReturnFail(redConfirm);
    }

    /**
     * Creates, saves and queues the pending red invoice. Unlike quickRedConfirmByNumber it runs no
     * risk check, and unlike commitInvoice it takes no lock or separate transaction.
     */
    private ApiResult commitRed(String systemCode, AllEQuickRedRequestDTO requestDTO, DynamicObject redConfirm) {
        DynamicObject redDynamicObject = RedConfirmBillHelper.createWaitInvoice(redConfirm);
        new PartRedService().warpRedInvoiceByRedConfirm(systemCode, redConfirm, requestDTO, redDynamicObject);
        // 保存待开发票
        ImcSaveServiceHelper.save(redDynamicObject);
        // 提交数电开红冲
        IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{redDynamicObject});
        return ResponseVo.success(ResManager.loadKDString("提交红冲成功。",
                "AllEQuickRedInvoiceServiceImpl_10",
                "imc-sim-webapi"));
    }

    /**
     * Returns the bureau's detail for a confirmation number. When the uuid is unknown, the
     * seller's list is queried by number first and the first entry's uuid is used.
     */
    private RedConfirmDetailResponse downloadRedConfirmBillByRedConfirmNumber(SaleInfo saleInfo, String redBillNo, String govUUID) {
        if (StringUtils.isEmpty(govUUID)) {
            RedConfirmDownloadHeadRequest requestHead = new RedConfirmDownloadHeadRequest();
            // The list query is made with the user-role value "0", seller name and tax number, so
            // only confirmations listed for this seller are found.
            requestHead.setYhjslx("0");
            requestHead.setXsfmc(saleInfo.getSaleName());
            requestHead.setXsfnsrsbh(saleInfo.getSaleTaxNo());
            requestHead.setHzfpxxqrdbh(redBillNo);
            requestHead.setNsrsbh(saleInfo.getSaleTaxNo());
            // 从乐企获取红字确认单列表
            RedConfirmDownloadHeadResponse redConfirmDownloadHeadResponse = RedConfirmBillHelper.queryRedConfirmListByLq(requestHead);
            List<RedConfirmDownloadHeadItem> list = redConfirmDownloadHeadResponse.getList();
            // A null or empty list throws and ends the request with the "not found by number"
            // message.
            if (list == null || list.isEmpty()) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                        ResManager.loadKDString("通过编号未查询到红字确认单信息。",
                                "AllEQuickRedInvoiceServiceImpl_11",
                                "imc-sim-webapi"));
            } else {
                govUUID = list.get(0).getUuid();
            }
        }
        RedConfirmDetailRequest requestBody = new RedConfirmDetailRequest();
        requestBody.setNsrsbh(saleInfo.getSaleTaxNo());
        requestBody.setXsfnsrsbh(saleInfo.getSaleTaxNo());
        requestBody.setUuid(govUUID);
        requestBody.setHzqrdbh(redBillNo);
        return RedConfirmBillHelper.queryRedConfirmDetailByLq(requestBody);
    }

    /**
     * 幂等性校验
     *
     * @param billNo  流水号
     * @param saleInfo saleInfo
     * @return ApiResult
     */
    private ApiResult existWaitInvoice(String billNo, SaleInfo saleInfo, String account) {
        QFilter filter = new QFilter("billno", "=", billNo)
                .and("issuetype", "=", IssueType.RED_INVOICE.getTypeCode())
                .and("orgid", "=", saleInfo.getOrgId());
        DynamicObject invoiceDO = BusinessDataServiceHelper.loadSingle(
                "sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false), filter.toArray());
        if (invoiceDO != null) {
            String issueStatus = invoiceDO.getString("issuestatus");
            String issueType = invoiceDO.getString("issuetype");
            // Any issue status other than "ok" counts as pending, including failed ones, so
            // retrying a serial number resubmits the same stored invoice.
            if (!StringUtils.equals(issueStatus, IssueStatusEnum.ok.getCode())) {
                //待开过来 直接提交
				ApiResult riskControlResult = BillRiskControlService.riskControlSingleApi(invoiceDO, "sim_vatinvoice", RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_REVERSAL);
				if (riskControlResult != null) {
					return riskControlResult;
				}
				// The login check uses the stored invoice's seller tax number together with the
				// account from the current request.
				ApiResult result = ApiAllEHelper.alleLoginCheck(invoiceDO.getString("salertaxno"), account);
				if (result != null) {
					return result;
				}
				IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{invoiceDO});
				return ResponseVo.success(ResManager.loadKDString("提交红冲成功。",
                        "AllEQuickRedInvoiceServiceImpl_10",
                        "imc-sim-webapi"));
            } else if (StringUtils.equals(issueType, IssueType.RED_INVOICE.getTypeCode())) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_SERIALNO_EXIST.getCode(), ApiErrCodeEnum.ALLE_SERIALNO_EXIST.getMsg());
            }
        }
        return null;
    }

	/**
	 * Creates and queues the pending red invoice under a lock keyed by the confirmation bill,
	 * throwing a business exception when the lock cannot be acquired within the timeout.
	 */
	private void commitInvoice(String systemCode, DynamicObject redConfirm, AllEQuickRedRequestDTO requestDTO) {
		String lockKey = RedConfirmBillHelper.redConfirmCreateWaitInvoiceLockKey(redConfirm);
		// try-with-resources releases the lock on every exit, including the exception paths.
		try (DLock dLock = DLock.create(lockKey)) {
			if (!dLock.tryLock(20L)) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("红字确认单“%s”开票中，请稍后重试。",
								"AllEQuickRedInvoiceServiceImpl_86",
								"imc-sim-webapi"), redConfirm.getString("number")));
			}
			DynamicObject redDynamicObject = RedConfirmBillHelper.createWaitInvoice(redConfirm);
			new PartRedService().warpRedInvoiceByRedConfirm(systemCode, redConfirm, requestDTO, redDynamicObject);
			// 保存待开发票
			try (TXHandle tx = TX.requiresNew()) {
				try {
					ImcSaveServiceHelper.save(redDynamicObject);
				} catch (Throwable throwable) {
					tx.markRollback();
					throw throwable;
				}
			}
			// 提交数电开红冲
			IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{redDynamicObject});
		}

	}

	/**
	 * 快捷红冲 原蓝票 全量红冲（根据原蓝票号码）
	 * @param systemCode systemCode
	 * @param requestDTO requestDTO
	 * @param blueInvoiceDO blueInvoiceDO
	 * @return ApiResult
	 */
	private ApiResult allEQuickRedInvoiceByInvoiceNo(String systemCode, AllEQuickRedRequestDTO requestDTO,
			DynamicObject blueInvoiceDO, boolean isLogin, SaleInfo saleInfo) {
		log.info("根据原蓝票号码快捷红冲：{}", JSON.toJSONString(requestDTO));
		QFilter redConfirmFilter = new QFilter("billno", "=", requestDTO.getSerialNo())
				.and("org", "=", saleInfo.getOrgId());
		DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", "", redConfirmFilter.toArray());

		// More than one bill bound to the same serial number is ambiguous and is rejected.
		if (redConfirms != null && redConfirms.length > 1) {
			return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_MORE_FAIL.getCode(), String.format(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_MORE_FAIL.getMsg(), requestDTO.getSerialNo()));
        }
        DynamicObject redConfirm;
        if (redConfirms != null && redConfirms.length == 1) {
            redConfirm = redConfirms[0];
            // load with an empty field list gives only keys; the full bill is reloaded before it
            // is changed.
            redConfirm = BusinessDataServiceHelper.loadSingle(redConfirm.getPkValue(), "sim_red_confirm_bill");
            //写入备注
            String totalRemark = requestDTO.getRemark();
            if (StringUtils.isNotBlank(totalRemark)) {
                redConfirm.set("remark", totalRemark);
            }

            PartRedService.setAddrBankInfo(redConfirm, requestDTO);

            if (StringUtils.isNotBlank(requestDTO.getDrawer())) {
                redConfirm.set("drawer", requestDTO.getDrawer());
            }

            String redConfirmBillNo = redConfirm.getString("billno");
            if (StringUtils.isEmpty(redConfirmBillNo)) {
                redConfirm.set("billno", requestDTO.getSerialNo());
            } else if (!redConfirmBillNo.equals(requestDTO.getSerialNo()) && !isAlleQuickRedCustomMode()) {
                return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_FAIL.getCode(),
                        String.format(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_FAIL.getMsg(), redConfirmBillNo));
            }
        } else {
            // 无红字确认单信息 -> 生成红字确认单 -> 提交数电 -> 蓝票写入流水号
            blueInvoiceDO.set("billno", requestDTO.getSerialNo());
            String orderNo = UUID.randomUUID();
            blueInvoiceDO.set("orderno", orderNo);
            // 生成红字确认单信息
			redConfirm = RedConfirmBillHelper.formatRedConfirm(requestDTO.getSerialNo(), orderNo,
					requestDTO.getRedReason(), blueInvoiceDO, requestDTO.getAccount());
            redConfirm.set("billno", requestDTO.getSerialNo());
            redConfirm.set("systemsource", systemCode);
            if (StringUtils.isNotBlank(requestDTO.getRemark())) {
                redConfirm.set("remark", requestDTO.getRemark());
            }
            redConfirm.set("buyeremail", requestDTO.getBuyerRecipientMail());
            redConfirm.set("buyerphone", requestDTO.getBuyerRecipientPhone());
            PartRedService.setAddrBankInfo(redConfirm, requestDTO);
            redConfirm.set("interfacecode", OpenApiInterfaceCodeEnum.ALLE_INVOICE_RED.getCode());
            if (StringUtils.isNotBlank(requestDTO.getDrawer())) {
                redConfirm.set("drawer", requestDTO.getDrawer());
            }

            //农产品收购
            if (SpecialTypeEnum.PURCHASE_OF_AGRICULTURAL_PRODUCTS_02.getValue().equals(blueInvoiceDO.getString("specialtype"))) {
                redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode());
            }
            //保存红字确认单
            OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                    "sim_red_confirm_bill", new DynamicObject[]{redConfirm}, null);
			if (!operationResult.isSuccess()) {
				throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(),
						OperationConstant.getErrorMsg(operationResult));
			}
			// 未登录时只保存红字确认单，不提交数电
			if (!isLogin) {
				return ResponseVo.success(ResManager.loadKDString("电子税局账号“未登录”，已保存录入状态为“未录入”的“红字确认单”。",
						"AllEQuickRedInvoiceServiceImpl_20", "imc-sim-webapi"), "");
			}
        }
		//调用一次提交
		if (!"1".equals(redConfirm.getString("uploadstatus")) || RedConfirmStatusEnum.validConfirmStatus.contains(redConfirm.getString("confirmstatus"))) {
			if (StringUtils.isNotBlank(requestDTO.getAccount())) {
				redConfirm.set("account", requestDTO.getAccount());
			}
			// A non-null result from submit is returned as the response after the matching
			// write-back.
			ApiResult result = RedConfirmBillHelper.submit(redConfirm);
			// 回写匹配单据的红冲占用
			new MinusBillMatchHelper().writebackMatchBillAndSetBillComprehensive(Collections.singletonList(redConfirm));
			if (result != null) {
				log.info(String.format("申请红字确认单返回：%s", JSON.toJSONString(result)));
				return result;
			}
		}

        String confirmStatus = redConfirm.getString("confirmstatus");
        // 待确认、已通过
        if (!StringUtils.equals(confirmStatus, "01")
                && !StringUtils.equals(confirmStatus, RedConfirmStatusEnum.ALL_CONFIRM.getBillCode())) {
            return ApiRedService.createReturnFail(redConfirm);
        }

        log.info("生成红字确认单，并且税局返回无需确认：{}", redConfirm.getString("number"));
        commitInvoice(systemCode, redConfirm, requestDTO);
        return ResponseVo.success(ResManager.loadKDString("提交红冲成功。",
                "AllEQuickRedInvoiceServiceImpl_10",
                "imc-sim-webapi"));
    }

    /**
     * Public because the switch is a shared config value. When it is "1", the billno binding
     * checks accept a confirmation bill already bound to a different serial number.
     */
    public static boolean isAlleQuickRedCustomMode() {
        return "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.ALLE_QUICK_RED_CUSTOM_MODE));
    }

	/**
	 * The org code takes precedence over the tax number. Only a blank or empty tax number with no
	 * org code throws; a tax number made only of spaces is still passed to the lookup.
	 */
	private SaleInfo getSaleInfo(String orgCode, String taxNo) {
		DynamicObject orgDynamicObject;
		if (StringUtils.isNotBlank(orgCode)) {
			orgDynamicObject = TaxUtils.getOrgDynamicObjectByOrgNumber(orgCode);
		} else {
			if (!StringUtils.isEmpty(taxNo)) {
				orgDynamicObject = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
			} else {
				throw new MsgException(ApiErrCodeEnum.NON_SELLER_INFO.getCode(),
						ResManager.loadKDString("企业税号为空，请检查数据。",
								"AllEQuickRedInvoiceServiceImpl_15",
								"imc-sim-webapi"));
			}
		}
		return TaxUtils.getSaleInfoByOrgDynamicObject(orgDynamicObject);
	}
}
