// Stand-in for the host platform's form view (kd.bos): what a form plug-in asks of its page.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    String getPageId();

    void showForm(FormShowParameter parameter);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer showTime);

    void invokeOperation(String operateKey);

    void returnDataToParent(Object data);

    void close();
}
