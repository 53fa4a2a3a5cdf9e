// Stand-in for the host platform's form operation (kd.bos): its key, view, options and the list rows it runs on.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class FormOperate {
    private final String operateKey;
    private final IFormView view;
    private final OperateOption option = OperateOption.create();
    private final ListSelectedRowCollection listSelectedData;

    public FormOperate(String operateKey, IFormView view, ListSelectedRowCollection listSelectedData) {
        this.operateKey = operateKey;
        this.view = view;
        this.listSelectedData = listSelectedData;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
