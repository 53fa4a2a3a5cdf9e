/*
 * Reads application parameters from imc_sys_parameter. getParameter first looks for a record
 * matching the app, key and organization, then for the shared record with no organization. The
 * typed getters turn a missing record into false, zero or null.
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 应用参数（imc_sys_parameter）：按应用（sim 开票、bdm 基础资料）、组织和参数标识取值；组织未设置时取公共值（组织为空）
 */
public class SystemParameterHelper {

    public static boolean getSimParameterBoolean(Long orgId, String key) {
        DynamicObject param = getParameter("sim", orgId, key);
        // A parameter missing in both places gives false.
        return param != null && param.getBoolean("value");
    }

    public static BigDecimal getSimParameterBigDecimal(Long orgId, String key) {
        DynamicObject param = getParameter("sim", orgId, key);
        // A missing parameter gives BigDecimal.ZERO, so a caller cannot tell an unset value from
        // an explicit 0.
        return param == null ? BigDecimal.ZERO : param.getBigDecimal("value");
    }

    public static boolean getBdmParameterBoolean(Long orgId, String key) {
        DynamicObject param = getParameter("bdm", orgId, key);
        return param != null && param.getBoolean("value");
    }

    private static DynamicObject getParameter(String app, Long orgId, String key) {
        // An organization record wins even when its value is empty; the shared record is read only
        // when no organization record exists. For example, a key set to true for org 100 and false
        // in the shared record gives true for org 100 and false for any org without its own
        // record.
        DynamicObject own = BusinessDataServiceHelper.loadSingle("imc_sys_parameter", "value",
                new QFilter("app", "=", app).and("key", "=", key).and("org", "=", orgId).toArray());
        if (own != null) {
            return own;
        }
        return BusinessDataServiceHelper.loadSingle("imc_sys_parameter", "value",
                new QFilter("app", "=", app).and("key", "=", key).and(QFilter.isNull("org")).toArray());
    }

    /** 基础资料（bdm）参数的值，未设置时为 null */
    public static Object getBdmParameterObject(Long orgId, String key) {
        DynamicObject param = getParameter("bdm", orgId, key);
        return param == null ? null : param.get("value");
    }
}
