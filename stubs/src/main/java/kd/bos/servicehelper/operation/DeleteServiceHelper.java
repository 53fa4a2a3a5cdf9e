// Stand-in for the host platform's DeleteServiceHelper (kd.bos): deletes from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        DataStore.delete(type.getName(), new QFilter("id", "in", pks).toArray());
    }
}
