/*
 * Models a dispatch order received as JSON through Gson's short keys, with flags held as ints and
 * times as strings parsed on demand. Visibility rules such as canViewPrice and
 * canAllowViewDestination combine these flags with isPriority, which also asks the shared
 * Controller for the driver, the last known location and settings, and looks up the source sector
 * through Sugar ORM. compareTo uses that same priority test first, so sort order can change as the
 * driver moves. The timing record is created lazily by getOrderData.
 */
package net.zalsalio.classes;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.torlevio.toplionkin.mtc14448.R;
import com.orm.SugarRecord;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;

import net.zalsalio.classes.support.ENoDriver;
import net.zalsalio.controller.Controller;
import net.zalsalio.simple.support.library.lists.Key;
import net.zalsalio.simple.support.library.utils.Imploder;
import net.zalsalio.simple.support.library.utils.Nullsafe;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

public class Order implements Comparable<Order>, Key, Serializable {
    @SerializedName("data")
    private OrderData orderData = null;
    @SerializedName("b")
    private String block;
    @SerializedName("h")
    private String house;
    @SerializedName("a")
    private String apartament;
    @SerializedName("cvd")
    private int canViewDestination = 0;
    @SerializedName("cvp")
    private int canViewPrice = 0;
    @SerializedName("tck")
    private int ticket = 0;
    @SerializedName("tckc")
    private int confirmedTicked = 0;
    @SerializedName("pri")
    private int priority = 0;
    @SerializedName("st")
    private int state;
    @SerializedName("c")
    private String comment = "";
    @SerializedName("pt")
    private String predefinedTime;
    @SerializedName("cl")
    private int client = 0;
    @SerializedName("s")
    private Long sourceSector;
    @SerializedName("d")
    private Long destinationSector;
    @SerializedName("sn")
    private String streetName;
    @SerializedName("str")
    private Integer street;
    @SerializedName("trat")
    private String transferredAt;
    @SerializedName("drv")
    private Integer driver;
    @SerializedName("ph")
    private Long phone;
    private Long id;
    private Integer car;
    @SerializedName("route")
    private List<OrderRoute> routes;
    @SerializedName("p")
    private Integer price;
    @SerializedName("sl")
    private int selected = 0;
    @SerializedName("dsn")
    private String destinationSectorName;
    @SerializedName("scn")
    private String sectorName;
    @SerializedName("hr")
    private int hourly = 0;
    @SerializedName("bon")
    private int bonus = 0;
    @SerializedName("rc")
    private Integer rejectCause;
    @SerializedName("rcd")
    private String rejectCauseDescription;
    @SerializedName("v")
    private int version = 0;
    @SerializedName("pro")
    private int prolonged = 0;
    @SerializedName("rs")
    private int raise = 0;
    @SerializedName("ad")
    private int allowDestinations = 0;
    @SerializedName("ctr")
    private Integer carTypeRequired;
    private Integer eta;
    @SerializedName("exp")
    private int express = 0;
    @SerializedName("ch")
    private int channel;
    @SerializedName("lat")
    private Double latitude;
    @SerializedName("lon")
    private Double longitute;

    @SerializedName("crs")
    private String cars;

    /**
     * Caches the looked-up source sector without keeping it alive; transient, so neither Java
     * serialization nor Gson carries it, and it is fetched again after the referent is collected.
     */
    private transient WeakReference<Sector> resolvedSourceSector;

    public int getExpress() {
        return express;
    }

    public String getBlock() {
        return Nullsafe.get(block, "");
    }

    public String getHouse() {
        return Nullsafe.get(house, "");
    }

    public boolean isExpress() {
        return express > 0;
    }

    public boolean canAllowViewDestination() {
        // Any single condition grants the view; isPriority depends on location, so the answer can
        // change as the driver moves.
        return allowDestinations > 0 || isPriority() || hasClient() || hasTicket() || isPredefined() || isRaised();
    }

    public OrderState getState() {
        return OrderState.valueOf(state);
    }

    public Long getPhone() {
        return phone;
    }

    public String getPhoneMasked() {
        // Keeps only the last three digits, e.g. 37369123456 gives 456; shorter numbers stay whole
        // and a missing phone shows ~.
        String tmp = phone == null ? "~" : String.valueOf(phone);
        if (tmp.length() > 3)
            tmp = tmp.substring(tmp.length() - 3);
        return tmp;
    }

