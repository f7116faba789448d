/*
 * Holds app-wide session state in one lazily created instance: the driver, the held orders, the
 * current order, the last location and a timed test mode. getDriver prefers the in-memory driver
 * and falls back to storage. setDriver wipes stored Driver and GPS event description records
 * before saving a new driver. Sectors, star menu entries and GPS event descriptions are read fresh
 * from the database on each call.
 */
package net.zalsalio.controller;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.orm.SugarRecord;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.zalsalio.classes.ConfigEntry;
import net.zalsalio.classes.Driver;
import net.zalsalio.classes.GPSEventDescription;
import net.zalsalio.classes.Order;
import net.zalsalio.classes.Sector;
import net.zalsalio.classes.StarMenuEntry;
import net.zalsalio.classes.support.ENoDriver;
import net.zalsalio.classes.support.IDriver;
import net.zalsalio.classes.support.IntBool;
import net.zalsalio.simple.support.library.lists.LookupList;

public final class Controller
        implements IDriver {
    private static Controller instance;
    /**
     * Guards orders in getOrders, setOrders and removeOrdersNotIn.
     */
    private final Object orderLock = new Object();
    private final Object driverLock = new Object();
    private final LookupList<Order> orders = new LookupList<>();
    /**
     * Whether any held order is a priority order; setOrders resets it and notifyOrdersChanged
     * recomputes it.
     */
    private final IntBool hasPriorityOrders = new IntBool(0);
    /**
     * Cleared on logout, and whenever a new driver's warning differs from the previous driver's.
     */
    public boolean suppressWarning = false;
    private Date testingEnds;
    private boolean testing;
    private Order currentOrder;
    private Location lastKnownLocation = null;
    @NonNull
    private AtomicReference<Driver> driverReference = new AtomicReference<>(null);
    public boolean hideOrdersOnTicket = true;

    private Controller() {
    }

    @NonNull
    public static synchronized Controller getInstance() {
        if (instance == null) {
            instance = new Controller();
        }
        return instance;
    }

    public boolean hasPriorityOrders() {
        return hasPriorityOrders.getValue();
    }

    public Order getCurrentOrder() {
        return currentOrder;
    }

    public void setCurrentOrder(Order currentOrder) {
        this.currentOrder = currentOrder;
    }

    @NonNull
    public LookupList<Order> getOrders() {
        synchronized (orderLock) {
            // A copy is returned so that callers can iterate without holding orderLock.
            return orders.copy();
        }
    }

    /**
     * A null list empties the held orders; a non-null list is added to them and the priority flag
     * is recomputed.
     */
    public void setOrders(@Nullable List<Order> orders) {
        synchronized (orderLock) {
            hasPriorityOrders.setValue(false);
            if (orders == null) {
                this.orders.clear();
            }

            if (orders != null) {
                this.orders.addAll(orders);
                notifyOrdersChanged();
            }
        }
    }

    @NonNull
    public Location getLastKnownLocation() {
        // Never null: with no location set, a placeholder Location is returned, which hasLocation
        // tells apart by its provider name.
        return lastKnownLocation == null ? new Location("") : lastKnownLocation;
    }

    public void setLastKnownLocation(Location lastKnownLocation) {
        this.lastKnownLocation = lastKnownLocation;
    }

    public boolean hasLocation() {
        return !getLastKnownLocation().getProvider().isEmpty();
    }

    public LookupList<StarMenuEntry> getStarMenuEntries() {
        return new LookupList<>(SugarRecord.listAll(StarMenuEntry.class));
    }

    @NonNull
    @Override
    public Driver getDriver()
            throws ENoDriver {
        // The stored fallback is returned but is not kept in driverReference.
        Driver result = driverReference.get();
        if (result == null) {
            result = SugarRecord.first(Driver.class);
        }
        if (result == null) {
            throw new ENoDriver();
        } else {
            return result;
        }
    }

    public Driver setDriver(@Nullable Driver driver) {
        Driver oldDriver = null;
        try {
            // Read before the deleteAll calls below, since getDriver may fall back to the stored
            // record that those calls remove.
            oldDriver = getDriver();
        } catch (ENoDriver eNoDriver) {
        }
        SugarRecord.deleteAll(Driver.class);
        SugarRecord.deleteAll(GPSEventDescription.class);
        if (driver != null) {
            driverReference = new AtomicReference<>(driver);
            driverReference.get().save();
            if (oldDriver != null) {
                if (!driver.getWarning().equals(oldDriver.getWarning())) {
                    suppressWarning = false;
                }
            }
            // Reloaded from the stored config entry on every change to a non-null driver.
            hideOrdersOnTicket = SugarRecord.findById(ConfigEntry.class, ConfigEntry.CONFIG_HIDE_ORDERS_ON_TICKET).asBoolean();
        } else {
            // Logging out also drops the orders, the current order and the in-memory driver.
            suppressWarning = false;
            setOrders(null);
            currentOrder = null;
            driverReference = new AtomicReference<>(null);
        }
        return driver;
    }

    public LookupList<Sector> getSectors() {
        // Ordered by the SORT column, then by NAME.
        return new LookupList<>(SugarRecord.listAll(Sector.class, "SORT, NAME"));
    }

    public boolean hasCurrentOrder() {
        return currentOrder != null;
    }

    public LookupList<GPSEventDescription> getGpsEventDescriptions() {
        return new LookupList<>(SugarRecord.listAll(GPSEventDescription.class));
    }

    /**
     * Test mode lasts 15 minutes from this call; isTesting switches it off lazily once that time
     * has passed.
     */
    public void enableTesting() {
        testing = true;
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 15);
        testingEnds = calendar.getTime();
    }

    public Date getTestingEnds() {
        return testingEnds;
    }

    public boolean isTesting() {
        if (testing && testingEnds.before(Calendar.getInstance().getTime())) {
            testing = false;
        }
        return testing;
    }

    /**
     * Drops every held order whose id is not in ids and reports whether any order was dropped. For
     * example, ids [1, 3] over orders 1, 2 and 3 removes order 2 and returns true. A null list
     * removes nothing.
     */
    public boolean removeOrdersNotIn(List<Object> ids) {
        boolean result = false;
        synchronized (orderLock) {
            if (ids != null) {
                for (Iterator<Order> iterator = orders.iterator(); iterator.hasNext(); ) {
                    Order order = iterator.next();
                    if (!ids.contains(order.getId())) {
                        iterator.remove();
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    public void notifyOrdersChanged() {
        hasPriorityOrders.setValue(false);
        // Stops at the first priority order it finds.
        for (Order order : orders) {
            if (order.isPriority()) {
                hasPriorityOrders.setValue(true);
                break;
            }
        }
    }
}
