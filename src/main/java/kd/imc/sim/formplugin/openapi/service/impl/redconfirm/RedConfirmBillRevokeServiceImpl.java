/*
 * Handles an open-API request to revoke a red confirmation bill. The JSON payload is parsed into a
 * RedConfirmRevokeRequestDTO, checked field by field, and used to look up the bill by number and
 * entering side. The request's tax number must be the revoking party's tax number from
 * RedConfirmHelper and must match the bill's seller or buyer. A supplied account is checked unless
 * the tax number is on the Lqpt channel. Revocation runs through RedConfirmBillRevokeOp and counts
 * as successful only if the bill's confirmstatus changes; the bill is then saved and its push
 * record deleted.
 */
package kd.imc.sim.formplugin.openapi.service.impl.redconfirm;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.redconfirm.RedConfirmRevokeRequestDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillMailHelper;
import kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillRevokeOp;

public class RedConfirmBillRevokeServiceImpl implements OpenApiService {

    private static final Log log = LogFactory.getLog(RedConfirmBillRevokeServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (log.isInfoEnabled()) {
            log.info(String.format("业务系统[%s]撤销红字确认单传入参数[%s]", requestVo.getBusinessSystemCode(), requestVo.getData()));
        }
        RedConfirmRevokeRequestDTO invoiceDto = JSONObject.parseObject(requestVo.getData(), RedConfirmRevokeRequestDTO.class);
        // A missing DTO or a blank number is rejected before any other check runs.
        if (null == invoiceDto || StringUtils.isBlank(invoiceDto.getNumber())) {
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_EMPTY_ERROR.getCode(),
                    ResManager.loadKDString("红字确认单号不能为空", "RedConfirmBillRevokeServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        // Only the exact strings "0" or "1" pass, so null or any other value fails; this value
        // also filters the lookup below.
        if (!StringUtils.equals(invoiceDto.getEnteridentity(), "0") && !StringUtils.equals(invoiceDto.getEnteridentity(), "1")) {
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_ENTERIDENTITY_ERROR.getCode(),
                    ResManager.loadKDString("红字确认单录入方错误", "RedConfirmBillRevokeServiceImpl_1", "imc-sim-webapi", new Object[0]));
        }
        if (StringUtils.isBlank(invoiceDto.getTaxNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                    ResManager.loadKDString("税号传入不合法", "RedConfirmBillRevokeServiceImpl_2", "imc-sim-webapi", new Object[0]));
        }
        // The comparison ignores case, so "c" and "C" both pass; any other value, blank included,
        // fails.
        if (StringUtils.isBlank(invoiceDto.getQrlx()) || !StringUtils.equalsIgnoreCase(invoiceDto.getQrlx(), "C")) {
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_EMPTY_ERROR.getCode(),
                    ResManager.loadKDString("业务类型传入不合法", "RedConfirmBillRevokeServiceImpl_3", "imc-sim-webapi", new Object[0]));
        }

        DynamicObject redConfirmBill = redConfirmBillQuery(invoiceDto);
        if (null == redConfirmBill) {
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_EMPTY_ERROR.getCode(),
                    ResManager.loadKDString("未找到符合条件的红字确认单", "RedConfirmBillRevokeServiceImpl_6", "imc-sim-webapi", new Object[0]));
        }

