/*
 * Looks up bdm_org organizations by code or by tax number, and builds an "in" filter over ids.
 */
package kd.imc.bdm.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织（bdm_org）
 */
public class OrgHelper {

    /** 按 id 集合过滤的条件 */
    public static QFilter getIdFilter(List<Object> ids, String property) {
        return new QFilter(property, "in", ids);
    }

    /** 组织编码对应的组织 id；不存在时为 null */
    public static Long getOrgIdByOrgCode(String orgCode) {
        DynamicObject org = QueryServiceHelper.queryOne("bdm_org", "id", new QFilter("number", "=", orgCode).toArray());
        // Null when no organization has that code.
        return org == null ? null : org.getLong("id");
    }

    /** 税号下全部组织的 id */
    public Object[] getOrgIdsByTaxNo(String taxNo) {
        return QueryServiceHelper.query("bdm_org", "id", new QFilter("epinfo.number", "=", taxNo).toArray())
                .stream().map(org -> org.get("id")).toArray();
    }
}
