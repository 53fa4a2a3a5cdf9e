// Stand-in for the host platform's close callback (kd.bos): the action id that the host calls
// back (closedCallBack) when the opened form closes.
package kd.bos.form;

public class CloseCallBack {
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