        //判断是否符合撤销条件，取可撤销方的税号
        String revokeTaxNo = RedConfirmHelper.getRedConfirmRevokeTaxNo(redConfirmBill);
        // A blank tax number from RedConfirmHelper means the bill's current state does not allow
        // revocation.
        if (StringUtils.isBlank(revokeTaxNo)) {
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_EMPTY_ERROR.getCode(),
                    ResManager.loadKDString("该红字确认单状态不符合撤销条件，不允许撤销。", "RedConfirmBillRevokeServiceImpl_5", "imc-sim-webapi", new Object[0]));
        } else {
            //传入的税号须为可撤销方的税号
            if (!revokeTaxNo.equals(invoiceDto.getTaxNo())) {
                return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_BILL_REVOKE_TAXNO_FAIL.getCode(),
                        String.format(ApiErrCodeEnum.REDCONFIRMBILL_BILL_REVOKE_TAXNO_FAIL.getMsg(), invoiceDto.getTaxNo(), revokeTaxNo));
            }
        }

        // The check passes if the tax number matches either side, ignoring case; for example, it
        // passes when it equals buyertaxno but not salertaxno.
        if (!StringUtils.equalsIgnoreCase(redConfirmBill.getString("salertaxno"), invoiceDto.getTaxNo())
                && !StringUtils.equalsIgnoreCase(redConfirmBill.getString("buyertaxno"), invoiceDto.getTaxNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.NOT_FIND_INV_BY_SELLER_TAX_NO.getCode(),
                    ResManager.loadKDString("税号与红字确认单不匹配", "RedConfirmBillRevokeServiceImpl_4", "imc-sim-webapi", new Object[0]));
        }

        //Lqpt渠道不校验开票账号
        if (EnterpriseHelper.isLqptChannel(invoiceDto.getTaxNo())) {
            return redConfirmBillDetermine(redConfirmBill, invoiceDto);
        }
        String account = invoiceDto.getAccount();
        String taxNo = invoiceDto.getTaxNo();
        // A blank account skips the check; otherwise any non-blank message from checkIssueAccount
        // becomes the failure text.
        if (StringUtils.isNotBlank(account)) {
            String msg = AllEleAuthHelper.checkIssueAccount(taxNo, account);
            if (StringUtils.isNotBlank(msg)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
            }
        }

        return redConfirmBillDetermine(redConfirmBill, invoiceDto);
    }

    /*
     * 红字确认单查询
     */
    public static DynamicObject redConfirmBillQuery(RedConfirmRevokeRequestDTO invoiceDto) {
        // The bill must match both the number and the enteridentity, so the same number with the
        // other entering side is not found.
        QFilter filter = new QFilter("number", "=", invoiceDto.getNumber());
        filter.and("enteridentity", "=", invoiceDto.getEnteridentity());//录入方
        // The first load selects only the id, which is enough to tell whether a matching bill
        // exists.
        DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                //查询指定字段
                "id",
                new QFilter[]{filter});
        if (null != redConfirmBill) {
            // When a bill is found, it is reloaded in full by primary key so later code can read
            // salertaxno, buyertaxno, confirmstatus and failreason.
            redConfirmBill = BusinessDataServiceHelper.loadSingle(redConfirmBill.getPkValue(), "sim_red_confirm_bill");
        }
        return redConfirmBill;
    }

    public ApiResult redConfirmBillGoRevoke(DynamicObject redConfirmBill, String account) {
        // The status is captured before the op runs, because success is judged only by whether the
        // op changed it.
        String confirmStatus = redConfirmBill.getString("confirmstatus");
        RedConfirmBillRevokeOp.redConfirmBillRevokeMethod(redConfirmBill, account);
        //撤销失败
        if (StringUtils.equals(redConfirmBill.getString("confirmstatus"), confirmStatus)) {
            // If confirmstatus is unchanged, the op's failreason is returned and nothing is saved
            // or deleted.
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_REVOKE_FAIL.getCode(), redConfirmBill.getString("failreason"));
        }
        ImcSaveServiceHelper.save(redConfirmBill);
        // This runs only after a successful save and removes the push record keyed by this bill's
        // primary key.
        RedConfirmBillMailHelper.deletePushRecord(Lists.newArrayList(new Object[]{redConfirmBill.getPkValue()}));
        return ResponseVo.success(ResManager.loadKDString("撤销成功", "RedConfirmBillRevokeServiceImpl_7", "imc-sim-webapi", new Object[0]));
    }

    public ApiResult redConfirmBillDetermine(DynamicObject redConfirmBill, RedConfirmRevokeRequestDTO invoiceDto) {
        // Only the request's account is passed on, and it may be blank.
        return redConfirmBillGoRevoke(redConfirmBill, invoiceDto.getAccount());
    }
}
