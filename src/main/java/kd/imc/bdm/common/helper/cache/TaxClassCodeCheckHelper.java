/*
 * Looks up a tax classification code record by its number through the platform's cached single
 * load, and skips the query for blank codes.
 */
package kd.imc.bdm.common.helper.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 税收分类编码（bdm_taxclasscode：number、name、simplename）
 */
public class TaxClassCodeCheckHelper {

    /** 编码对应的税收分类；编码为空或不存在时为 null */
    public static DynamicObject geTaxCode(String taxCode) {
        if (StringUtils.isBlank(taxCode)) {
            return null;
        }
        // Only id, number, name and simplename are loaded, so other fields are not available on
        // the result.
        return BusinessDataServiceHelper.loadSingleFromCache("bdm_taxclasscode", "id,number,name,simplename",
                new QFilter("number", "=", taxCode).toArray());
    }
}
