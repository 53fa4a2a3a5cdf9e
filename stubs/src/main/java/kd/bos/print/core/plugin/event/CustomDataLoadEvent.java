// Stand-in for the host platform's print event that loads a custom data source (kd.bos): the
// source (form and pk printed) and the rows the plug-in adds.
package kd.bos.print.core.plugin.event;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;

import java.util.ArrayList;
import java.util.List;

public class CustomDataLoadEvent {
    private final CustomDataSource dataSource;
    private final List<DataRowSet> customDataRows = new ArrayList<>();

    public CustomDataLoadEvent(CustomDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public CustomDataSource getDataSource() {
        return dataSource;
    }

    public List<DataRowSet> getCustomDataRows() {
        return customDataRows;
    }
}
