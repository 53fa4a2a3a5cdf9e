// Stand-in for the host platform's decimal property (kd.bos).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DecimalProp extends IDataEntityProperty.Property {
    public DecimalProp(String name) {
        super(name);
    }
}
