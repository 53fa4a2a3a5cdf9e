// Stand-in for the host platform's list view (kd.bos): a form view over a list of bills.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    void refresh();
}
