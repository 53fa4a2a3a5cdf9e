// Stand-in for the host platform's selected list rows (kd.bos).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    /** The distinct bill pks of the rows, in order. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            pks.add(row.getPrimaryKeyValue());
        }
        return pks.toArray();
    }
}
