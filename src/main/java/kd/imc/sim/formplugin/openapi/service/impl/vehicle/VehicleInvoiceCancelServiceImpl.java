/*
 * Handles an open-API request to void a motor-vehicle invoice. The request data is parsed and
 * checked into an InvoiceCancelVo, and the matching sim_vatinvoice_vehicles record is loaded by
 * code, number and seller tax ID. The record's status and issue month then decide whether voiding
 * may go ahead. Invoices whose type counts as all-electronic are voided through the electronic
 * platform after an account is checked or defaulted and a login check passes; other invoices go
 * through InvoiceCancelHelper with the org's default terminal. On every path the record is
 * reloaded and its voiding fields are returned; failures in the private checks are thrown as
 * MsgException and turned into a response by handlerException.
 */
package kd.imc.sim.formplugin.openapi.service.impl.vehicle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.helper.InvoiceCancelHelper;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.vo.openapi.InvoiceCancelVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.impl.AbstractVehicleInvoiceServiceImpl;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc: 机动车发票作废api
 */
public class VehicleInvoiceCancelServiceImpl extends AbstractVehicleInvoiceServiceImpl {

    /**
     * Rule breaches found in this method are returned directly as failure responses, while the
     * private checks throw. Every exception, including a failed platform call, is caught once at
     * the bottom. An invoice already in status 2 skips all voiding work and just gets the
     * current-state result, so a repeated request is answered with success.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {

        try {
            InvoiceCancelVo invoiceCancelVo = checkInvoiceCancleParam(requestVo);

            DynamicObject vehicleInvoice = getVehicleInvoice(invoiceCancelVo);

            // This is true only for status 2. Any other case except status 0 issued in the current
            // month throws, so reaching the false branch means the invoice may be voided.
            boolean isCanceled = checkVehicleInvocie(vehicleInvoice);

            if (!isCanceled) {

                String jqbh = vehicleInvoice.getString("jqbh");
                String sellerTaxNo = vehicleInvoice.getString("salertaxno");

                // 是否校验设备号禁用
                boolean allEVehicleInv = InvoiceUtils.isAllEVehicleInv(vehicleInvoice.getString("invoicetype"));
                // The disabled-device check applies only to invoices that are not all-electronic,
                // since those carry a jqbh device number; all-electronic invoices skip it.
                if (!allEVehicleInv && EquipmentHelper.isDisableJQBH(sellerTaxNo, jqbh)) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("设备号“%s”已禁用，不能作废。", "VehicleInvoiceCancelServiceImpl_0", "imc-sim-webapi", new Object[0]), jqbh));
                }

                // hxbzdh is used only on the non-all-electronic path below, but it is fetched on
                // both paths.
                SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(vehicleInvoice.get("orgid")));
                String hxbzdh = saleInfo.getDefaultTerminal();
                String canceler = invoiceCancelVo.getCanceler();
                String abolishReason = invoiceCancelVo.getAbolishReason();
                HashSet<String> elePaperValidReasons = new HashSet<>();
                // Only these four reasons are accepted on the all-electronic path. The other path
                // passes abolishReason on without this membership check.
                Collections.addAll(elePaperValidReasons, "开票有误", "服务终止", "销货退回", "其他");
                if (allEVehicleInv) {
                    // 校验作废原因
                    if (elePaperValidReasons.contains(abolishReason)) {
                        // 获取账号
                        String account = invoiceCancelVo.getAccount();
                        // A supplied account must pass checkIssueAccount for the seller tax ID. A
                        // blank account is replaced by the default one, and having neither fails
                        // the request.
                        if (StringUtils.isNotBlank(account)) {
                            String taxNo = invoiceCancelVo.getSellerTaxpayerId();
                            String msg = AllEleAuthHelper.checkIssueAccount(taxNo, account);
                            if (StringUtils.isNotBlank(msg)) {
                                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
                            }
                        } else {
                            // 默认账号
                            account = AllEleAuthHelper.getEleAccount(invoiceCancelVo.getSellerTaxpayerId(), true);
                            if (StringUtils.isEmpty(account)) {
                                return ResponseVo.fail(ApiErrCodeEnum.ALLE_NO_DEFAULT_ACCOUNT.getCode(), ApiErrCodeEnum.ALLE_NO_DEFAULT_ACCOUNT.getMsg());
                            }
                        }
                        // 登录验证
                        ApiResult result = ApiAllEHelper.alleLoginCheck(invoiceCancelVo.getSellerTaxpayerId(), account);
                        // A non-null result means the login check failed and is returned
                        // unchanged; null lets voiding continue.
                        if (result != null) {
                            return result;
                        }

                        // 调用电子发票平台作废
                        MsgResponse msgResponse = AllEleServiceHelper.elePaperInvoiceAbolish(vehicleInvoice, abolishReason);
                        // Throwing here sends the platform's message through handlerException and
                        // skips the local status update below, so the record is not marked voided
                        // when the platform refuses.
                        if (!ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
                            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), msgResponse.getErrorMsg());
                        }
                        // 更新作废状态
                        InvoiceCancelHelper.updateInvoiceAbolishStatus(vehicleInvoice, canceler, abolishReason, "sim_vatinvoice_vehicles");
                    } else {
                        return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_REASON_ERROR);
                    }
                } else {
                    //作废发票
                    InvoiceCancelHelper.cancelVehicleInvoice(vehicleInvoice, hxbzdh, canceler, abolishReason);
                }
            }

            //查询返回结果
            return createVehicleInvoiceCancleResult(vehicleInvoice.getPkValue());

        } catch (Exception e) {
            return handlerException(e);
        }

    }

    /**
     * Reloads the record by primary key after voiding, so the returned status, void date and
     * voider reflect what was saved rather than the copy loaded before.
     */
    private ApiResult createVehicleInvoiceCancleResult(Object pkvalue) {
        DynamicObject vehicleInvoice = BusinessDataServiceHelper.loadSingle(pkvalue, "sim_vatinvoice_vehicles");
        JSONObject returnData = new JSONObject();
        returnData.put("invoiceStatus", vehicleInvoice.get("invoicestatus"));
        returnData.put("invalidDate", vehicleInvoice.get("invaliddate"));
        returnData.put("invalidEr", vehicleInvoice.get("invalider"));
        returnData.put("invoiceCode", vehicleInvoice.get("invoicecode"));
        returnData.put("invoiceNo", vehicleInvoice.get("invoiceno"));
        returnData.put("billNo", vehicleInvoice.get("billno"));
        return ResponseVo.success(ResManager.loadKDString("作废成功。", "VehicleInvoiceCancelServiceImpl_1", "imc-sim-webapi", new Object[0]), returnData.toJSONString());
    }


