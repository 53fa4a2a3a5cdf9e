package kd.imc.sim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 税控设备（bdm_tax_equipment）查询
 */
public class DeviceUtil {

    /**
     * 纳税人名下的设备，按设备编号；没有时返回 null
     */
    public static DynamicObject getDeviceByTaxpayerIdAndDeviceNo(String taxpayerId, String deviceNo) {
        return BusinessDataServiceHelper.loadSingle("bdm_tax_equipment", "id,equipmentno,equipmenttype,enable,epinfo",
                new QFilter("epinfo.number", "=", taxpayerId).and("equipmentno", "=", deviceNo).toArray());
    }
}
