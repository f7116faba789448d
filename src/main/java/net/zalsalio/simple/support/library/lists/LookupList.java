package net.zalsalio.simple.support.library.lists;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keys in the order they were added, one element per key: adding an element whose key is already
 * held replaces the old one in its place. A null source gives an empty list.
 */
public class LookupList<T extends Key> extends AbstractCollection<T> {
    private final Map<Object, T> items = new LinkedHashMap<>();

    public LookupList() {
    }

    public LookupList(Collection<T> source) {
        if (source != null) {
            addAll(source);
        }
    }

    @Override
    public boolean add(T element) {
        items.put(element.getId(), element);
        return true;
    }

    @Override
    public Iterator<T> iterator() {
        return items.values().iterator();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void clear() {
        items.clear();
    }

    public T get(int index) {
        return list().get(index);
    }

    public List<T> list() {
        return new ArrayList<>(items.values());
    }

    public LookupList<T> copy() {
        return new LookupList<>(this);
    }

    public LookupList<T> filter(IFilter<T> filter) {
        LookupList<T> result = new LookupList<>();
        for (T element : this) {
            if (filter.onFilter(element)) {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * Null when no element has this key.
     */
    public T lookup(Object key) {
        return items.get(key);
    }

    public void removeByKey(Object key) {
        items.remove(key);
    }

    /**
     * The elements' toString(), for list dialogs.
     */
    public CharSequence[] names() {
        CharSequence[] names = new CharSequence[size()];
        int i = 0;
        for (T element : this) {
            names[i++] = element.toString();
        }
        return names;
    }

    public List<Object> ids() {
        return new ArrayList<>(items.keySet());
    }
}
