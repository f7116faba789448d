package net.zalsalio.simple.support.library.inflation;

import android.view.View;

/**
 *         Обертка над корневой View, котрая предполагает иметь параметром данного класса
 */
public interface IRootWrapper {
    <T extends View> T findViewById(int itemId);

    /**
     * Returns the view this wrapper is built around.
     */
    View getRoot();
}
