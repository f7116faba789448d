/*
 * Supplies rows inflated from the layout named by the runtime class's Layout annotation.
 * initHolder (through reset) and populateView both re-run view injection against the holder's
 * view, so the annotated fields point at the row being handled.
 */
package net.zalsalio.simple.support.library.recycler.view.support;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import net.zalsalio.simple.support.library.anotations.Layout;
import net.zalsalio.simple.support.library.exceptions.NoLayoutException;
import net.zalsalio.simple.support.library.inflation.InflateHelper;

/**
 * A presenter whose rows come from its {@link Layout}. Its annotated fields are bound to the row
 * at hand in populateView and reset, so overrides use them right after calling super.
 */
public class InflatedPresenter<T> implements IPresenter<T, RecycleViewHolder<T>> {
    @Override
    public int getLayoutId() {
        // getClass() is the runtime subclass, so the annotation is read from it; a presenter
        // without one throws NoLayoutException on its first row.
        Layout layout = getClass().getAnnotation(Layout.class);
        if (layout == null) {
            throw new NoLayoutException();
        }
        return layout.value();
    }

    @Override
    public RecycleViewHolder<T> getNewViewHolder(@NonNull Context context, @NonNull ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the row view itself; passing parent
        // still gives the view its layout params.
        return new RecycleViewHolder<>(context, LayoutInflater.from(context).inflate(getLayoutId(), parent, false));
    }

    @Override
    public void initHolder(@NonNull RecycleViewHolder<T> holder) {
        // This runs from onCreateViewHolder, before any bind, when getAdapterPosition can be
        // RecyclerView.NO_POSITION; reset gets a null item.
        reset(holder.itemView.getContext(), holder, null, holder.getAdapterPosition());
    }

    @Override
    public void populateView(@NonNull Context context, @NonNull RecycleViewHolder<T> holder, @Nullable T item, int position) {
        InflateHelper.injectViewsAndFragments(this, holder.itemView, null, getClass());
    }

    public void reset(@NonNull Context context, @NonNull RecycleViewHolder<T> holder, @Nullable T item, int position) {
        InflateHelper.injectViewsAndFragments(this, holder.itemView, null, getClass());
    }
}
