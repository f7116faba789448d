/*
 * Stored record of the techs table, carrying one text field, fio.
 */
package net.zalsalio.classes;

import com.orm.dsl.Table;

import net.zalsalio.classes.support.SerializableKey;

@Table(name = "techs")
public class Tech extends SerializableKey {
    public String fio;
}
