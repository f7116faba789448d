/*
 * Receives clicks and long clicks on a list item, with the pressed view, the item and its
 * position.
 */
package net.zalsalio.simple.support.library.recycler.view.support;

import android.support.annotation.NonNull;
import android.view.View;

public interface IClickListener<T> {
    boolean onItemClicked(@NonNull View handler, @NonNull final T item, final int position);

    boolean onLongItemClicked(@NonNull View handler, @NonNull final T item, final int position);

}
