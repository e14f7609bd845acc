// Stand-in for WebObjects' NSDictionary: only the members this project calls.
package com.webobjects.foundation;

import java.util.LinkedHashMap;
import java.util.Map;

public class NSDictionary<K, V> {
    protected final Map<K, V> map;

    public NSDictionary() {
        this(Map.of());
    }

    public NSDictionary(Map<? extends K, ? extends V> map) {
        this.map = new LinkedHashMap<>(map);
    }

    public V objectForKey(Object key) {
        return map.get(key);
    }

    public NSMutableDictionary<K, V> mutableClone() {
        return new NSMutableDictionary<>(map);
    }

    public NSDictionary<K, V> immutableClone() {
        return new NSDictionary<>(map);
    }

    /**
     * Prints Java's {key=value} map form, unlike WebObjects' NSDictionary, which prints
     * property-list style text.
     */
    public String toString() {
        return map.toString();
    }
}
