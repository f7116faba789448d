/*
 * Holds a map event reported for a driver and car, read from JSON through Gson keys and stored in
 * the gps_events table. Its time string is parsed on each call to getAt, which drives the expiry
 * check, while latitude and longitude become an Android Location that feeds both the distance test
 * and the osmdroid point.
 */
package net.zalsalio.classes;

import android.location.Location;

import com.google.gson.annotations.SerializedName;
import com.orm.dsl.Table;

import java.sql.Timestamp;

import net.zalsalio.classes.support.SerializableKey;
import net.zalsalio.simple.support.library.utils.Dates;

import org.osmdroid.util.GeoPoint;

@Table(name = "gps_events")
public class GPSEvent extends SerializableKey {
    /**
     * Events older than this many minutes count as expired.
     */
    public static final long DEFAULT_EVENT_EXPIRE_MINUTES = 15L;
    public static final long MSEC_IN_MINUTE = 60000;

    @SerializedName("driver")
    private int driver;
    @SerializedName("car")
    private Integer car;

    private String at;
    @SerializedName("lat")
    private double latitude = 0.0;
    @SerializedName("long")
    private double longitute = 0.0;
    @SerializedName("t")
    private int type;
    @SerializedName("description")
    private String description;
    @SerializedName("m")
    private int minutesPassed;

    public String getDescription() {
        return description;
    }

    public int getDriver() {
        return driver;
    }

    public Integer getCar() {
        return car;
    }

    public EventType getType() {
        return EventType.valueOf(type);
    }

    public boolean isExpired() {
        // 15 minutes times 60000 ms gives 900000 ms, so an event stamped 12:00:00 expires once the
        // clock passes 12:15:00.
        long msecInterval = DEFAULT_EVENT_EXPIRE_MINUTES * MSEC_IN_MINUTE;
        return getAt().getTime() + msecInterval < System.currentTimeMillis();
    }

    public Location getLocation() {
        // The provider name is empty and only coordinates are set, which is enough for distanceTo.
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitute);
        return location;
    }

    public boolean inVicinity(Location location, int vicinityMeters) {
        // Strict less-than: an event exactly vicinityMeters away counts as outside.
        return location.distanceTo(getLocation()) < vicinityMeters;
    }

    public GeoPoint getGeoPoint() {
        return new GeoPoint(getLocation());
    }

    public String getTimeDescription() {
        return Dates.ddMMM.format(at);
    }

    public Timestamp getAt() {
        // Timestamp.valueOf accepts only the yyyy-mm-dd hh:mm:ss[.f] form and throws
        // IllegalArgumentException on anything else.
        return Timestamp.valueOf(at);
    }
}
