// Stand-in for the host platform's entry property (kd.bos): a property that holds a collection of
// entry rows; its row type is known by the entry's name.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends IDataEntityProperty.Property {
    public EntryProp(String name) {
        super(name);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return new DynamicObjectType(getName());
    }
}
