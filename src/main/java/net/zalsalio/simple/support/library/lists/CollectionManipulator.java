/*
 * Runs a source collection through every added filter and can then sort what is left. addFilter
 * and setComparator set it up, and each getItems call builds a fresh ArrayList without touching
 * the source. Filters run in the order they were added.
 */
package net.zalsalio.simple.support.library.lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Comparator;

/**
 * Keeps the elements every filter accepts, then sorts them with the comparator when one is set.
 */
public class CollectionManipulator<T> {
    private final List<IFilter<T>> filters = new LinkedList<>();
    private Comparator<T> comparator;

    public void addFilter(IFilter<T> filter) {
        filters.add(filter);
    }

    public void setComparator(Comparator<T> comparator) {
        this.comparator = comparator;
    }

    public Collection<T> getItems(Collection<T> source) {
        List<T> result = new ArrayList<>();
        for (T element : source) {
            boolean accepted = true;
            for (IFilter<T> filter : filters) {
                // Using &= rather than && means every filter sees every element, even after an
                // earlier filter has rejected it.
                accepted &= filter.onFilter(element);
            }
            if (accepted) {
                result.add(element);
            }
        }
        if (comparator != null) {
            Collections.sort(result, comparator);
        }
        return result;
    }
}
