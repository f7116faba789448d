/*
 * Caches drawables by resource id in one process-wide instance. Entries are held only through weak
 * references, so a drawable nobody uses can be garbage collected and is reloaded on its next
 * request.
 */
package net.zalsalio.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.util.SparseArray;

import java.lang.ref.WeakReference;

public class DrawableCache {

	private static final DrawableCache instance = new DrawableCache();

	private DrawableCache() {
	}

	public static DrawableCache getInstance() {
		return instance;
	}

	private final SparseArray<WeakReference<Drawable>> drawables = new SparseArray<>();

	public Drawable getDrawable(Context context, @DrawableRes int resId) {
		WeakReference<Drawable>  drawableWeakReference = drawables.get(resId);
		Drawable drawable;
		// A missing entry and a cleared reference are handled the same way: the drawable is loaded
		// from resources and a new weak entry replaces the old one.
		if (drawableWeakReference == null || drawableWeakReference.get() == null) {
			drawable = context.getResources().getDrawable(resId);
			drawables.put(resId, new WeakReference<>(drawable));
		} else {
			drawable = drawableWeakReference.get();
		}
		return drawable;
	}
}
