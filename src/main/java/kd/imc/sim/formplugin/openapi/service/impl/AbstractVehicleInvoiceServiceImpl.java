/*
 * Gives vehicle invoice open API services a shared lookup of the target invoice and a shared way
 * to turn exceptions into failed API results. The lookup parses the request JSON into
 * VehicleInvoice. When a red confirmation bill number is given, it takes the code and number of
 * that bill's original invoice. It then loads the matching sim_vatinvoice_vehicles record. Each
 * failure throws MsgException with an API error code, and handlerException maps that exception, or
 * any other one, to a ResponseVo failure.
 */
package kd.imc.sim.formplugin.openapi.service.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.VehicleInvoice;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

public abstract class AbstractVehicleInvoiceServiceImpl implements OpenApiService {

    /**
     * Protected and static, so all subclasses write to this one logger.
     */
    protected static final Log log = LogFactory.getLog(AbstractVehicleInvoiceServiceImpl.class);

    /**
     * Returns the fully loaded vehicle invoice or throws MsgException; it never returns null.
     */
    protected DynamicObject checkVehicleInvoice(RequestVo requestVo){
        String data = requestVo.getData();
        if (StringUtils.isBlank(data)) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(),ResManager.loadKDString("单据数据未传入","AbstractVehicleInvoiceServiceImpl_0","imc-sim-webapi"));
        }
        // The guard skips building the formatted string when info logging is off.
        if (log.isInfoEnabled()) {
            log.info(String.format("业务系统[%s]调用接口[%s]传入参数[%s]", requestVo.getBusinessSystemCode(), requestVo.getInterfaceCode(), data));
        }
        VehicleInvoice vehicleInvoice = JSONObject.parseObject(data, VehicleInvoice.class);
        String invoiceCode = vehicleInvoice.getInvoiceCode();
        String invoiceNo = vehicleInvoice.getInvoiceNo();

        // Once an infoCode is given, the red confirmation bill decides which invoice is used, not
        // the request's own code and number.
        if (!StringUtils.isEmpty(vehicleInvoice.getInfoCode())) {
            QFilter queryFiler = new QFilter("number", "=", vehicleInvoice.getInfoCode());
            DynamicObject redConfirmDyr = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", String.join(",","originalinvoicecode","originalinvoiceno","originalinvoicetype"), queryFiler.toArray());
            if (null == redConfirmDyr) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),String.format(ResManager.loadKDString("未找到红字确认单%s，请先将红字确认单下载到发票云。","AbstractVehicleInvoiceServiceImpl_4","imc-sim-webapi"), vehicleInvoice.getInfoCode()));
            }
            //发票号码存在时，与红字确认单关联的发票号码不一致则提示异常
            if(StringUtils.isNotEmpty(invoiceNo) && !invoiceNo.equals(redConfirmDyr.getString("originalinvoiceno"))){
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),String.format(ResManager.loadKDString("红字确认单%1$s与蓝票号码%2$s不匹配","AbstractVehicleInvoiceServiceImpl_5","imc-sim-webapi"), vehicleInvoice.getInfoCode(),redConfirmDyr.getString("originalinvoiceno")));
            }
            // Overwrites the request values, so the request's invoiceCode is ignored from here on,
            // even when it differs.
            invoiceCode = redConfirmDyr.getString("originalinvoicecode");
            invoiceNo = redConfirmDyr.getString("originalinvoiceno");
        }

        // Checked after the override, so a number taken from the red confirmation bill also
        // satisfies this rule; a blank code alone is not rejected.
        if (StringUtils.isBlank(invoiceNo)) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(),ResManager.loadKDString("“发票代码”或“发票号码”未传入。","AbstractVehicleInvoiceServiceImpl_1","imc-sim-webapi"));
        }

        // Matches on both code and number.
        QFilter qFilter = new QFilter("invoicecode", "=", invoiceCode).and("invoiceno", "=", invoiceNo);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles"), qFilter.toArray());
        if(dynamicObject == null){
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(),ResManager.loadKDString("未查询到发票数据。","AbstractVehicleInvoiceServiceImpl_2","imc-sim-webapi"));
        }
        return dynamicObject;
    }

    /**
     * 统一异常处理
     * @param e exception
     * @return 失败结果
     */
    protected ApiResult handlerException(Exception e){
        // MsgException keeps its own code and message, for example ERROR from a mismatched red
        // confirmation bill.
        if(e instanceof MsgException){
            MsgException msgException = (MsgException) e;
            return ResponseVo.fail(msgException.getErrorCode(), msgException.getErrorMsg());
        }
        // Any other exception is logged and reported under the BILL_PUSH_NO_DATA code, with its
        // message wrapped in the localized template.
        log.info(String.format("组件异常返回测试数据TestData:%s", e.getMessage()));
        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(), String.format(ResManager.loadKDString("组件异常:%s","AbstractVehicleInvoiceServiceImpl_3","imc-sim-webapi"), e.getMessage()));
    }
}
