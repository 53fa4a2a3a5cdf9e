/*
 * Reads parameter configuration rows from invsm_param_configuration and keeps them in a
 * process-wide map keyed by config type. Each entry is a config_key to config_value map, loaded in
 * one query the first time that type is asked for. Every getValue overload reads through this
 * cache. removeCache drops one type so that its next read queries the table again.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 参数配置（invsm_param_configuration），按配置类型缓存
 */
public class ImcConfigUtil {

    /**
     * computeIfAbsent on this concurrent map loads a type atomically per key. A type with no rows
     * caches an empty map, so later reads of it return null without querying again.
     */
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    public static String getValue(String configType, String configKey) {
        return CACHE.computeIfAbsent(configType, ImcConfigUtil::loadType).get(configKey);
    }

    public static void removeCache(String configType) {
        CACHE.remove(configType);
    }

    private static Map<String, String> loadType(String configType) {
        Map<String, String> values = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("invsm_param_configuration", "config_key,config_value",
                new QFilter("config_type", "=", configType).toArray())) {
            // If several rows share a config_key, the one later in query order overwrites the
            // earlier.
            values.put(row.getString("config_key"), row.getString("config_value"));
        }
        return values;
    }

    /** 一个配置类型下的全部配置（键为 config_key） */
    public static Map<String, String> getValue(String configType) {
        // Returns a copy, so callers that change the map do not alter the cached values.
        return new HashMap<>(CACHE.computeIfAbsent(configType, ImcConfigUtil::loadType));
    }

    /** 依次按各配置项取值，返回第一个非空的值 */
    public static String getValue(Map<String, String> configMap, String[] configKeys) {
        for (String key : configKeys) {
            String value = configMap.get(key);
            // Null and empty values are skipped. If no key matches, or the key array is empty, the
            // result is null.
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    /** 配置项的值，未配置时取其默认值 */
    public static String getValue(kd.imc.bdm.common.enums.CacheKeyEnum key) {
        String value = getValue(key.getConfigType(), key.getConfigKey());
        // Only a missing key (null) falls back to the default. A stored empty string is returned
        // as it is.
        return value == null ? key.getDefaultValue() : value;
    }
}
