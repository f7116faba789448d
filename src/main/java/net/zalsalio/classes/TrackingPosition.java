/*
 * Timestamped position read from the JSON keys lat and lon, turned into an Android Location on
 * demand.
 */
package net.zalsalio.classes;

import android.location.Location;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.sql.Timestamp;

public class TrackingPosition {
    private Timestamp time;

    @SerializedName("lat")
    private Double latitude;
    @SerializedName("lon")
    private Double longtitude;

    public Timestamp getTime() {
        return time;
    }

    /**
     * Returns null unless both coordinates arrived; the Location it builds carries only latitude
     * and longitude.
     */
    @Nullable
    public Location getLocation() {
        Location result = null;
        if (latitude != null && longtitude != null) {
            result = new Location("");
            result.setLatitude(latitude);
            result.setLongitude(longtitude);
        }
        return result;
    }
}
