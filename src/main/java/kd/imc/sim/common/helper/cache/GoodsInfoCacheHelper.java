/*
 * Loads goods records for one organisation in a single query and indexes them by the requested
 * field's value.
 */
package kd.imc.sim.common.helper.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;

/**
 * 商品信息（bdm_goods_info）按字段值批量取数
 */
public class GoodsInfoCacheHelper {

    /**
     * 组织可用的商品信息中，字段 field（name 或 number）取值在 values 中的，按该字段值对应；
     * 同一取值有多条时取组织自建的
     */
    public static Map<String, DynamicObject> getGoodsInfo(String field, long orgId, Set<String> values) {
        // Null and empty values are dropped before querying, so an input with no usable value
        // returns an empty map without loading anything.
        Map<String, DynamicObject> result = new HashMap<>(values.size());
        Set<String> keys = values.stream().filter(v -> v != null && !v.isEmpty()).collect(Collectors.toSet());
        if (keys.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter(field, "in", keys).and(ImcBaseDataHelper.getGoodsInfoFilter(orgId))
                .and("enable", "!=", "0");
        for (DynamicObject goods : BusinessDataServiceHelper.load("bdm_goods_info", GoodsInfoConstant.SELECT_PROPERTIES,
                filter.toArray())) {
            String key = goods.getString(field);
            DynamicObject old = result.get(key);
            // A record with createorg set replaces any earlier one for the same key, while one
            // without createorg is kept only if the key is still free. For example, a record
            // without createorg loaded after one with it does not replace it. If several have
            // createorg, the last one loaded wins.
            if (old == null || goods.get("createorg") != null) {
                result.put(key, goods);
            }
        }
        return result;
    }
}
