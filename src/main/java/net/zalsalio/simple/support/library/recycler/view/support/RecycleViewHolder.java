package net.zalsalio.simple.support.library.recycler.view.support;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A row of a RecyclerViewAdapter; subclasses bind their own fields to the view.
 */
public class RecycleViewHolder<T> extends RecyclerView.ViewHolder {
    public RecycleViewHolder(Context context, View view) {
        super(view);
    }
}
