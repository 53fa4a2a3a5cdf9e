/*
 * Builds a print-page link for a motor-vehicle invoice. The invoice is looked up by number, plus
 * code when one is given, and its primary key is cached under a fresh uuid. The returned URL, on
 * the configured base address, carries that uuid and the current account ID, so the print page can
 * only map the link back to the invoice while the cache entry lives.
 */
package kd.imc.sim.formplugin.openapi.service.impl.vehicle;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.dto.VehicleInvoicePrintDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

public class VehicleInvoicePrintPageServiceImpl implements OpenApiService {

    private static Log LOGGER = LogFactory.getLog(VehicleInvoicePrintPageServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        String data = requestVo.getData();
        VehicleInvoicePrintDTO vehicleInvoice = JSONObject.parseObject(data, VehicleInvoicePrintDTO.class);
        if (vehicleInvoice == null || StringUtils.isBlank(vehicleInvoice.getInvoiceNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.VEHICLE_INVOICE_EMPTY_INVOICE.getCode(), ApiErrCodeEnum.VEHICLE_INVOICE_EMPTY_INVOICE.getMsg());
        }
        QFilter invoiceNoFilter = new QFilter("invoiceno", "=", vehicleInvoice.getInvoiceNo());
        // The code is optional; without it the filter matches on number alone, which can return
        // several invoices, and only the first is used.
        if (StringUtils.isNotBlank(vehicleInvoice.getInvoiceCode())) {
            invoiceNoFilter = new QFilter("invoicecode", "=", vehicleInvoice.getInvoiceCode()).and(invoiceNoFilter);
        }
        DynamicObject[] invoiceList = BusinessDataServiceHelper.load(
                "sim_vatinvoice_vehicles",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles", true),
                invoiceNoFilter.toArray());
        if (invoiceList.length == 0) {
            return ResponseVo.fail(ApiErrCodeEnum.VEHICLE_INVOICE_PRINT_NO_INVOICE);
        }
        String pkValue = String.valueOf(invoiceList[0].getPkValue());
        String uuid = UUID.randomUUID();
        // 缓存发票主键，供打印页按uuid读取
        CacheHelper.put(uuid, pkValue, 60 * 10);

        String systemBaseUrl = ImcConfigUtil.getValue("ImcSystemBaseUrl", "ImcSystemBaseUrl");
        // The base URL is checked only after the cache write, so a missing setting leaves an
        // unused cache entry until it expires.
        if (StringUtils.isBlank(systemBaseUrl)) {
            return ResponseVo.fail(ErrorType.FAIL.getCode(), ResManager.loadKDString("未配置机动车打印页baseUrl,请先联系管理员进行配置。", "VehicleInvoicePrintPageServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        // userId=Guest and the formId are fixed; only the uuid and the account ID change from call
        // to call.
        String url = systemBaseUrl + "/index.html?userId=Guest&formId=sim_vatinvoice_vehicles&vechiclePrint=" + uuid
                + "&accountId=" + RequestContext.get().getAccountId();

        JSONObject resultData = new JSONObject();
        resultData.put("url", url);

        return ResponseVo.success(resultData.toJSONString());
    }
}
