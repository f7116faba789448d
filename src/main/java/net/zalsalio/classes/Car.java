/*
 * Holds a car record that Gson fills from short JSON keys such as "car", "lat" and "r", with the
 * rating in a nested object. Coordinates are exposed as an Android Location or an osmdroid
 * GeoPoint, and both are null unless latitude and longitude are both set. The numeric state is
 * mapped through DriverState.valueOf. The id serves as the list key and as the comparison value.
 */
package net.zalsalio.classes;

import android.location.Location;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import net.zalsalio.abstraction.IKey;
import net.zalsalio.simple.support.library.lists.Key;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

public class Car implements Key, IKey<Long> {

    @SerializedName("car")
    private Long id;
    @SerializedName("g")
    private String name;
    @SerializedName("s")
    private Integer state;
    @SerializedName("lat")
    private Double latitude;
    @SerializedName("lon")
    private Double longitute;
    @SerializedName("ch")
    private Integer channel;
    @SerializedName("drv")
    private Integer driver;
    @SerializedName("fio")
    private String driverName;
    @SerializedName("cc")
    private String color;
    @SerializedName("cm")
    private String model;
    @SerializedName("r")
    private CarRating rating;

    /**
     * Nested rating block from key "r"; getRating reads only its rating field, and the other
     * fields are filled by Gson but not read here.
     */
    private class CarRating{
        public Float rating;
        public Integer events;
        public Float hours;
        public Integer orders;
        @SerializedName("max")
        public Integer maxRating;
    }

    public Integer getChannel() {
        return channel;
    }

    public DriverState getDriverState(){
        // Codes that DriverState does not define come back as ENTRANCE, because
        // DriverState.valueOf falls back to it.
        return  DriverState.valueOf(state);
    }

    public Location getLocation() {
        // Stays null unless both coordinates are present; a car with only one of them has no
        // location.
        Location ret = null;
        if (latitude != null && longitute != null) {
            // An empty provider name is used, so the Location carries only the coordinates copied
            // here.
            ret = new Location("");
            ret.setLatitude(latitude);
            ret.setLongitude(longitute);
        }
        return ret;
    }

    public void setLocation(Location location) {
        // Takes both coordinates from the given Location, replacing any earlier values together.
        this.latitude = location.getLatitude();
        this.longitute = location.getLongitude();
    }

    public IGeoPoint getGeoPoint() {
        // Calls getLocation twice, building a fresh Location each time; the result is null
        // whenever either coordinate is missing.
        return getLocation() == null ? null : new GeoPoint(getLocation());
    }

    public Integer getDriver() {
        return driver;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getColor() {
        return color;
    }

    public String getModel() {
        return model;
    }

    public Float getRating(){
        // Gives 0 when the "r" block was absent from the JSON, so cars without ratings sort as
        // unrated.
        return rating == null ? 0f : rating.rating;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public int compareTo(@NonNull Long target) {
        // Compares the target against this car's id, so the sign is the opposite of
        // id.compareTo(target): for target 5 and id 3 the result is positive.
        return target.compareTo(getId());
    }

    public void setChannel(Integer channel) {
        this.channel = channel;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setDriver(Integer driver) {
        this.driver = driver;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitute(Double longitute) {
        this.longitute = longitute;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRating(CarRating rating) {
        this.rating = rating;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // Shows only the id; an unset id prints as "null", because String.valueOf of a null object
        // gives that text.
        return String.valueOf(id);
    }
}
