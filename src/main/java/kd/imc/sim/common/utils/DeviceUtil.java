/*
 * Looks up a tax-control device by device number under a taxpayer ID and passes the lookup
 * straight to EquipmentUtil.
 */
package kd.imc.sim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.EquipmentUtil;

/**
 * 税控设备（bdm_tax_equipment）查询
 */
public class DeviceUtil {

    /**
     * 纳税人名下的设备，按设备编号；没有时返回 null
     */
    public static DynamicObject getDeviceByTaxpayerIdAndDeviceNo(String taxpayerId, String deviceNo) {
        // The arguments go in the reverse order here, with the device number first.
        return EquipmentUtil.getEquipmentDynamicObjectByDevNo(deviceNo, taxpayerId);
    }
}
