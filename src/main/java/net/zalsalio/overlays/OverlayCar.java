/*
 * Builds a map marker for a car, anchored at its bottom centre, whose icon shows how the car
 * relates to the current driver. The icon is chosen from three resources and fetched through the
 * shared drawable cache.
 */
package net.zalsalio.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.torlevio.toplionkin.mtc14448.R;

import net.zalsalio.classes.Car;
import net.zalsalio.classes.Driver;
import net.zalsalio.classes.support.ENoDriver;
import net.zalsalio.controller.Controller;

import org.osmdroid.views.overlay.OverlayItem;

public class OverlayCar extends OverlayItem {
	private Car car;

	public OverlayCar(Context context, Car car) {
		super("", "", car.getGeoPoint());
		this.car = car;


		setMarkerHotspot(HotspotPlace.BOTTOM_CENTER);
		int resId = R.mipmap.car_normal_mini;
		Driver driver;
		// If there is no current driver, the catch leaves the normal icon in place.
		try {
			driver = Controller.getInstance().getDriver();
			String followed = driver.getChannels();
			// The car's channel number is searched for as text within the driver's channel string.
			if (followed.contains(String.valueOf(car.getChannel()))) {
				resId = R.mipmap.car_followed_mini;
			}
			// This test runs after the followed test, so the own-car icon wins when both apply.
			if (driver.isWorking() && car.getId().intValue() == driver.car.intValue()) {
				resId = R.mipmap.car_ours_mini;
			}
		} catch (ENoDriver enoDriver) {
			//нет водителя
		}

		Drawable cached = DrawableCache.getInstance().getDrawable(context, resId);
		this.setMarker(cached);
	}

	public Car getCar() {
		return car;
	}
}
