/*
 * Sums bill-center amounts for a list of bill numbers and returns the total plus the two
 * invoice-type subtotals. processer reads the "billNos" array and loads the matching records with
 * an "in" filter on billno. BillCenterInvoiceCommonService.dealGruopItemAmountMethod then fills an
 * error map and an amount map that it keys by "totalAmount" and by invoice type code. Any recorded
 * error ends the request, and the reply object is built only from the amount map.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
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
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * 统计账单中心数据的总金额及数电普票、数电专票金额。
 */
public class BillCheckServiceImpl implements OpenApiService {

    private static final Log LOG = LogFactory.getLog(BillCheckServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // A null request or blank data is rejected before parsing.
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据传入为空", "BillCreateServiceImpl_0", "imc-sim-webapi", new Object[]{}));
        }

        final JSONObject paramObject = JSONObject.parseObject(requestVo.getData());
        LOG.info("统计开普票与专票的处理请求参数:{}",paramObject);

        // A missing "billNos" key and an empty array give the same failure.
        final JSONArray billNos = paramObject.getJSONArray("billNos");
        if (billNos == null || billNos.isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                            ResManager.loadKDString("数据传入为空", "BillCreateServiceImpl_0", "imc-sim-webapi", new Object[]{}));
        }
        List<String> billList = new ArrayList<>(billNos.size());
        // getString turns each element into text, so numeric bill numbers are also accepted.
        for (int i = 0; i < billNos.size(); i++) {
            billList.add(billNos.getString(i));
        }

        // 获取账单中心数据
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();

        QFilter qFilter = new QFilter("billno", "in", billList);
        DynamicObject[] dynamicObjects = billCenterInvoiceCommonService.getBillCenterData(qFilter);
        // No matching records means nothing to sum, so the request fails before the service is
        // asked to group amounts.
        if (dynamicObjects.length < 1) {
            String errorMsg = ResManager.loadKDString("未匹配到相关的账单中心数据。", "BillCreateServiceImpl_2", "imc-sim-webapi", new Object[]{});
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        }

        Map<String, String> errorMsgMap = new HashMap<>(16);  // 存储错误信息
        Map<String, BigDecimal> groupAmountMap = new HashMap<>(16);  // 存储单据中心的分类数据
        // 数据校验
        billCenterInvoiceCommonService.dealGruopItemAmountMethod(dynamicObjects, errorMsgMap, groupAmountMap);

        // The service may put several entries in errorMsgMap, but only the "errorMsg" entry is
        // returned.
        if (!errorMsgMap.isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsgMap.get("errorMsg"));
        }

        JSONObject returnObject = new JSONObject();
        returnObject.put("totalAmount", groupAmountMap.get("totalAmount"));
        // A subtotal missing from the map becomes zero; for example, bills with only special-type
        // items give normalInvoiceAmount 0. totalAmount gets no such default.
        BigDecimal normalInvoiceAmount = groupAmountMap.containsKey(InvoiceType.ALL_E_NORMAL.getTypeCode()) ?  groupAmountMap.get(InvoiceType.ALL_E_NORMAL.getTypeCode()) : BigDecimal.ZERO;
        returnObject.put("normalInvoiceAmount", normalInvoiceAmount);
        BigDecimal specialInvoiceAmount = groupAmountMap.containsKey(InvoiceType.ALL_E_SPECIAL.getTypeCode()) ? groupAmountMap.get(InvoiceType.ALL_E_SPECIAL.getTypeCode()) : BigDecimal.ZERO;
        returnObject.put("specialInvoiceAmount",specialInvoiceAmount );


        // The serialised string is only logged; the reply carries returnObject itself.
        String resultData = returnObject.toJSONString();
        LOG.info("BillCheckServiceImpl, resultData:{}", resultData);

        return ResponseVo.success(ResManager.loadKDString("成功", "BillCreateServiceImpl_16", "imc-sim-webapi", new Object[]{}), returnObject);
    }

}
