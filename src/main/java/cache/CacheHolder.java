/*
 * Generic string-keyed map that several threads can share: get and put both lock on the holder, so
 * one instance can be used from several threads.
 */
package cache;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory values by name for the life of the process. Nothing is written to disk.
 */
public class CacheHolder<V> {

    private final Map<String, V> values = new HashMap<>();

    public static <V> CacheHolder<V> create() {
        return new CacheHolder<>();
    }

    /**
     * Returns null when nothing was put under this name.
     */
    public synchronized V get(String key) {
        return values.get(key);
    }

    public synchronized void put(String key, V value) {
        // A second put under the same name replaces the earlier value.
        values.put(key, value);
    }
}