    public boolean isCompleted() {
        // Negative rejection codes and FINISHED (5) both count as completed.
        return state < 0 || state == 5;
    }

    public String getApartament() {
        return Nullsafe.get(apartament, "");
    }

    @NonNull
    public String getAddress(Context c) {
        // Builds street, house, ", block" and " apartment" in that order; the apartment shows as
        // *** while the order is still RECEIVED. When no address part is present, the uppercased
        // comment is used instead.
        StringBuilder builder = new StringBuilder(getStreetName());
        if (!getHouse().isEmpty())
            builder.append(" " + getHouse());

        if (!getBlock().isEmpty()) {
            builder.append(", ");
            builder.append(c.getString(R.string.block_nr, getBlock()));
        }
        if (!getApartament().isEmpty()) {
            builder.append(" ");
            builder.append(c.getString(R.string.ap, getState() != OrderState.RECEIVED ? getApartament() : "***"));
        }
        if (builder.length() == 0) {
            builder.append(getComment().toUpperCase(Locale.getDefault()));
        }
        return builder.toString();
    }

    public String getComment() {
        return comment == null ? "" : comment;
    }

    public Timestamp getPredefinedTime() {
        return predefinedTime == null ? null : Timestamp.valueOf(predefinedTime);
    }

    public boolean hasClient() {
        return getClient() > 0;
    }

    public Integer getClient() {
        return client;
    }

    public String getRouteExplained() {
        if (routes == null)
            return String.format(Locale.US, "%s", destinationSectorName);
        else {
            Imploder imploder = new Imploder(" -> ");
            // Starts with the first leg's source, then appends each leg's destination; ids resolve
            // to sector names through Sugar ORM and fall back to the raw number when no row
            // exists, e.g. legs 1->2 and 2->5 give "A -> B -> 5" when sector 5 is absent.
            Sector source = SugarRecord.findById(Sector.class, routes.get(0).from);
            imploder.add((source != null) ? source.getName() : routes.get(0).from + "");
            for (OrderRoute route : routes) {
                Sector sector = SugarRecord.findById(Sector.class, route.to);
                imploder.add(sector == null ? route.to : sector.getName());
            }
            return imploder.getString();
        }
    }

    public int getPrice() {
        return price == null ? 0 : price;
    }

    public boolean hasCarTimeRequirements() {
        return carTypeRequired != null && carTypeRequired > 0;
    }

    public CarType getCarTypeRequired() {
        // A null requirement maps to NORMAL.
        return carTypeRequired == null ? CarType.NORMAL : CarType.valueOf(carTypeRequired);
    }

    public Timestamp getTransferredAt() {
        return transferredAt == null ? null : Timestamp.valueOf(transferredAt);
    }

    public String getDestinationSectorName() {
        return destinationSectorName;
    }

    public long getElapsedTime() {
        // Milliseconds left until transferredAt plus eta minutes, negative once overdue; e.g.
        // transferred 10:00, eta 7, now 10:05 gives 120000. Both transferredAt and eta must be
        // set.
        return getTransferredAt().getTime() + eta * 60 * 1000 - System.currentTimeMillis();
    }

    public boolean hasTicket() {
        return ticket > 0;
    }

    public Integer getTicket() {
        return ticket;
    }

    public boolean isTicketConfirmed() {
        // Confirmed only when a ticket exists and the confirmed number equals it; the int is
        // boxed, so equals compares values.
        return hasTicket() && getTicket().equals(confirmedTicked);
    }

    public boolean hasLocation() {
        return latitude != null && longitute != null;
    }

    @NonNull
    public Location getLocation() {
        Location location;
        // Without coordinates the Location stays at 0,0 under the passive provider name;
        // hasLocation tells this placeholder apart.
        if (!hasLocation())
            location = new Location(LocationManager.PASSIVE_PROVIDER);
        else {
            location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(latitude);
            location.setLongitude(longitute);
        }
        return location;
    }

    @NonNull
    public IGeoPoint getGeoPoint() {
        return new GeoPoint(getLocation());
    }

