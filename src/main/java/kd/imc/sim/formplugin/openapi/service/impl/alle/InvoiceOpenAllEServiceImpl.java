/*
 * Takes an open-API request to issue a blue all-electronic VAT invoice and turns it into a saved
 * sim_vatinvoice record that goes to risk control and the issuing MQ. processer drives the whole
 * path under a distributed lock keyed on the serial number. The private helpers either change the
 * shared AllEInvoiceRequestDTO in place or copy parts of it into one DynamicObject, and most of
 * them reject bad data by throwing MsgException, which processer turns into a failure response.
 * The DTO steps must run in order: discount expansion, tax recalculation, discount-row clearing,
 * then buildItemData, and only after that is the object built.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.ShowTipsConstant;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.dto.BillInpatientChargeVO;
import kd.imc.bdm.common.dto.BillInpatientMedicalVO;
import kd.imc.bdm.common.dto.BillOutpatientMedicalVO;
import kd.imc.bdm.common.dto.ExtraInfoItemVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.IssuePolicyHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.helper.invoice.ReduceOnePoint5Helper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;
import kd.imc.bdm.common.model.BaseInvoiceItem;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceBuildInfo;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceCoBuyerInfo;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceDeductionDTO;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceDetailDTO;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceEstateLeaseInfo;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceEstateSaleInfo;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceRequestDTO;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceTractorDTO;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MqPublishUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.OriginalBillValidateHelper;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.model.invoice.CoalTypeCodeEnum;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.model.invoice.ZzstsglEnum;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleLqIssueInvoiceImpl;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.invoicebatch.control.WaitInvoiceControl;
import kd.imc.sim.formplugin.openapi.constant.AllESpecialType;
import kd.imc.sim.formplugin.openapi.helper.SimOpenApiHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.openapi.service.impl.bill.BillPushServiceImpl;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state besides the logger, so each call works only on the RequestVo it is given and on
 * the stored data it loads.
 */
public class InvoiceOpenAllEServiceImpl implements OpenApiService {
    private static final Log log = LogFactory.getLog(InvoiceOpenAllEServiceImpl.class);

