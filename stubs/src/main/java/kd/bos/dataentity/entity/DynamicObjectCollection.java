// Stand-in for the host platform's DynamicObjectCollection (kd.bos): a list of rows (an entry or
// query result).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

import java.util.ArrayList;
import java.util.Collection;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;

    public DynamicObjectCollection() {
        this(new DynamicObjectType(""), null);
    }

    /**
     * This stub ignores the parent argument; the host's collection keeps it as its parent.
     */
    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
