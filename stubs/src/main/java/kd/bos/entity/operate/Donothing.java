// Stand-in for the host platform's "do nothing" operation (kd.bos): a form operation with no
// built-in work, run for the list's focused row.
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    public Donothing(String operateKey, IFormView view, ListSelectedRowCollection listSelectedData) {
        super(operateKey, view, listSelectedData);
    }

    public ListSelectedRow getListFocusRow() {
        return getListSelectedData().isEmpty() ? null : getListSelectedData().get(0);
    }
}
