/*
 * Feeds a list to a RecyclerView and hands row creation, blanking and binding to one presenter.
 */
package net.zalsalio.simple.support.library.recycler.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.zalsalio.simple.support.library.recycler.view.support.IPresenter;
import net.zalsalio.simple.support.library.recycler.view.support.RecycleViewHolder;

/**
 * A RecyclerView adapter whose rows the presenter makes and fills. getItems() is the adapter's
 * own list, not a copy.
 */
@SuppressWarnings("unchecked")
public class RecyclerViewAdapter<T> extends RecyclerView.Adapter<RecycleViewHolder<T>> {
    private final Context context;
    private final IPresenter presenter;
    /**
     * setItems replaces this list as a whole, so a collection taken from getItems before that call
     * no longer backs the rows.
     */
    private List<T> items = new ArrayList<>();

    public RecyclerViewAdapter(Context context, Collection<T> items, IPresenter presenter) {
        this.context = context;
        this.presenter = presenter;
        // A null collection leaves the list empty.
        if (items != null) {
            this.items.addAll(items);
        }
    }

    @Override
    public RecycleViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every row comes from the same presenter and is blanked through
        // initHolder before its first bind.
        RecycleViewHolder<T> holder = presenter.getNewViewHolder(context, parent);
        presenter.initHolder(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecycleViewHolder<T> holder, int position) {
        presenter.populateView(context, holder, items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Collection<T> getItems() {
        // Changes made through this list show on screen only after one of RecyclerView's notify
        // calls.
        return items;
    }

    /**
     * Replaces the rows and redraws them.
     */
    public void setItems(Collection<T> items) {
        // Unlike the constructor, this needs a non-null collection; the argument is copied, so
        // later changes to it don't reach the rows.
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /**
     * A recycled row is blanked until it is bound again.
     */
    public void releaseViewHolder(RecycleViewHolder<T> holder) {
        presenter.initHolder(holder);
    }
}
