/*
 * Turns AdapterView item clicks into a typed callback that receives the clicked item.
 */
package net.zalsalio.simple.support.library.wrappers;

import android.view.View;
import android.widget.AdapterView;

/**
 * Hands onItemClick the adapter's item at the clicked position.
 */
public abstract class WrapperAdapterClickListener<T> implements AdapterView.OnItemClickListener {
    @Override
    @SuppressWarnings("unchecked")
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast is unchecked, so the adapter's items must be of type T or the override fails
        // with ClassCastException.
        onItemClick((T) parent.getItemAtPosition(position));
    }

    public abstract void onItemClick(T item);
}
