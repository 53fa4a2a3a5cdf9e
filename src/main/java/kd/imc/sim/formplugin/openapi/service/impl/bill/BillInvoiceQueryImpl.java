/*
 * Answers an open-API query for invoices by seller taxpayer ID and a comma-separated list of bill
 * numbers. The request JSON is parsed into a FindOrderOpenVo and validated, which also upper-cases
 * the taxpayer ID in place. The count of numbers is then limited, and the whole vo is handed to
 * InvoiceQueryUtil. Each resulting bill number becomes a map of billNo and its invoice list, and
 * the list of maps is returned as JSON. No original bill is loaded, unlike the batch query.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.openapi.FindOrderOpenVo;
import kd.imc.bdm.common.openapi.OrderDetailVo;
import kd.imc.bdm.common.util.InvoiceQueryUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.check.BaseCheckService;
import kd.imc.sim.formplugin.openapi.check.VerifyResult;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票查询（订单编号)
 */

public class BillInvoiceQueryImpl implements OpenApiService {

    private static Log logger = LogFactory.getLog(BillInvoiceQueryImpl.class);


    @Override

    public ApiResult processer(RequestVo requestVo) {
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "BillInvoiceQueryImpl_0", "imc-sim-webapi"));
        }
        FindOrderOpenVo vo = JSON.parseObject(requestVo.getData(), FindOrderOpenVo.class);
        if (vo == null) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "BillInvoiceQueryImpl_0", "imc-sim-webapi"));
        }
        // This must run before the split below because it guarantees serialNo is non-empty, and it
        // normalizes the taxpayer ID before the query.
        VerifyResult res = checkFindOrderOpen(vo);
        if (!res.isSucceed()) {
            return ResponseVo.fail(res.getCode(), res.getDesc());
        }
        // The count is the number of comma-separated pieces, e.g. "A,B,C" gives 3; split drops
        // trailing empty strings, so "A,B," also gives 3.
        int nosLen = vo.getSerialNo().split(",").length;
        // A true result from checkLength rejects the request, and the message states 50 as the
        // maximum alongside the actual count.
        if (BaseCheckService.checkLength(nosLen)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("数据传入超过最大处理数（%1$s），当前传入数%2$s。", "BillInvoiceQueryImpl_1", "imc-sim-webapi"), 50, nosLen));

        }
        Map<String, List<OrderDetailVo>> result = InvoiceQueryUtil.queryInvoiceDataByBillNosForApi(vo);
        if (CollectionUtils.isEmpty(result)) {
            // The error message echoes the whole serialNo string, not a single number.
            return ResponseVo.fail(ApiErrCodeEnum.FIND_ORDER_NOORG.getCode(), String.format(ResManager.loadKDString("单据编号“%s”查询结果为空。", "BillInvoiceQueryImpl_2", "imc-sim-webapi"), vo.getSerialNo()));
        }
        List<Object> invoice = new ArrayList<>(result.size());
        for (Map.Entry<String, List<OrderDetailVo>> entry : result.entrySet()) {
            Map<String, Object> map = new HashMap<>(2);
            map.put("billNo", entry.getKey());//订单编号
            map.put("invoiceList", entry.getValue());//关联发票列表
            invoice.add(map);
        }
        logger.info("BillInvoiceQueryImpl response {}", JSON.toJSONString(invoice));
        // Serialized with default settings, unlike the batch query's plain BigDecimal output.
        return ResponseVo.success(JSON.toJSONString(invoice));
    }

    /**
     * Checks run in order: the taxpayer ID must be present and must pass RegexUtil.isNsrsbh before
     * the serial number is checked; the method mutates the vo.
     */
    private VerifyResult checkFindOrderOpen(FindOrderOpenVo vo) {
        if (StringUtils.isBlank(vo.getSellerTaxpayerId())) {
            return VerifyResult.error(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(), ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getMsg());
        }
        if (!RegexUtil.isNsrsbh(vo.getSellerTaxpayerId())) {
            return VerifyResult.error(ApiErrCodeEnum.FIND_ORDER_TAXNO.getCode(), ApiErrCodeEnum.FIND_ORDER_TAXNO.getMsg());
        }
        // Upper-casing happens after the regex check, so the regex sees the ID in its original
        // case.
        vo.setSellerTaxpayerId(vo.getSellerTaxpayerId().toUpperCase());
        if (StringUtils.isEmpty(vo.getSerialNo())) {
            return VerifyResult.error(ApiErrCodeEnum.FIND_ORDER_NO.getCode(), ApiErrCodeEnum.FIND_ORDER_NO.getMsg());
        }
        return VerifyResult.succeed();
    }


}
