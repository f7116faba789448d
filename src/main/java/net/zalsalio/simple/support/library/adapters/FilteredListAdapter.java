/*
 * Copies every list it is given into its own ArrayList, so sorting never touches the caller's
 * list. It re-sorts whenever the items or the comparator change; without a comparator, the given
 * order stays.
 */
package net.zalsalio.simple.support.library.adapters;

import android.content.Context;
import android.support.annotation.LayoutRes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A ListHolderAdapter whose items can be replaced and are kept in the comparator's order.
 */
public class FilteredListAdapter<T> extends ListHolderAdapter<T> {
    private Comparator<T> comparator;

    public FilteredListAdapter(Context context, @LayoutRes int layoutId, List<T> items) {
        super(context, layoutId, new ArrayList<>(items));
    }

    public void setItems(List<T> items) {
        this.items = new ArrayList<>(items);
        sort();
    }

    public void setComparator(Comparator<T> comparator) {
        this.comparator = comparator;
        sort();
    }

    private void sort() {
        if (comparator != null) {
            // The constructor does not sort, so items keep their given order until a comparator is
            // set.
            Collections.sort(items, comparator);
        }
    }
}
