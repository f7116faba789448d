/*
 * Holds one car as parsed by Gson from ATech's techInfo response. SerializedName maps the server's
 * snake_case keys, IntBool needs ATech's registered adapter, and any Timestamp left null is shown
 * as a missing document.
 */
package net.zalsalio.tech;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.sql.Timestamp;

import net.zalsalio.classes.support.IntBool;

public class CarInfo implements Serializable {
    public int id;
    @SerializedName("car_model")
    public String model;
    @SerializedName("gov_nr")
    public String govNr;
    @SerializedName("car_color")
    public String color;
    public Timestamp insurance;
    public Timestamp to;
    public Timestamp licence;
    public Timestamp metrology;
    @SerializedName("allowed")
    public IntBool allowed;
    @SerializedName("block_reason")
    public String blockReason;
    @SerializedName("ignore_med_check")
    public IntBool ignoreMedCheck;
}
