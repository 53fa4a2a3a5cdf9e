/*
 * Serves an open-API request to issue a red (reversing) invoice against an existing vehicle
 * invoice. processer loads the original, stops early for voided and already-reversed invoices, and
 * then picks a path. A paper vehicle invoice that is requested as paper goes to the device-based
 * path in redPaperVehicleInvoice. Every other case goes to redAllEVehicleInvoice. That method
 * finds or applies for a red confirmation bill, saves a pending invoice built from the bill, and
 * queues it for issuing. Exceptions from any step, including the MsgException thrown while
 * applying, become an error result through handlerException.
 */
package kd.imc.sim.formplugin.openapi.service.impl.vehicle;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.impl.AbstractVehicleInvoiceServiceImpl;
import kd.imc.sim.formplugin.openapi.service.impl.alle.service.ApiRedService;
import kd.imc.sim.formplugin.openapi.service.impl.redconfirm.RedConfirmBillApplyServiceImpl;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.vehicle.control.VehicleInvoiceBatchRedController;

public class VehicleInvoiceRedServiceImpl extends AbstractVehicleInvoiceServiceImpl {

    @Override
    public ApiResult processer(RequestVo requestVo) {

        try {
            // The inherited checkVehicleInvoice resolves the original invoice named by the
            // request, and anything it throws is handled by the catch below.
            DynamicObject vehicle = checkVehicleInvoice(requestVo);
            //已作废不能红冲发票
            String invoiceStatus = vehicle.getString("invoicestatus");
            // This case goes through ResponseVo.success with null data, so a caller must read the
            // message to tell it apart from a real reversal.
            if ("2".equals(invoiceStatus)) {
                return ResponseVo.success(ResManager.loadKDString("该发票已作废，不能红冲。",
                        "VehicleInvoiceRedServiceImpl_0", "imc-sim-webapi"), null);
            }
            //已红冲幂等处理
            if ("3".equals(invoiceStatus)) {
                // The original's own originalinvoicecode and originalinvoiceno fields are used as
                // the code and number of the red invoice to look up.
                String invoiceCode = vehicle.getString("originalinvoicecode");
                String invoiceNo = vehicle.getString("originalinvoiceno");
                DynamicObject redInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles"), InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
                // Returning the stored red invoice makes a repeated request idempotent; if no red
                // invoice is found, processing falls through and a new reversal is attempted.
                if (null != redInvoice) {
                    return ResponseVo.success(ResManager.loadKDString("红冲成功。",
                            "VehicleInvoiceRedServiceImpl_1", "imc-sim-webapi"), SerializationUtils.toJsonString(VehicleInvoiceQueryServiceImpl.vehicleInvoiceObj2Bean(redInvoice)));
                }
            }

            // A type in the request overrides the stored one. A request that names a different
            // type for a paper original therefore skips the paper branch and takes the
            // all-electronic path.
            String invoiceType = JSONObject.parseObject((requestVo.getData())).getString("invoiceType");

            if (StringUtils.isEmpty(invoiceType)) {
                invoiceType = vehicle.getString("invoicetype");
            }

            //纸质机动车发票开票走原有链路
            if (InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(vehicle.getString("invoicetype")) && InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType)) { // 纸票机动车发票原有的红冲
                return redPaperVehicleInvoice(vehicle);
            }
            // 机动车全电红冲做全电单据的在线红冲逻辑
            String infoCode = JSONObject.parseObject((requestVo.getData())).getString("infoCode");
            String redReason = JSONObject.parseObject((requestVo.getData())).getString("redReason");
            String account = JSONObject.parseObject((requestVo.getData())).getString("account");
            return redAllEVehicleInvoice(vehicle, infoCode, redReason, account);


        } catch (Exception e) {
            return handlerException(e);
        }
    }

    /**
     * Rejects a reversal from a disabled device, keyed by the seller tax number and jqbh.
     * Otherwise it calls the issuing service, and handleRespData turns the response into the red
     * invoice while adding any problems to errorMsg.
     */
    private ApiResult redPaperVehicleInvoice(DynamicObject vehicle) {

        String jqbh = vehicle.getString("jqbh");
        String sellerTaxNo = vehicle.getString("salertaxno");
        if (EquipmentHelper.isDisableJQBH(sellerTaxNo, jqbh)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    String.format(ResManager.loadKDString("设备号“%s”已禁用，不能红冲。",
                            "VehicleInvoiceRedServiceImpl_2", "imc-sim-webapi"), jqbh));

        }

        JSONObject response = IssueInvoiceService.doRedVehicleInvoice(vehicle);

        List<String> errorMsg = new ArrayList<>();
        DynamicObject redInvoice = VehicleInvoiceBatchRedController.handleRespData(errorMsg, vehicle, response);
        if (!CollectionUtils.isEmpty(errorMsg)) {
            // Only the first collected error is reported, even if handleRespData recorded several.
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg.get(0));
        }
        return ResponseVo.success(ResManager.loadKDString("红冲成功。",
                "VehicleInvoiceRedServiceImpl_1", "imc-sim-webapi"), SerializationUtils.toJsonString(VehicleInvoiceQueryServiceImpl.vehicleInvoiceObj2Bean(redInvoice)));
    }

    /**
     * Resolves a red confirmation bill for the original invoice and, when its status allows quick
     * red issuance, queues a pending invoice built from it.
     */
    private ApiResult redAllEVehicleInvoice(DynamicObject vehicle, String infoCode, String redReason, String account) {
        // The lookup is always limited to the original's organisation. It matches by bill number
        // when infoCode is given, and otherwise by the original's invoice code and number.
        QFilter qFilter = new QFilter("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(vehicle.get("orgid")));
        if (!StringUtils.isEmpty(infoCode)) {
            qFilter.and("number", "=", infoCode);
        } else {
            qFilter.and("originalinvoicecode", "=", vehicle.getString("invoicecode"));
            qFilter.and("originalinvoiceno", "=", vehicle.getString("invoiceno"));
        }
        // Bills whose status is in validConfirmStatus are excluded, so such a bill never matches
        // and the code goes on to apply for a new one.
        qFilter.and("confirmstatus", "not in", RedConfirmStatusEnum.validConfirmStatus.toArray());
        DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill"), qFilter.toArray());
        if (null == redConfirm) {
            if (StringUtils.isEmpty(redReason)) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        String.format(ResManager.loadKDString("红冲原因不能为空。",
                                "VehicleInvoiceRedServiceImpl_6", "imc-sim-webapi")));
            }
            // A new application is made only when no bill matched and a reason was supplied.
            redConfirm = applyVehilceRedconfirm(vehicle, redReason, account);
        }
        // applyVehilceRedconfirm returns null when the bill it created cannot be reloaded by its
        // number.
        if (null == redConfirm) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    String.format(ResManager.loadKDString("红字确认单生成失败。",
                            "VehicleInvoiceRedServiceImpl_7", "imc-sim-webapi")));
        }
        String confirmStatus = redConfirm.getString("confirmstatus");
        // An empty status means the bill exists but has not been entered yet.
        if (StringUtils.isEmpty(confirmStatus)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    String.format(ResManager.loadKDString("红字确认单未录入，请先录入红字确认单。",
                            "VehicleInvoiceRedServiceImpl_5", "imc-sim-webapi")));
        }
        // Any status that isQuickRedByNumber rejects is answered with a failure built from the
        // bill by ApiRedService.createReturnFail.
        if (!RedConfirmStatusEnum.isQuickRedByNumber(confirmStatus)) {
            return ApiRedService.createReturnFail(redConfirm);
        }
        DynamicObject waitInvoice = RedConfirmBillHelper.createWaitInvoice(redConfirm);
        // The pending invoice is saved before it is queued, so the message refers to a stored
        // record. The response returns this pending invoice, not an issued one.
        ImcSaveServiceHelper.save(waitInvoice);
        IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{waitInvoice});
        return ResponseVo.success(ResManager.loadKDString("红冲成功。",
                "VehicleInvoiceRedServiceImpl_1", "imc-sim-webapi"), SerializationUtils.toJsonString(VehicleInvoiceQueryServiceImpl.vehicleInvoiceObj2Bean(waitInvoice)));

    }

    /**
     * Maps the original type to its all-electronic red type: a vehicle invoice maps to
     * ALL_E_VEHICLE_NORMAL_ELE and a used-car invoice to ALL_E_PAPER_USED_CAR_ELE. If both checks
     * match, used car wins, and if neither matches, an empty type is sent. Each call uses a fresh
     * random UUID.
     */
    private DynamicObject applyVehilceRedconfirm(DynamicObject vehicle, String redReason, String account) {
        String oriInvoiceType = vehicle.getString("invoicetype");
        String invoiceType = "";
        if (InvoiceUtils.isVehicleInvoice(oriInvoiceType)) {
            invoiceType = InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode();
        }
        if (InvoiceUtils.isUsedCarInvoice(oriInvoiceType)) {
            invoiceType = InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode();
        }
        ApiResult apiResult = new RedConfirmBillApplyServiceImpl().alleVehicleInvoiceRed(invoiceType, redReason, vehicle.getString("invoicecode"),
                vehicle.getString("invoiceno"), UUID.randomUUID(), account);
        if (!apiResult.getSuccess()) {
            // A failed application is thrown rather than returned, so it ends the request through
            // processer's catch.
            throw new MsgException(apiResult.getErrorCode(), apiResult.getMessage());
        }
        String infoCode = JSONObject.parseObject(apiResult.getData().toString()).getString("number");

        String confirmStatus = JSONObject.parseObject(apiResult.getData().toString()).getString("confirmStatus");

        // A bill that comes back in BUYER_CONFIRM status is rejected with REDCONFIRM_ERROR_STATUS
        // instead of being reloaded.
        if (RedConfirmStatusEnum.BUYER_CONFIRM.getBillCode().equals(confirmStatus)) {
            throw new MsgException(ApiErrCodeEnum.REDCONFIRM_ERROR_STATUS.getCode(),
                    String.format(ApiErrCodeEnum.REDCONFIRM_ERROR_STATUS.getMsg(), RedConfirmStatusEnum.getBillCodeByDesc(confirmStatus)));
        }

        // The new bill is reloaded by organisation and returned number so that the caller gets the
        // stored entity with all its properties.
        QFilter qFilter = new QFilter("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(vehicle.get("orgid")));
        qFilter.and("number", "=", infoCode);

        DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill"), qFilter.toArray());

        return redConfirm;
    }

}
