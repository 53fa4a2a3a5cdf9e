// Stand-in for the host platform's entity type (kd.bos): a name, and the properties that the
// stored objects of that entity carry.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.stub.DataStore;

import java.util.LinkedHashSet;
import java.util.Set;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection props = new DataEntityPropertyCollection();
        Set<String> names = new LinkedHashSet<>(DataStore.propertyNames(name));
        for (String n : names) {
            props.add(new IDataEntityProperty.Property(n));
        }
        return props;
    }

    public IDataEntityProperty getProperty(String property) {
        return DataStore.propertyNames(name).contains(property) ? new IDataEntityProperty.Property(property) : null;
    }
}
