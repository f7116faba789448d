/*
 * Describes a dispatch area stored in the sectors table, with a display name, a sort key, two lock
 * distances used by Order.isPriority and a selected flag. COMPARATOR orders sectors by sort key
 * and then by name. The coords string is parsed lazily into circles, each of which tests whether a
 * map point lies inside after converting it to grid units.
 */
package net.zalsalio.classes;

import com.google.gson.annotations.SerializedName;
import com.orm.dsl.Table;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import junit.framework.Assert;

import net.zalsalio.classes.support.SerializableKey;

import org.osmdroid.util.GeoPoint;

@Table(name = "sectors")
public class Sector extends SerializableKey {
    public static final Comparator<Sector> COMPARATOR = new Comparator<Sector>() {
        @Override
        public int compare(Sector o1, Sector o2) {
            // Both sectors need a non-null sort key because Integer.compareTo is called on it;
            // ties fall back to name, so sort 1 Alpha comes before sort 1 Beta.
            int ret = o1.sort.compareTo(o2.sort);
            if (ret == 0)
                ret = o1.getName().compareTo(o2.getName());
            return ret;
        }
    };

    public static final int UNKNOWN_SECTOR = 506;

    @SerializedName("name")
    private String name;
    @SerializedName("order")
    private Integer sort;
    @SerializedName("medium_lock_distance")
    private int mediumLockDistance;
    @SerializedName("normal_lock_distance")
    private int normalLockDistance;
    @SerializedName("coords")
    private String coords;
    public transient List<SectorCoord> preparedCoords = null;
    @SerializedName("selected")
    private int selected = 0;

    public int getSort() {
        // Unboxes sort, so a sector without an order value throws NullPointerException.
        return sort;
    }

    public boolean isSelected() {
        return selected == 1;
    }

    public void setSelected(boolean selected) {
        this.selected = (selected ? 1 : 0);
    }

    public int getMediumLockDistance() {
        return mediumLockDistance;
    }

    public int getNormalLockDistance() {
        return normalLockDistance;
    }

    public String getName() {
        return name;
    }

    private List<SectorCoord> getCoords() {
        // Parses once and caches the result; a null or empty coords string leaves it null. The
        // format is comma-separated x:y:radius triples, e.g. "10:20:5,30:40:8" gives two circles.
        if (preparedCoords == null && coords != null && !coords.isEmpty()) {
            preparedCoords = new LinkedList<>();
            String[] coord_parts = coords.split(",");
            SectorCoord coord;
            for (int i = 0; i < coord_parts.length; i++) {
                coord = new SectorCoord();
                coord.fromLine(coord_parts[i]);
                preparedCoords.add(coord);
            }
        }
        return preparedCoords;
    }

    @Override
    public String toString() {
        return name;
    }

    private class SectorCoord {
        static final double coeff_x = 0.0003433228;
        static final double coeff_y = -0.0002262963;
        int x, y, radius;

        public void fromLine(String line) {
            String parts[] = line.split(":");
            // The junit assertion throws AssertionFailedError unless there are exactly three
            // parts, and parseInt throws NumberFormatException on non-numbers.
            Assert.assertTrue(parts.length == 3);
            x = Integer.parseInt(parts[0]);
            y = Integer.parseInt(parts[1]);
            radius = Integer.parseInt(parts[2]);
        }

        // converts the point to map grid coordinates and tests it against this circle
        public boolean geoPointInside(GeoPoint pt) {
            double x1 = 28.764217549683625d;
            double y1 = 47.0002901329492d;

            // Shifts longitude and latitude from a fixed origin, divides by the per-axis scale
            // constants and adds grid offsets; the negative y coefficient makes y grow as latitude
            // falls.
            x1 = ((pt.getLongitude() - x1) / (coeff_x)) + 69.0d;
            y1 = ((pt.getLatitude() - y1) / coeff_y) + 322.0d;

            // Rounding to whole grid units matches the integer centre and radius read from coords.
            x1 = Math.round(x1);
            y1 = Math.round(y1);

            x1 -= x;
            y1 -= y;

            // Compares squared distances, so no square root is needed, and the boundary counts as
            // inside; an offset of (3, 4) with radius 5 is inside.
            return (Math.pow(x1, 2.0d) + Math.pow(y1, 2.0d)) <= Math.pow(radius, 2.0d);
        }
    }
}
