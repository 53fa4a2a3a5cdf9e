/*
 * Resolves an organization number through the bdm_third_org mapping. It falls back to the input
 * when no mapping row, or no linked org, is found.
 */
package kd.imc.bdm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 第三方组织映射（bdm_third_org）：业务系统的组织编码对应发票云组织
 */
public class ThirdOrgHelper {

    /**
     * 第三方组织编码转为发票云组织编码；未维护映射时原样返回
     */
    public static String getOrgNumberByThirdOrgNumber(String thirdOrgNumber) {
        // Only the org field is loaded, and only the first matching row of thirdorgnumber is used.
        DynamicObject mapping = BusinessDataServiceHelper.loadSingle("bdm_third_org", "org",
                new QFilter("thirdorgnumber", "=", thirdOrgNumber).toArray());
        // The input is returned unchanged both when no row matches and when the row's org
        // reference is empty.
        if (mapping == null || mapping.getDynamicObject("org") == null) {
            return thirdOrgNumber;
        }
        // This reads the number of the linked org record, which is the value the rest of the
        // system uses.
        return mapping.getDynamicObject("org").getString("number");
    }
}
