/*
 * Reads an organization's delivery check method from bdm_msg_auth_setting, running a query on each
 * call.
 */
package kd.imc.bdm.common.helper.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.CheckPhoneEnum;

/**
 * 组织的消息授权设置（bdm_msg_auth_setting：org、checkphone）
 */
public class MsgAuthSettingCacheHelper {

    /** 组织的交付校验方式；未设置时为默认 */
    public static String getCacheCheckPhoneByOrgId(Long orgId) {
        DynamicObject setting = QueryServiceHelper.queryOne("bdm_msg_auth_setting", "checkphone",
                new QFilter("org", "=", orgId).toArray());
        // A missing record and a record with a null check method both fall back to
        // CheckPhoneEnum.DEFAULT.
        if (setting == null || setting.getString("checkphone") == null) {
            return CheckPhoneEnum.DEFAULT.getCode();
        }
        return setting.getString("checkphone");
    }
}
