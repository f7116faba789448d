/*
 * Wraps a single Intent, made from an action or from an explicit target class. Each putExtra
 * returns the builder, so extras chain. build hands out that same Intent, so later putExtra calls
 * still change it.
 */
package net.zalsalio.simple.support.library;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * Builds an Intent with chained extras.
 */
public class IntentBuilder {
    private final Intent intent;

    public IntentBuilder(String action) {
        intent = new Intent(action);
    }

    public IntentBuilder(Context context, Class<?> target) {
        intent = new Intent(context, target);
    }

    public IntentBuilder putExtra(String name, int value) {
        intent.putExtra(name, value);
        return this;
    }

    public IntentBuilder putExtra(String name, boolean value) {
        intent.putExtra(name, value);
        return this;
    }

    public IntentBuilder putExtra(String name, Serializable value) {
        intent.putExtra(name, value);
        return this;
    }

    public Intent build() {
        return intent;
    }
}
