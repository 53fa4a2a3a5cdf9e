/*
 * Accepts a JSON array of invoice requests from the open API, validates every entry, stores the
 * new ones as pending sim_vatinvoice records in one transaction and submits them to the issuing
 * message queue, then replies with a batch number. Serial numbers that already exist as billno are
 * never created again. Existing records that failed or timed out are re-submitted without being
 * saved again, and this happens only when the request holds no new invoices. Existing records in
 * any other status are not submitted; the caller just gets their stored batch number back. Any
 * validation failure rejects the whole request before anything is written.
 */
package kd.imc.sim.formplugin.openapi.service.impl.invoice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiConfig;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.IssuePolicyHelper;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.check.BaseCheckService;
import kd.imc.sim.formplugin.openapi.check.CheckInvoiceOpenService;
import kd.imc.sim.formplugin.openapi.check.VerifyResult;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description api接口批量开票
 */
public class InvoiceOpenServiceImpl implements OpenApiService {

    private static final Log log = LogFactory.getLog(InvoiceOpenServiceImpl.class);

    /**
     * Returns at the first problem, so a request is either rejected as a whole or produces one
     * batch. Saving happens only after every new invoice has passed validation, and queue
     * submission happens only after the save has committed.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "InvoiceOpenServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        // The request's data string is parsed as a list of InvoiceVo; an empty list is rejected
        // just below, the same way as a null request.
        List<InvoiceVo> invoiceVoList = JSON.parseArray(requestVo.getData(), InvoiceVo.class);
        if (log.isInfoEnabled()) {
            log.info(String.format("api接口开票 requestData：%s", JSON.toJSONString(invoiceVoList)));
        }
        if (CollectionUtils.isEmpty(invoiceVoList)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "InvoiceOpenServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        // The count limit is checked before any per-item work, so an oversized request costs no
        // database access.
        if (!ApiConfig.checkDisposeLimit(invoiceVoList.size())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    String.format(ResManager.loadKDString("数据传入超过最大处理数（%1$s），当前传入数：%2$s",
                            "InvoiceOpenServiceImpl_1", "imc-sim-webapi", new Object[0]), ApiConfig.getDisposeLimit(), invoiceVoList.size()));
        }

        // This first pass covers every entry, including ones that may later turn out to exist
        // already, so a bad serial number anywhere rejects the request.
        for (InvoiceVo vo : invoiceVoList) {
            if (StringUtils.isEmpty(vo.getSerialNo()) || BaseCheckService.checkLength(vo.getSerialNo().length())) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_NO_ISNULL.getCode(), ApiErrCodeEnum.INVOICE_OPEN_NO_ISNULL.getMsg());
            }
            // 服务端处理购方税号，移除空格，变为大写
            if (vo.getBuyerTaxpayerId() != null) {
                // For example " 91ab 12 " becomes "91AB12". Because the length check comes after
                // this, spaces do not count toward the 20-character limit.
                vo.setBuyerTaxpayerId(vo.getBuyerTaxpayerId().replaceAll(" ", "").toUpperCase());
            }
            if (vo.getBuyerTaxpayerId() != null && vo.getBuyerTaxpayerId().length() > 20) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getMsg());
            }
        }

        String batch = null;
        // Existing records are matched by billno against the serial numbers, which shows that a
        // serial number is stored as the invoice's billno.
        QFilter filter = new QFilter("billno", "in", invoiceVoList.stream().map(InvoiceVo::getSerialNo).toArray());
        String selectProperties = String.join(",", "id", "billno", "issuestatus", "batchbelong");
        DynamicObjectCollection query = QueryServiceHelper.query("sim_vatinvoice", selectProperties, filter.toArray());
        // 开票中发票,不允许再开
        Map<String, DynamicObject> issuingInvoice = new HashMap<>(query.size());
        // 开票失败或者开票超时，直接推MQ，不走暂存开票队列
        Map<String, DynamicObject> issueFailInvoice = new HashMap<>(query.size());

        // Only failed and timeout go into issueFailInvoice; every other status lands in
        // issuingInvoice. If two records share a billno, the later one in the result overwrites
        // the earlier in the map.
        for (DynamicObject invoice : query) {
            // 状态为开票失败或者开票超时
            String issueStatus = invoice.getString("issuestatus");
            if (IssueStatusEnum.failed.getCode().equals(issueStatus) || IssueStatusEnum.timeout.getCode().equals(issueStatus)) {
                issueFailInvoice.put(invoice.getString("billno"), invoice);
            } else {
                issuingInvoice.put(invoice.getString("billno"), invoice);
            }
        }

        List<Object> pkValue = new ArrayList<>(invoiceVoList.size());
        // After this only serial numbers with no stored record remain, so pkValue ends up holding
        // either the newly saved ids or the failed ids, never both.
        invoiceVoList.removeIf(invoice -> issuingInvoice.containsKey(invoice.getSerialNo()) || issueFailInvoice.containsKey(invoice.getSerialNo()));
        // 新的待开发票
        if (invoiceVoList.size() > 0) {
            DynamicObject[] invoiceList = new DynamicObject[invoiceVoList.size()];
            // The batch number is the business system code, then a yyyyMMddHHmmss timestamp, then
            // a counter from the shared cache. The counter keeps two requests from the same system
            // in the same second apart.
            batch = requestVo.getBusinessSystemCode() + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + getCacheId("simInvoiceOpenForApi"); // 交易批次号

            // 校验start
            RequestContext context = RequestContext.get();
            // Here i indexes the filtered list, so the "invoice N" in error messages counts only
            // new invoices, not positions in the original request.
            for (int i = 0; i < invoiceVoList.size(); i++) {
                InvoiceVo invoiceVo = invoiceVoList.get(i);
                invoiceVo.setBatch(batch);
                invoiceVo.setBillDate(new Date());
                invoiceVo.setOrderNo(UUID.next());
                invoiceVo.setSystemSource(requestVo.getBusinessSystemCode());
                //合法性校验
                if (!ApiConfig.checkDetailLimit(invoiceVo.getInvoiceDetail().size())) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                            String.format(ResManager.loadKDString("第%1$s张发票，明细超过限制，当前限制长度%2$s。",
                                    "InvoiceOpenServiceImpl_2", "imc-sim-webapi", new Object[0]), i + 1, ApiConfig.getDetailLimit()));
                }
                // 校验传入的开票账号
                String specialType = invoiceVo.getSpecialType();
                String taxNo = invoiceVo.getSellerTaxpayerId();
                if (StringUtils.isNotBlank(invoiceVo.getAccount())) {
                    // For purchase invoices and type E16 the issuing account belongs to the buyer,
                    // so the buyer's tax number is checked instead of the seller's.
                    if (TaxUtils.isPurchaseInvoice(specialType) || "E16".equals(specialType)) {
                        taxNo = invoiceVo.getBuyerTaxpayerId();
                    }
                    String msg = AllEleAuthHelper.checkIssueAccount(
                            taxNo, invoiceVo.getAccount());
                    if (StringUtils.isNotBlank(msg)) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
                    }
                }
                //数电票负数暂不支持
                if (InvoiceUtils.isAllEInvoice(invoiceVo.getInvoiceType()) && "1".equals(invoiceVo.getInvoiceProperty() + "")) {
                    return ResponseVo.fail("9999",
                            String.format(ResManager.loadKDString("第%s张发票为负数数电票，暂不支持。",
                                    "InvoiceOpenServiceImpl_3", "imc-sim-webapi", new Object[0]), i + 1));
                }
                //格式校验
                VerifyResult result = CheckInvoiceOpenService.checkInvoiceVo(invoiceVo);
                if (result.isSucceed()) {
                    DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
                    // The bean is copied into a fresh entity first, because the electronic-paper
                    // check and setRedInfoRemark read entity fields such as salertaxno,
                    // invoicetype and invoiceamount.
                    DynamicObjectUtil.bean2DynamicObject(invoiceVo, obj);
                    if (AllEleAuthHelper.elePaperSetValue(obj.getString("salertaxno"), obj.getString("invoicetype"))) {
                        obj.set("iselepaper", "1");
                        obj.set("jqbh", "");
                        obj.set("issuesource", "12");
                    }
                    // 赋默认值
                    setRedInfoRemark(obj);

                    obj.set("issuestatus", IssueStatusEnum.none.getCode());
                    obj.set("invoicestatus", "");// 开票时，不需要开票状态
                    obj.set("createtime", new Date());
                    // The operator is the current session user. context was captured once before
                    // the loop.
                    obj.set("invoicingoperator", Long.parseLong(context.getUserId()));
                    // 设置控件值
                    IssuePolicyHelper.setBizControl(invoiceVo.getIssueBizType(), obj);

                    // Every slot gets filled, because any invalid entry returns before the save,
                    // so the array handed to save has no null elements.
                    invoiceList[i] = obj;
                } else {
                    return ResponseVo.fail(result.getCode(), String.format(ResManager.loadKDString("第%1$s张发票，%2$s",
                            "InvoiceOpenServiceImpl_4", "imc-sim-webapi", new Object[0]), i + 1, result.getDesc()));
                }
            }
            // 保存start
            try (TXHandle txHandle = TX.required()) {
                try {
                    ImcSaveServiceHelper.save(invoiceList);
                    for (DynamicObject dynamicObject : invoiceList) {
                        pkValue.add(dynamicObject.getPkValue());
                    }
                } catch (Exception e) {
                    txHandle.markRollback();
                    log.error("api接口开票 保存待开异常", e);
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
                }
            }
            // 保存end
        }
        // 失败重新开的，不需要再次落库
        else if (issueFailInvoice.size() > 0) {
            // The batch number is taken from whichever failed record the HashMap yields first. If
            // failed records from different batches are resubmitted together, which batch is
            // returned is unspecified.
            DynamicObject[] invoices = issueFailInvoice.values().toArray(new DynamicObject[0]);
            batch = invoices[0].getString("batchbelong");
            pkValue.addAll(Stream.of(invoices).map(invoice -> invoice.get("id")).collect(Collectors.toList()));
        } else {
            // 开票中的，批次号为原始的
            DynamicObject[] invoices = issuingInvoice.values().toArray(new DynamicObject[0]);
            batch = invoices[0].getString("batchbelong");
        }

        // 推入MQ
        if (pkValue.size() > 0) {
            try {
                // The full entities are reloaded by primary key, because the earlier query fetched
                // only four fields, and the failed records were never loaded in full.
                DynamicObject[] waitInvoiceList = BusinessDataServiceHelper.load(pkValue.toArray(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
                log.info("api接口开票，waitInvoiceList " + waitInvoiceList.length);
                IssueInvoiceMqHelper.submitInvoice2MQ(waitInvoiceList);
            } catch (Exception e) {
                log.error("api接口开票推入mq异常", e);
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
            }
        }
        // Success is returned even when nothing was submitted, as in the all-in-progress case.
        return ResponseVo.success(batch);// 将批次号返回
    }

    /**
     * 设置红字备注
     */
    private void setRedInfoRemark(DynamicObject obj) {
        // 正数发票不填写默认
        if (obj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) > 0) {
            return;
        }
        //电子纸票不默认
        if (AllEleAuthHelper.elePaperSetValue(obj.getString("salertaxno"), obj.getString("invoicetype"))) {
            return;
        }
        // The remark is read once, before both branches, so each branch checks the original remark
        // text rather than a remark the other branch may have set.
        String remark = obj.getString("remark");
        if (InvoiceUtils.isNormalInvoice(obj.getString("invoicetype"))) {
            // 红字备注已存在则不处理
            if (StringUtils.isBlank(remark) || !remark.contains("对应正数发票代码")) {
                obj.set("remark", RemarkTemplateHelper.generateRemark(obj));
            }
        }
        if (InvoiceUtils.isSpecialInvoice(obj.getString("invoicetype"))) {
            // 红字备注已存在则不处理
            if (StringUtils.isBlank(remark) || !remark.contains("开具红字增值税专用发票信息表编号")) {
                obj.set("remark", RemarkTemplateHelper.generateRemark(obj));
            }
        }
    }

    /**
     * Each call increments the counter for key in the "customRegion" distributed cache and returns
     * the new value as a decimal string, so every call sharing that cache gets a different suffix
     * for the batch number.
     */
    public static String getCacheId(String key) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        long id = cache.inc(key);
        return id + "";
    }
}
