/*
 * Lists the GPS event kinds by numeric code, each with a text resource, an icon resource and an
 * optional sound file name. valueOf(int) maps a code to its kind, and unknown codes become
 * UNKNOWN. getMp3 returns null for UNKNOWN and CAMERA, so callers must handle a missing sound.
 * UNKNOWN, JAM and CAMERA share the same icon, so an icon alone does not identify the event kind.
 */
package net.zalsalio.classes;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.torlevio.toplionkin.mtc14448.R;

public enum EventType {
    UNKNOWN(0) {
        @Override
        public int getTextResourceId() {
            return R.string.unknown_event_type;
        }

        @Override
        public int getIconResourceId() {
            return R.mipmap.red_mini;
        }

        @Override
        public String getMp3() {
            // Gives no sound for unrecognised events.
            return null;
        }
    },
    RADAR(1){
        @Override
        public int getTextResourceId() {
            return R.string.event_radar;
        }

        @Override
        public int getIconResourceId() {
            return R.mipmap.radar_64;
        }

        @Override
        public String getMp3() {
            // A bare file name; how it is loaded and played is decided by the caller.
            return "radar.mp3";
        }
    },
    JAM(2){
        @Override
        public int getTextResourceId() {
            return R.string.event_jam;
        }

        @Override
        public int getIconResourceId() {
            return R.mipmap.red_mini;
        }

        @Override
        public String getMp3() {
            return "jam.mp3";
        }
    },
    CRASH(3){
        @Override
        public int getTextResourceId() {
            return R.string.event_crash;
        }

        @Override
        public int getIconResourceId() {
            return R.mipmap.crash_64_mini;
        }

        @Override
        public String getMp3() {
            return "crash.mp3";
        }
    },
    POLICE(4){
        @Override
        public int getTextResourceId() {
            return R.string.event_police;
        }

        @Override
        public int getIconResourceId() {
            return R.mipmap.police_64;
        }

        @Override
        public String getMp3() {
            return "police.mp3";
        }
    },
    CAMERA(5){
        @Override
        public int getTextResourceId() {
            return R.string.event_camera;
        }

        @Override
        public int getIconResourceId() {
            return R.mipmap.red_mini;
        }

        @Override
        public String getMp3() {
            // CAMERA has no sound file, unlike the other known kinds.
            return null;
        }
    };

    private final int value;

    /**
     * Scans every constant, comparing getValue with the code; an unmatched code such as 8 yields
     * UNKNOWN, whose own code is 0.
     */
    static public EventType valueOf(int value){
        EventType ret = UNKNOWN;
        for(EventType state : EventType.values()){
            if(state.getValue() == value){
                ret = state;
                break;
            }
        }

        return ret;
    }

    private EventType(int value) {
        this.value = value;
    }

    @StringRes public abstract int getTextResourceId();

    @DrawableRes public abstract int getIconResourceId();

    /**
     * May return null, so callers must check the result before playing a sound.
     */
    public abstract String getMp3();

    public int getValue() {
        return value;
    }
}
