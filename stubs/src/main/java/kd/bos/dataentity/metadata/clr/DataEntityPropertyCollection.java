// Stand-in for the host platform's property collection (kd.bos).
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.IDataEntityProperty;

import java.util.ArrayList;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    /** The property of that name, or null. */
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }
}
