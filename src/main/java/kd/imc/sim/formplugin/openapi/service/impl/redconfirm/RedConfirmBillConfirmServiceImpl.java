/*
 * Open API endpoint that lets the buyer or seller named on a red confirmation bill confirm ("Y")
 * or refuse ("N") it. The payload is checked for a number, a qrlx of Y or N, an enteridentity of
 * "0" or "1" and a tax number, and the bill is then found through
 * RedConfirmBillRevokeServiceImpl.redConfirmBillQuery. The caller's tax number must match the
 * party opposite the one recorded by enteridentity, and the bill must be in status "02" or "03".
 * An issuing account is then resolved, except for the lqpt channel. The confirm or refuse helper
 * changes the bill in place, and the bill is saved only when its status moved to the expected
 * value; otherwise its failreason is returned.
 */
package kd.imc.sim.formplugin.openapi.service.impl.redconfirm;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.redconfirm.RedConfirmRevokeRequestDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillRefuseOp;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

/**
 * 红字确认单确认
 */
public class RedConfirmBillConfirmServiceImpl implements OpenApiService {
    private static final Log log = LogFactory.getLog(RedConfirmBillRevokeServiceImpl.class);
    @Override
    public ApiResult processer(RequestVo paramsVo) {
        // The guard skips building the formatted message when info logging is off. paramsVo itself
        // is used here without a null check.
        if(log.isInfoEnabled()){
            log.info(String.format("业务系统[%s]确认红字确认单传入参数[%s]", paramsVo.getBusinessSystemCode(), paramsVo.getData()));
        }
        RedConfirmRevokeRequestDTO invoiceDto = JSONObject.parseObject(paramsVo.getData(), RedConfirmRevokeRequestDTO.class);
        if (invoiceDto == null || StringUtils.isBlank(invoiceDto.getNumber())) {
            //参数为空异常
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_EMPTY_ERROR.getCode(),
                    ResManager.loadKDString("红字确认单号不能为空", "RedConfirmBillConfirmServiceImpl_0",
                            "imc-sim-webapi", new Object[0]));
        }

