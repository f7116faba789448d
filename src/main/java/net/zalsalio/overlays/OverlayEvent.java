/*
 * Wraps a GPS event as a map marker. Its icon comes from the resource id of the event's type, is
 * loaded through the shared drawable cache, and the event stays reachable through getEvent.
 */
package net.zalsalio.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;

import net.zalsalio.classes.GPSEvent;

import org.osmdroid.views.overlay.OverlayItem;

public class OverlayEvent extends OverlayItem {

	private GPSEvent event;

	public OverlayEvent(Context context, GPSEvent event) {
		super("", "", event.getGeoPoint());
		this.event = event;
		Drawable cached = DrawableCache.getInstance().getDrawable(context, event.getType().getIconResourceId());
		this.setMarker(cached);
	}

	public GPSEvent getEvent() {
		return event;
	}


}
