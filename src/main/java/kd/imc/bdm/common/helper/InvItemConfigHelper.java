/*
 * Reads an organization's invoice item mapping switches from bdm_inv_item_setting into a map keyed
 * by business type.
 */
package kd.imc.bdm.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvItemSettingConstant;

/**
 * 开票项设置（bdm_inv_item_setting）：组织按业务类型开启的开票项映射
 */
public class InvItemConfigHelper {

    /**
     * 组织的开票项映射开关，按业务类型（BusTypeEnum 的 value）取是否开启；组织未设置时为 null
     */
    public static Map<String, Object> getInvItemConfig(Long orgId) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle("bdm_inv_item_setting", "",
                new QFilter("org", "=", orgId).toArray());
        // Null, not an empty map, tells callers that the organization has no setting record.
        if (setting == null) {
            return null;
        }
        Map<String, Object> config = new HashMap<>(4);
        for (InvItemSettingConstant.BusTypeEnum type : InvItemSettingConstant.BusTypeEnum.values()) {
            // Each business type value is also the name of the field read from the setting, so a
            // new enum constant needs a matching boolean field.
            config.put(type.getValue(), setting.getBoolean(type.getValue()));
        }
        return config;
    }
}
