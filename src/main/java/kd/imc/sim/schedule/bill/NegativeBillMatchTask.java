/*
 * Builds a MinusBillMatchConfig from one sim_match_ori_inv_setting row by copying its match
 * standard, header field, item field and match-day count straight across, with no checks or
 * defaults.
 */
package kd.imc.sim.schedule.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;

/**
 * 负数单据匹配原蓝票
 */
public class NegativeBillMatchTask {

    /**
     * 按“负数匹配原蓝票配置”（sim_match_ori_inv_setting）生成匹配配置
     */
    public static MinusBillMatchConfig buildMatchConfigByDynamicObject(DynamicObject setting) {
        MinusBillMatchConfig config = new MinusBillMatchConfig();
        config.setMatchStandard(setting.getString("matchstandard"));
        config.setHeadField(setting.getString("headfield"));
        config.setItemField(setting.getString("itemfield"));
        config.setMatchDays(setting.getInt("matchdays"));
        return config;
    }
}
