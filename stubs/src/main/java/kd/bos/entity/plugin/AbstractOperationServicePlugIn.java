// Stand-in for the host platform's operation plug-in base (kd.bos): the host asks it for the
// fields to load (onPreparePropertys), loads the bills, then calls beginOperationTransaction.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
