// Stand-in for the host platform's combo (drop-down) property (kd.bos): its items are the rows of
// the store entity bos_combo_item {entity, property, value, name} for the entity (or entry) and
// property, in store order.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

import java.util.ArrayList;
import java.util.List;

public class ComboProp extends IDataEntityProperty.Property {
    private final String entity;

    public ComboProp(String entity, String name) {
        super(name);
        this.entity = entity;
    }

    /** Whether the store declares combo items for the property. */
    public static boolean declared(String entity, String property) {
        return !items(entity, property).isEmpty();
    }

    private static List<DynamicObject> items(String entity, String property) {
        return DataStore.find("bos_combo_item", new QFilter("entity", "=", entity).and("property", "=", property).toArray());
    }

    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> list = new ArrayList<>();
        for (DynamicObject item : items(entity, getName())) {
            list.add(new ValueMapItem(item.getString("value"), new LocaleString(item.getString("name"))));
        }
        return list;
    }
}
