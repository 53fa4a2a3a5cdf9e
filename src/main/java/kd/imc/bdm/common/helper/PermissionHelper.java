/*
 * Checks a function permission for the current request's user, and stops the operation with a
 * business exception when the permission is missing.
 */
package kd.imc.bdm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;

/**
 * 功能权限校验
 */
public class PermissionHelper {

    /**
     * 校验当前用户在组织下对业务对象的权限项，无权限时抛出业务异常
     */
    public static void checkPermission(String appId, String entityNum, long orgId, ImcPermItemEnum permItem) {
        long userId = RequestContext.get().getCurrUserId();
        // Only a result of 1 counts as granted. Any other value throws, with the entity number and
        // the permission name in the message.
        if (PermissionServiceHelper.checkPermission(userId, orgId, appId, entityNum, permItem.getPermId()) != 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("无“%s”的“%s”权限，请联系管理员。", "PermissionHelper_0",
                    "imc-bdm-common", new Object[]{}), entityNum, permItem.getName()));
        }
    }
}
