package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.exception.MsgException;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据、开票数据的业务校验
 */
public class BillValidaterHelper {

    /**
     * 车船税特定业务：每行车船税信息的所属期起止（yyyy-MM）必填、格式正确且起不晚于止。
     *
     * @param interfaceCode 接口编码（用于提示）
     * @param data          接口请求报文
     */
    public static void dealCheckVessalShipPeriodMethod(String interfaceCode, String data) {
        JSONObject json = JSON.parseObject(data);
        JSONArray ships = json == null ? null : json.getJSONArray("vehicheVesselShips");
        if (ships == null || ships.isEmpty()) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                    "接口%s：车船税特定业务的车船税信息不能为空。", "BillValidaterHelper_170", "imc-sim-service", new Object[]{}), interfaceCode));
        }
        SimpleDateFormat month = new SimpleDateFormat("yyyy-MM");
        month.setLenient(false);
        for (int i = 0; i < ships.size(); i++) {
            JSONObject ship = ships.getJSONObject(i);
            String start = ship.getString("periodStartDate");
            String end = ship.getString("periodEndDate");
            Date startDate;
            Date endDate;
            try {
                if (StringUtils.isBlank(start) || StringUtils.isBlank(end)) {
                    throw new ParseException(start, 0);
                }
                startDate = month.parse(start.substring(0, Math.min(7, start.length())));
                endDate = month.parse(end.substring(0, Math.min(7, end.length())));
            } catch (ParseException e) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                        "接口%1$s：第%2$s行车船税所属期起止不能为空，格式为“yyyy-MM”。", "BillValidaterHelper_171", "imc-sim-service", new Object[]{}), interfaceCode, i + 1));
            }
            if (startDate.after(endDate)) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                        "接口%1$s：第%2$s行车船税所属期起不能晚于所属期止。", "BillValidaterHelper_172", "imc-sim-service", new Object[]{}), interfaceCode, i + 1));
            }
        }
    }
}