    /**
     * 处理逻辑：
     * 入参校验-》保存待开票数据-》风险控制-》mq推送
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {
        // Each failed check returns a ResponseVo failure at once, while helpers deeper down throw
        // MsgException, which is caught below and keeps its own code and message. Success returns
        // the caller's serial number in two cases: after a stored failed record is resubmitted, or
        // after a new record is saved, passes risk control and is queued.
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "InvoiceOpenAllEServiceImpl_0", "imc-sim-webapi", new Object[]{}));
        }

        // fastjson maps the data string onto the DTO. A malformed string throws JSONException from
        // this call, which sits before the try block, so that exception leaves processer rather
        // than reaching the catch blocks below.
        AllEInvoiceRequestDTO invoiceDTO = JSON.parseObject(requestVo.getData(), AllEInvoiceRequestDTO.class);
        if (null == invoiceDTO) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "InvoiceOpenAllEServiceImpl_0", "imc-sim-webapi", new Object[]{}));
        }

        // The serial number is required before anything else because it keys the lock, the
        // duplicate lookup on billno and many of the error messages.
        if (StringUtils.isEmpty(invoiceDTO.getSerialNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_ORDER_NO_NULL.getCode(), ApiErrCodeEnum.ALLE_ORDER_NO_NULL.getMsg());
        }

        if (log.isInfoEnabled()) {
            log.info(String.format("数电api开票接口请求流水号：%s", invoiceDTO.getSerialNo()));
        }
        //折扣行处理
        processDetailDiscount(invoiceDTO);
        //数据重算
        dataRecalculate(invoiceDTO);
        // The three preprocessing steps run before the lock and before any validation. Discount
        // amounts first become separate rows so that dataRecalculate can derive their tax.
        // Discount rows then lose price, quantity, unit and specification, including whatever
        // dataRecalculate just derived for them.
        clearDiscountRowInfo(invoiceDTO);
        // Set to true when a stored record with this serial number must be replaced;
        // deleteAndAddNewWaitInvoice then deletes it in the same transaction that saves the new
        // record.
        boolean isDeleteDbWaitInvoice = false;

        DLock lock = null;

        try {
            // The lock name joins the serial number with a fixed suffix. Two requests with the
            // same serial number are therefore serialized across nodes, while different serial
            // numbers run in parallel. A second concurrent caller gets BILL_HANDLER_ING at once
            // instead of waiting.
            lock = DLock.create(invoiceDTO.getSerialNo() + '_' + "alle_invoice_open");

            if (!lock.tryLock()) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_HANDLER_ING.getCode(), ApiErrCodeEnum.BILL_HANDLER_ING.getMsg());
            }

            if (StringUtils.isEmpty(invoiceDTO.getSellerBankAccount())) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_SELLER_BANK_ACCOUNT_NULL.getCode(), ApiErrCodeEnum.ALLE_SELLER_BANK_ACCOUNT_NULL.getMsg());
            }

            // 查询税号
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingleFromCache("bdm_enterprise_baseinfo", "",
                    new QFilter("number", "=", invoiceDTO.getSellerTaxpayerId()).toArray());

            //检查是否有权限
            boolean isExist = ApiAllEHelper.checkIssueInvoicePermission(epInfo);
            // epInfo is null when no enterprise has this seller tax number, and
            // checkIssueInvoicePermission decides on that value. A false result names the tax
            // number in the message.
            if (!isExist) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ShowTipsConstant.getTAXNO_UN_AUTH(), invoiceDTO.getSellerTaxpayerId()));
            }

            //开票账号校验,接口提供了开票账号字段，则校验并获取开票人字段
            if (StringUtils.isNotBlank(invoiceDTO.getAccount())) {
                // A supplied issuing account must pass checkIssueAccount for this tax number.
                // Outside the channel recognized by isLqptChannel, the drawer is then replaced by
                // the one bound to that account, so a drawer sent in the request is overridden
                // there.
                String taxNo = invoiceDTO.getSellerTaxpayerId();
                String msg = AllEleAuthHelper.checkIssueAccount(taxNo, invoiceDTO.getAccount());
                if (StringUtils.isNotBlank(msg)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
                }

                //是否是乐企直连渠道
                if (!EnterpriseHelper.isLqptChannel(taxNo)) {
                    invoiceDTO.setDrawer(AllEleAuthHelper.getDrawerByAccount(taxNo, invoiceDTO.getAccount()));
                }
            }
            // After the account step a drawer must still be present, whether it came from the
            // request or from the account.
            if (StringUtils.isEmpty(invoiceDTO.getDrawer())) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_DRAWER_NULL.getCode(), ApiErrCodeEnum.ALLE_DRAWER_NULL.getMsg());
            }
            //校验视图对象
            ApiResult apiResult = checkBillExtraInfo(invoiceDTO);
            // checkBillExtraInfo returns null when the extra elements pass. It also rewrites date
            // elements in place and drops every element when the sent total is negative.
            if (null != apiResult) {
                return apiResult;
            }
            // 购买方信息校验
            ApiResult errorResult = OriginalBillValidateHelper.dealCheckBuyerInfoByIssueInvoice(invoiceDTO);
            // Buyer and seller checks run on the totals and names as sent, before buildItemData
            // recomputes the totals and before the names are trimmed. The first non-null result is
            // returned unchanged.
            if (errorResult != null) {
                return errorResult;
            }
            // 销售方信息校验
            errorResult = OriginalBillValidateHelper.dealCheckSellerInfoByIssueInvoice(invoiceDTO);
            if (errorResult != null) {
                return errorResult;
            }
            //专用代办退税标记判断
            if (! StringUtils.isEmpty(invoiceDTO.getAgencyTaxRefundFlag()) && "1".equals(invoiceDTO.getAgencyTaxRefundFlag()) && !InvoiceType.ALL_E_SPECIAL.getLqptCode().equals(invoiceDTO.getInvoiceType())) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        String.format(ResManager.loadKDString("流水号%s开具的发票类型不适用“代办退税专用”标记。", "InvoiceOpenAllEServiceImpl_78", "imc-sim-webapi", new Object[]{}), invoiceDTO.getSerialNo()));
            }
            //未标记时默认置为0
            if (StringUtils.isEmpty(invoiceDTO.getAgencyTaxRefundFlag()) || !"1".equals(invoiceDTO.getAgencyTaxRefundFlag())) {
                invoiceDTO.setAgencyTaxRefundFlag("0");
            }
            // getOrgObjectMethod finds the issuing organization. Nothing can be stored without it,
            // because orgid keys both the duplicate lookup and the new record.
            DynamicObject orgDO = getOrgObjectMethod(invoiceDTO);
            if (orgDO == null) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_SELLER_TAX_NOT_FOUND.getCode(), ApiErrCodeEnum.ALLE_SELLER_TAX_NOT_FOUND.getMsg());
            }
            //检查开票权限
            if ("1".equals(ImcConfigUtil.getValue("sim_openapi", "check_auth"))) {
                PermissionHelper.checkPermission("sim", "sim_create_invoice",
                        BigDecimalUtil.transDecimal(orgDO.getPkValue()).longValue(), ImcPermItemEnum.IMC_SIM_INVOICE);
            }
            // The same filter, serial number as billno within this org, is passed to
            // deleteAndAddNewWaitInvoice. The record found here is therefore exactly the one
            // deleted when isDeleteDbWaitInvoice is set.
            QFilter invoiceFilter = new QFilter("billno", "=", invoiceDTO.getSerialNo()).and(new QFilter("orgid", "=", orgDO.getPkValue()));
            DynamicObject invoiceDO = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", WaitInvoiceControl.checkAllEIssueField, invoiceFilter.toArray());
            if (invoiceDO != null) {
                String businessSystemCode = requestVo.getBusinessSystemCode();
                // A serial number already used by another business system counts as a duplicate
                // whatever its status; only the same system may retry it.
                if (!Objects.equals(businessSystemCode, invoiceDO.getString("systemsource"))) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_ORDERNO_REPEAT.getCode(), ApiErrCodeEnum.INVOICE_ORDERNO_REPEAT.getMsg());
                }
                // The status decides the retry. Issued (ok) is refused, and initial (none) is
                // replaced. Failed is either resubmitted as stored or replaced. Any other status
                // is reported as still in progress.
                String issueStatus = invoiceDO.getString("issuestatus");
                //开票成功唯一流水号已存在，不允许
                if (IssueStatusEnum.ok.getCode().equals(issueStatus)) {
                    return ResponseVo.fail(ApiErrCodeEnum.ALLE_SERIALNO_EXIST.getCode(), ApiErrCodeEnum.ALLE_SERIALNO_EXIST.getMsg());
                }
                //初始状态的，删除重新入队
                if (IssueStatusEnum.none.getCode().equals(issueStatus)) {
                    //删除重新入队开票
                    isDeleteDbWaitInvoice = true;
                    //开票失败，重新入队开票
                } else if (IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                    try {
                        // For a failed record, checkAllEInvoiceIssue judges the stored object. A
                        // non-empty result means the record can be reissued as stored: it goes
                        // through risk control, the login check and the MQ, and none of the new
                        // request data is used. An empty result falls through to the replace path
                        // below.
                        JSONArray jsonArray = new WaitInvoiceControl().checkAllEInvoiceIssue(new DynamicObject[]{invoiceDO});
                        if (jsonArray.size() > 0) {
                            // 提交到风险控制中心
                            ApiResult riskControlResult = BillRiskControlService.riskControlSingleOpenApi(invoiceDO, "sim_vatinvoice",
                                    RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE);
                            if (riskControlResult != null) {
                                return riskControlResult;
                            }
                            // 校验乐企login接口是否成功
                            ApiResult result = ApiAllEHelper.alleLoginCheck(invoiceDTO.getSellerTaxpayerId(), invoiceDTO.getAccount());
                            if (result != null) {
                                return result;
                            }
                            // 符合开票条件
                            IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{invoiceDO});
                            return ResponseVo.success(invoiceDTO.getSerialNo());
                        } else {
                            isDeleteDbWaitInvoice = true;
                        }
                    } catch (KDBizException e) {
                        // A KDBizException whose message contains the revoke-fail text keeps the
                        // INVOICE_REVOKE_FAIL code; any other business exception becomes a generic
                        // ERROR carrying its message.
                        if (e.getMessage().contains(ApiErrCodeEnum.INVOICE_REVOKE_FAIL.getMsg())) {
                            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_REVOKE_FAIL.getCode(), e.getMessage());
                        } else {
                            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
                        }
                    }
                    //其他状态的，不允许
                } else {
                    // A record in submit status has its orderno published again to the sim queue.
                    // Then, as with every other in-flight status, the caller is told that
                    // processing is still under way.
                    if (IssueStatusEnum.submit.getCode().equals(issueStatus)) {
                        MqPublishUtils.publish("imc", "imc.sim.sim_queue", Collections.singletonList(invoiceDO.getString("orderno")));
                    }
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_HANDLER_ING.getCode(), ApiErrCodeEnum.BILL_HANDLER_ING.getMsg());
                }
            }
            //填充国家
            fillNation(invoiceDTO);

            // The batch number is the business system code, the current time as yyyyMMddHHmmss and
            // a counter from getCacheId. The counter comes from a shared distributed cache, so
            // requests made in the same second are told apart by it.
            invoiceDTO.setBatch(requestVo.getBusinessSystemCode() + DateUtils.format(new Date(), "yyyyMMddHHmmss") + getCacheId("simInvoiceOpenForApi"));
            invoiceDTO.setBillDate(new Date());
            invoiceDTO.setOrderNo(UUID.next());
            invoiceDTO.setSystemSource(requestVo.getBusinessSystemCode());
            // Spaces are removed and letters upper-cased before the 20-character limit is applied,
            // so ' 12ab 34 ' is stored as '12AB34'.
            invoiceDTO.setBuyerTaxpayerId(invoiceDTO.getBuyerTaxpayerId().replaceAll(" ", "").toUpperCase());
            if (invoiceDTO.getBuyerTaxpayerId().length() > 20) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_BUYER_TAXNO_LIMIT.getCode(), ApiErrCodeEnum.ALLE_BUYER_TAXNO_LIMIT.getMsg());
            }
            //购方|销方名称去空处理
            if (StringUtils.isNotBlank(invoiceDTO.getBuyerName())) {
                invoiceDTO.setBuyerName(invoiceDTO.getBuyerName().trim());
            }
            if (StringUtils.isNotBlank(invoiceDTO.getSellerName())) {
                invoiceDTO.setSellerName(invoiceDTO.getSellerName().trim());
            }
            // Only '01' and '02' are accepted. Further down, '01' becomes the all-electronic
            // special type code and '02' the all-electronic normal one.
            ImmutableSet<String> invoiceTypeSet = ImmutableSet.of("01", "02");
            if (!invoiceTypeSet.contains(invoiceDTO.getInvoiceType())) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_INVOICE_TYPE_ERROR.getCode(), ApiErrCodeEnum.ALLE_INVOICE_TYPE_ERROR.getMsg());
            }
            //明细数据处理
            buildItemData(invoiceDTO);
            //校验一下差额征税
            checkDeductionData(invoiceDTO);
            // By this point buildItemData has replaced the header totals with the sums of the
            // rows, and checkDeductionData has read them. Both throw MsgException on bad data,
            // which the catch below reports.
            if (StringUtils.isNotBlank(invoiceDTO.getDeductionItem())) {
                Map<String, String> map = ImcConfigUtil.getValue("DEDUCTION_ITEM_CODE_MAP");
                // The deduction item must equal the part after '|' of some key in the
                // DEDUCTION_ITEM_CODE_MAP config. With a key 'A|B', the item 'B' passes and 'A'
                // fails.
                boolean valid = map.keySet().stream().anyMatch(key -> key.endsWith("|" + invoiceDTO.getDeductionItem()));
                if (!valid) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("单据%1$s的「申报项目名称」%2$s不合法，请检查。", "InvoiceOpenAllEServiceImpl_588", "imc-sim-webapi", new Object[]{}),
                            invoiceDTO.getSerialNo(), invoiceDTO.getDeductionItem()));
                }
            }
            // checkBlueInvoice runs after buildItemData, so it sees totals recomputed from the
            // rows rather than the totals sent in the request.
            ApiErrCodeEnum error = checkBlueInvoice(invoiceDTO);
            if (null != error) {
                return ResponseVo.fail(error.getCode(), error.getMsg());
            }
            //只开蓝票，红字相关字段直接置空
            invoiceDTO.setOriginalInvoiceNumber(null);
            invoiceDTO.setRedInfoBillNo(null);
            invoiceDTO.setGovRedConfirmBillUuid(null);
            invoiceDTO.setRedReason(null);
            // The DTO is copied onto a new sim_vatinvoice object. Every set below runs after the
            // copy, so each one overrides whatever the copy wrote for that field.
            DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            DynamicObjectUtil.bean2DynamicObject(invoiceDTO, invoiceDynamicObject);
            // The invoicing operator is the user of the current request context, parsed as a long.
            invoiceDynamicObject.set("invoicingoperator", Long.parseLong(RequestContext.get().getUserId()));
            invoiceDynamicObject.set("nation", invoiceDTO.getNation());
            invoiceDynamicObject.set("datahash", requestVo.getInterfaceCode());
            invoiceDynamicObject.set("orgid", orgDO.getPkValue());
            invoiceDynamicObject.set("orderno", UUID.next());
            // The four display flags for bank and address/phone are resolved per org by
            // BillPushServiceImpl helpers, from the request value and the field name.
            invoiceDynamicObject.set("showbuyerbank",  BillPushServiceImpl.getShowBank(DynamicObjectUtil.getDynamicObjectLongValue(orgDO.getPkValue()), invoiceDTO.getShowBuyerBank(), "showbuyerbank"));
            invoiceDynamicObject.set("showsalerbank", BillPushServiceImpl.getShowBank(DynamicObjectUtil.getDynamicObjectLongValue(orgDO.getPkValue()), invoiceDTO.getShowSalerBank(), "showsalerbank"));
            invoiceDynamicObject.set("showbuyeraddresstel",  BillPushServiceImpl.getShowAddrTel(DynamicObjectUtil.getDynamicObjectLongValue(orgDO.getPkValue()), invoiceDTO.getShowBuyerAddressTel(), "showbuyeraddresstel"));
            invoiceDynamicObject.set("showsaleraddresstel", BillPushServiceImpl.getShowAddrTel(DynamicObjectUtil.getDynamicObjectLongValue(orgDO.getPkValue()), invoiceDTO.getShowSalerAddressTel(), "showsaleraddresstel"));
            // The record starts in issue status none, the state that the retry logic above treats
            // as replaceable. Its invoice status is empty and its special type is '00' until
            // wrapSpecialTypeData sets a mapped code.
            invoiceDynamicObject.set("issuestatus", IssueStatusEnum.none.getCode());
            invoiceDynamicObject.set("invoicestatus", "");
            invoiceDynamicObject.set("inventorymark", "0");
            invoiceDynamicObject.set("specialtype", "00");
            // hsbz is '1' only for includeTaxFlag '1'; any other flag, or none, stores '0'.
            invoiceDynamicObject.set("hsbz", "1".equals(invoiceDTO.getIncludeTaxFlag()) ? "1" : "0");
            invoiceDynamicObject.set("createtime", new Date());
            // buyerproperty is written only when naturalPersonFlag is sent: 'Y' gives '1' and
            // anything else gives '0'.
            if (!StringUtils.isEmpty(invoiceDTO.getNaturalPersonFlag())) {
                invoiceDynamicObject.set("buyerproperty", "Y".equals(invoiceDTO.getNaturalPersonFlag()) ? "1" : "0");
            }

            if ("01".equals(invoiceDTO.getInvoiceType())) {
                invoiceDynamicObject.set("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
            } else if ("02".equals(invoiceDTO.getInvoiceType())) {
                invoiceDynamicObject.set("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
            }
            // A special-type invoice for a buyer marked as a natural person is refused.
            if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceDynamicObject.getString("invoicetype")) && "1".equals(invoiceDynamicObject.getString("buyerproperty"))) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERPROPERTY_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERPROPERTY_CHECK.getMsg());
            }
            // These helpers change the object in this order and may throw MsgException. Item
            // privileges come first and may set the reduced-tax taxedtype, then special-type data,
            // then the agent user. The agent user is saved at once in its own call, so it stays
            // stored even when a later step rejects the request.
            warpItemPrivilegeType(invoiceDTO, invoiceDynamicObject);
            wrapSpecialTypeData(invoiceDTO, invoiceDynamicObject);
            wrapAgentUser(invoiceDTO, invoiceDynamicObject);
            //附加属性
            dealSetSpecialTypePeriodMethod(invoiceDynamicObject, requestVo.getInterfaceCode(), requestVo.getData());
            // setExtJsonData copies matching ext JSON keys onto the header and rows. It runs after
            // the special-type step, so it can override fields set there.
            setExtJsonData(invoiceDTO, invoiceDynamicObject);
            //专项附加单独处理
            new SimOpenApiHelper().setSpecialItemsSeqAndClearSpecialItems(invoiceDynamicObject);
            // buildCoalQualityInfo checks the coal rows and returns the coal quality text or null.
            // The text is not stored on the object here; checkRemark only measures it.
            String coalQualtyInfoStr = buildCoalQualityInfo(invoiceDynamicObject, invoiceDTO);

            IssuePolicyHelper.setBizControl(invoiceDTO.getIssueBizType(), invoiceDynamicObject);

            // The 80-byte limit counts GBK bytes, in which a Chinese character takes two bytes, so
            // 40 Chinese characters already reach it.
            if (GBKUtils.getGBKLength(invoiceDynamicObject.getString("buyerphone")) > 80) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR_LEN.getCode(), ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR_LEN.getMsg());
            }
            //校验前临时替换购方手机号，校验后还原
            String oriBuyerPhone = invoiceDynamicObject.getString("buyerphone");
            if (StringUtils.isNotBlank(oriBuyerPhone)) {
                // The buyer phone held on the object is swapped for a fixed number while
                // checkParams runs, and the saved original is put back right after. Whatever
                // checkParams enforces on buyerphone therefore judges the fixed value, and the GBK
                // length limit above is the only rule applied to the caller's value here.
                invoiceDynamicObject.set("buyerphone", "16688888888");
            }

            // checkParams sees taxedtype as warpItemPrivilegeType left it. After this check
            // taxedtype is reset to normal, and only wrapDifferenceTaxData can change it again. A
            // non-empty message stops the request before anything is saved.
            String errorMsg = InvoiceCheckService.checkParams(invoiceDynamicObject, true, false);
            if (!StringUtils.isEmpty(errorMsg)) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
            }
            //还原手机号
            invoiceDynamicObject.set("buyerphone", oriBuyerPhone);

            //正常征税
            invoiceDynamicObject.set("taxedtype", TaxedTypeEnum.normal.getValue());
            //差额做好特殊处理
            wrapDifferenceTaxData(invoiceDTO, invoiceDynamicObject);

            //检查二次处理后的备注是否超长
            errorMsg = checkRemark(invoiceDynamicObject, coalQualtyInfoStr);
            // checkRemark may shorten the remark in place instead of failing. It runs after the
            // coal text is known because, on the channel recognized by isLqptChannel, that text
            // shares the 450-character budget.
            if (StringUtils.isNotBlank(errorMsg)) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
            }
            // 乐企登录状态检测
            if (StringUtils.isNotBlank(ImcConfigUtil.getValue("hw_config", "commit_mq"))) {
                ApiResult result = ApiAllEHelper.alleLoginCheck(invoiceDTO.getSellerTaxpayerId(), invoiceDTO.getAccount());
                if (result != null) {
                    return result;
                }
            }

            // 删除待开票并提交订单
            deleteAndAddNewWaitInvoice(invoiceDynamicObject, isDeleteDbWaitInvoice, invoiceFilter);
            // 提交到风险控制中心
            ApiResult riskControlResult = BillRiskControlService.riskControlSingleOpenApi(invoiceDynamicObject, "sim_vatinvoice",
                    RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE);
            // The record is already saved when risk control runs. A non-null result is therefore
            // returned with the new record left in status none, which is the state that a later
            // retry of the same serial number replaces.
            if (riskControlResult != null) {
                return riskControlResult;
            }
            // Queuing is the last step. The success response after the finally block only says the
            // request was accepted for issuing, not that an invoice was issued.
            IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{invoiceDynamicObject});
        } catch (MsgException msgException) {
            // A MsgException thrown by any helper brings its own code and message to the caller.
            return ResponseVo.fail(msgException.getErrorCode(), msgException.getErrorMsg());
        } catch (Exception e) {
            log.error("数电api开票接口推入mq异常", e);
            String errorMsg = e.getMessage();
            // JSON conversion errors get a localized conversion prefix; all other exceptions
            // return their raw message with the generic ERROR code.
            if (e instanceof JSONException) {
                errorMsg = String.format(ResManager.loadKDString("接收的数据转换异常:%s", "BillPushServiceImpl_46", "imc-sim-webapi", new Object[]{}), e.getMessage());
            }
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        } finally {
            // Runs on every path that got past lock creation, including the early returns inside
            // the try.
            if (lock != null) {
                lock.unlock();
            }
        }

        return ResponseVo.success(invoiceDTO.getSerialNo());
    }

    /**
     * Runs before any validation. It fills in tax amounts that were not sent and, for
     * tax-inclusive requests, turns amounts and prices into tax-exclusive ones, changing the DTO
     * rows in place. Rows that arrive with a non-zero tax keep it. An empty or missing detail list
     * leaves the DTO untouched, including its deduction.
     */
    public void dataRecalculate(AllEInvoiceRequestDTO invoiceDTO) {
        List<AllEInvoiceDetailDTO> items = invoiceDTO.getInvoiceDetail();
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        List<AllEInvoiceDeductionDTO> deductionList = invoiceDTO.getDeductionList();
        // For deduction type '02' without a usable header deduction, the header value becomes the
        // sum of the deduction rows: rows of 30 and 20 give 50, and no rows give 0.
        if ((invoiceDTO.getDeduction() == null || BigDecimal.ZERO.compareTo(invoiceDTO.getDeduction()) == 0)
                && "02".equals(invoiceDTO.getDeductionType())) {
            BigDecimal ded = BigDecimal.ZERO;
            if (deductionList != null && !deductionList.isEmpty()) {
                ded = deductionList.stream().map(AllEInvoiceDeductionDTO::getDeduction).reduce(BigDecimal.ZERO, BigDecimal::add);
            }
            invoiceDTO.setDeduction(ded);
        }
        // Type '01' always ends with a deduction of 0, even when one was sent.
        if ("01".equals(invoiceDTO.getDeductionType())) {
            // 01-普通  默认扣除额为0
            invoiceDTO.setDeduction(BigDecimal.ZERO);
        }
        for (AllEInvoiceDetailDTO item : items) {
            //处理含税、不含税的情况
            if ("1".equals(invoiceDTO.getIncludeTaxFlag())) {
                // Tax-inclusive path: amount and price arrive with tax included. With a zero or
                // blank rate nothing is split: the price is kept as the tax-inclusive unit price,
                // the tax is set to 0 and the amount is left as sent.
                String taxRate = item.getTaxRate();
                String price = item.getPrice();
                // 税率为空或为0不重算
                if (StringUtils.isBlank(taxRate) || new BigDecimal(taxRate).compareTo(BigDecimal.ZERO) == 0) {
                    // 单价作为含税单价，税额置0
                    if (StringUtils.isNotBlank(price)) {
                        item.setTaxUnitPrice(new BigDecimal(price));
                    }
                    item.setTaxAmount(BigDecimal.ZERO);
                    continue;
                }
                //如果没有税额，则用含税计算
                BigDecimal taxAmount = item.getTaxAmount() == null ? BigDecimal.ZERO : item.getTaxAmount();
                BigDecimal amount = item.getAmount() == null ? BigDecimal.ZERO : item.getAmount();
                // A zero or missing amount is skipped here; buildItemData later refuses it.
                if (amount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // base is 1 plus the rate, the divisor that splits a tax-inclusive figure; a rate
                // of 0.13 gives 1.13.
                BigDecimal base = new BigDecimal(1).add(new BigDecimal(taxRate));

                //计算含税不含税
                if (taxAmount.compareTo(BigDecimal.ZERO) == 0) {
                    // Tax is derived from the inclusive amount only when none was sent. For type
                    // '02' the whole header deduction is taken off each row's base. Example:
                    // amount 113 at rate 0.13 with no deduction gives 113 × 0.13 / 1.13 = 13.00,
                    // and with a deduction of 13 the base is 100 and the tax is 11.50.
                    BigDecimal taxBasicNo = amount;
                    // 差额征税
                    if (StringUtils.isNotBlank(invoiceDTO.getDeductionType())) {
                        BigDecimal ded = invoiceDTO.getDeduction() != null ? invoiceDTO.getDeduction() : BigDecimal.ZERO;
                        if ("02".equals(invoiceDTO.getDeductionType())) {
                            taxBasicNo = amount.subtract(ded);
                        }
                    }
                    // Rate '0.015' with privilege TEN or TWENTY uses ReduceOnePoint5Helper's
                    // tax-inclusive formulas instead of the plain split, and only the TEN variant
                    // also takes the revenue code. The rate is compared as text, so '0.0150' does
                    // not match.
                    if ("0.015".equals(item.getTaxRate()) && ZzstsglEnum.TEN.getLeqiCode().equals(item.getPrivilegeType())) {
                        taxAmount = ReduceOnePoint5Helper.getTaxAmountHS(taxBasicNo, new BigDecimal(item.getTaxRate()), item.getRevenueCode());
                    } else if ("0.015".equals(item.getTaxRate()) && ZzstsglEnum.TWENTY.getLeqiCode().equals(item.getPrivilegeType())) {
                        taxAmount = ReduceOnePoint5Helper.getTaxAmountHSForReducedThreePercent(taxBasicNo, new BigDecimal(item.getTaxRate()));
                    } else {
                        taxAmount = taxBasicNo.multiply(new BigDecimal(taxRate)).divide(base, 2, RoundingMode.HALF_UP);
                    }
                    item.setTaxAmount(taxAmount.stripTrailingZeros());
                }
                // The row amount becomes tax-exclusive: 113 − 13 = 100. The local amount keeps the
                // inclusive figure.
                BigDecimal amountWithoutTax = amount.subtract(taxAmount);
                item.setAmount(amountWithoutTax.stripTrailingZeros());

                String quantity = item.getQuantity();
                // 反算不含税单价
                if (StringUtils.isNotBlank(price)) {
                    item.setTaxUnitPrice(new BigDecimal(price));
                    // The tax-exclusive price is price / base to 13 places, then formatted by
                    // formatNumOrUnitPrice. If that price times quantity differs from the
                    // tax-exclusive amount by more than DIFF_01, the price becomes amount /
                    // quantity instead, so price and amount stay consistent. Example: price 113,
                    // quantity 1 and base 1.13 give 100 with no difference.
                    BigDecimal newPrice = BigDecimalUtil.formatNumOrUnitPrice(new BigDecimal(price).divide(base, 13, RoundingMode.HALF_UP), 16);
                    if (!StringUtils.isBlank(quantity) && new BigDecimal(quantity).compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal diff = newPrice.multiply(new BigDecimal(quantity)).subtract(amountWithoutTax).abs();
                        if (diff.compareTo(InvoiceConstant.DIFF_01) > 0) {
                            item.setPrice(BigDecimalUtil.formatNumOrUnitPrice(amount.subtract(taxAmount).divide(new BigDecimal(quantity), 13, RoundingMode.HALF_UP), 16).toPlainString());
                        } else {
                            item.setPrice(newPrice.stripTrailingZeros().toPlainString());
                        }
                    } else {
                        item.setPrice(newPrice.stripTrailingZeros().toPlainString());
                    }
                }
            } else {//不含税的情况
                //如果没有税额，则用金额计算
                if (MathUtils.isZero(item.getTaxAmount())) {
                    // 通过金额和税率计算税额，计算方式需要根据优惠政策改变
                    BigDecimal taxBasic = item.getAmount();
                    // 差额征税
                    if (StringUtils.isNotBlank(invoiceDTO.getDeductionType())) {
                        // Tax-exclusive path: only a missing or zero tax is computed, from the
                        // amount minus the header deduction for type '02'. Example: amount 100 at
                        // rate 0.06 gives 6.00. Amount and price are left as sent.
                        BigDecimal ded = invoiceDTO.getDeduction() != null ? invoiceDTO.getDeduction() : BigDecimal.ZERO;
                        if ("02".equals(invoiceDTO.getDeductionType())) {
                            taxBasic = item.getAmount().subtract(ded);
                        }
                    }
                    BigDecimal taxAmount;
                    if ("0.015".equals(item.getTaxRate()) && ZzstsglEnum.TEN.getLeqiCode().equals(item.getPrivilegeType())) {
                        // 税率0.015且优惠政策为TEN时按减按1.5%计征计算
                        taxAmount = ReduceOnePoint5Helper.getTaxAmountBHS(taxBasic, new BigDecimal(item.getTaxRate()), item.getRevenueCode());
                    } else if ("0.015".equals(item.getTaxRate()) && ZzstsglEnum.TWENTY.getLeqiCode().equals(item.getPrivilegeType())) {
                        // 税率0.015且优惠政策为TWENTY时按减按计征计算
                        taxAmount = ReduceOnePoint5Helper.getTaxAmountBHSForReducedThreePercent(taxBasic, new BigDecimal(item.getTaxRate()));
                    } else {
                        // ..常规计算方式：金额*税率，四舍五入，保留两位小数
                        taxAmount = taxBasic.multiply(new BigDecimal(item.getTaxRate())).setScale(2, RoundingMode.HALF_UP);
                    }
                    item.setTaxAmount(taxAmount);
                }
            }
        }
    }

    /**
     * 为电票填充国家
     *
     * @param invoiceDTO
     */
    private void fillNation(AllEInvoiceRequestDTO invoiceDTO) {
        // Only purchase special types get a nation. An explicit nationCode takes precedence: the
        // first matching nation is used and its number replaces the sent code. Otherwise the
        // nation comes from card type and buyer taxpayer ID, and stays unset when either is blank
        // or nothing matches.
        String specialType = invoiceDTO.getSpecialType();
        if (!InvoiceSpecialType.isPurchaseType(specialType)) {
            return;
        }
        String nationCode = invoiceDTO.getNationCode();
        if (StringUtils.isNotBlank(nationCode)) {
            DynamicObject[] nations = InvoiceUtils.queryNations(nationCode);
            invoiceDTO.setNation(nations[0]);
            invoiceDTO.setNationCode(nations[0].getString("number"));
        } else {
            if (StringUtils.isBlank(invoiceDTO.getBuyerTaxpayerId()) || StringUtils.isBlank(invoiceDTO.getCardType())) {
                return;
            }
            DynamicObject nation = InvoiceUtils.getNation(invoiceDTO.getCardType(), invoiceDTO.getBuyerTaxpayerId());
            if (null != nation) {
                invoiceDTO.setNation(nation);
                invoiceDTO.setNationCode(nation.getString("number"));
            }
        }
    }

    /**
     * 获取开票公司
     *
     * @param invoiceDTO
     * @return
     */
    private DynamicObject getOrgObjectMethod(AllEInvoiceRequestDTO invoiceDTO) {
        // The seller tax number selects the orgs of that enterprise. orgCode narrows the choice to
        // one org; without it, the org flagged as enterprise main org is used. loadSingle gives
        // null when nothing matches, which processer reports as seller tax number not found.
        QFilter filter = new QFilter("epinfo.number", "=", invoiceDTO.getSellerTaxpayerId());
        if (StringUtils.isNotEmpty(invoiceDTO.getOrgCode())) {
            filter.and("number", "=", invoiceDTO.getOrgCode());
        } else {
            //未传销方机构编码默认到主体
            filter.and("enterprisemainorg", "=", "1");
        }
        return BusinessDataServiceHelper.loadSingle("bdm_org", "id,number", filter.toArray());
    }

    /**
     * 业务拓展字段设值，同extJson结构的字段直接set进动态对象
     *
     * @param invoiceDTO
     * @param invoiceDynamicObject
     */
    private void setExtJsonData(AllEInvoiceRequestDTO invoiceDTO, DynamicObject invoiceDynamicObject) {
        // 1、设置发票表头extJson
        JSONObject extJson = invoiceDTO.getExtJson();
        // Header keys go onto the invoice object and row keys onto the item at the same index.
        // This relies on items holding the rows in invoiceDetail order, as copied by
        // bean2DynamicObject.
        setCommonExtJsonData(invoiceDynamicObject, extJson);

        // 2、 设置发票明细extJson
        DynamicObjectCollection invoiceItemCollection = invoiceDynamicObject.getDynamicObjectCollection("items");
        List<AllEInvoiceDetailDTO> invoiceDetailList = invoiceDTO.getInvoiceDetail();
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(invoiceDetailList)) {
            for (int i = 0; i < invoiceDetailList.size(); i++) {
                AllEInvoiceDetailDTO allEInvoiceDetailDTO = invoiceDetailList.get(i);
                JSONObject detailExtJson = allEInvoiceDetailDTO.getExtJson();
                setCommonExtJsonData(invoiceItemCollection.get(i), detailExtJson);
            }
        }
    }

