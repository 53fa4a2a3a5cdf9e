// Stand-in for the host platform's base data (reference) property (kd.bos): names the referenced entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataProp extends IDataEntityProperty.Property {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
