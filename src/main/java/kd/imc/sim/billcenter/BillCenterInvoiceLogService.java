/*
 * Loads records of the sim_bill_log entity through BusinessDataServiceHelper, either one by
 * primary key or every record matching a filter with all of its properties selected.
 */
package kd.imc.sim.billcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 单据中心日志（sim_bill_log）
 */
public class BillCenterInvoiceLogService {

    private static final String ENTITY = "sim_bill_log";

    /** 按主键加载日志，不存在时为 null */
    public static DynamicObject loadSingle(Object pkId) {
        return BusinessDataServiceHelper.loadSingle(pkId, ENTITY);
    }

    /** 按条件加载日志（含全部字段） */
    public DynamicObject[] dealLoadBillCenterLogMethod(QFilter qFilter) {
        // The property list comes from PropertieUtil for the same entity, so each loaded object
        // carries every field. A null qFilter throws a NullPointerException at toArray before any
        // load happens.
        return BusinessDataServiceHelper.load(ENTITY, PropertieUtil.getAllPropertiesSplitByComma(ENTITY, true),
                qFilter.toArray());
    }
}
