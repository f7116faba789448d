package net.zalsalio;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Several values under one key. Reads return copies, so callers may iterate while others change
 * the map.
 */
public class MultiMap<K, V> {
    private final Map<K, List<V>> map = new HashMap<>();

    /**
     * Returns the value it was given, so a call can register and hand on in one expression.
     */
    public synchronized V add(K key, V value) {
        List<V> values = map.get(key);
        if (values == null) {
            values = new LinkedList<>();
            map.put(key, values);
        }
        values.add(value);
        return value;
    }

    public synchronized Iterable<V> get(K key) {
        List<V> values = map.get(key);
        return values == null ? new LinkedList<V>() : new LinkedList<>(values);
    }

    public synchronized Iterable<K> keys() {
        return new LinkedList<>(map.keySet());
    }

    /**
     * A key left without values is dropped.
     */
    public synchronized void remove(K key, V value) {
        List<V> values = map.get(key);
        if (values != null && values.remove(value) && values.isEmpty()) {
            map.remove(key);
        }
    }
}
