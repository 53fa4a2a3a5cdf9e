// Stand-in for the host platform's BaseDataServiceHelper (kd.bos): base data is not shared out by
// organisation in the stand-in, so an org's base data filter is the records of that org or of none.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityId, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "is null", null));
    }
}
