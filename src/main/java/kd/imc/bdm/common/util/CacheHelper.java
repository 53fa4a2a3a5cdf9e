/*
 * Wraps the platform's distributed sessionless cache in the region imc, so every caller shares one
 * key space. Each method fetches the cache from CacheFactory on every call.
 */
package kd.imc.bdm.common.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 发票云公共缓存（分布式缓存区域 imc）
 */
public class CacheHelper {

    private static final String REGION = "imc";

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    public static String get(String key) {
        Object value = cache().get(key);
        // Stored values come back as their toString, and a missing key comes back as null.
        return value == null ? null : value.toString();
    }

    public static void put(String key, String value) {
        cache().put(key, value);
    }

    /**
     * @param timeout 有效期（秒）
     */
    public static void put(String key, String value, int timeout) {
        cache().put(key, value, timeout);
    }

    public static void remove(String key) {
        cache().remove(key);
    }
}
