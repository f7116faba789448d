/*
 * Makes a standard Snackbar, then recolours its message by finding the design library's
 * snackbar_text view inside it. The caller shows it through getSnackbar.
 */
package net.zalsalio.simple.support.library;

import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

/**
 * A Snackbar whose text is drawn in the given colour (-1 is white).
 */
public final class SupportSnackbar {
    private final Snackbar snackbar;

    private SupportSnackbar(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    public static SupportSnackbar make(View view, String text, int duration, int textColor) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        TextView textView = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        // textColor is a packed colour int, not a resource id, which is why -1 (0xFFFFFFFF) gives
        // opaque white.
        textView.setTextColor(textColor);
        return new SupportSnackbar(snackbar);
    }

    public Snackbar getSnackbar() {
        return snackbar;
    }
}
