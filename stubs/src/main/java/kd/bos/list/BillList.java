// Stand-in for the host platform's bill list control (kd.bos): refresh, selection and the row clicked.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private ListSelectedRow currentSelectedRow;
    private final Runnable onRefresh;
    private final Runnable onClearSelection;

    public BillList(String key, ListSelectedRow currentSelectedRow, Runnable onRefresh, Runnable onClearSelection) {
        super(key);
        this.currentSelectedRow = currentSelectedRow;
        this.onRefresh = onRefresh;
        this.onClearSelection = onClearSelection;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRow;
    }

    /**
     * Only runs the constructor's callback; in kd.bos the control itself reloads the list.
     */
    public void refresh() {
        onRefresh.run();
    }

    public void clearSelection() {
        currentSelectedRow = null;
        onClearSelection.run();
    }
}
