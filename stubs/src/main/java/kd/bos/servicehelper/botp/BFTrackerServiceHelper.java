// Stand-in for the host platform's BOTP tracker (kd.bos): the host records each push from a source
// bill to a target bill; here a record is a row of the store entity "botp_bill_link"
// (sentity, sbillid, tentity, tbillid), written by the push stand-in (kd.bos.stub.BotpPush).
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class BFTrackerServiceHelper {

    /** The target bills pushed from the given source bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        QFilter filter = new QFilter("sentity", "=", entityNumber).and("sbillid", "in", Arrays.asList(billIds));
        for (DynamicObject link : DataStore.find("botp_bill_link", filter.toArray())) {
            String entity = link.getString("tentity");
            if (DataStore.get(entity, link.get("tbillid")) != null) {
                targets.computeIfAbsent(entity, k -> new HashSet<>()).add(link.getLong("tbillid"));
            }
        }
        return targets;
    }
}