    /**
     * 通用设值逻辑
     */
    private void setCommonExtJsonData(DynamicObject dynamicObject, JSONObject extJson) {
        // Keys that are not fields of the object are skipped, so unknown ext JSON keys are
        // ignored. Decimal fields are read as BigDecimal and date-time fields as timestamps, so
        // the stored type matches the property; all other fields take the raw JSON value. Null or
        // empty JSON changes nothing.
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        if (extJson == null || extJson.isEmpty()) {
            return;
        }
        for (String key : extJson.keySet()) {
            if (!DynamicObjectUtil.checkDynamicObjectHasField(dynamicObject, key)) {
                continue;
            }
            IDataEntityProperty property = properties.get(key);
            if (property instanceof DecimalProp) {
                dynamicObject.set(key, extJson.getBigDecimal(key));
            } else if (property instanceof DateTimeProp) {
                dynamicObject.set(key, extJson.getTimestamp(key));
            } else {
                dynamicObject.set(key, extJson.get(key));
            }
        }
    }

    /**
     * 校验一下差额征税
     *
     * @param invoiceDTO
     */
    private static void checkDeductionData(AllEInvoiceRequestDTO invoiceDTO) {
        // Builds a minimal BaseInvoice for the shared checkEleDeduction. It carries the serial
        // number, the deduction type as taxed type, the deduction, the total amount, one item per
        // row holding only the row type, and the deduction rows. Since nothing is returned, a
        // rejection can reach processer only as an exception.
        BaseInvoice baseInvoice = new BaseInvoice();
        baseInvoice.setBillno(invoiceDTO.getSerialNo());
        baseInvoice.setTaxedtype(invoiceDTO.getDeductionType());
        baseInvoice.setDeduction(invoiceDTO.getDeduction());
        baseInvoice.setInvoiceamount(invoiceDTO.getTotalAmount());
        baseInvoice.setArIssue(true);
        if (invoiceDTO.getInvoiceDetail() != null) {
            List<BaseInvoiceItem> itemList = new ArrayList<>(invoiceDTO.getInvoiceDetail().size());
            for (AllEInvoiceDetailDTO detail : invoiceDTO.getInvoiceDetail()) {
                BaseInvoiceItem item = new BaseInvoiceItem();
                item.setRowtype(String.valueOf(detail.getLineProperty()));
                itemList.add(item);
            }
            baseInvoice.setInvoiceItemList(itemList);
        }
        List<AllEInvoiceDeductionDTO> deductionList = invoiceDTO.getDeductionList();
        if (deductionList != null && !deductionList.isEmpty()) {
            List<BillDeductionItemVo> deductionItemVos = new ArrayList<>(deductionList.size());
            for (AllEInvoiceDeductionDTO dto : deductionList) {
                BillDeductionItemVo vo = new BillDeductionItemVo();
                vo.setEvidenceType(dto.getEvidenceType());
                vo.setEtaxInvoiceNo(dto.getEtaxInvoiceNo());
                vo.setInvoiceCode(dto.getInvoiceCode());
                vo.setInvoiceNo(dto.getInvoiceNo());
                vo.setEvidenceNo(dto.getEvidenceNo());
                vo.setInvoiceDate(dto.getInvoiceDate());
                vo.setEvidenceAmount(dto.getEvidenceAmount());
                vo.setDeduction(dto.getDeduction());
                vo.setRemark(dto.getRemark());
                deductionItemVos.add(vo);
            }
            baseInvoice.setDeductionItems(deductionItemVos);
        }
        InvoiceCheckService.checkEleDeduction(baseInvoice, true);
    }

