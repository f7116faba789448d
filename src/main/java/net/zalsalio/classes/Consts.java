/*
 * Holds the numeric result codes exchanged with the server, plus a few string and sentinel
 * constants. ERROR_SUCCESS is 0, ERROR_DEFAULT is 1, specific failures are negative, and ERROR_GPS
 * and ERROR_INTERRUPTED sit apart at -100 and -101.
 */
package net.zalsalio.classes;

public class Consts {
    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_DEFAULT = 1;
    public static final int ERROR_NOT_LOGGED = -1;
    public static final int ERROR_NO_DATA = -2;
    public static final int ERROR_NO_EXIT = -3;
    /**
     * The numbers are out of name order (-6 before -5, -8 before -7); they are the values compared
     * at runtime, so the numbers matter, not the listing order.
     */
    public static final int ERROR_ALREADY_HAS_ORDER = -6;
    public static final int ERROR_VERSION_LOW = -5;
    public static final int ERROR_DC = -8;
    public static final int ERROR_MED_CHECK = -7;
    public static final int ERROR_CANNOT_CANCEL_ORDER = -9;
    public static final int ERROR_CANNOT_RECALL_NOW = -10;
    public static final int ERROR_CANNOT_RECALL_PLEASE_WAIT = -11;
    public static final int ERROR_BLOCKED = -12;
    public static final int ERROR_EXIT_LOCKED = -13;
    public static final int ERROR_STATE_CHANGE_LOCKED = -14;
    public static final int ERROR_LOCATIONS_NOT_SET = -15;
    public static final int ERROR_INSUFFICIENT_PARAMS = -16;
    public static final int ERROR_INVALID_PARAMS = -17;
    public static final int ERROR_INVALID_CRC = -18;
    public static final int ERROR_NO_CURRENT_ORDER = -19;
    public static final int ERROR_NO_ORDERS = -20;
    public static final int ERROR_INSUFFICIENT_STARS = -21;
    public static final int ERROR_ALREADY_TAKEN = -22;
    public static final int ERROR_ALREADY_WORKING = -23;
    public static final int ERROR_BAD_DATA = -255;

    public static final int ERROR_GPS = -100;
    public static final int ERROR_INTERRUPTED = -101;

    /**
     * An empty string that callers use to mean no data.
     */
    public static final String NO_DATA = "";
    public static final String JSON_ERROR = "error";
    /**
     * Shares the value -1 with ERROR_NOT_LOGGED, so a plain int comparison cannot tell the two
     * apart.
     */
    public static final int UNKNOWN = -1;

}
