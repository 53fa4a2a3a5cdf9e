// Stand-in for the host platform's form data model (kd.bos): the bill shown on a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    Object getValue(String key);

    DynamicObjectCollection getEntryEntity(String key);
}