    /**
     * 开票参数参数校验（主要校验视图对象字段）
     *
     * @param bill 开票主数据实体
     * @return 失败时返回异常信息，一切正常时返回null
     */
    private static ApiResult checkBillExtraInfo(AllEInvoiceRequestDTO bill) {

        // A negative total skips every check and drops the extra elements. Otherwise rows are
        // checked in order, and the first failure is returned with its 1-based row number. Null
        // means every row passed or none were sent. Accepted types are '0', '1' (numeric value)
        // and '2' (date).
        if(BigDecimalUtil.lessZero(bill.getTotalAmount())){
            //负数不校验视图对象
            bill.setExtraInfoItems(null);
            return null;
        }

        List<ExtraInfoItemVo> extraInfoItems = bill.getExtraInfoItems();
        HashSet<String> nameSet = new HashSet<>();
        if (null != extraInfoItems && extraInfoItems.size() > 0) {
            for (int i = 0; i < extraInfoItems.size(); i++) {
                ExtraInfoItemVo extraInfoItem = extraInfoItems.get(i);
                String extraName = extraInfoItem.getExtraInfoName();
                String extraType = extraInfoItem.getExtraInfoType();
                String extraValue = extraInfoItem.getExtraInfoValue();

                try {
                    //统一这里解析入参日期,生成日期格式字符串
                    if ("2".equals(extraType)) {
                        Date date = DateUtils.stringToDate(extraValue, "yyyy-MM-dd");
                        extraInfoItem.setExtraDate(date);
                        String dateStr = DateUtils.format(date, "yyyy-MM-dd");
                        extraInfoItem.setExtraInfoValue(dateStr);
                    }
                } catch (Exception e) {
                    //非空日期值解析失败时返回格式错误
                    if (StringUtils.isNotBlank(extraValue)) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据%1$s的第%2$s行附加要素值格式有误。", "BillValidaterHelper_160", "imc-sim-service",
                                        new Object[]{}), bill.getSerialNo(), i + 1));
                    }
                }

                Date extraDate = extraInfoItem.getExtraDate();
                // A blank name, type or value fails. The one exception is a type '2' row, which
                // passes with a blank value when an extraDate is already set on it.
                if (StringUtils.isBlank(extraName) || StringUtils.isBlank(extraType) || StringUtils.isBlank(extraValue)) {
                    if (!"2".equals(extraType)) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据%1$s第%2$s行“附加要素名称”、“附加要素类型”、“附加要素值”不能为空。", "BillValidaterHelper_158",
                                        "imc-sim-service", new Object[]{}), bill.getSerialNo(), i + 1));
                    } else {
                        if (null == extraDate) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                    String.format(ResManager.loadKDString("单据%1$s第%2$s行“附加要素名称”、“附加要素类型”、“附加要素值”不能为空。", "BillValidaterHelper_158",
                                            "imc-sim-service", new Object[]{}), bill.getSerialNo(), i + 1));
                        }
                    }
                }
                if (!"1".equals(extraType) && !"0".equals(extraType) && !"2".equals(extraType)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据%1$s的第%2$s行附加要素类型有误。", "BillValidaterHelper_162",
                                    "imc-sim-service", new Object[]{}), bill.getSerialNo(), i + 1));
                }
                // Name and value are each limited to 200 characters; String.valueOf turns a null
                // value into 'null', which counts as four characters.
                if (extraName.length() > 200 || String.valueOf(extraValue).length() > 200) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据%1$s的第%2$s行“附加要素名称”、“附加要素值”字符长度应小于等于200。", "BillValidaterHelper_159",
                                    "imc-sim-service", new Object[]{}), bill.getSerialNo(), i + 1));
                }
                if ("1".equals(extraType) && !BigDecimalUtil.isNumber(extraValue)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据%1$s的第%2$s行附加要素值格式有误。", "BillValidaterHelper_160", "imc-sim-service",
                                    new Object[]{}), bill.getSerialNo(), i + 1));
                }

                // Names must be unique within the request; the row reported is the second one to
                // use a name.
                if (nameSet.contains(extraName)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据%1$s的第%2$s行已存在相同名称的附加要素，请勿重复添加。", "BillValidaterHelper_161",
                                    "imc-sim-service", new Object[]{}), bill.getSerialNo(), i + 1));
                }
                nameSet.add(extraName);
            }
        }
        return null;
    }

    /**
     * 校验备注长度，超长时按配置截取或返回错误信息
     *
     * @param invoiceDynamicObject
     */
    private String checkRemark(DynamicObject invoiceDynamicObject, String coalQualtyInfoStr) {

        // Returns an empty string when the remark fits or was shortened, and a message otherwise.
        // isCutRemark decides per org whether to cut instead of fail.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(invoiceDynamicObject.get("orgid"));
        boolean isCutStr = InvoiceUtils.isCutRemark(orgId);
        String remark = invoiceDynamicObject.getString("remark");
        Boolean isLQ = EnterpriseHelper.isLqptChannel(invoiceDynamicObject.getString("salertaxno"));
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceDynamicObject.getString("invoicetype"))
                || "1".equals(invoiceDynamicObject.getString("iselepaper"));
        // All-electronic invoices, and those with iselepaper '1', are limited to 450 characters,
        // counted through String.valueOf, so a null remark counts as 4. On the channel recognized
        // by isLqptChannel, the coal text plus one separator is added: a 60-character coal text
        // and a 400-character remark give 461, which is over the limit.
        if (isAllEle) {
            //电票备注为450字符
            int reamrkLength = String.valueOf(remark).length();
            // 乐企渠道需计入煤炭品质信息字段长度+1
            if (null != coalQualtyInfoStr && isLQ) {
                reamrkLength = coalQualtyInfoStr.length() + 1 + reamrkLength;
            }
            if (reamrkLength > 450) {
                if (!isCutStr) {
                    if (null != coalQualtyInfoStr && isLQ) {
                        return ResManager.loadKDString("煤炭品质信息字段长度+1+备注长度超过:450字符", "InvoiceOpenAllEServiceImpl_29", "imc-sim-webapi", new Object[]{});
                    }
                    return ResManager.loadKDString("备注长度超过:450字符", "InvoiceOpenAllEServiceImpl_23", "imc-sim-webapi", new Object[]{});
                } else {
                    // When cutting, the remark alone is cut to 450 characters. On that channel
                    // with coal text, it is cut to 449 minus the coal text length instead: 449 −
                    // 60 = 389, and 389 + 1 + 60 = 450.
                    String billRemark = InvoiceUtils.cutRemarkChar(remark, 450);
                    if (null != coalQualtyInfoStr && isLQ) {
                        //预留煤炭品质信息及分隔符长度
                        billRemark = InvoiceUtils.cutRemarkChar(remark, 449 - coalQualtyInfoStr.length());
                    }
                    invoiceDynamicObject.set("remark", billRemark);
                }
            }
        } else {
            //非电票备注为230字节，一个汉字占两个字节
            if (GBKUtils.getGBKLength(remark) > 230) {
                if (!isCutStr) {
                    return ResManager.loadKDString("备注长度超过:230字节,一个汉字占两个字节", "InvoiceOpenAllEServiceImpl_24", "imc-sim-webapi", new Object[]{});
                } else {
                    String billRemark = InvoiceUtils.cutRemarkChar(remark, 230);
                    invoiceDynamicObject.set("remark", billRemark);
                }
            }
        }
        return "";
    }

    /**
     * 车船税特定业务：校验并设置所属期
     *
     * @param invoiceDynamicObject
     */
    private void dealSetSpecialTypePeriodMethod(DynamicObject invoiceDynamicObject, String interfaceCode, String data) {
        // Only special type E07 is handled, and this runs after wrapSpecialTypeData has set the
        // mapped code. The raw request data is validated by BillValidaterHelper first. Each vessel
        // row then gets perioddate as its start and end months joined by a space, such as 'yyyy-03
        // yyyy-12'.
        String specialType = invoiceDynamicObject.getString("specialtype");
        if ("E07".equals(specialType)) {
            BillValidaterHelper.dealCheckVessalShipPeriodMethod(interfaceCode, data);
            DynamicObjectCollection vesselShipCollection = invoiceDynamicObject.getDynamicObjectCollection("vehichevesselships");
            for (DynamicObject vesselShipItem : vesselShipCollection) {
                Date periodStartDate = vesselShipItem.getDate("periodstartdate");
                Date periodEndDate = vesselShipItem.getDate("periodenddate");
                String periodDate = DateUtils.format(periodStartDate, "yyyy-MM") + " " + DateUtils.format(periodEndDate, "yyyy-MM");
                vesselShipItem.set("perioddate", periodDate);
            }
        }
    }

    /**
     * 明细的优惠政策
     *
     * @param invoiceDTO
     * @param invoiceDynamicObject
     */
    private void warpItemPrivilegeType(AllEInvoiceRequestDTO invoiceDTO, DynamicObject invoiceDynamicObject) {
        // The channel decides the validation. On the channel recognized by isLqptChannel,
        // reductionTaxType is not checked and privilege 10 does not require it; elsewhere
        // checkReductionTaxType runs first. A sent reductionTaxType marks the invoice as
        // reduced-tax and requires every row to have privilege 10 at rate '0.015'.
        DynamicObjectCollection items = invoiceDynamicObject.getDynamicObjectCollection("items");
        boolean isRpa = true;
        if (EnterpriseHelper.isLqptChannel(invoiceDynamicObject.getString("salertaxno"))) {
            isRpa = false;
        } else {
            //非乐企直连渠道校验减按征税类型
            checkReductionTaxType(invoiceDTO);
        }
        if (StringUtils.isNotEmpty(invoiceDTO.getReductionTaxType())) {
            invoiceDynamicObject.set("taxedtype", TaxedTypeEnum.all_e_reduced_tax.getValue());
        }
        for (DynamicObject itemDO : items) {
            // zzstsgl holds the privilege code copied from the row DTO. It is read here before
            // being replaced below by its description, so running this method twice on one object
            // would read descriptions instead of codes.
            String privilegeType = itemDO.getString("zzstsgl");
            if (StringUtils.isNotEmpty(invoiceDTO.getReductionTaxType())) {
                if (!"10".equals(privilegeType)) {
                    throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("减按征税开票时，明细“privilegeType”需传10。", "InvoiceOpenAllEServiceImpl_11", "imc-sim-webapi", new Object[]{}));
                }
                if (!"0.015".equals(itemDO.getString("taxrate"))) {
                    throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("明细优惠政策按5%简易征收减按1.5%计征时，税率需传0.015", "InvoiceOpenAllEServiceImpl_12", "imc-sim-webapi", new Object[]{}));
                }
            }

            // Empty or unknown codes are blanked. Known codes set taxpremark to '1'. Codes 03 and
            // 04 require a zero rate and set zerotaxmark to '1' and '2' respectively; with any
            // other rate the row is refused.
            if (StringUtils.isEmpty(privilegeType) || ZzstsglEnum.getByCode(privilegeType) == null) {
                itemDO.set("zzstsgl", "");
            } else {
                itemDO.set("taxpremark", "1");
                itemDO.set("zzstsgl", ZzstsglEnum.getDescriptionByCode(privilegeType));
                if ("03".equals(privilegeType)) {
                    if (MathUtils.isZero(new BigDecimal(itemDO.getString("taxrate")))) {
                        itemDO.set("zerotaxmark", "1");
                    } else {
                        throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("免税或不征税税率不合法", "InvoiceOpenAllEServiceImpl_13", "imc-sim-webapi", new Object[]{}));
                    }
                } else if ("04".equals(privilegeType)) {
                    if (MathUtils.isZero(new BigDecimal(itemDO.getString("taxrate")))) {
                        itemDO.set("zerotaxmark", "2");
                    } else {
                        throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("免税或不征税税率不合法", "InvoiceOpenAllEServiceImpl_13", "imc-sim-webapi", new Object[]{}));
                    }
                }  else if ("10".equals(privilegeType)) {
                     //RPA通道才需要校验减按征税类型,乐企直连不需要
                    if (isRpa && StringUtils.isEmpty(invoiceDTO.getReductionTaxType())) {
                        throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("明细优惠政策按5%简易征收减按1.5%计征时，需要传减按征税类型", "InvoiceOpenAllEServiceImpl_14", "imc-sim-webapi", new Object[]{}));
                    }
                }
            }

        }
    }

    /**
     * 减按征税类型
     *
     * @param invoiceDTO
     */
    private void checkReductionTaxType(AllEInvoiceRequestDTO invoiceDTO) {

        // Runs only when a type is sent. The type must be one of the listed codes, and it may be
        // combined only with no special type or with the estate lease type.
        if (StringUtils.isNotEmpty(invoiceDTO.getReductionTaxType())) {
            Set<String> stringSet = ImmutableSet.of("01", "02", "03", "04", "05", "51", "52", "53");
            if (!stringSet.contains(invoiceDTO.getReductionTaxType())) {
                throw new MsgException(ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR.getCode(), ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR.getMsg());
            }
            if (StringUtils.isNotEmpty(invoiceDTO.getSpecialType()) && !AllESpecialType.ESTATE_LEASE.equals(invoiceDTO.getSpecialType())) {
                throw new MsgException(ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR2.getCode(), ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR2.getMsg());
            }
        }
    }

    /**
     * 折扣行处理
     *
     * @param dto
     */
    private void processDetailDiscount(AllEInvoiceRequestDTO dto) {
        // A row with a non-zero discountAmount becomes a discounted row (lineProperty 2) followed
        // by a new discount row (lineProperty 1) copied from it. Example: a normal row of 100 with
        // discountAmount 10 or -10 becomes the 100 row marked 2 plus a -10 row marked 1, whose
        // tax, tax-inclusive amount and discount are cleared so that dataRecalculate derives its
        // tax. Rows already marked 1 or 2 may not carry a discount amount.
        List<AllEInvoiceDetailDTO> items = dto.getInvoiceDetail();
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        List<AllEInvoiceDetailDTO> newItems = new ArrayList<>(items.size());
        for (AllEInvoiceDetailDTO item : items) {
            int lineProperty = item.getLineProperty();
            newItems.add(item);
            if (MathUtils.isZero(item.getDiscountAmount())) {
                continue;
            }
            if (1 == lineProperty || 2 == lineProperty) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("“折扣行”或“被折扣行”不支持填写“折扣金额”。", "InvoiceOpenAllEServiceImpl_25", "imc-sim-webapi", new Object[]{}));
            }
            item.setLineProperty(2);
            AllEInvoiceDetailDTO newItem = new AllEInvoiceDetailDTO();
            try {
                // copyProperties copies the readable bean properties one by one, so the new row
                // starts with the same name, rate, codes, price and quantity. Any failure becomes
                // a MsgException.
                PropertyUtils.copyProperties(newItem, item);
            } catch (Exception e) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("创建折扣行失败", "InvoiceOpenAllEServiceImpl_26", "imc-sim-webapi", new Object[]{}));
            }
            newItem.setAmount(item.getDiscountAmount().abs().negate());
            newItem.setTaxAmount(null);
            newItem.setIncludeTaxAmount(null);
            newItem.setLineProperty(1);
            newItem.setDiscountAmount(null);
            newItems.add(newItem);
        }
        dto.setInvoiceDetail(newItems);
    }


    /**
     * 折扣行清空规格、单位、数量、单价和含税单价。
     */
    private void clearDiscountRowInfo(AllEInvoiceRequestDTO dto) {
        // Discount rows (lineProperty 1) lose price, tax-inclusive unit price, quantity,
        // specification and unit, whether these were sent or copied from their discounted row.
        // Other rows are untouched, and an empty list is a no-op.
        List<AllEInvoiceDetailDTO> items = dto.getInvoiceDetail();
        if (null == items || items.size() <= 0) {
            return;
        }
        for (AllEInvoiceDetailDTO item : items) {
            int lineProperty = item.getLineProperty();
            if ("1".equals(String.valueOf(lineProperty))) {
                item.setPrice(null);
                item.setTaxUnitPrice(null);
                item.setQuantity(null);
                item.setSpecification(null);
                item.setUnits(null);
            }
        }
    }


    /**
     * 删除待开票并提交订单
     *
     * @param invoiceDynamicObject
     * @param isDeleteDbWaitInvoice
     * @param filter
     */
    private void deleteAndAddNewWaitInvoice(DynamicObject invoiceDynamicObject, boolean isDeleteDbWaitInvoice, QFilter filter) {
        // TX.required joins a running transaction or starts one, so the delete and the save commit
        // together. On any Throwable the transaction is marked for rollback and the error is
        // thrown again, so a failed save does not leave the old record deleted on its own.
        try (TXHandle tx = TX.required()) {
            try {
                if (isDeleteDbWaitInvoice) {
                    DeleteServiceHelper.delete("sim_vatinvoice", filter.toArray());
                }
                ImcSaveServiceHelper.save(invoiceDynamicObject);
            } catch (Throwable t) {
                log.error(t.getMessage(), t);
                tx.markRollback();
                throw t;
            }
        }
    }

    /**
     * 蓝字发票开票校验
     *
     * @param invoice
     * @return
     */
    private ApiErrCodeEnum checkBlueInvoice(AllEInvoiceRequestDTO invoice) {
        // Returns the first failing error code, or null. invoiceProperty is compared as text with
        // the blue invoice type code, so only blue invoices pass. Negative totals then fail,
        // checked in the order amount first, tax second.
        BigDecimal totalAmount = invoice.getTotalAmount();
        String issueType = String.valueOf(invoice.getInvoiceProperty());
        if (!IssueType.BLUE_INVOICE.getTypeCode().equals(issueType)) {
            return ApiErrCodeEnum.AllE_BLUE_INVOICE_ISSUE_TYPE_ERROR;
        }
        if (BigDecimalUtil.lessZero(totalAmount)) {//小于0
            return ApiErrCodeEnum.AllE_BLUE_TOTAL_AMOUNT_ERROR;
        }
        BigDecimal totalTax = invoice.getTotalTaxAmount();
        if (BigDecimalUtil.lessZero(totalTax)) {//小于0
            return ApiErrCodeEnum.AllE_BLUE_TOTAL_TAX_ERROR;
        }
        return null;
    }

    /**
     * 代开人处理
     *
     * @param invoiceDTO
     * @param invoiceDynamicObject
     */
    private void wrapAgentUser(AllEInvoiceRequestDTO invoiceDTO, DynamicObject invoiceDynamicObject) {
        // Nothing is set without an agent name. The operator is looked up inside the org's
        // operator filter by name, adding card number and tax number when they are sent. When none
        // matches, a new operator is created with a UUID number and the sent details, and saved at
        // once. Its id becomes the invoice's operator.
        if (StringUtils.isEmpty(invoiceDTO.getAgentUser())) {
            return;
        }
        QFilter baseDataFilter = ImcBaseDataHelper.getOperatorFilter(invoiceDynamicObject.getLong("orgid"));
        baseDataFilter.and("name", "=", invoiceDTO.getAgentUser());
        if (!StringUtils.isEmpty(invoiceDTO.getAgentCardNo())) {
            baseDataFilter.and("certificatenumber", "=", invoiceDTO.getAgentCardNo());
        }
        if (!StringUtils.isEmpty(invoiceDTO.getAgentTaxNo())) {
            baseDataFilter.and("taxno", "=", invoiceDTO.getAgentTaxNo());
        }
        DynamicObject operatorDynamicObject = BusinessDataServiceHelper.loadSingle("bdm_operator_info", "id,number", baseDataFilter.toArray());
        if (operatorDynamicObject == null) {
            operatorDynamicObject = BusinessDataServiceHelper.newDynamicObject("bdm_operator_info");
            operatorDynamicObject.set("number", UUID.next());
            operatorDynamicObject.set("name", invoiceDTO.getAgentUser());
            if (!StringUtils.isEmpty(invoiceDTO.getAgentTaxNo())) {
                operatorDynamicObject.set("taxno", invoiceDTO.getAgentTaxNo());
            }
            if (!StringUtils.isEmpty(invoiceDTO.getAgentCardNo())) {
                operatorDynamicObject.set("certificatenumber", invoiceDTO.getAgentCardNo());
            }
            if (!StringUtils.isEmpty(invoiceDTO.getAgentCardType())) {
                operatorDynamicObject.set("certificatetype", invoiceDTO.getAgentCardType());
            }
            if (!StringUtils.isEmpty(invoiceDTO.getAgentCountry())) {
                operatorDynamicObject.set("county", invoiceDTO.getAgentCountry());
            }
            ImcSaveServiceHelper.save(operatorDynamicObject);
        }
        invoiceDynamicObject.set("operator", operatorDynamicObject.getPkValue());
    }

    /**
     * 明细数据处理
     *
     * @param invoiceDTO
     */
    private void buildItemData(AllEInvoiceRequestDTO invoiceDTO) {
        // Checks and completes every row in order, throwing MsgException with a 1-based row number
        // on the first problem, then replaces the header totals with the sums of the rows. A null
        // detail list is refused, while an empty list passes and gives zero totals.
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        // Carries the previous row's lineProperty between iterations, starting at 0 as though a
        // normal row came before the first.
        int lineProperty = 0;
        if (null == invoiceDTO.getInvoiceDetail()) {
            throw new MsgException(ResManager.loadKDString("没有传入明细或则明细的key不正确。", "InvoiceOpenAllEServiceImpl_15", "imc-sim-webapi", new Object[]{}));
        }
        boolean isDeduction = StringUtils.isNotBlank(invoiceDTO.getDeductionType());
        for (int j = 0; j < invoiceDTO.getInvoiceDetail().size(); j++) {
            int itemIndex = j + 1;
            AllEInvoiceDetailDTO detailDTO = invoiceDTO.getInvoiceDetail().get(j);
            detailDTO.setSeq(j);
            String taxRateStr = detailDTO.getTaxRate();
            BigDecimal taxRateDecimalValue = null;
            try {
                // An unparsable rate leaves null here, which is passed to getStandardTaxRate; a
                // null standard rate refuses the row.
                taxRateDecimalValue = new BigDecimal(taxRateStr);
            } catch (Exception e) {
            }

            String standardTaxRate = ApiVerifyUtil.getStandardTaxRate(taxRateDecimalValue);
            if (null == standardTaxRate) {
                throw new MsgException(String.format(ResManager.loadKDString("第%s行税率有误，请检查", "InvoiceOpenAllEServiceImpl_16", "imc-sim-webapi", new Object[]{}), j + 1));
            }
            detailDTO.setTaxRate(standardTaxRate);

            // Row-order rule: a row after a discounted row (2) must be a discount row (1), and a
            // discount row may only follow a discounted row. [0,2,1,0] passes, [2,0] fails on row
            // 2, and a discount row in first place fails on row 1. This also keeps the j − 1
            // lookup for discount rows further down from ever reaching index -1.
            if (lineProperty == 2 && detailDTO.getLineProperty() != 1) {
                throw new MsgException(ApiErrCodeEnum.LINE_PROPERTY_ERROR.getCode(), String.format(ResManager.loadKDString("第%d行%s", "InvoiceOpenAllEServiceImpl_4", "imc-sim-webapi", new Object[]{}), itemIndex, ApiErrCodeEnum.LINE_PROPERTY_ERROR.getMsg()));
            }
            if (lineProperty != 2 && detailDTO.getLineProperty() == 1) {
                throw new MsgException(ApiErrCodeEnum.LINE_PROPERTY_ERROR.getCode(), String.format(ResManager.loadKDString("第%d行%s", "InvoiceOpenAllEServiceImpl_4", "imc-sim-webapi", new Object[]{}), itemIndex, ApiErrCodeEnum.LINE_PROPERTY_ERROR.getMsg()));
            }
            // Non-discount rows may not carry a negative amount or a negative non-zero tax.
            if (detailDTO.getLineProperty() != 1) {
                if (MathUtils.bigDecimalIsNegativeValue(detailDTO.getAmount())) {
                    throw new MsgException("20019", String.format(ResManager.loadKDString("第%1$s行明细，非折扣金额不能为负数。", "InvoiceOpenAllEServiceImpl_27", "imc-sim-webapi", new Object[]{}), j + 1));
                }
                if (MathUtils.bigDecimalIsNegativeValue(detailDTO.getTaxAmount()) && !MathUtils.isZero(detailDTO.getTaxAmount())) {
                    throw new MsgException("20019", String.format(ResManager.loadKDString("第%1$s行明细，非折扣税额不能为负数。", "InvoiceOpenAllEServiceImpl_28", "imc-sim-webapi", new Object[]{}), j + 1));
                }
            }
            //重置当前行次
            lineProperty = detailDTO.getLineProperty();
            //明细商品编码校验以及数据补充
            if (!StringUtils.isEmpty(detailDTO.getGoodsCode())) {
                // A goods code overrides the row with the stored goods: revenue code, name, tax
                // rate, specification and unit. The privilege type is also set, mapped through
                // PRIVILEGE_TYPE_MAP, when the goods has one. The rate standardized above is
                // replaced by the stored rate, which is why the rate is checked again below.
                QFilter qFilter = new QFilter("number", "=", detailDTO.getGoodsCode());
                DynamicObject goodsInfoDO = BusinessDataServiceHelper.loadSingle("bdm_goods_info", GoodsInfoConstant.SELECT_PROPERTIES, qFilter.toArray());
                if (goodsInfoDO == null) {
                    throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_GOODS_CODE_NOT_FOUND.getCode(), String.format(ResManager.loadKDString("第%1$s行%2$s", "InvoiceOpenAllEServiceImpl_5", "imc-sim-webapi", new Object[]{}), itemIndex, ApiErrCodeEnum.ALLE_ITEM_GOODS_CODE_NOT_FOUND.getMsg()));
                }
                detailDTO.setRevenueCode(goodsInfoDO.getDynamicObject("taxcode").getString("mergecode"));
                detailDTO.setGoodsName(goodsInfoDO.getString("name"));
                detailDTO.setTaxRate(goodsInfoDO.getString("taxrate"));
                detailDTO.setSpecification(goodsInfoDO.getString("specifications"));
                detailDTO.setUnits(goodsInfoDO.getString("unit"));
                if (!StringUtils.isEmpty(goodsInfoDO.getString("privilegetype"))) {
                    detailDTO.setPrivilegeType(AllEleLqIssueInvoiceImpl.PRIVILEGE_TYPE_MAP.get(goodsInfoDO.getString("privilegetype")));
                }
            }

            String price = detailDTO.getPrice();
            String quantity = detailDTO.getQuantity();
            // An unparsable price or quantity counts as zero. If exactly one of the two is zero
            // the row fails, unless the clearNumPrice config is '1', in which case both are
            // blanked. So price '10' with no quantity either fails or becomes an empty pair.
            BigDecimal priceValue = BigDecimal.ZERO;
            BigDecimal quantityValue = BigDecimal.ZERO;
            try {
                if (StringUtils.isNotBlank(price)) {
                    priceValue = new BigDecimal(price);
                }
                if (StringUtils.isNotBlank(quantity)) {
                    quantityValue = new BigDecimal(quantity);
                }
            } catch (Exception e) {

            }
            // 单价和数量必须同时为空或者同时有值，开启clearNumPrice配置时直接清空
            if ((BigDecimalUtil.compareZero(priceValue) && !BigDecimalUtil.compareZero(quantityValue)) || (!BigDecimalUtil.compareZero(priceValue))
                    && BigDecimalUtil.compareZero(quantityValue)) {
                if (!"1".equals(ImcConfigUtil.getValue("clearNumPrice", "clearNumPrice"))) {
                    throw new MsgException(String.format(ResManager.loadKDString("第%s行“单价”和“数量”应同时为空或者同时有值。", "InvoiceOpenAllEServiceImpl_68", "imc-sim-webapi", new Object[]{}), itemIndex));
                } else {
                    detailDTO.setPrice("");
                    detailDTO.setQuantity("");
                }
            }
            // The rate is checked again for presence and number format because a goods lookup may
            // have replaced the standardized value.
            if (StringUtils.isEmpty(detailDTO.getTaxRate())) {
                throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_TAXRATE_NULL.getCode(), String.format(ResManager.loadKDString("第%1$s行%2$s", "InvoiceOpenAllEServiceImpl_5", "imc-sim-webapi", new Object[]{}), itemIndex, ApiErrCodeEnum.ALLE_ITEM_TAXRATE_NULL.getMsg()));
            }
            try {
                new BigDecimal(detailDTO.getTaxRate());
            } catch (Exception e) {
                throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_TAXRATE_FORMAT_ERROR.getCode(), String.format(ResManager.loadKDString("第%1$s行%2$s", "InvoiceOpenAllEServiceImpl_5", "imc-sim-webapi", new Object[]{}), itemIndex, ApiErrCodeEnum.ALLE_ITEM_TAXRATE_FORMAT_ERROR.getMsg()));
            }
            // A zero amount is refused. The amount is then rounded to 2 places half-up, so 100.005
            // becomes 100.01 before the tax and price checks use it.
            if (MathUtils.isZero(detailDTO.getAmount())) {
                throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_AMOUNT_ZERO.getCode(), String.format(ResManager.loadKDString("第%1$s行%2$s", "InvoiceOpenAllEServiceImpl_5", "imc-sim-webapi", new Object[]{}), itemIndex, ApiErrCodeEnum.ALLE_ITEM_AMOUNT_ZERO.getMsg()));
            }
            //检验前需要确保金额类型正确
            detailDTO.setAmount(detailDTO.getAmount().setScale(2, RoundingMode.HALF_UP));
            // A row needs a revenue code or a goods code. The revenue code, possibly taken from
            // the goods, must exist among the tax class codes, and its simple name prefixes the
            // goods name: simple name 'A' and name 'B' give '*A*B'.
            if (StringUtils.isEmpty(detailDTO.getRevenueCode()) && StringUtils.isEmpty(detailDTO.getGoodsCode())) {
                throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_TAXRATE_CODE_NULL.getCode(), String.format(ResManager.loadKDString("第%1$s行%2$s", "InvoiceOpenAllEServiceImpl_5", "imc-sim-webapi", new Object[]{}), itemIndex, ApiErrCodeEnum.ALLE_ITEM_TAXRATE_CODE_NULL.getMsg()));
            }
            DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(detailDTO.getRevenueCode());
            if (taxClassCode == null) {
                throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_TAXRATE_CODE_NOT_FOUND.getCode(), String.format(ResManager.loadKDString("第%1$s行%2$s", "InvoiceOpenAllEServiceImpl_5", "imc-sim-webapi", new Object[]{}), itemIndex, ApiErrCodeEnum.ALLE_ITEM_TAXRATE_CODE_NOT_FOUND.getMsg()));
            }
            if (StringUtils.isEmpty(detailDTO.getGoodsName())) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("第%1$s行商品名称不能为空。", "InvoiceOpenAllEServiceImpl_301", "imc-sim-webapi", new Object[]{}), itemIndex));
            }
            detailDTO.setGoodsName(String.format("*%s*%s", taxClassCode.getString("simplename"), detailDTO.getGoodsName()));

            if (isDeduction) {
                // For deduction invoices the header deduction must lie between 0 and the absolute
                // value of the row amount plus tax; for a row of 100 with tax 13, deductions up to
                // 113 pass.
                BigDecimal ded = invoiceDTO.getDeduction() != null ? invoiceDTO.getDeduction() : BigDecimal.ZERO;
                BigDecimal amountPlusTax = detailDTO.getAmount().add(detailDTO.getTaxAmount());
                if (ded.compareTo(BigDecimal.ZERO) < 0) {
                    throw new MsgException(String.format(ResManager.loadKDString("第%s行差额征税扣除额不能小于0。", "InvoiceOpenAllEServiceImpl_90", "imc-sim-webapi", new Object[]{}), j + 1));
                }
                if (ded.compareTo(amountPlusTax.abs()) > 0) {
                    throw new MsgException(String.format(ResManager.loadKDString("第%s行差额征税扣除额不能大于含税金额。", "InvoiceOpenAllEServiceImpl_91", "imc-sim-webapi", new Object[]{}), j + 1));
                }
            }
            //校验税额
            checkTaxAmount(detailDTO, itemIndex, invoiceDTO);
            //设置含税金额
            detailDTO.setIncludeTaxAmount(detailDTO.getAmount().add(detailDTO.getTaxAmount()));
            // When both quantity and price are set and the quantity is non-zero, price × quantity
            // rounded to 2 places must be within DIFF_01 of the amount, comparing absolute values.
            // Example: 3 × 33.33 = 99.99 against 100.00 gives a difference of 0.01.
            if (!StringUtils.isEmpty(detailDTO.getQuantity()) && !StringUtils.isEmpty(detailDTO.getPrice())) {
                BigDecimal num = new BigDecimal(detailDTO.getQuantity());
                if (!MathUtils.isZero(num)) {
                    //校验单价乘以数量与金额误差不超过0.01
                    BigDecimal amount = num.multiply(new BigDecimal(detailDTO.getPrice())).setScale(2, RoundingMode.HALF_UP);
                    if (amount.abs().subtract(detailDTO.getAmount().abs()).abs().compareTo(InvoiceConstant.DIFF_01) > 0) {
                        throw new MsgException(ApiErrCodeEnum.AMOUNT_OVER_LIMIT.getCode(),
                                String.format(ResManager.loadKDString("第%d行%s", "InvoiceOpenAllEServiceImpl_4", "imc-sim-webapi", new Object[]{}), itemIndex, ApiErrCodeEnum.AMOUNT_OVER_LIMIT.getMsg()));
                    }
                }
            }
            //不含税开票时根据含税金额和数量计算含税单价
            if (!"1".equals(invoiceDTO.getIncludeTaxFlag()) && !StringUtils.isEmpty(detailDTO.getQuantity())) {
                // For tax-exclusive requests with a quantity, PriceHelper derives the
                // tax-inclusive unit price from the tax-inclusive amount and the quantity.
                BigDecimal taxUnitPrice = PriceHelper.calcPriceOrNum(detailDTO.getIncludeTaxAmount(), new BigDecimal(detailDTO.getQuantity()), Boolean.TRUE);
                detailDTO.setTaxUnitPrice(taxUnitPrice);
            }
            //特定业务14且数量为1时，单价取金额
            if (AllESpecialType.VEHICLE.equals(invoiceDTO.getSpecialType())) {
                // For the vehicle special type with a quantity of exactly 1, the price becomes the
                // row amount as plain text, such as '100.00'.
                BigDecimal num = StringUtils.isNotBlank(detailDTO.getQuantity()) ? new BigDecimal(detailDTO.getQuantity()) : null;
                if (num != null && num.compareTo(BigDecimal.ONE) == 0 && detailDTO.getAmount() != null) {
                    detailDTO.setPrice(detailDTO.getAmount().toPlainString());
                }
            }

            //校验是否满足第一行是正常行，第二行是则折扣行
            if (detailDTO.getLineProperty() == 1) {
                // A discount row gets price and quantity '0' and must share the tax rate of the
                // row before it. Its amount must be negative and its tax negative or zero.
                detailDTO.setPrice("0");
                detailDTO.setQuantity("0");
                //比较本行的折扣行的税率和上一行的税率是否一致
                invoiceDTO.getInvoiceDetail().get(j - 1).setLineProperty(2);
                // Rates are compared as text, so equal values written differently, such as '0.13'
                // and '0.130', count as different.
                if (!invoiceDTO.getInvoiceDetail().get(j - 1).getTaxRate().equals(detailDTO.getTaxRate())) {
                    throw new MsgException(ApiErrCodeEnum.ALLE_TAXRATE_ERROR.getCode(), String.format(ResManager.loadKDString("第%d行%s", "InvoiceOpenAllEServiceImpl_4", "imc-sim-webapi", new Object[]{}), itemIndex, ApiErrCodeEnum.ALLE_TAXRATE_ERROR.getMsg()));
                }
                if (!MathUtils.bigDecimalIsNegativeValue(detailDTO.getAmount())) {
                    throw new MsgException("20019", String.format(ResManager.loadKDString("第%1$s行明细，“折扣金额”不能为正数。", "InvoiceOpenAllEServiceImpl_6", "imc-sim-webapi", new Object[]{}), j + 1));
                }
                if (!MathUtils.bigDecimalIsNegativeValue(detailDTO.getTaxAmount()) && !MathUtils.isZero(detailDTO.getTaxAmount())) {
                    throw new MsgException("20019", String.format(ResManager.loadKDString("第%1$s行明细，折扣税额不能为正数。", "InvoiceOpenAllEServiceImpl_7", "imc-sim-webapi", new Object[]{}), j + 1));
                }
            }
            //设置总金额，和总税额
            totalAmount = totalAmount.add(detailDTO.getAmount());
            totalTaxAmount = totalTaxAmount.add(detailDTO.getTaxAmount());
        }
        // The totals include discount rows: rows of 100 / 13.00 and −10 / −1.30 give totalAmount
        // 90, totalTaxAmount 11.70 and includeTaxAmount 101.70.
        invoiceDTO.setTotalAmount(totalAmount);
        invoiceDTO.setTotalTaxAmount(totalTaxAmount);
        invoiceDTO.setIncludeTaxAmount(totalAmount.add(totalTaxAmount));
    }

    /**
     * 校验税额
     *
     * @param detailDTO
     * @param itemIndex
     * @param invoiceDTO
     */
    private void checkTaxAmount(AllEInvoiceDetailDTO detailDTO, int itemIndex, AllEInvoiceRequestDTO invoiceDTO) {
        // Recomputes the tax from the row amount, less the header deduction for type '02', with
        // the same rate and privilege rules as the tax-exclusive path of dataRecalculate. It then
        // compares absolute values with the sent tax rounded to 2 places. Normal and discounted
        // rows allow DIFFF_06, and discount rows allow DIFF_01. Example: amount 100 at rate 0.13
        // with a sent tax of 12.50 gives a difference of 0.50.
        BigDecimal amount = detailDTO.getAmount();
        String taxRateStr = detailDTO.getTaxRate();
        if (StringUtils.isNotBlank(invoiceDTO.getDeductionType()) && "02".equals(invoiceDTO.getDeductionType())) {
            BigDecimal ded = invoiceDTO.getDeduction() != null ? invoiceDTO.getDeduction() : BigDecimal.ZERO;
            amount = amount.subtract(ded);
        }
        BigDecimal calTaxAmount = null;
        if ("0.015".equals(taxRateStr) && ZzstsglEnum.TEN.getLeqiCode().equals(detailDTO.getPrivilegeType())) {
            calTaxAmount = ReduceOnePoint5Helper.getTaxAmountBHS(amount, new BigDecimal(taxRateStr), detailDTO.getRevenueCode());
        } else if ("0.015".equals(taxRateStr) && ZzstsglEnum.TWENTY.getLeqiCode().equals(detailDTO.getPrivilegeType())) {
            calTaxAmount = ReduceOnePoint5Helper.getTaxAmountBHSForReducedThreePercent(amount, new BigDecimal(taxRateStr));
        } else {
            calTaxAmount = amount.multiply(new BigDecimal(taxRateStr)).setScale(2, RoundingMode.HALF_UP);
        }
        BigDecimal diff = calTaxAmount.abs().subtract(detailDTO.getTaxAmount().setScale(2, RoundingMode.HALF_UP).abs()).abs();
        if ((detailDTO.getLineProperty() == 0 || detailDTO.getLineProperty() == 2) && diff.compareTo(InvoiceConstant.DIFFF_06) > 0) {
            throw new MsgException(ApiErrCodeEnum.TAX_AMOUNT_OVER_LIMIT.getCode(), String.format(ResManager.loadKDString("第%d行%s", "InvoiceOpenAllEServiceImpl_4", "imc-sim-webapi", new Object[]{}), itemIndex, ApiErrCodeEnum.TAX_AMOUNT_OVER_LIMIT.getMsg()));
        } else if (detailDTO.getLineProperty() == 1 && diff.compareTo(InvoiceConstant.DIFF_01) > 0) {
            throw new MsgException(ApiErrCodeEnum.TAX_DIS_AMOUNT_OVER_LIMIT.getCode(), String.format(ResManager.loadKDString("第%d行%s", "InvoiceOpenAllEServiceImpl_4", "imc-sim-webapi", new Object[]{}), itemIndex, ApiErrCodeEnum.TAX_DIS_AMOUNT_OVER_LIMIT.getMsg()));
        }
    }

    /**
     * 设置特定业务类型数据
     *
     * @param invoiceDTO
     * @param invoiceDynamicObject
     */
    private void wrapSpecialTypeData(AllEInvoiceRequestDTO invoiceDTO, DynamicObject invoiceDynamicObject) {
        // Maps the request's special type code to the stored code and fills the matching entries;
        // an unmatched code keeps the '00' set by processer. Most branches only set the code.
        // Estate sale, estate lease, build, farm produce, toll, tractor and the two medical types
        // also copy or check detail data.
        if (InvoiceSpecialType.InvoiceSpecialTypeEnum.ESTATE_SALE.getLqCode().equals(invoiceDTO.getSpecialType())) { //不动产销售
            wrapSpecialTypeSaleData(invoiceDTO, invoiceDynamicObject);
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.ESTATE_LEASE.getLqCode().equals(invoiceDTO.getSpecialType())) {//不动产经营租赁
            wrapSpecialTypeLeaseData(invoiceDTO, invoiceDynamicObject);
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.BUILD.getLqCode().equals(invoiceDTO.getSpecialType())) {//建筑服务
            AllEInvoiceBuildInfo buildInfo = invoiceDTO.getBuildInfo();
            if (buildInfo == null) {
                throw new MsgException(ApiErrCodeEnum.ALLE_BUILD_NULL.getCode(), ApiErrCodeEnum.ALLE_BUILD_NULL.getMsg());
            }

            //通过名字来比对地址，看是否存在
            DynamicObject adminDivision = BusinessDataServiceHelper.loadSingleFromCache("bdm_admindivision",
                    new QFilter("name", "like", buildInfo.getSimpleAddress() + "%").toArray());
            // The admin division is matched with a LIKE on the name prefix, so any division whose
            // name starts with the sent address matches. Its id, not the text, is stored in
            // simpleaddress.
            if (adminDivision == null) {
                throw new MsgException(ApiErrCodeEnum.ALLE_BUILD_INFO_NULL.getCode(), ResManager.loadKDString("建筑服务的“建筑服务发生地”未匹配到对应“省市区县”基础资料信息，请检查数据。", "InvoiceOpenAllEServiceImpl_10", "imc-sim-webapi", new Object[]{}));
            }
            invoiceDynamicObject.set("buildingname", buildInfo.getBuildingName());
            invoiceDynamicObject.set("simpleaddress", adminDivision.getPkValue());
            invoiceDynamicObject.set("detailaddress", buildInfo.getDetailAddress());
            invoiceDynamicObject.set("crosscitysign", buildInfo.getCrossCitySign());
            invoiceDynamicObject.set("landtaxno", buildInfo.getLandTaxNo());
            invoiceDynamicObject.set("crosscitytaxverifyno", buildInfo.getCrossCityTaxVerifyNo());
            invoiceDynamicObject.set("specialtype", "E03");
        } else if ("02".equals(invoiceDTO.getSpecialType())) {
            invoiceDynamicObject.set("specialtype", "02");
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.FARM_PRODUCE_SALE.getLqCode().equals(invoiceDTO.getSpecialType())) {//自产农产品销售
            invoiceDynamicObject.set("specialtype", "E12");
            checkFarmProduceSaleItems(invoiceDTO);
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.TRAVELER.getLqCode().equals(invoiceDTO.getSpecialType())) {//旅客运输服务
            invoiceDynamicObject.set("specialtype", "E09");
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.ALL_ELE_VEHICLE.getLqCode().equals(invoiceDTO.getSpecialType())) {//机动车
            invoiceDynamicObject.set("specialtype", "E14");
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.VESSEL_VEHICHE.getLqCode().equals(invoiceDTO.getSpecialType())) {//车船税
            invoiceDynamicObject.set("specialtype", "E07");
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.FREIGHT.getLqCode().equals(invoiceDTO.getSpecialType())) {//货物运输服务
            invoiceDynamicObject.set("specialtype", "E04");
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.ALL_ELE_OIL.getLqCode().equals(invoiceDTO.getSpecialType())) {//成品油
            invoiceDynamicObject.set("specialtype", "E01");
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.ALL_ELE_TOBACCO.getLqCode().equals(invoiceDTO.getSpecialType())) {//烟草
            invoiceDynamicObject.set("specialtype", "E18");
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.ALL_ELE_TOLL.getLqCode().equals(invoiceDTO.getSpecialType())) {//通行费
            invoiceDynamicObject.set("specialtype", "E08");
            DynamicObjectCollection items = invoiceDynamicObject.getDynamicObjectCollection("items");
            // Toll row dates must parse strictly as yyyy-MM-dd HH:mm:ss, because setLenient(false)
            // rejects values such as month 13. Items are matched to DTO rows by index, and
            // specification, unit, quantity and both prices are cleared on every row.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setLenient(false);
            String errorMsg = ResManager.loadKDString("流水号“%1$s”,第%2$s行明细%3$s日期格式不正确，应为“yyyy-MM-dd HH:mm:ss“格式。", "InvoiceOpenAllEServiceImpl_79", "imc-sim-webapi", new Object[]{});
            for (int i = 0; i < invoiceDTO.getInvoiceDetail().size(); i++) {
                AllEInvoiceDetailDTO billDetail = invoiceDTO.getInvoiceDetail().get(i);
                if (StringUtils.isNotBlank(billDetail.getStartDate())) {
                    try {
                        items.get(i).set("startdate", sdf.parse(billDetail.getStartDate()));
                    } catch (ParseException e) {
                        throw new MsgException(String.format(errorMsg, invoiceDTO.getSerialNo(), i + 1, "startDate"));
                    }
                }
                if (StringUtils.isNotBlank(billDetail.getEndDate())) {
                    try {
                        items.get(i).set("enddate", sdf.parse(billDetail.getEndDate()));
                    } catch (ParseException e) {
                        throw new MsgException(String.format(errorMsg, invoiceDTO.getSerialNo(), i + 1, "endDate"));
                    }
                }
                items.get(i).set("specification", null);
                items.get(i).set("unit", null);
                items.get(i).set("num", null);
                items.get(i).set("unitprice", null);
                items.get(i).set("taxunitprice", null);
            }
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.GOLD_SILVER_JEWELRY_WHOLESALE.getLqCode().equals(invoiceDTO.getSpecialType())) {//金银饰品-批发
            invoiceDynamicObject.set("specialtype", "E26");
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.GOLD_SILVER_JEWELRY_RETAIL.getLqCode().equals(invoiceDTO.getSpecialType())) {//金银饰品-零售
            invoiceDynamicObject.set("specialtype", "E27");
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.SCRAP_PRODUCT_PURCHASE.getLqCode().equals(invoiceDTO.getSpecialType())) {//废旧产品收购
            invoiceDynamicObject.set("specialtype", "E24");
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.TRACTOR_HARVESTER.getLqCode().equals(invoiceDTO.getSpecialType())) {//拖拉机和联合收割机
            AllEInvoiceTractorDTO tractorInfo = invoiceDTO.getTractorInfo();
            if (null != tractorInfo) {
                // Tractor data, when sent, is copied onto the header as a bean; code E13 is set
                // either way.
                DynamicObjectUtil.bean2DynamicObject(tractorInfo, invoiceDynamicObject);
            }
            invoiceDynamicObject.set("specialtype", "E13");
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.IN_PATIENTMEDICAL_SERVICE.getLqCode().equals(invoiceDTO.getSpecialType())) {//住院医疗服务
            invoiceDynamicObject.set("specialtype", "E10");
            wrapInpatientMedicalData(invoiceDTO, invoiceDynamicObject);
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.OUT_PATIENTMEDICAL_SERVICE.getLqCode().equals(invoiceDTO.getSpecialType())) {//门诊医疗服务
            invoiceDynamicObject.set("specialtype", "E11");
            wrapOutpatientMedicalData(invoiceDTO, invoiceDynamicObject);
        }

        // After mapping, each all-electronic special type is validated by checkEleSpecialType on a
        // BaseInvoice converted from the object. The simple address id is turned back into the
        // division name so that the check sees the name.
        if(InvoiceSpecialType.allEleSpecialType(invoiceDynamicObject.getString("specialtype"))){
            //特定业务类型数据校验
            BaseInvoice baseInvoice = InvoiceCheckService.invoiceDynamicObject2Invoice(invoiceDynamicObject);

            long simpleAddressPk = DynamicObjectUtil.getDynamicObjectLongValue(invoiceDynamicObject.get("simpleaddress"));
            if (simpleAddressPk != 0) {
                DynamicObject adminDivision = BusinessDataServiceHelper.loadSingleFromCache(simpleAddressPk, "bdm_admindivision", "name");
                if (adminDivision != null) {
                    baseInvoice.setSimpleaddress(adminDivision.getString("name"));
                }
            }
            InvoiceCheckService.checkEleSpecialType(baseInvoice);
        }
    }

    /**
     * Farm produce sale requires invoice type '02', and every row must have privilege '03' with a
     * zero rate. An unparsable rate defaults to 10, so that row fails.
     */
    private void checkFarmProduceSaleItems(AllEInvoiceRequestDTO invoiceDTO) {
        // 自产农产品销售仅支持开具普通发票
        if (!"02".equals(invoiceDTO.getInvoiceType())) {
            throw new MsgException(ResManager.loadKDString("当前发票类型不支持开具自产农产品销售发票", "InvoiceOpenAllEServiceImpl_17", "imc-sim-webapi", new Object[]{}));
        }
        // 校验开票明细
        // 优惠政策： 免税（自产农产品销售发票明细税率要求必须为免税）
        // 明细税率：0%
        List<AllEInvoiceDetailDTO> items = invoiceDTO.getInvoiceDetail();
        for (int i = 0; i < items.size(); i++) {
            AllEInvoiceDetailDTO item = items.get(i);
            String taxRate = item.getTaxRate();
            String privilegeType = item.getPrivilegeType();
            BigDecimal taxRateDecimalValue = BigDecimal.TEN;
            try {
                taxRateDecimalValue = new BigDecimal(taxRate);
            } catch (Exception e) {
            }

            if (!"03".equals(privilegeType) || taxRateDecimalValue.compareTo(BigDecimal.ZERO) != 0) {
                throw new MsgException(String.format(ResManager.loadKDString("第%s行明细明细税率必须为：0,优惠政策内容为：免税（自产农产品销售发票明细税率要求必须为免税）", "InvoiceOpenAllEServiceImpl_18", "imc-sim-webapi", new Object[]{}), i + 1));
            }
        }
    }

    /**
     * Increments a counter under key in the shared customRegion cache and returns the new value as
     * text; processer appends it to the batch number.
     */
    public static String getCacheId(String key) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        long id = cache.inc(key);
        return id + "";
    }

    /**
     * 不动产销售
     *
     * @param invoiceDTO
     * @param invoiceDynamicObject
     */
    private static void wrapSpecialTypeSaleData(AllEInvoiceRequestDTO invoiceDTO, DynamicObject invoiceDynamicObject) {
        // When no estate sale rows are sent, a single estateSaleInfo is required and its address
        // must match a division. The address is split into province, city and detail, with the
        // split detail placed before the sent detail address. This path also clears the co-buyers
        // and sets the co-buyer flag to '0'.
        List<AllEInvoiceEstateSaleInfo> saleInfoList = invoiceDTO.getEstateSaleItems();
        if (CollectionUtils.isEmpty(invoiceDTO.getEstateSaleItems())) {
            saleInfoList = new ArrayList<>(1);
            AllEInvoiceEstateSaleInfo estateSaleInfo = invoiceDTO.getEstateSaleInfo();
            if (estateSaleInfo == null) {
                throw new MsgException(ApiErrCodeEnum.ALLE_ESTATE_SALE_NULL.getCode(), ApiErrCodeEnum.ALLE_ESTATE_SALE_NULL.getMsg());
            }
            //通过名字来比对地址，看是否存在
            DynamicObject adminDivision = BusinessDataServiceHelper.loadSingleFromCache("bdm_admindivision",
                    new QFilter("name", "like", estateSaleInfo.getSimpleAddress() + "%").toArray());
            if (adminDivision == null) {
                throw new MsgException(ApiErrCodeEnum.ALLE_BUILD_INFO_NULL.getCode(), ResManager.loadKDString("不动产销售的“不动产地址”未匹配到对应“省市区县”基础资料信息，请检查数据。", "InvoiceOpenAllEServiceImpl_8", "imc-sim-webapi", new Object[]{}));
            }
            // 不动产地址
            Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(estateSaleInfo.getSimpleAddress());
            estateSaleInfo.setProvinceAdress(adrressMap.get("province"));
            estateSaleInfo.setCityAdreess(adrressMap.get("city"));
            estateSaleInfo.setDetailAddress(adrressMap.get("detail") + estateSaleInfo.getDetailAddress());
            saleInfoList.add(estateSaleInfo);
            invoiceDTO.setCoBuyerFlag("0");
            invoiceDTO.setCoBuyerItems(null);
            invoiceDTO.setEstateSaleItems(saleInfoList);
        }
        // Both entry collections are cleared first, so only the rows built here are saved.
        // Approved price and actual turnover are set inside a try whose failures are ignored,
        // leaving those fields unset.
        DynamicObjectCollection estatesales = invoiceDynamicObject.getDynamicObjectCollection("estatesales");
        estatesales.clear();
        DynamicObjectCollection cobuyers = invoiceDynamicObject.getDynamicObjectCollection("cobuyers");
        cobuyers.clear();
        for (int i = 0; i < saleInfoList.size(); i++) {
            AllEInvoiceEstateSaleInfo estateSaleInfo = saleInfoList.get(i);
            DynamicObject estatesaleDynamicObject = estatesales.addNew();
            estatesaleDynamicObject.set("seq", i + 1);
            estatesaleDynamicObject.set("saleestatecode", estateSaleInfo.getEstateCode());
            estatesaleDynamicObject.set("onlinecontracteno", estateSaleInfo.getOnLineContracteNo());
            estatesaleDynamicObject.set("saleestateid", estateSaleInfo.getEstateId());
            estatesaleDynamicObject.set("saleprincename", estateSaleInfo.getProvinceAdress());
            estatesaleDynamicObject.set("salecityname", estateSaleInfo.getCityAdreess());
            estatesaleDynamicObject.set("saledetailaddress", estateSaleInfo.getDetailAddress());
            estatesaleDynamicObject.set("salecrosscitysign", estateSaleInfo.getCrossCitySign());
            estatesaleDynamicObject.set("saleunit", estateSaleInfo.getAreaUnit());
            estatesaleDynamicObject.set("salelandtaxno", estateSaleInfo.getLandTaxNo());
            try {
                estatesaleDynamicObject.set("assessmenttaxamount", estateSaleInfo.getApprovedPrice());
                estatesaleDynamicObject.set("actualtotalamount", estateSaleInfo.getActualTurnover());
            } catch (Exception e) {
            }
        }
        // 共同购买方
        String coBuyerFlag = invoiceDTO.getCoBuyerFlag();
        // Co-buyer rows are written only when the flag is '1', and the flag is stored as '1' even
        // when no co-buyer rows are sent.
        if (StringUtils.isNotEmpty(coBuyerFlag) && "1".equals(coBuyerFlag)) {
            invoiceDynamicObject.set("cobuyerflag", "1");
            List<AllEInvoiceCoBuyerInfo> coBuyerInfoList = invoiceDTO.getCoBuyerItems();
            if (!CollectionUtils.isEmpty(coBuyerInfoList)) {
                for (int i = 0; i < coBuyerInfoList.size(); i++) {
                    AllEInvoiceCoBuyerInfo coBuyerInfo = coBuyerInfoList.get(i);
                    DynamicObject cobuyerDynamicObject = cobuyers.addNew();
                    cobuyerDynamicObject.set("seq", i + 1);
                    cobuyerDynamicObject.set("cobuyer", coBuyerInfo.getCoBuyer());
                    cobuyerDynamicObject.set("cobuyercardtype", coBuyerInfo.getCardType());
                    cobuyerDynamicObject.set("cobuyercardno", coBuyerInfo.getCardNo());
                }
            }
        } else {
            invoiceDynamicObject.set("cobuyerflag", "0");
        }

        invoiceDynamicObject.set("specialtype", "E05");
    }

    /**
     * 不动产经营租赁
     *
     * @param invoiceDTO
     * @param invoiceDynamicObject
     */
    private static void wrapSpecialTypeLeaseData(AllEInvoiceRequestDTO invoiceDTO, DynamicObject invoiceDynamicObject) {
        // Lease data goes into the estatesales entry shared with estate sales. A single
        // estateLeaseInfo is converted into an estate sale info carrying address parts, area unit,
        // cross-city sign, estate id and lease dates. The resulting list is also stored on the DTO
        // as estate sale items.
        List<AllEInvoiceEstateSaleInfo> leaseInfoList = invoiceDTO.getEstateLeaseItems();
        if (CollectionUtils.isEmpty(leaseInfoList)) {
            leaseInfoList = new ArrayList<>(1);
            AllEInvoiceEstateLeaseInfo estateLeaseInfo = invoiceDTO.getEstateLeaseInfo();
            if (estateLeaseInfo == null) {
                throw new MsgException(ApiErrCodeEnum.ALLE_ESTATE_LEASE_NULL.getCode(), ApiErrCodeEnum.ALLE_ESTATE_LEASE_NULL.getMsg());
            }
            //通过名字来比对地址，看是否存在
            DynamicObject adminDivision = BusinessDataServiceHelper.loadSingleFromCache("bdm_admindivision",
                    new QFilter("name", "like", estateLeaseInfo.getSimpleAddress() + "%").toArray());
            if (adminDivision == null) {
                throw new MsgException(ApiErrCodeEnum.ALLE_BUILD_INFO_NULL.getCode(), ResManager.loadKDString("不动产经营租赁的“不动产地址”未匹配到对应“省市区县”基础资料信息，请检查数据。", "InvoiceOpenAllEServiceImpl_9", "imc-sim-webapi", new Object[]{}));
            }
            //不动产地址,设置省市
            Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(estateLeaseInfo.getSimpleAddress());
            AllEInvoiceEstateSaleInfo estateInfo = new AllEInvoiceEstateSaleInfo();
            estateInfo.setProvinceAdress(adrressMap.get("province"));
            estateInfo.setCityAdreess(adrressMap.get("city"));
            estateInfo.setDetailAddress(adrressMap.get("detail") + estateLeaseInfo.getDetailAddress());
            estateInfo.setAreaUnit(estateLeaseInfo.getAreaUnit());
            estateInfo.setCrossCitySign(estateLeaseInfo.getCrossCitySign());
            estateInfo.setEstateId(estateLeaseInfo.getEstateId());
            estateInfo.setStartLeaseDate(estateLeaseInfo.getStartLeaseDate());
            estateInfo.setEndLeaseDate(estateLeaseInfo.getEndLeaseDate());
            leaseInfoList.add(estateInfo);
            invoiceDTO.setEstateSaleItems(leaseInfoList);
        }
        DynamicObjectCollection estateleases = invoiceDynamicObject.getDynamicObjectCollection("estatesales");
        //复用不动产销售分录
        estateleases.clear();
        for (int i = 0; i < leaseInfoList.size(); i++) {
            AllEInvoiceEstateSaleInfo estateLeaseInfo = leaseInfoList.get(i);
            DynamicObject estateleaseDynamicObject = estateleases.addNew();
            estateleaseDynamicObject.set("seq", i + 1);
            estateleaseDynamicObject.set("saleestateid", estateLeaseInfo.getEstateId());
            estateleaseDynamicObject.set("saleprincename", estateLeaseInfo.getProvinceAdress());
            estateleaseDynamicObject.set("salecityname", estateLeaseInfo.getCityAdreess());
            estateleaseDynamicObject.set("saledetailaddress", estateLeaseInfo.getDetailAddress());
            estateleaseDynamicObject.set("salecrosscitysign", estateLeaseInfo.getCrossCitySign());
            estateleaseDynamicObject.set("saleunit", estateLeaseInfo.getAreaUnit());
            // Lease dates arrive as text and are converted by DateUtils.handleDate before being
            // stored.
            estateleaseDynamicObject.set("leasestartdate", DateUtils.handleDate(estateLeaseInfo.getStartLeaseDate()));
            estateleaseDynamicObject.set("leaseenddate", DateUtils.handleDate(estateLeaseInfo.getEndLeaseDate()));
            estateleaseDynamicObject.set("carbrandno", estateLeaseInfo.getCarBrandNo());
        }

        invoiceDynamicObject.set("specialtype", "E06");
    }

    /**
     * 住院医疗服务
     */
    private static void wrapInpatientMedicalData(AllEInvoiceRequestDTO invoiceDTO, DynamicObject invoiceDynamicObject) {
        // Missing inpatient data leaves the object unchanged. Start and end dates must parse
        // strictly as yyyy-MM-dd before the VO is copied onto the header. Both dates are then set
        // again through handleDate, so the stored fields hold the converted values rather than
        // what the bean copy wrote.
        BillInpatientMedicalVO inpatient = invoiceDTO.getInpatientMedicalService();
        if (inpatient == null) {
            return;
        }
        String serialNo = invoiceDTO.getSerialNo();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        sdfDate.setLenient(false);
        if (StringUtils.isNotBlank(inpatient.getHospitalizationStartDate())) {
            try {
                sdfDate.parse(inpatient.getHospitalizationStartDate());
            } catch (ParseException e) {
                throw new MsgException(String.format(ResManager.loadKDString("流水号“%1$s”住院开始日期格式不正确，应为“yyyy-MM-dd”格式。", "InvoiceOpenAllEServiceImpl_80", "imc-sim-webapi", new Object[]{}), serialNo));
            }
        }
        if (StringUtils.isNotBlank(inpatient.getHospitalizationEndDate())) {
            try {
                sdfDate.parse(inpatient.getHospitalizationEndDate());
            } catch (ParseException e) {
                throw new MsgException(String.format(ResManager.loadKDString("流水号“%1$s”住院结束日期格式不正确，应为“yyyy-MM-dd”格式。", "InvoiceOpenAllEServiceImpl_81", "imc-sim-webapi", new Object[]{}), serialNo));
            }
        }

        DynamicObjectUtil.bean2DynamicObject(inpatient, invoiceDynamicObject);
        invoiceDynamicObject.set("hospitalizationstartdate", DateUtils.handleDate(inpatient.getHospitalizationStartDate()));
        invoiceDynamicObject.set("hospitalizationenddate", DateUtils.handleDate(inpatient.getHospitalizationEndDate()));

        List<BillInpatientChargeVO> charges = inpatient.getInpatientCharges();
        if (charges == null || charges.isEmpty()) {
            return;
        }

        // Charges replace any existing inpatientcharges rows, with one new row per charge filled
        // by bean copy.
        DynamicObjectCollection chargeItems = invoiceDynamicObject.getDynamicObjectCollection("inpatientcharges");
        chargeItems.clear();

        for (BillInpatientChargeVO charge : charges) {
            DynamicObjectUtil.bean2DynamicObject(charge, chargeItems.addNew());
        }
    }

    /**
     * 门诊医疗服务处理
     *
     * @param invoiceDTO
     * @param invoiceDynamicObject
     */
    private static void wrapOutpatientMedicalData(AllEInvoiceRequestDTO invoiceDTO, DynamicObject invoiceDynamicObject) {
        // When sent, the visit time must parse strictly as yyyy-MM-dd HH:mm:ss. The VO is then
        // copied to the header and the visit time is set again through handleDate.
        BillOutpatientMedicalVO outpatient = invoiceDTO.getOutpatientMedicalService();
        if (outpatient == null) {
            return;
        }
        String serialNo = invoiceDTO.getSerialNo();
        if (StringUtils.isNotBlank(outpatient.getOutpatientVisitTime())) {
            SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdfDateTime.setLenient(false);
            try {
                sdfDateTime.parse(outpatient.getOutpatientVisitTime());
            } catch (ParseException e) {
                throw new MsgException(String.format(ResManager.loadKDString("流水号“%1$s”门诊就诊时间格式不正确，应为“yyyy-MM-dd HH:mm:ss”格式。", "InvoiceOpenAllEServiceImpl_82", "imc-sim-webapi", new Object[]{}), serialNo));
            }
        }

        DynamicObjectUtil.bean2DynamicObject(outpatient, invoiceDynamicObject);
        invoiceDynamicObject.set("outpatientvisittime", DateUtils.handleDate(outpatient.getOutpatientVisitTime()));
    }

    /**
     * 差额征税数据处理
     *
     * @param invoiceDTO
     * @param invoiceDynamicObject
     */
    private static void wrapDifferenceTaxData(AllEInvoiceRequestDTO invoiceDTO, DynamicObject invoiceDynamicObject) {
        // Runs only for a non-blank deduction type, after checkParams and after the reset to
        // normal taxation. The deduction type becomes taxedtype, and the deduction is stored at 2
        // places half-up, so 12.345 is stored as 12.35. Deduction rows replace existing rows, and
        // the deduction item is stored only when sent.
        if (StringUtils.isNotBlank(invoiceDTO.getDeductionType())) {
            BigDecimal deduction = invoiceDTO.getDeduction();
            invoiceDynamicObject.set("taxedtype", invoiceDTO.getDeductionType());
            invoiceDynamicObject.set("deduction", deduction.setScale(2, RoundingMode.HALF_UP));
            List<AllEInvoiceDeductionDTO> deductionList = invoiceDTO.getDeductionList();
            if (deductionList != null && !deductionList.isEmpty()) {
                DynamicObjectCollection deductionItems = invoiceDynamicObject.getDynamicObjectCollection("deductions");
                deductionItems.clear();
                for (AllEInvoiceDeductionDTO item : deductionList) {
                    DynamicObject deductionItem = deductionItems.addNew();
                    DynamicObjectUtil.bean2DynamicObject(item, deductionItem);
                }
            }
            if (StringUtils.isNotBlank(invoiceDTO.getDeductionItem())) {
                invoiceDynamicObject.set("deductionitem", invoiceDTO.getDeductionItem());
            }
        }
    }

    /**
     * 煤炭品质信息
     *
     * @param invoiceDynamicObject
     * @param invoiceDTO
     * @return
     */
    private static String buildCoalQualityInfo(DynamicObject invoiceDynamicObject, AllEInvoiceRequestDTO invoiceDTO) {
        // Returns null for invoiceProperty 1 without any check. Otherwise, rows whose revenue code
        // is a coal code mark the invoice as coal. Non-discount coal rows need a coal type code
        // from the allowed set, and the amounts of all coal rows, discount rows included, are
        // summed.
        String coalQualtyInfoStr = null;

        if (1 == invoiceDTO.getInvoiceProperty()) { //发票为红字时不处理
            return coalQualtyInfoStr;
        }
        boolean isCoal = false;
        BigDecimal totalCoalAmount = BigDecimal.ZERO;


        //是否选择煤炭品类编码，如果不选择需要校验添加煤炭信息就一定为空。
        for (int i = 0; i < invoiceDTO.getInvoiceDetail().size(); i++) {
            AllEInvoiceDetailDTO detail = invoiceDTO.getInvoiceDetail().get(i);
            if (CoalTypeCodeEnum.coalTypeGoodsCode.contains(detail.getRevenueCode())) {
                isCoal = true;
                if (1 != detail.getLineProperty() && StringUtils.isEmpty(detail.getCoalTypeCode())) {
                    throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("流水号“%1$s”第“%2$s”行“煤炭种类代码”不能为空。", "InvoiceOpenAllEServiceImpl_69", "imc-sim-webapi", new Object[]{}), invoiceDTO.getSerialNo(), i + 1));
                }
                if (1 != detail.getLineProperty() && !CoalTypeCodeEnum.coalTypeCodeSet.contains(detail.getCoalTypeCode())) {
                    throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("流水号“%1$s”第%2$s行“煤炭种类代码”填写有误，正确值为“0100，0201，0202，0203，0204，0300”其中之一。", "InvoiceOpenAllEServiceImpl_70", "imc-sim-webapi", new Object[]{}), invoiceDTO.getSerialNo(), i + 1));
                }
                totalCoalAmount = totalCoalAmount.add(detail.getAmount());
            }
        }
        // Without coal rows, any coal quality sent is dropped. From a coal total of 10,000,000
        // upward, quality data is required and the text is built; below that the text stays null
        // even when quality data was sent.
        if (!isCoal) {
            invoiceDTO.setCoalQuality(null);
        }

        if (totalCoalAmount.compareTo(new BigDecimal("10000000")) >= 0) {
            if (null == invoiceDTO.getCoalQuality()) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("流水号“%s”煤炭品质信息不能为空。", "InvoiceOpenAllEServiceImpl_74", "imc-sim-webapi", new Object[]{}), invoiceDTO.getSerialNo()));
            }
            if (StringUtils.isNotEmpty(invoiceDTO.getCoalQuality().getCoalHeat())) {
                if (invoiceDTO.getCoalQuality().getCoalHeat().length() > 10) {
                    throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("流水号“%s”煤炭品质信息每千克煤炭发热量(千卡)字符长度应小于等于10。", "InvoiceOpenAllEServiceImpl_71", "imc-sim-webapi", new Object[]{}), invoiceDTO.getSerialNo()));
                }
                // Heat must be 1 to 4 digits, so '5500' passes and '55000' fails. Sulfur and
                // volatile matter take up to two digits with up to two decimals, so '1.25' and
                // '12.' pass and '123' fails.
                if (!invoiceDTO.getCoalQuality().getCoalHeat().matches("^\\d{1,4}$")) {
                    throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("流水号“%s”煤炭品质信息每千克煤炭发热量(千卡)必须是1-4位整数。", "InvoiceOpenAllEServiceImpl_75", "imc-sim-webapi", new Object[]{}), invoiceDTO.getSerialNo()));
                }
            }
            if (StringUtils.isNotEmpty(invoiceDTO.getCoalQuality().getTotalSulfurInDry())) {
                if (invoiceDTO.getCoalQuality().getTotalSulfurInDry().length() > 10) {
                    throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("流水号“%s”煤炭品质信息干基全硫字符长度应小于等于10。", "InvoiceOpenAllEServiceImpl_72", "imc-sim-webapi", new Object[]{}), invoiceDTO.getSerialNo()));
                }
                if (!invoiceDTO.getCoalQuality().getTotalSulfurInDry().matches("^\\d{1,2}(\\.\\d{0,2})?$")) {
                    throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("流水号“%s”煤炭品质信息干基全硫格式不正确，应为XX.XX格式。", "InvoiceOpenAllEServiceImpl_76", "imc-sim-webapi", new Object[]{}), invoiceDTO.getSerialNo()));
                }
            }
            if (StringUtils.isNotEmpty(invoiceDTO.getCoalQuality().getDryAshFreeVolatileMatter())) {
                if (invoiceDTO.getCoalQuality().getDryAshFreeVolatileMatter().length() > 10) {
                    throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("流水号“%s”煤炭品质信息干燥无灰基挥发分字符长度应小于等于10。", "InvoiceOpenAllEServiceImpl_73", "imc-sim-webapi", new Object[]{}), invoiceDTO.getSerialNo()));
                }
                if (!invoiceDTO.getCoalQuality().getDryAshFreeVolatileMatter().matches("^\\d{1,2}(\\.\\d{0,2})?$")) {
                    throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("流水号“%s”煤炭品质信息干燥无灰基挥发分格式不正确，应为XX.XX格式。", "InvoiceOpenAllEServiceImpl_77", "imc-sim-webapi", new Object[]{}), invoiceDTO.getSerialNo()));
                }
            }
            // 拼接煤炭品质信息
            coalQualtyInfoStr = String.format("每千克煤炭发热量：%1$s千卡、干基全硫：%2$s%%、干燥无灰基挥发分：%3$s%%", invoiceDTO.getCoalQuality().getCoalHeat(), invoiceDTO.getCoalQuality().getTotalSulfurInDry(), invoiceDTO.getCoalQuality().getDryAshFreeVolatileMatter());

        }
        // Quality data that is still present is copied onto the object whether or not the
        // threshold was reached.
        if (null != invoiceDTO.getCoalQuality()) {
            DynamicObjectUtil.bean2DynamicObject(invoiceDTO.getCoalQuality(), invoiceDynamicObject);
        }
        return coalQualtyInfoStr;
    }

}
