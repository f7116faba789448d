/*
 * Maps the numeric car-type codes sent by the server to display-string resources and to the
 * wait-minute choices offered for each type. Each constant stores its code, and valueOf(int)
 * searches those codes, sending anything unknown to UNKNOWN. Types that do not override
 * getAllowedMinutes use the shorter default list.
 */
package net.zalsalio.classes;

import android.support.annotation.StringRes;

import com.torlevio.toplionkin.mtc14448.R;

public enum CarType{
    NORMAL(0) {
        @Override
        public int getTextResourceId() {
            return R.string.car_type_normal;
        }
    },
    HATCHBACK(1) {
        @Override
        public int getTextResourceId() {
            return R.string.car_type_hatchback;
        }

        @Override
        public Integer[] getAllowedMinutes() {
            // HATCHBACK and MINIVAN add 15 to the default choices.
            return new Integer[]{3, 5, 8, 10, 15};
        }
    },
    MINIVAN(2) {
        @Override
        public int getTextResourceId() {
            return R.string.car_type_minivan;
        }

        @Override
        public Integer[] getAllowedMinutes() {
            return new Integer[]{3, 5, 8, 10, 15};
        }
    },
    BUS(3) {
        @Override
        public int getTextResourceId() {
            return R.string.car_type_bus;
        }

        @Override
        public Integer[] getAllowedMinutes() {
            // Larger vehicles get longer waits: BUS goes up to 45 minutes and EVACUATOR to 60.
            return new Integer[]{3, 5, 8, 10, 15, 20, 30, 45};
        }
    },
    EVACUATOR(4) {
        @Override
        public int getTextResourceId() {
            return R.string.car_type_evacuator;
        }

        @Override
        public Integer[] getAllowedMinutes() {
            return new Integer[]{3, 5, 8, 10, 15, 20, 30, 45, 60};
        }
    },
    UNKNOWN(255){
        @Override
        public int getTextResourceId() {
            return R.string.car_type_unknown;
        }
    };

    /**
     * Overloads the generated valueOf(String) with a lookup by code; it scans every constant, and
     * an unmatched code such as 7 yields UNKNOWN, whose own code is 255.
     */
    public static CarType valueOf(int value){
        CarType ret = UNKNOWN;
        for(CarType type : CarType.values()){
            if(type.value == value){
                ret = type;
                break;
            }
        }

        return ret;
    }

    public Integer[] getAllowedMinutes(){
        // Default used by NORMAL and UNKNOWN; each call builds a new array, so a caller that
        // changes it does not affect later calls.
        return new Integer[]{3, 5, 8, 10};
    }

    private int value;

    @StringRes
    public abstract int getTextResourceId();

    CarType(int value){
        this.value = value;
    }
}
