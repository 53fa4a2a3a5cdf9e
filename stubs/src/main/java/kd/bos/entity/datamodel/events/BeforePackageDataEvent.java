// Stand-in for the host platform's event before a list page is packaged for display (kd.bos).
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObjectCollection;

import java.util.EventObject;

public class BeforePackageDataEvent extends EventObject {
    private DynamicObjectCollection pageData;

    public BeforePackageDataEvent(Object source, DynamicObjectCollection pageData) {
        super(source);
        this.pageData = pageData;
    }

    public DynamicObjectCollection getPageData() {
        return pageData;
    }

    public void setPageData(DynamicObjectCollection pageData) {
        this.pageData = pageData;
    }
}
