/*
 * Describes how items of type T are shown in a list: the layout resource, how to create a holder
 * for a parent, holder setup, and binding an item, which may be null, at a position.
 */
package net.zalsalio.simple.support.library.recycler.view.support;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

public interface IPresenter<T, X extends RecycleViewHolder<T>> {

    @LayoutRes int getLayoutId();

    X getNewViewHolder(@NonNull final Context context, @NonNull final ViewGroup parent);

    void initHolder(@NonNull final X holder);

    void populateView(@NonNull final Context context,@NonNull final X holder, @Nullable final T item, final int position);
}
