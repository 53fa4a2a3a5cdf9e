/*
 * Answers an open-API query for invoices by batch number. The request JSON is parsed into a
 * FindOrderOpenNewVo and checked for a batch number. The batch number and bill number then go to
 * InvoiceQueryUtil, which returns invoice lists keyed by bill number. For each key the matching
 * sim_original_bill record is loaded, and its org code, amounts, currency and status fields are
 * merged into a per-bill map beside the invoice list. The list of maps is returned as JSON, and
 * each failed check returns ResponseVo.fail with an error code.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.openapi.FindOrderOpenNewVo;
import kd.imc.bdm.common.openapi.OrderDetailVo;
import kd.imc.bdm.common.util.InvoiceQueryUtil;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.check.VerifyResult;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票查询（批次号)
 */

public class BillInvoiceNewQueryImpl implements OpenApiService {

    private static Log logger = LogFactory.getLog(BillInvoiceNewQueryImpl.class);


    @Override

    public ApiResult processer(RequestVo requestVo) {
        // Missing or blank data is rejected before any JSON parsing is attempted.
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "BillInvoiceQueryImpl_0", "imc-sim-webapi"));
        }
        FindOrderOpenNewVo findOrderOpenNewVo = JSON.parseObject(requestVo.getData(), FindOrderOpenNewVo.class);
        // A body that parses to null gets the same empty-data message as a blank body.
        if (findOrderOpenNewVo == null) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "BillInvoiceQueryImpl_0", "imc-sim-webapi"));
        }
        // Only the batch number is required; the bill number may be absent and is passed on as it
        // is.
        VerifyResult res = checkFindOrderOpen(findOrderOpenNewVo);
        if (!res.isSucceed()) {
            return ResponseVo.fail(res.getCode(), res.getDesc());
        }
        // An empty result means nothing matched the batch, and the error message echoes the batch
        // number.
        Map<String, List<OrderDetailVo>> result = InvoiceQueryUtil.queryInvoiceDataByBillNosForApi(findOrderOpenNewVo.getBatchNo(), findOrderOpenNewVo.getBillNo());
        if (CollectionUtils.isEmpty(result)) {
            return ResponseVo.fail(ApiErrCodeEnum.FIND_ORDER_NOORG.getCode(), String.format(ResManager.loadKDString("批次号“%s”查询结果为空。", "BillInvoiceQueryImpl_3", "imc-sim-webapi"), findOrderOpenNewVo.getBatchNo()));
        }
        List<Object> invoice = new ArrayList<>(result.size());
        for (Map.Entry<String, List<OrderDetailVo>> entry : result.entrySet()) {
            Map<String, Object> map = new HashMap<>(2);
            String billNo = entry.getKey();
            map.put("billNo", billNo);//订单编号 number
            // This is one database lookup per bill; when no original bill is found, the map keeps
            // only billNo and invoiceList.
            DynamicObject originalBill = getOriginalBillMethod(billNo);// 查询原始单据
            dealPutOriginalBillMethod(map, originalBill);
            map.put("invoiceList", entry.getValue());//关联发票列表
            invoice.add(map);
        }
        logger.info("BillInvoiceQueryImpl response {}", JSON.toJSONString(invoice));
        // WriteBigDecimalAsPlain keeps amounts out of exponent notation; the logged copy on the
        // line above is serialized without this feature.
        return ResponseVo.success(JSON.toJSONString(invoice, SerializerFeature.WriteBigDecimalAsPlain));
    }

    /**
     * Does nothing when originalBill is null. Amounts are rounded to two decimals HALF_UP, e.g. an
     * issued amount of 100.004 plus tax of 13.001 gives 113.005, which becomes 113.01.
     */
    private void dealPutOriginalBillMethod(Map<String, Object> map, DynamicObject originalBill) {
        if (originalBill != null) {
            // 开票组织编码 orgid的number
            DynamicObject orgObject = originalBill.getDynamicObject("orgid");
            // The org code key is added only when orgid is set, so it is absent rather than null
            // otherwise.
            if (orgObject != null) {
                map.put("invoiceOrgCode", orgObject.getString("number"));
            }
            // 价税合计总金额
            map.put("totalAmount", originalBill.getBigDecimal("totalamount").setScale(2, RoundingMode.HALF_UP));
            // 总行数 itemcount
            map.put("totalRows", originalBill.getString("itemcount"));
            // 币种 currency，为空时默认CNY
            String currency = originalBill.getString("currency");
            // A blank currency falls back to CNY, and the same value fills both billCurrency and
            // invoiceCurrency.
            if (StringUtils.isBlank(currency)) {
                currency = "CNY";
            }
            map.put("billCurrency", currency);
            map.put("invoiceCurrency", currency);
            // 订单状态 validstate
            map.put("billStatus", originalBill.getString("validstate"));
            // 已开票金额 mainissuedamount + mainissuedtax
            map.put("issueFinishAmount", originalBill.getBigDecimal("mainissuedamount").add(originalBill.getBigDecimal("mainissuedtax")).setScale(2, RoundingMode.HALF_UP));
            // 未开票金额 surplusamount + surplustax
            map.put("notIssueAmount", originalBill.getBigDecimal("surplusamount").add(originalBill.getBigDecimal("surplustax")).setScale(2, RoundingMode.HALF_UP));
            // 合并状态 mergelable
            map.put("billMergeStatus", originalBill.getString("mergelable"));
            // 开票日期起始 invIssueDateBegin 开票日期结束 invIssueDateEnd
            map.put("invIssueDateBegin", null);
            // Both date bounds are always put as null and are never filled in here.
            map.put("invIssueDateEnd", null);
            // 不支持参数
            // 开票结果入口连接 openInvoiceResultEntryLink
            // 开票工作台入口连接 openInvoiceWorkStageEntryLink
            map.put("openInvoiceResultEntryLink", null);
            // Both link keys are always null in this response.
            map.put("openInvoiceWorkStageEntryLink", null);
        }
    }

    /**
     * Matches on billno equal to the key; a null result is skipped by dealPutOriginalBillMethod.
     */
    private DynamicObject getOriginalBillMethod(String billNo) {
        QFilter qFilter = new QFilter("billno", "=", billNo);
        return BusinessDataServiceHelper.loadSingle("sim_original_bill", qFilter.toArray());
    }


    /**
     * isEmpty is used here, so a whitespace-only batch number passes this check.
     */
    private VerifyResult checkFindOrderOpen(FindOrderOpenNewVo vo) {
        if (StringUtils.isEmpty(vo.getBatchNo())) {
            return VerifyResult.error(ApiErrCodeEnum.FIND_BATCH_NO.getCode(), ApiErrCodeEnum.FIND_BATCH_NO.getMsg());
        }
        return VerifyResult.succeed();
    }

}
