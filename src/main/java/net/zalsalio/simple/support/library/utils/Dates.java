package net.zalsalio.simple.support.library.utils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats of the screens (Russian names of months and days) and duration texts.
 */
public final class Dates {
    public static final Pattern HHmm = new Pattern("HH:mm");
    public static final Pattern ddEEEHHmm = new Pattern("dd EEE HH:mm");
    public static final Pattern ddMMM = new Pattern("dd MMM");
    public static final Pattern ddMMMMHHmm = new Pattern("dd MMMM HH:mm");
    public static final Pattern yyyyMMdd = new Pattern("yyyyMMdd");
    public static final Pattern yyyyMMddHHmmss = new Pattern("yyyyMMddHHmmss");

    private static final Locale RUSSIAN = new Locale("ru", "RU");

    private Dates() {
    }

    /**
     * Hours and minutes, e.g. 3:05.
     */
    public static String makeHMString(long ms) {
        long minutes = Math.abs(ms) / 60000;
        return String.format(Locale.US, "%s%d:%02d", ms < 0 ? "-" : "", minutes / 60, minutes % 60);
    }

    /**
     * Hours, minutes and seconds, e.g. 1:02:03.
     */
    public static String makeHmsString(long ms) {
        long seconds = Math.abs(ms) / 1000;
        return String.format(Locale.US, "%s%d:%02d:%02d", ms < 0 ? "-" : "", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Minutes and seconds, e.g. 12:07.
     */
    public static String makeMinSecString(long ms) {
        long seconds = Math.abs(ms) / 1000;
        return String.format(Locale.US, "%s%d:%02d", ms < 0 ? "-" : "", seconds / 60, seconds % 60);
    }

    /**
     * A date pattern. SimpleDateFormat is not thread-safe, so each call makes its own.
     */
    public static final class Pattern {
        private final String pattern;

        private Pattern(String pattern) {
            this.pattern = pattern;
        }

        public String format(Date date) {
            return new SimpleDateFormat(pattern, RUSSIAN).format(date);
        }

        /**
         * A timestamp as the server sends it, yyyy-mm-dd hh:mm:ss.
         */
        public String format(String timestamp) {
            return format(Timestamp.valueOf(timestamp));
        }
    }
}
