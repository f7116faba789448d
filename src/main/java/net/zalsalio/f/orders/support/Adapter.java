/*
 * Binds a collection of Order items to a recycler list. Construction and row binding are left to
 * the generic RecyclerViewAdapter, working with an IPresenter that inflates and fills each row.
 */
package net.zalsalio.f.orders.support;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;

import net.zalsalio.classes.Order;
import net.zalsalio.simple.support.library.recycler.view.RecyclerViewAdapter;
import net.zalsalio.simple.support.library.recycler.view.support.IPresenter;

public class Adapter extends RecyclerViewAdapter<Order> {
    public Adapter(@NonNull Context context, @Nullable Collection<Order> objects, @NonNull IPresenter viewPresenter) {
        super(context, objects, viewPresenter);
    }
}
