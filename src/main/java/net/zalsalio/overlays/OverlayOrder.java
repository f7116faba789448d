/*
 * Builds a map marker for an order, anchored at its bottom centre, and picks its icon from the
 * order's state through the shared drawable cache.
 */
package net.zalsalio.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.torlevio.toplionkin.mtc14448.R;

import net.zalsalio.classes.Order;
import net.zalsalio.classes.OrderState;

import org.osmdroid.views.overlay.OverlayItem;

public class OverlayOrder extends OverlayItem {
	public OverlayOrder(Context context, Order order) {
		super("", "", order.getGeoPoint());
		setMarkerHotspot(HotspotPlace.BOTTOM_CENTER);
		int resId;
		// Rejection is checked first, so a rejected order shows the rejected icon even when its
		// state is RECEIVED. Any state other than RECEIVED gets the ours icon.
		if (order.isRejected()) {
			resId = R.mipmap.order_state_rejected;
		} else if (order.getState() == OrderState.RECEIVED) {
			resId = R.mipmap.order_state_new_mini;
		} else {
			resId = R.mipmap.order_state_ours;
		}

		Drawable cached = DrawableCache.getInstance().getDrawable(context, resId);
		this.setMarker(cached);

	}
}
