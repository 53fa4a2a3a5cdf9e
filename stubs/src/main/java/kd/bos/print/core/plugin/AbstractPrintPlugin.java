// Stand-in for the host platform's print plug-in base (kd.bos): the host calls loadCustomData for
// a template's custom data source.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public abstract class AbstractPrintPlugin {
    public void loadCustomData(CustomDataLoadEvent evt) {
    }
}
