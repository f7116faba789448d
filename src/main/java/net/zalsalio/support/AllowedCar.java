/*
 * A Gson-mapped record of an allowed car, keyed by its integer id, whose text form shows the plate
 * number and, when it matters, who is driving the car.
 */
package net.zalsalio.support;

import com.google.gson.annotations.SerializedName;

import net.zalsalio.classes.Driver;
import net.zalsalio.classes.support.ENoDriver;
import net.zalsalio.controller.Controller;
import net.zalsalio.simple.support.library.lists.Key;

/**
 * Данные доступных лу
 */

public class AllowedCar implements Key {
    public int id;
    @SerializedName("gov_nr")
    public String govNr;
    @SerializedName("driver")
    public Long currentDriver;
    @SerializedName("fio")
    public String fio;

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public String toString() {
        // Adds the assigned driver and fio only when the car's driver differs from the current
        // one. For example, plate A1, driver 7 and current driver 5 give "A1 (7 - " plus fio and
        // ")". With no current driver, ENoDriver leaves just the plate.
        String result = govNr;
        try {
            Driver driver = Controller.getInstance().getDriver();
            if(currentDriver != null && driver.getId() != null && !currentDriver.equals(driver.getId()))
                result+=" ("+currentDriver+" - "+fio+")";
        } catch (ENoDriver eNoDriver) {/*это не важно*/}
        return result;
    }
}
