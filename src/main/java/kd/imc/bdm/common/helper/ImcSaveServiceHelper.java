/*
 * Thin wrappers over the platform save service. The list and single-object overloads convert to an
 * array and delegate, while saveOperate runs the entity's save operation so its operation plugins
 * apply, and returns the operation result.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.dataentity.OperateOption;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import java.util.List;

/**
 * 保存帮助类
 */
public class ImcSaveServiceHelper {

    /**
     * Saves directly; use saveOperate when the save operation's plugins must run.
     */
    public static Object[] save(DynamicObject[] objs) {
        return SaveServiceHelper.save(objs);
    }

    public static Object[] save(List<DynamicObject> objs) {
        return save(objs.toArray(new DynamicObject[0]));
    }

    public static Object[] save(DynamicObject obj) {
        return save(new DynamicObject[]{obj});
    }

    public static void update(DynamicObject[] objs) {
        SaveServiceHelper.update(objs);
    }

    public static void update(List<DynamicObject> objs) {
        update(objs.toArray(new DynamicObject[0]));
    }

    public static void update(DynamicObject obj) {
        // The single-object update calls the platform directly rather than wrapping the object in
        // an array.
        SaveServiceHelper.update(obj);
    }

    /** 走保存操作（执行操作插件） */
    public static OperationResult saveOperate(String entityName, DynamicObject[] objs, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityName, objs, option);
    }
}
