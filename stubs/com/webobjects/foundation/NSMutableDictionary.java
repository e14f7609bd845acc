// Stand-in for WebObjects' NSMutableDictionary: only the members this project calls.
package com.webobjects.foundation;

import java.util.Map;

public class NSMutableDictionary<K, V> extends NSDictionary<K, V> {
    public NSMutableDictionary(Map<? extends K, ? extends V> map) {
        super(map);
    }

    /**
     * Null accepted; WebObjects throws.
     */
    public void setObjectForKey(V value, K key) {
        map.put(key, value);
    }

    public V removeObjectForKey(Object key) {
        return map.remove(key);
    }
}
