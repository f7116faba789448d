/*
 * Stored menu entry with a name and a star threshold; available() keeps the entries that the
 * current driver's star count reaches.
 */
package net.zalsalio.classes;

import com.orm.dsl.Table;

import net.zalsalio.classes.support.ENoDriver;
import net.zalsalio.classes.support.SerializableKey;
import net.zalsalio.controller.Controller;
import net.zalsalio.simple.support.library.lists.IFilter;
import net.zalsalio.simple.support.library.lists.LookupList;

@Table(name = "star_menu_entries")
public class StarMenuEntry extends SerializableKey {
    public String name;
    public int stars;

    /**
     * Loads every stored entry through Controller and keeps those whose stars are at or below the
     * driver's. For example, a 3-star driver keeps a 2-star entry but not a 5-star one. With no
     * driver, nothing passes.
     */
    public static LookupList<StarMenuEntry> available() {
        return Controller.getInstance().getStarMenuEntries().filter(new IFilter<StarMenuEntry>() {
            @Override
            public boolean onFilter(StarMenuEntry element) {
                try {
                    return element.stars <= Controller.getInstance().getDriver().getStars();
                } catch (ENoDriver eNoDriver) {
                    return false;
                }
            }
        });
    }

    @Override
    public String toString() {
        return name;
    }
}