        // Only "N" or "Y", in either case, get through. For example "y" passes, while blank, "C"
        // or "X" are rejected with the same message.
        if (StringUtils.isBlank(invoiceDto.getQrlx())
                || StringUtils.equalsIgnoreCase(invoiceDto.getQrlx(), "C")
                || !(StringUtils.equalsIgnoreCase(invoiceDto.getQrlx(), "N")
                || StringUtils.equalsIgnoreCase(invoiceDto.getQrlx(), "Y"))) {
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_EMPTY_ERROR.getCode(),
                    ResManager.loadKDString("业务类型传入不合法", "RedConfirmBillConfirmServiceImpl_1",
                            "imc-sim-webapi", new Object[0]));
        }

        // Unlike qrlx, this comparison is exact and case-sensitive, and a null value fails it.
        if(!StringUtils.equals(invoiceDto.getEnteridentity(),"0") && !StringUtils.equals(invoiceDto.getEnteridentity(),"1") ){
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_ENTERIDENTITY_ERROR.getCode(),
                    ResManager.loadKDString("红字确认单录入方错误", "RedConfirmBillConfirmServiceImpl_2",
                            "imc-sim-webapi", new Object[0]));
        }
        if(StringUtils.isBlank(invoiceDto.getTaxNo())){
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),ResManager.loadKDString("税号传入不合法", "RedConfirmBillConfirmServiceImpl_3",
                    "imc-sim-webapi", new Object[0]));
        }
        DynamicObject redConfirmBill = RedConfirmBillRevokeServiceImpl.redConfirmBillQuery(invoiceDto);
        //未找到红字确认单
        if(redConfirmBill==null){
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_EMPTY_ERROR.getCode(),
                    ResManager.loadKDString("未找到符合条件的红字确认单。", "RedConfirmBillConfirmServiceImpl_9", "imc-sim-webapi",
                            new Object[0]));
        }
        //传入税号与销方或者购方一致
        if (!StringUtils.equalsIgnoreCase(redConfirmBill.getString("salertaxno"),invoiceDto.getTaxNo())
                && !StringUtils.equalsIgnoreCase(redConfirmBill.getString("buyertaxno"),invoiceDto.getTaxNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.NOT_FIND_INV_BY_SELLER_TAX_NO.getCode(),
                    ResManager.loadKDString("税号与红字确认单不匹配，请检查。", "RedConfirmBillConfirmServiceImpl_4",
                            "imc-sim-webapi", new Object[0]));
        }

        // Passes only when the bill has enteridentity "0" and the caller is the buyer, or
        // enteridentity "1" and the caller is the seller, and the status is "02" or "03". Example:
        // enteridentity "1", status "02", caller equals buyertaxno, so neither party clause holds
        // and WAITING_CONFIRM is returned. Status "04" for any caller returns
        // STATUS_CANNOT_CONFIRM.
        if(!(((StringUtils.equals(redConfirmBill.getString("enteridentity"),"0") && StringUtils.equalsIgnoreCase(invoiceDto.getTaxNo(),redConfirmBill.getString("buyertaxno")))
                || (StringUtils.equals(redConfirmBill.getString("enteridentity"),"1") && StringUtils.equalsIgnoreCase(invoiceDto.getTaxNo(),redConfirmBill.getString("salertaxno") )))
                && (redConfirmBill.getString("confirmstatus").equals("02")
                || redConfirmBill.getString("confirmstatus").equals("03")))){
            //非对方录入的确认单或状态不允许确认
            if (redConfirmBill.getString("confirmstatus").equals("02")
                    || redConfirmBill.getString("confirmstatus").equals("03")){
                return ResponseVo.fail(ApiErrCodeEnum.RED_CONFIRM_BILL_WAITING_CONFIRM);
            }
            return ResponseVo.fail(ApiErrCodeEnum.RED_CONFIRM_BILL_STATUS_CANNOT_CONFIRM);
        }

        // The status is captured before the helpers run so that a change can be detected
        // afterwards.
        String confirmStatus = redConfirmBill.getString("confirmstatus");
        String account = "";
        // For lqpt-channel taxpayers the account stays an empty string. Otherwise a supplied
        // account must pass checkIssueAccount, where a non-blank message means failure, and a
        // blank account is replaced by the one getEleAccount returns.
        if (!EnterpriseHelper.isLqptChannel(invoiceDto.getTaxNo())) {
            account = invoiceDto.getAccount();
            String taxNo = invoiceDto.getTaxNo();
            if (StringUtils.isNotBlank(account)) {
                String msg = AllEleAuthHelper.checkIssueAccount(taxNo, account);
                if (StringUtils.isNotBlank(msg)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
                }
            } else {
                account = AllEleAuthHelper.getEleAccount(taxNo, true);
            }
        }
        if (StringUtils.equalsIgnoreCase(invoiceDto.getQrlx(),("Y"))) {

            //风控
            ApiResult riskControlResult = BillRiskControlService.riskControlSingleApi(
                    redConfirmBill,
                    "sim_red_confirm_bill",
                    RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_CONFIRM
            );
            if(riskControlResult != null){
                return riskControlResult;
            }

            RedConfirmBillHelper.redConfirmBillConfirmMethod(redConfirmBill, account);
            // The confirm helper updates redConfirmBill in place. Example: "02" becoming "04" is
            // saved and reported as success, while a bill still at "02" is not saved and its
            // failreason is returned.
            boolean needUpdate = !StringUtils.equals(redConfirmBill.getString("confirmstatus"), confirmStatus)
                    && StringUtils.equals(redConfirmBill.getString("confirmstatus"), "04");
            if(needUpdate){
                ImcSaveServiceHelper.save(redConfirmBill);
                return ResponseVo.success(ResManager.loadKDString("确认成功。", "RedConfirmBillConfirmServiceImpl_5",
                        "imc-sim-webapi", new Object[0]));
            } else {
                return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_REVOKE_FAIL.getCode(), redConfirmBill.getString("failreason"));
            }
        } else {
            RedConfirmBillRefuseOp.redConfirmBillRefuseMethod(redConfirmBill, account);
            // Refusal counts as done when the status moved to "05" or "06". Both failure branches
            // use the REVOKE_FAIL code with the bill's failreason.
            boolean needUpdate = !StringUtils.equals(redConfirmBill.getString("confirmstatus"), confirmStatus)
                    && (StringUtils.equals(redConfirmBill.getString("confirmstatus"), "05")
                    || StringUtils.equals(redConfirmBill.getString("confirmstatus"), "06"));
            if(needUpdate){
                ImcSaveServiceHelper.save(redConfirmBill);
                return ResponseVo.success(ResManager.loadKDString("拒绝成功。", "RedConfirmBillConfirmServiceImpl_6",
                        "imc-sim-webapi", new Object[0]));
            } else {
                return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_REVOKE_FAIL.getCode(), redConfirmBill.getString("failreason"));
            }

        }


    }
}
