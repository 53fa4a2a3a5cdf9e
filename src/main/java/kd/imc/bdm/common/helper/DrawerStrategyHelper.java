/*
 * Loads the enabled drawer strategies of one organization, sorted by the priority field in
 * ascending order, so the lowest priority value comes first.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 开票人策略（bdm_drawer_strategy）
 */
public class DrawerStrategyHelper {

    /**
     * 组织启用的开票人策略，按优先级升序
     */
    public static DynamicObject[] queryDrawerStrategyByOrg(Long orgId) {
        QFilter filter = new QFilter("org", "=", orgId).and("enable", "=", "1");
        return BusinessDataServiceHelper.load("bdm_drawer_strategy", "", filter.toArray(), "priority asc");
    }
}
