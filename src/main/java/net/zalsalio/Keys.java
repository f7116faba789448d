/*
 * Holds elements in insertion order and finds them by scanning the list from the start. Every
 * method synchronizes on the Keys instance, and filter and iterator both hand back separate
 * copies, so callers can walk them while others add or clear.
 */
package net.zalsalio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.zalsalio.abstraction.IFilter;
import net.zalsalio.abstraction.IKey;
import net.zalsalio.exception.ElementNotFoundException;

/**
 * Elements found by their Long key. The methods lock on this list, as its writers do.
 */
public class Keys<T extends IKey<Long>> implements Iterable<T> {
    private final List<T> items = new ArrayList<>();

    public synchronized void addAll(List<T> elements) {
        items.addAll(elements);
    }

    public synchronized void clear() {
        items.clear();
    }

    public synchronized Keys<T> filter(IFilter<T> filter) {
        Keys<T> result = new Keys<>();
        for (T element : items) {
            if (filter.filter(element)) {
                result.items.add(element);
            }
        }
        return result;
    }

    public synchronized T findByKey(long key) throws ElementNotFoundException {
        for (T element : items) {
            // Boxing the key and using equals compares by value. An element whose id is null never
            // matches, and the earliest match in insertion order wins.
            if (Long.valueOf(key).equals(element.getId())) {
                return element;
            }
        }
        throw new ElementNotFoundException("No element with key " + key);
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return new ArrayList<>(items).iterator();
    }
}
