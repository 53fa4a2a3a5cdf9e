/*
 * Turns an entity's metadata properties into a field list for load and query calls.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

import java.util.ArrayList;
import java.util.List;

/**
 * 实体属性工具
 */
public class PropertieUtil {

    public static String getAllPropertiesSplitByComma(String entityName) {
        return getAllPropertiesSplitByComma(entityName, false);
    }

    /**
     * @param withEntry 是否包含分录属性（实体无结构时分录与表头一并返回）
     */
    public static String getAllPropertiesSplitByComma(String entityName, boolean withEntry) {
        // Names are joined by commas without spaces, which is the form InvoiceQueryUtil passes as
        // the select fields for sim_vatinvoice.
        return String.join(",", addFieldKey(entityName));
    }

    /** 实体的全部属性名，供操作插件加载字段 */
    public static List<String> addFieldKey(String entityName) {
        List<String> names = new ArrayList<>();
        // Reads the properties of the entity type from EntityMetadataCache in their metadata
        // order.
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            names.add(property.getName());
        }
        return names;
    }
}
