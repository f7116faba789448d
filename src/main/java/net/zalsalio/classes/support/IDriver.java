/*
 * Supplies the current driver, never null, or throws ENoDriver when there is none.
 */
package net.zalsalio.classes.support;

import android.support.annotation.NonNull;

import net.zalsalio.classes.Driver;

public interface IDriver {
    @NonNull Driver getDriver()
            throws ENoDriver;
}
