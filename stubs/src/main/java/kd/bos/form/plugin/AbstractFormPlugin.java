// Stand-in for the host platform's form plug-in base (kd.bos): the host sets its view, calls
// registerListener when the form loads, and then its event methods.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

public abstract class AbstractFormPlugin {
    private IFormView view;
    private final List<String> clickListeners = new ArrayList<>();

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        clickListeners.addAll(Arrays.asList(keys));
    }

    /** The control keys whose clicks reach this plug-in. */
    public List<String> getClickListeners() {
        return clickListeners;
    }

    public void registerListener(EventObject e) {
    }

    public void click(EventObject evt) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void closedCallBack(ClosedCallBackEvent event) {
    }
}
