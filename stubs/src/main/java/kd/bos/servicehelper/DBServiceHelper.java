// Stand-in for the host platform's DBServiceHelper (kd.bos): global ids come from the store's sequence.
package kd.bos.servicehelper;

import kd.bos.stub.DataStore;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return DataStore.newId();
    }
}
