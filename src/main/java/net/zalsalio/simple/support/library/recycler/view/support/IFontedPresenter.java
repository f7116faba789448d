/*
 * Presenter that can also name a font for its views; getFont may return null.
 */
package net.zalsalio.simple.support.library.recycler.view.support;

import android.support.annotation.Nullable;

public interface IFontedPresenter<T,X extends RecycleViewHolder<T>> extends IPresenter<T,X> {
    @Nullable String getFont();
}
