// Stand-in for the host platform's shared cache (kd.bos): an in-memory map; timeouts are in seconds.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    public void put(String key, Object value) {
        values.put(key, new Object[]{value, Long.MAX_VALUE});
    }

    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        Object[] v = values.get(key);
        if (v == null || (Long) v[1] < System.currentTimeMillis()) {
            values.remove(key);
            return null;
        }
        return (T) v[0];
    }

    public void remove(String key) {
        values.remove(key);
    }

    public synchronized long inc(String key) {
        Object v = get(key);
        long next = (v == null ? 0L : Long.parseLong(v.toString())) + 1;
        Object[] old = values.get(key);
        values.put(key, new Object[]{next, old == null ? Long.MAX_VALUE : old[1]});
        return next;
    }
}
