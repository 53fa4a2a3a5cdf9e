// Stand-in for the host platform's SaveServiceHelper (kd.bos): saves into the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            DataStore.save(obj);
        }
        return objs;
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static void update(DynamicObject obj) {
        DataStore.save(obj);
    }
}
