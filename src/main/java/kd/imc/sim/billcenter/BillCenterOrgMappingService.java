/*
 * Reads the mapping records of sim_billcenter_org_mapping by system code and answers whether a
 * code is set up as an Opera system. The Opera check reuses the single-record lookup, so both see
 * the same four selected fields.
 */
package kd.imc.sim.billcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 账单中心单据系统组织映射档案（sim_billcenter_org_mapping）：每个业务系统编码（system_code）一条，
 * 记下其开票组织（org）、系统类型（system_type，如 OPERA）和是否打印小票码（print_qr_code）。
 */
public class BillCenterOrgMappingService {

    public static final String ENTITY = "sim_billcenter_org_mapping";

    /** 酒店前台系统 Opera 的系统类型 */
    public static final String SYSTEM_TYPE_OPERA = "OPERA";

    /**
     * 按系统编码取映射档案；没有时为 null
     */
    public DynamicObject loadSingleBySystemCode(String systemCode) {
        // Only system_code, org, system_type and print_qr_code are selected. The filter is an
        // exact match on system_code.
        return BusinessDataServiceHelper.loadSingle(ENTITY, "system_code,org,system_type,print_qr_code",
                new QFilter("system_code", "=", systemCode).toArray());
    }

    /**
     * 系统编码的映射档案是否为 Opera 系统
     */
    public boolean dealCheckSystemCodeIsOpera(String systemCode) {
        DynamicObject mapping = loadSingleBySystemCode(systemCode);
        // A missing mapping gives false rather than an error. The type match ignores case, so
        // "opera" and "OPERA" both count, and a null system_type gives false.
        return mapping != null && SYSTEM_TYPE_OPERA.equalsIgnoreCase(mapping.getString("system_type"));
    }
}
