/*
 * Answers an open-API request for the invoice stock held on a tax device. processer rejects blank
 * data, parses it into InvoiceStockQueryVo and hands it to checkParam. checkParam returns a
 * two-entry map whose "code" stays "0" only when the tax number, the optional terminal number and
 * the invoice types are well formed, and when both an enterprise record and a matching device
 * record exist. Only then does processer load the stock record by tax number and return its four
 * stock counts and its equipment type as a JSON string. The stock lookup filters on tax number
 * alone, so the device and invoice-type rules take effect only through validation.
 */
package kd.imc.sim.formplugin.openapi.service.impl.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.vo.openapi.InvoiceStockQueryVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询设备库存统计
 */
public class InvoiceStockQueryImpl implements OpenApiService {
    private static Log logger = LogFactory.getLog(InvoiceStockQueryImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        //1 参数合法性校验
        String data = requestVo.getData();
        if (StringUtils.isBlank(data)) {
            return ApiResult.fail(ResManager.loadKDString("请求参数不能为空",
                    "InvoiceStockQueryImpl_0", "imc-sim-webapi"), ApiErrCodeEnum.INV_STOCK_ILLEGAL_PARAM.getCode());
        }
        InvoiceStockQueryVo queryVo = JSON.parseObject(data, InvoiceStockQueryVo.class);
        // A failing check's own code and message become the failure response unchanged.
        Map<String, String> rMap = checkParam(queryVo);
        // "0" is the value checkParam seeds and keeps when every rule passes.
        if (!"0".equals(rMap.get("code"))) {
            return ApiResult.fail(rMap.get("msg"), rMap.get("code"));
        }
        //2 查询设备信息
        logger.info("InvoiceStockQuery: " + data);
        QFilter qFilter = new QFilter("taxno", "=", queryVo.getTaxNo());
        // Only the tax number selects the stock record; the device and terminal numbers from the
        // request play no part here.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_stock_manage",
                "einvoicestock,especialinvoicestock,invoicestock,specialinvoicestock,equipmenttype,taxno",
                qFilter.toArray());
        if (dynamicObject == null) {
            return ApiResult.fail(ResManager.loadKDString("设备库存信息为空。",
                    "InvoiceStockQueryImpl_1", "imc-sim-webapi"), ApiErrCodeEnum.INV_STOCK_ILLEGAL_PARAM.getCode());
        }
        //3 将设备属性和库存数量返回给前端
        JSONObject returnData = new JSONObject();
        // Stored fields map to response keys: invoicestock becomes normalPaperInvoiceStock,
        // specialinvoicestock becomes specialPaperInvoiceStock, einvoicestock becomes
        // normalEInvoiceStock, and especialinvoicestock becomes specialEInvoiceStock; values are
        // copied as stored.
        returnData.put("normalPaperInvoiceStock", dynamicObject.get("invoicestock"));
        returnData.put("specialPaperInvoiceStock", dynamicObject.get("specialinvoicestock"));
        returnData.put("normalEInvoiceStock", dynamicObject.get("einvoicestock"));
        returnData.put("specialEInvoiceStock", dynamicObject.get("especialinvoicestock"));
        returnData.put("equipmentType", dynamicObject.get("equipmenttype"));
        return ApiResult.success(JSON.toJSONString(returnData));
    }


    /**
     * 参数校验
     *
     * @param queryVo 参数
     * @return 是否通过校验
     */
    private static Map<String, String> checkParam(InvoiceStockQueryVo queryVo) {
        // Starts as success; each failing rule overwrites both entries and returns at once, so
        // only the first failure is reported, in this order: tax number, terminal length, invoice
        // types, enterprise, device.
        Map<String, String> rMap = new HashMap<>(2);
        rMap.put("code", "0");
        rMap.put("msg", ResManager.loadKDString("成功",
                "InvoiceStockQueryImpl_2", "imc-sim-webapi"));
        if (!RegexUtil.isNsrsbh(queryVo.getTaxNo())) {
            rMap.put("code", ApiErrCodeEnum.INV_STOCK_ILLEGAL_TAX_NO.getCode());
            rMap.put("msg", ApiErrCodeEnum.INV_STOCK_ILLEGAL_TAX_NO.getMsg());
            return rMap;
        }
        if (StringUtils.isNotBlank(queryVo.getTerminalNo())) {
            // The terminal number may be absent, but if present it has at most four characters:
            // "0001" passes and "00001" fails.
            if (queryVo.getTerminalNo().length() > 4) {
                rMap.put("code", ApiErrCodeEnum.INV_STOCK_ILLEGAL_TERMINALNO.getCode());
                rMap.put("msg", ApiErrCodeEnum.INV_STOCK_ILLEGAL_TERMINALNO.getMsg());
                return rMap;
            }
        }
        if (StringUtils.isNotBlank(queryVo.getInvoiceType())) {
            List<String> invTypeList = new ArrayList<>(4);
            invTypeList.add(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode());
            invTypeList.add(InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode());
            invTypeList.add(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode());
            invTypeList.add(InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode());
            // Each comma-separated item must equal one of the four codes exactly; items are not
            // trimmed, so a space after a comma or an empty item between two commas fails the
            // whole list.
            String[] invTypeArr = queryVo.getInvoiceType().split(",");
            boolean flag = true;
            for (String s : invTypeArr) {
                if (!invTypeList.contains(s)) {
                    flag = false;
                    break;
                }
            }
            if (!flag) {
                rMap.put("code", ApiErrCodeEnum.INV_STOCK_ILLEGAL_INVTYPE.getCode());
                rMap.put("msg", ApiErrCodeEnum.INV_STOCK_ILLEGAL_INVTYPE.getMsg());
                return rMap;
            }
        }
        // The enterprise is matched by its "number" field against the request's tax number, and
        // its primary key scopes the device check below.
        QFilter qFilter = new QFilter("number", "=", queryVo.getTaxNo());
        DynamicObject epObj = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                "id", qFilter.toArray());
        if (null == epObj) {
            rMap.put("code", ApiErrCodeEnum.INV_STOCK_NON_EPINFO.getCode());
            rMap.put("msg", ApiErrCodeEnum.INV_STOCK_NON_EPINFO.getMsg());
            return rMap;
        }
        // The device must be registered under that enterprise, so a device number that exists only
        // under another enterprise is rejected.
        QFilter deviceFilter = new QFilter("equipmentno", "=", queryVo.getDeviceNo()).and("epinfo", "=",
                epObj.getPkValue());
        boolean deviceExists = QueryServiceHelper.exists("bdm_tax_equipment",
                deviceFilter.toArray());
        if (!deviceExists) {
            rMap.put("code", ApiErrCodeEnum.INV_STOCK_NON_DEVICE.getCode());
            rMap.put("msg", ApiErrCodeEnum.INV_STOCK_NON_DEVICE.getMsg());
            return rMap;
        }
        return rMap;
    }

}
