// Stand-in for the host platform's BusinessDataServiceHelper (kd.bos): loads detached copies of
// stored objects (all properties, whatever is selected) and makes new ones.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

import java.util.ArrayList;
import java.util.List;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return withDefaults(new DynamicObject(new DynamicObjectType(entityName)));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int top) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : DataStore.find(entityName, filters)) {
            found.add(DataStore.copy(obj));
        }
        DataStore.sort(found, orderBy);
        while (top > 0 && found.size() > top) {
            found.remove(found.size() - 1);
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = DataStore.get(type.getName(), pk);
            if (obj != null) {
                found.add(DataStore.copy(obj));
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject obj = DataStore.get(entityName, pk);
        return obj == null ? null : DataStore.copy(obj);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /**
     * No cache in this stub: each call reads the store again, where the host's helper serves the
     * object from its cache.
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "", filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /** One page (pageIndex from 0) of the objects that every filter accepts. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        DynamicObject[] all = load(entityName, selectProperties, filters, orderBy, -1);
        int from = Math.max(0, pageIndex) * pageSize;
        int to = Math.min(all.length, from + pageSize);
        return from >= to ? new DynamicObject[0] : java.util.Arrays.copyOfRange(all, from, to);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "", filters);
    }

    /**
     * A new object carries its entity's field defaults, as the host's metadata gives them; here they
     * are the rows of the store entity bos_field_default {entity, property, value}.
     */
    private static DynamicObject withDefaults(DynamicObject obj) {
        for (DynamicObject d : DataStore.find("bos_field_default",
                new QFilter("entity", "=", obj.getDataEntityType().getName()).toArray())) {
            obj.set(d.getString("property"), d.get("value"));
        }
        return obj;
    }
}