    public boolean isRejected() {
        return state < 0;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getProlonged() {
        return prolonged;
    }

    public void setProlonged(Integer prolonged) {
        this.prolonged = prolonged;
    }

    public Integer getRaise() {
        return Nullsafe.get(raise, 0);
    }

    public void setRaise(Integer raise) {
        this.raise = raise;
    }

    public boolean isSelected() {
        return selected > 0;
    }

    public void setSelected(boolean selected) {
        // Stored as 1 or 0 to match the integer flag in the JSON.
        this.selected = (selected ? 1 : 0);
    }

    public boolean isPriority() {
        // Orders with neither priority nor a ticket are never priority.
        if ((priority == 0) && (ticket == 0))
            return false;

        // Each of the next checks keeps the order priority when distance cannot be measured or
        // when tickets hide orders.
        if (!hasLocation())
            return true;

        if (!Controller.getInstance().hasLocation())
            return true;

        if (Controller.getInstance().hideOrdersOnTicket)
            return true;

        // Fetches the sector again when it was never resolved or its referent was collected; if
        // the lookup gives null the order stays priority.
        if (resolvedSourceSector == null || resolvedSourceSector.get() == null)
            resolvedSourceSector = new WeakReference<>(SugarRecord.findById(Sector.class, sourceSector));

        if (resolvedSourceSector.get() != null) {
            try {
                Driver driver = Controller.getInstance().getDriver();
                Location loc = Controller.getInstance().getLastKnownLocation();
                // The prolong count picks the threshold: up to the normal limit the sector's
                // normal lock distance applies, up to the medium limit the medium one, and beyond
                // that the order stays priority. E.g. limits 1 and 3 with prolonged 2 compare
                // against mediumLockDistance.
                if (getProlonged() <= driver.getMediumProlongLimit()) {
                    float distance = loc.distanceTo(getLocation());
                    if (getProlonged() <= driver.getNormalProlongLimit()) {
                        return distance <= resolvedSourceSector.get().getNormalLockDistance();
                    } else
                        return distance <= resolvedSourceSector.get().getMediumLockDistance();
                }
            } catch (ENoDriver e) {
                /* NOP */
            }
        }

        return true;
    }

    public Long getSourceSector() {
        return sourceSector;
    }

    public Long getDestinationSector() {
        return destinationSector;
    }

    public Integer getStreet() {
        return street;
    }

    @Override
    public int compareTo(@Nullable Order order) {
        // A null argument sorts after this order.
        if (order == null)
            return -1;

        // Each key is negated so true flags and larger values come first, in this order: priority,
        // express, raise, client, then id descending. E.g. two non-priority, non-express orders
        // with raise 0 and 20 put the raise 20 order first.
        int res = Boolean.valueOf(isPriority()).compareTo(order.isPriority()) * -1;

        if (res == 0)
            res = Boolean.valueOf(isExpress()).compareTo(order.isExpress()) * -1;

        if (res == 0)
            res = getRaise().compareTo(order.getRaise()) * -1;

        if (res == 0)
            res = getClient().compareTo(order.getClient()) * -1;

        if (res == 0)
            res = getId().compareTo(order.getId()) * -1;

        return res;
    }

    public boolean hasBonus() {
        return bonus != 0 && bonus > 0;
    }

    public boolean canViewPrice() {
        return canViewPrice > 0 || isExpress() || isPriority() || hasClient() || hasTicket() || isPredefined();
    }

    public boolean isPredefined() {
        return predefinedTime != null;
    }

    public boolean isRaised() {
        return getRaise() > 0;
    }

    @Override
    public String toString() {
        Imploder imploder = new Imploder(" - ");
        imploder.add(getId());
        if (isSelected())
            imploder.add("selected");
        if (isExpress())
            imploder.add("express");
        if (isPriority())
            imploder.add("priority");
        if (hasClient())
            imploder.add("has client");
        if (hasTicket())
            imploder.add("has ticket");

        return imploder.getString();
    }

    public String getStreetName() {
        return Nullsafe.get(streetName, "");
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public boolean isArriving() {
        // Arriving covers GIVEN and ANNOUNCED_TO_CLIENT, compared by raw code.
        return (state == OrderState.GIVEN.getValue()) || state == OrderState.ANNOUNCED_TO_CLIENT.getValue();
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @NonNull
    public OrderData getOrderData() {
        // Created on first access so callers always get a non-null record, including when the JSON
        // had no data key.
        if (orderData == null)
            orderData = new OrderData();
        return orderData;
    }

    public Integer getEta() {
        return eta == null ? 0 : eta;
    }

    public Integer getEtaMsec() {
        // Minutes to milliseconds with a null eta counted as 0, e.g. 5 gives 300000.
        return (eta == null ? 0 : eta) * 60 * 1000;
    }

}
