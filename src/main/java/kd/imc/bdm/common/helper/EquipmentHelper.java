/*
 * Checks whether a tax device under a tax number is enabled or disabled, matching both the
 * enterprise number and the device number on bdm_tax_equipment.
 */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税控设备（bdm_tax_equipment）启用状态
 */
public class EquipmentHelper {

    private static final String ENTITY = "bdm_tax_equipment";

    /** 启用的设备 */
    public static QFilter getEnableFilter() {
        return new QFilter("enable", "=", "1");
    }

    /** 该税号下设备已启用 */
    public static boolean isEnable(String taxNo, String deviceNo) {
        return QueryServiceHelper.exists(ENTITY, new QFilter("epinfo.number", "=", taxNo)
                .and("equipmentno", "=", deviceNo).and(getEnableFilter()).toArray());
    }

    /** 该税号下机器编号对应的设备已禁用 */
    public static boolean isDisableJQBH(String taxNo, String jqbh) {
        // This is not the negation of isEnable: both return false when no device record matches.
        return QueryServiceHelper.exists(ENTITY, new QFilter("epinfo.number", "=", taxNo)
                .and("equipmentno", "=", jqbh).and("enable", "!=", "1").toArray());
    }
}