    private boolean checkVehicleInvocie(DynamicObject vehicleInvoice) {
        // Status 2 is reported as already voided. Status 0 is the only one allowed further, and it
        // must also have an issue time.
        if ("2".equals(vehicleInvoice.getString("invoicestatus"))) {
            return true;
        }
        if (!"0".equals(vehicleInvoice.getString("invoicestatus"))) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_ERROR_STATUS.getCode(), ResManager.loadKDString("发票状态不允许作废。", "VehicleInvoiceCancelServiceImpl_2", "imc-sim-webapi", new Object[0]));
        } else if (null == vehicleInvoice.get("issuetime")) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICEDATE.getCode(), ResManager.loadKDString("无法获取发票开具日期，请稍后重试!", "VehicleInvoiceCancelServiceImpl_3", "imc-sim-webapi", new Object[0]));
        } else {
            Date date = vehicleInvoice.getDate("issuetime");
            Date now = new Date();
            // Year and month are compared on the server's local clock. An invoice issued on the
            // last day of one month is refused from the first day of the next, even though only a
            // day has passed.
            if (now.getYear() == date.getYear() && now.getMonth() == date.getMonth()) {
                return false;
            } else {
                throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_INVOICE_EXPIRE.getCode(), ResManager.loadKDString("发票已跨月，不允许作废。", "VehicleInvoiceCancelServiceImpl_4", "imc-sim-webapi", new Object[0]));
            }
        }
    }

    private DynamicObject getVehicleInvoice(InvoiceCancelVo cancelVo) {
        QFilter qFilter = new QFilter("invoicecode", "=", cancelVo.getInvoiceCode())
                .and("invoiceno", "=", cancelVo.getInvoiceNumber())
                .and("salertaxno", "=", cancelVo.getSellerTaxpayerId());
        // All properties are loaded because the voiding helpers receive this object. loadSingle
        // returns null when no row matches all three fields, which becomes the not-found error.
        DynamicObject vehicle = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles"), qFilter.toArray());
        if (null == vehicle) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(), String.format(ResManager.loadKDString("无此发票信息[代码:%1$s,号码:%2$s]", "VehicleInvoiceCancelServiceImpl_5", "imc-sim-webapi", new Object[0]), cancelVo.getInvoiceCode(), cancelVo.getInvoiceNumber()));
        } else {
            return vehicle;
        }
    }

    private InvoiceCancelVo checkInvoiceCancleParam(RequestVo requestVo) {
        InvoiceCancelVo cancelVo;
        try {
            // A parse error and a null result, such as from empty data, both end in the same
            // error.
            cancelVo = JSON.parseObject(requestVo.getData(), InvoiceCancelVo.class);
        } catch (Exception e) {
            log.error("传入参数不合法", e);
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入作废业务数据不合法", "VehicleInvoiceCancelServiceImpl_6", "imc-sim-webapi", new Object[0]));
        }

        if (null == cancelVo) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入作废业务数据不合法", "VehicleInvoiceCancelServiceImpl_6", "imc-sim-webapi", new Object[0]));
        }
        // Seller tax ID, invoice code and number identify the invoice in getVehicleInvoice, so
        // each must be non-empty. The canceler is also required, while the reason is not checked
        // for emptiness here.
        if (StringUtils.isEmpty(cancelVo.getSellerTaxpayerId())) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_NO_TAXPAYERID.getCode(), ResManager.loadKDString("纳税人识别号未传入值", "VehicleInvoiceCancelServiceImpl_7", "imc-sim-webapi", new Object[0]));
        }
        if (StringUtils.isEmpty(cancelVo.getInvoiceCode())) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(), ResManager.loadKDString("发票代码未传入值", "VehicleInvoiceCancelServiceImpl_8", "imc-sim-webapi", new Object[0]));
        }
        if (StringUtils.isEmpty(cancelVo.getInvoiceNumber())) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICENUMBER.getCode(), ResManager.loadKDString("发票号码未传入值", "VehicleInvoiceCancelServiceImpl_9", "imc-sim-webapi", new Object[0]));
        }
        if (StringUtils.isEmpty(cancelVo.getCanceler())) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), ResManager.loadKDString("发票作废人未传入值", "VehicleInvoiceCancelServiceImpl_10", "imc-sim-webapi", new Object[0]));
        }

        if (!GBKUtils.checkValidGbk(cancelVo.getCanceler())) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废人[%s]包含非GBK编码字符", "VehicleInvoiceCancelServiceImpl_11", "imc-sim-webapi", new Object[0]), cancelVo.getCanceler()));
        }

        // Lengths are measured in GBK bytes. The canceler allows at most 10, so five double-byte
        // Chinese characters pass and six fail.
        if (GBKUtils.getGBKLength(cancelVo.getCanceler()) > 10) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废人[%s]超过最大字符长度10字节", "VehicleInvoiceCancelServiceImpl_12", "imc-sim-webapi", new Object[0]), cancelVo.getCanceler()));
        }

        if (!GBKUtils.checkValidGbk(cancelVo.getAbolishReason())) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废原因[%s]包含非GBK编码字符", "VehicleInvoiceCancelServiceImpl_13", "imc-sim-webapi", new Object[0]), cancelVo.getAbolishReason()));
        }

        // The reason allows at most 40 GBK bytes, for example 20 Chinese characters at two bytes
        // each.
        if (GBKUtils.getGBKLength(cancelVo.getAbolishReason()) > 40) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废原因[%s]超过最大字符长度20字符", "VehicleInvoiceCancelServiceImpl_14", "imc-sim-webapi", new Object[0]), cancelVo.getAbolishReason()));
        }

        return cancelVo;
    }

}
