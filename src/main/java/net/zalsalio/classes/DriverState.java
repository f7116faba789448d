/*
 * Defines the driver work states by numeric code, 0 to 5, each with a display-string resource.
 * valueOf(int) turns a server code into a state and getValue turns it back. Car.state and
 * Driver.lastLogType both go through this mapping.
 */
package net.zalsalio.classes;

import android.support.annotation.StringRes;

import com.torlevio.toplionkin.mtc14448.R;

public enum DriverState {
    EXIT(0){
        @Override
        public int getTextResourceId() {
            return R.string.driver_state_exit;
        }
    },
    ENTRANCE(1){
        @Override
        public int getTextResourceId() {
            return R.string.driver_state_entrance;
        }
    },
    BUSY(2){
        @Override
        public int getTextResourceId() {
            return R.string.driver_state_busy;
        }
    },
    READY(3){
        @Override
        public int getTextResourceId() {
            return R.string.driver_state_ready;
        }
    },
    BREAK(4){
        @Override
        public int getTextResourceId() {
            return R.string.driver_state_break;
        }
    },
    REPAIRS(5){
        @Override
        public int getTextResourceId() {
            return R.string.driver_state_repairs;
        }
    };

    private final int value;

    /**
     * Scans every constant for a matching code; an unmatched code such as 9 returns ENTRANCE
     * rather than null or an exception.
     */
    static public DriverState valueOf(int value){
        DriverState ret = ENTRANCE;
        for(DriverState state : DriverState.values()){
            if(state.value == value){
                ret = state;
                break;
            }
        }

        return ret;
    }

    private DriverState(int value) {
        this.value = value;
    }

    @StringRes public abstract int getTextResourceId();

    /**
     * Returns the code given to the constructor, the reverse of valueOf(int); it does not depend
     * on the ordinal.
     */
    public int getValue() {
        return value;
    }
}
