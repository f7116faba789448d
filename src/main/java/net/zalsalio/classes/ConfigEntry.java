/*
 * Persists one configuration value as text in the "config" table, where the row id says which
 * setting it is. The constants are those ids, and Driver looks rows up with them. The as* methods
 * parse the stored text on each call.
 */
package net.zalsalio.classes;

import com.orm.dsl.Table;

import net.zalsalio.classes.support.SerializableKey;

@Table(name = "config")
public class ConfigEntry extends SerializableKey {
    public static final int CONFIG_ACTIVE_FREE_WAIT_TIME = 14;
    public static final int CONFIG_ACTIVE_ORDER_UPDATE_INTERVAL = 13;
    public static final int CONFIG_ACTIVE_PRICE_PER_WAIT = 15;
    public static final int CONFIG_ALLOW_ARRIVED_BEFORE = 16;

    public static final int CONFIG_HIDE_ORDERS_ON_TICKET = 5;
    public static final int CONFIG_TEXT_FOR_TARIFF = 6;
    public static final int CONFIG_SYSTEM_ENTRANCE_HOURS = 7;
    public static final int CONFIG_NORMAL_PROLONG_LIMIT = 8;
    public static final int CONFIG_MEDIUM_PROLONG_LIMIT = 9;

    public static final int CONFIG_DRIVER_UPDATE_INTERVAL = 10;
    public static final int CONFIG_MESSAGE_UPDATE_INTERVAL = 11;
    public static final int CONFIG_ORDERS_UPDATE_INTERVAL = 12;

    public String value;

    public Long asLong() {
        // Long.valueOf throws NumberFormatException for null or non-numeric text; asInteger
        // behaves the same and also fails past the int range.
        return Long.valueOf(this.value);
    }

    public int asInteger() {
        return Integer.valueOf(this.value);
    }

    public boolean asBoolean() {
        // True only for "true" in any letter case; null or any other text gives false rather than
        // throwing.
        return Boolean.valueOf(this.value);
    }
}
