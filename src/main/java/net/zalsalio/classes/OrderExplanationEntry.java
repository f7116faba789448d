/*
 * One entry in an order's history log, with Gson reading street from the name key; getLog returns
 * an empty string in place of null.
 */
package net.zalsalio.classes;

import com.google.gson.annotations.SerializedName;

import java.sql.Timestamp;

import net.zalsalio.simple.support.library.lists.Key;
import net.zalsalio.simple.support.library.utils.Nullsafe;

public class OrderExplanationEntry implements Key {
    public int id;
    public Timestamp at;
    @SerializedName("name")
    public String street;
    public String house;
    public String apartament;
    private String log;
    public String car;

    @Override
    public Integer getId() {
        return id;
    }

    public String getLog() {
        return Nullsafe.get(log, "");
    }
}
