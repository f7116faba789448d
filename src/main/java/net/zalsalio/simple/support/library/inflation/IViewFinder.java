/*
 * Looks up a view by its id, cast to the type the caller expects.
 */
package net.zalsalio.simple.support.library.inflation;

import android.view.View;

public interface IViewFinder {

    <X extends View> X findViewById(final int id);
}
