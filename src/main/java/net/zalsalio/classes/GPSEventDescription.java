/*
 * Named row from the gps_descriptions table whose toString returns its name, so it displays as
 * that name.
 */
package net.zalsalio.classes;

import com.orm.dsl.Table;

import net.zalsalio.classes.support.SerializableKey;

@Table(name = "gps_descriptions")
public class GPSEventDescription extends SerializableKey {
    private String name;

    @Override
    public String toString() {
        return name;
    }

    public String getName() {
        return name;
    }
}
