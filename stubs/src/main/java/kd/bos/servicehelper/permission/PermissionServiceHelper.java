// Stand-in for the host platform's permission service (kd.bos): a user holds a permission item of a
// business object in an org when the store has a perm_user_permission row {user, org, entity,
// permitem}; a row with org 0 grants it in every org.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

public class PermissionServiceHelper {

    /** 1 when the user has the permission item, 0 otherwise. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entityNum)
                .and("permitem", "=", permItemId).and(new QFilter("org", "=", orgId).or("org", "=", 0L));
        return DataStore.find("perm_user_permission", filter.toArray()).isEmpty() ? 0 : 1;
    }
}
