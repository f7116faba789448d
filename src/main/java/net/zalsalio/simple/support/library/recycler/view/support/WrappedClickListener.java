package net.zalsalio.simple.support.library.recycler.view.support;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * An IClickListener for callers that only handle plain clicks: long clicks are not consumed.
 */
public abstract class WrappedClickListener<T> implements IClickListener<T> {
    @Override
    public boolean onLongItemClicked(@NonNull View handler, @NonNull T item, int position) {
        return false;
    }
}
