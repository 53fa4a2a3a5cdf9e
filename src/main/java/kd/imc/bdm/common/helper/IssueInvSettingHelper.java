/*
 * Loads the invoicing setting record of one organization. A null organization id returns null
 * without running a query.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织的开票设置（bdm_issue_inv_setting）
 */
public class IssueInvSettingHelper {

    /** 组织的开票设置；没有时为 null */
    public static DynamicObject getIssueInvSetting(Long orgId) {
        if (orgId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("bdm_issue_inv_setting", "",
                new QFilter("org", "=", orgId).toArray());
    }
}
