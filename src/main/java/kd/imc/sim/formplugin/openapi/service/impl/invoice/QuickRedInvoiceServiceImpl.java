/*
 * Turns a JSON array of original blue invoices, each identified by code and number, into red
 * (reversal) invoice drafts. It checks each entry against its stored sim_vatinvoice record,
 * converts it with RedInvoiceUtil, saves all drafts in one transaction, then submits them to the
 * message queue for issuing. Any entry that fails a check ends the request with that entry's error
 * before anything is saved, so drafts are persisted only when every entry passes. The save must
 * finish before queue submission, so a queue error is reported after the drafts already exist.
 */
package kd.imc.sim.formplugin.openapi.service.impl.invoice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiConfig;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 发票原蓝票红冲接口
 */
public class QuickRedInvoiceServiceImpl implements OpenApiService {

    private static final Log log = LogFactory.getLog(QuickRedInvoiceServiceImpl.class);

    /**
     * Validates, builds and persists the drafts, then queues them; every failure path returns a
     * ResponseVo.fail with the generic error code rather than throwing.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "QuickRedInvoiceServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }

        //获取数据源
        List<InvoiceVo> invoiceVoList = JSON.parseArray(requestVo.getData(), InvoiceVo.class);

        // Serialises the whole parsed list only when info logging is on, avoiding the JSON cost
        // otherwise.
        if(log.isInfoEnabled()) {
            log.info(String.format("api接口红冲 requestData：%s", JSON.toJSONString(invoiceVoList)));
        }

        // Covers both a null parse result and an empty array such as "[]".
        if (CollectionUtils.isEmpty(invoiceVoList)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "QuickRedInvoiceServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        // Rejects the batch by size alone before any lookups; the message reports the configured
        // limit and the received count.
        if (!ApiConfig.checkDisposeLimit(invoiceVoList.size())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("数据传入超过最大处理数（%1$s），当前传入数：%2$s", "QuickRedInvoiceServiceImpl_1", "imc-sim-webapi", new Object[0]), ApiConfig.getDisposeLimit(), invoiceVoList.size()));
        }
        // Collects the drafts for the single save and queue call after the loop; nothing is
        // written while entries are still being checked.
        ArrayList<DynamicObject> redList = new ArrayList<>();
        for (InvoiceVo invoiceVo : invoiceVoList) {
            if (StringUtils.isEmpty(invoiceVo.getInvoiceCode())) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("“原蓝票代码”不能为空。", "QuickRedInvoiceServiceImpl_2", "imc-sim-webapi", new Object[0]));
            }
            if (StringUtils.isEmpty(invoiceVo.getInvoiceNum())) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("“原蓝票号码”不能为空。", "QuickRedInvoiceServiceImpl_3", "imc-sim-webapi", new Object[0]));
            }


            // Looks up the blue invoice by the supplied code and number; the first load reads only
            // the fields the checks below need.
            QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceVo.getInvoiceCode(), invoiceVo.getInvoiceNum());

            DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle(
                    "sim_vatinvoice",
                    "id,invoicestatus,invoicetype,invoiceamount,remainredamount,invoicecode,invoiceno",
                    qFilter.toArray());

            if (invoiceObj == null) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("“原蓝票”不存在。", "QuickRedInvoiceServiceImpl_4", "imc-sim-webapi", new Object[0]));
            }

            // Status "3" gets its own message before the broader status check, which would
            // otherwise reject it with the generic one.
            if ("3".equals(invoiceObj.get("invoicestatus"))) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("蓝票已红冲", "QuickRedInvoiceServiceImpl_5", "imc-sim-webapi", new Object[0]));
            }

            if (!InvoiceStatus.isNormalInvIncludePartRed(invoiceObj.getString("invoicestatus"))) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("只能红冲已开具的发票。", "QuickRedInvoiceServiceImpl_6", "imc-sim-webapi", new Object[0]));
            }

            // Special invoices, electronic or paper, need a red information bill number; other
            // types may omit it.
            if (
                    (InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceObj.get("invoicetype")) || InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceObj.get("invoicetype"))
            ) && StringUtils.isBlank(invoiceVo.getRedInfoBillNo())) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("快速红冲专用发票，需要指定被红冲蓝票的“红字信息表编号”。", "QuickRedInvoiceServiceImpl_7", "imc-sim-webapi", new Object[0]));
            }

            // A negative amount marks the record as not an ordinary blue invoice, so it cannot be
            // reversed.
            if (invoiceObj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("发票代码“%1$s”，号码“%2$s”不是普通蓝票，不能“红冲”。", "QuickRedInvoiceServiceImpl_8", "imc-sim-webapi", new Object[0]),
                        invoiceObj.get("invoicecode"), invoiceObj.get("invoiceno")));
            }

            // Only full reversal is allowed: with amount 100 and remaining red amount 60, the
            // amounts differ and the request is refused as already partly reversed.
            if (invoiceObj.getBigDecimal("invoiceamount").compareTo(invoiceObj.getBigDecimal("remainredamount")) != 0) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("发票代码“%1$s”，号码“%2$s”已经“部分红冲”过，接口开具不能进行红冲。", "QuickRedInvoiceServiceImpl_9", "imc-sim-webapi", new Object[0]),
                        invoiceObj.get("invoicecode"), invoiceObj.get("invoiceno")));
            }

            // Reloads the full record by primary key, because salertaxno, jqbh and the fields the
            // conversion uses were not in the narrow field list above.
            invoiceObj = BusinessDataServiceHelper.loadSingle(invoiceObj.getPkValue(), "sim_vatinvoice");
            if (EquipmentHelper.isDisableJQBH(invoiceObj.getString("salertaxno"), invoiceObj.getString("jqbh"))) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("发票代码“%1$s”，号码“%2$s”的设备已禁用，接口开具不能进行红冲。", "QuickRedInvoiceServiceImpl_10", "imc-sim-webapi", new Object[0]),
                        invoiceObj.get("invoicecode"), invoiceObj.get("invoiceno")));
            }

            DynamicObject redDynamicObject = RedInvoiceUtil.blueInvoiceConvertToRed(invoiceObj);
            // Drafts whose issue status is not none are skipped without an error and are not saved
            // or queued.
            if (!IssueStatusEnum.none.getCode().equals(redDynamicObject.getString("issuestatus"))) {
                continue;
            }

            // Keeps the caller's reason only if it is one of the RedReasonEnum codes; a missing or
            // unknown value falls back to "2".
            if (!StringUtils.isEmpty(invoiceVo.getRedReason()) && RedReasonEnum.getAllTypeCode().contains(invoiceVo.getRedReason())) {
                redDynamicObject.set("redreason", invoiceVo.getRedReason());
            } else {
                redDynamicObject.set("redreason", "2");
            }
            // 传入了红字信息表编号时，写入红票并据此生成备注
            if (!StringUtils.isBlank(invoiceVo.getRedInfoBillNo())) {
                redDynamicObject.set("infocode", invoiceVo.getRedInfoBillNo());
                redDynamicObject.set("remark", RemarkTemplateHelper.generateRedInfoRemark(redDynamicObject));
            }
            // No order number means a fresh draft, which takes the caller's system code and a
            // generated bill number of the form API_RED_<batch>_0001.
            if (StringUtils.isEmpty(redDynamicObject.getString("orderno"))) {
                redDynamicObject.set("systemsource", requestVo.getBusinessSystemCode());
                redDynamicObject.set("billno", "API_RED_" + UUID.getBatchNumber() + "_0001");
                redList.add(redDynamicObject);
            } else {
                // A draft that already has an order number and an invoice number counts as already
                // reversed, and the whole request fails.
                if (!StringUtils.isEmpty(redDynamicObject.getString("invoiceno"))) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("发票代码“%1$s”，号码“%2$s”已红冲。", "QuickRedInvoiceServiceImpl_11", "imc-sim-webapi", new Object[0]),
                            invoiceObj.get("invoicecode"), invoiceObj.get("invoiceno")));
                }

                // An existing order without an invoice number is queued again as it is, keeping
                // its original bill number and source.
                redList.add(redDynamicObject);
            }
        }
        // TX.required opens or joins a transaction; the drafts commit when the handle closes,
        // unless markRollback was called.
        try (TXHandle requires = TX.required()) {
            try {
                ImcSaveServiceHelper.save(redList);
            } catch (Exception e) {
                // Rolls back the whole batch so that no partial set of drafts stays saved, then
                // returns the exception message to the caller.
                requires.markRollback();
                log.error("api接口红冲 保存待开异常", e);
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
            }
        }

        // Runs only after the transaction block has closed, so the queue receives drafts that are
        // already committed; a failure here leaves them saved but unqueued.
        try {
            log.info("api接口红冲，waitInvoiceList " + redList.size());
            IssueInvoiceMqHelper.submitInvoice2MQ(redList.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            log.error("api接口红冲推入mq异常", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        }
        // Success means only that the drafts were saved and handed to the queue, not that the red
        // invoices were issued.
        return ResponseVo.success(ResManager.loadKDString("提交红冲成功", "QuickRedInvoiceServiceImpl_12", "imc-sim-webapi", new Object[0]));
    }
}
