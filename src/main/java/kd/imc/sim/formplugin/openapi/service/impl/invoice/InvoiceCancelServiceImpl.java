/*
 * Voids an invoice through the open API. processer parses the JSON body into InvoiceCancelVo and
 * checks its fields in a fixed order, returning the first failure with its own error code. It then
 * loads the invoice by code and number and refuses if the device recorded on it is disabled.
 * Otherwise it calls InvoiceCancelHelper.cancelInvoice, reloads the invoice and returns its void
 * status fields as JSON.
 */
package kd.imc.sim.formplugin.openapi.service.impl.invoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.InvoiceCancelHelper;
import kd.imc.sim.common.vo.openapi.InvoiceCancelVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * 作废发票接口实现
 */
public class InvoiceCancelServiceImpl implements OpenApiService {
    private static final Log LOG = LogFactory.getLog(InvoiceCancelServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        InvoiceCancelVo cancelVo;
        try {
            // A parse failure is logged and returned as the generic error with a localized
            // "invalid data" message.
            cancelVo = JSON.parseObject(requestVo.getData(), InvoiceCancelVo.class);
        } catch (Exception e) {
            LOG.error("传入参数不合法", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入作废业务数据不合法", "InvoiceCancelServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }

        // An empty body parses to null and gets the same message. After that, each field check in
        // the else-if chain returns on its first failure, so only one problem is reported per
        // call.
        if (null == cancelVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入作废业务数据不合法", "InvoiceCancelServiceImpl_0", "imc-sim-webapi", new Object[0]));
        } else if (StringUtils.isEmpty(cancelVo.getInvoiceCode())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(), ResManager.loadKDString("发票代码未传入值", "InvoiceCancelServiceImpl_1", "imc-sim-webapi", new Object[0]));
        } else if (StringUtils.isEmpty(cancelVo.getInvoiceNumber())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICENUMBER.getCode(), ResManager.loadKDString("发票号码未传入值", "InvoiceCancelServiceImpl_2", "imc-sim-webapi", new Object[0]));
        } else if (StringUtils.isEmpty(cancelVo.getCanceler())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), ResManager.loadKDString("发票作废人未传入值", "InvoiceCancelServiceImpl_3", "imc-sim-webapi", new Object[0]));
        } else if (!GBKUtils.checkValidGbk(cancelVo.getCanceler())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废人[%s]包含非GBK编码字符", "InvoiceCancelServiceImpl_4", "imc-sim-webapi", new Object[0]), cancelVo.getCanceler()));
        } else if (GBKUtils.getGBKLength(cancelVo.getCanceler()) > 10) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废人[%s]超过最大字符长度10字节", "InvoiceCancelServiceImpl_5", "imc-sim-webapi", new Object[0]), cancelVo.getCanceler()));
        } else if (!GBKUtils.checkValidGbk(cancelVo.getAbolishReason())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废原因[%s]包含非GBK编码字符", "InvoiceCancelServiceImpl_6", "imc-sim-webapi", new Object[0]), cancelVo.getAbolishReason()));
        } else if (GBKUtils.getGBKLength(cancelVo.getAbolishReason()) > 40) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废原因[%s]超过最大字符长度20字符", "InvoiceCancelServiceImpl_7", "imc-sim-webapi", new Object[0]), cancelVo.getAbolishReason()));
        } else {
            // The lookup uses only the invoice code and number, and the entity is loaded with
            // every property listed for sim_vatinvoice, since the whole object is handed to
            // cancelInvoice.
            QFilter filter = (new QFilter("invoicecode", "=", cancelVo.getInvoiceCode())).and("invoiceno", "=", cancelVo.getInvoiceNumber());
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), new QFilter[]{filter});
            if (null == invoice) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(), String.format(ResManager.loadKDString("无此发票信息：代码“%1$s”,号码“%2$s”。", "InvoiceCancelServiceImpl_8", "imc-sim-webapi", new Object[0]), cancelVo.getInvoiceCode(), cancelVo.getInvoiceNumber()));
            } else if (EquipmentHelper.isDisableJQBH(invoice.getString("salertaxno"), invoice.getString("jqbh"))) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_DEV_DISABLE.getCode(), String.format(ResManager.loadKDString("发票（代码“%1$s”,号码“%2$s”）对应的设备已禁用。", "InvoiceCancelServiceImpl_9", "imc-sim-webapi", new Object[0]), cancelVo.getInvoiceCode(), cancelVo.getInvoiceNumber()));
            } else {
                try {
                    // A MsgException from the cancel is returned with its own code and message.
                    // Any other exception is not caught here and leaves processer.
                    InvoiceCancelHelper.cancelInvoice(invoice, cancelVo.getCanceler(), cancelVo.getAbolishReason());
                } catch (MsgException e) {
                    return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
                }

                // Reloading by primary key makes the returned status, invalid date and invalider
                // the values read back after cancelInvoice has run.
                invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
                // The response carries invoiceStatus, invalidDate, invalidEr, invoiceCode,
                // invoiceNo and billNo, taken from the reloaded entity.
                JSONObject returnData = new JSONObject();
                returnData.put("invoiceStatus", invoice.get("invoicestatus"));
                returnData.put("invalidDate", invoice.get("invaliddate"));
                returnData.put("invalidEr", invoice.get("invalider"));
                returnData.put("invoiceCode", invoice.get("invoicecode"));
                returnData.put("invoiceNo", invoice.get("invoiceno"));
                returnData.put("billNo", invoice.get("billno"));
                return ResponseVo.success(returnData.toJSONString());
            }
        }
    }
}
