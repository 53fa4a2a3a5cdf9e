/*
 * Required-field checks for the detail lists of two special invoice kinds: travellers and
 * vehicle/vessel tax rows. Each method walks its list in order and throws MsgException with the
 * illegal-parameter code at the first bad row, so a caller learns of only one problem per call.
 * Returning normally means the list passed.
 */
package kd.imc.sim.common.service;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.allelespecial.BillTravlerInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillVehicheVesselShipVo;
import kd.imc.bdm.common.message.exception.MsgException;

/**
 * 数电特定业务（旅客运输、车船税）明细的必填校验，不通过时抛出 MsgException
 */
public class InvoiceAllESpecialCheckService {

    /**
     * 旅客运输：每位出行人的交通工具类型必填
     */
    public void dealCheckTravelerItemMethod(String orderNo, List<BillTravlerInfoVo> travelerList) {
        // A null traveller list is accepted without error, and an empty list passes the loop.
        if (travelerList == null) {
            return;
        }
        for (int i = 0; i < travelerList.size(); i++) {
            if (StringUtils.isBlank(travelerList.get(i).getVehicleType())) {
                // Row numbers in the message are 1-based, so the third traveller (i = 2) is
                // reported as 第3位.
                throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), String.format(ResManager.loadKDString(
                        "流水号“%1$s”第%2$s位出行人的“交通工具类型”不能为空。", "InvoiceAllESpecialCheckService_0", "imc-sim-common"), orderNo, i + 1));
            }
        }
    }

    /**
     * 车船税：每行的保单号、车牌号、所属期起止、车船税和金额合计必填
     */
    public void dealCheckVesselVehicheItemMethod(String orderNo, List<BillVehicheVesselShipVo> vehicheVesselShipList) {
        for (int i = 0; i < vehicheVesselShipList.size(); i++) {
            BillVehicheVesselShipVo ship = vehicheVesselShipList.get(i);
            // Fields are checked in a fixed order, and only the first missing one is named. A row
            // that lacks both policy number and plate reports only the policy number.
            String missing = null;
            if (StringUtils.isBlank(ship.getPolicyNo())) {
                missing = ResManager.loadKDString("保单号", "InvoiceAllESpecialCheckService_1", "imc-sim-common");
            } else if (StringUtils.isBlank(ship.getVehPlate())) {
                missing = ResManager.loadKDString("车牌号", "InvoiceAllESpecialCheckService_2", "imc-sim-common");
            } else if (StringUtils.isBlank(ship.getPeriodStartDate()) || StringUtils.isBlank(ship.getPeriodEndDate())) {
                missing = ResManager.loadKDString("所属期起止", "InvoiceAllESpecialCheckService_3", "imc-sim-common");
            } else if (ship.getVehicleVesselAmount() == null || ship.getVehicleTotalAmount() == null) {
                missing = ResManager.loadKDString("车船税及金额合计", "InvoiceAllESpecialCheckService_4", "imc-sim-common");
            }
            if (missing != null) {
                throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), String.format(ResManager.loadKDString(
                        "流水号“%1$s”第%2$s行车船税信息的“%3$s”不能为空。", "InvoiceAllESpecialCheckService_5", "imc-sim-common"), orderNo, i + 1, missing));
            }
        }
    }
}
