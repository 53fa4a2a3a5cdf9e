// Stand-in for the host platform's date-time property (kd.bos).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DateTimeProp extends IDataEntityProperty.Property {
    public DateTimeProp(String name) {
        super(name);
    }
}
