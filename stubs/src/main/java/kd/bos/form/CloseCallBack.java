// Stand-in for the host platform's close callback (kd.bos): the plug-in and action id that the
// host calls back (closedCallBack) when the opened form closes.
package kd.bos.form;

public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
