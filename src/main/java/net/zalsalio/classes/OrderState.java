/*
 * Maps the server's integer order states to enum constants, each supplying a string resource for
 * display, a sound file name and whether the state ends the order. valueOf(int) turns a raw code
 * into a constant, with UNKNOWN as the fallback, and in tests membership in a set of states.
 */
package net.zalsalio.classes;

import android.support.annotation.StringRes;

import com.torlevio.toplionkin.mtc14448.R;

public enum OrderState {

    /**
     * The four rejected states share text, sound and finality and differ only in code; negative
     * codes are what Order.isRejected checks with state < 0.
     */
    REJECTED_SERVICE(-3) {
        @Override
        public int getTextResourceId() {
            return R.string.order_state_rejected;
        }

        @Override
        public String getSoundMp3() {
            return "status_-1.mp3";
        }

        @Override
        public boolean isFinal() {
            return true;
        }
    }, REJECTED_OTHER(-4) {
        @Override
        public int getTextResourceId() {
            return R.string.order_state_rejected;
        }

        @Override
        public String getSoundMp3() {
            return "status_-1.mp3";
        }

        @Override
        public boolean isFinal() {
            return true;
        }
    }, REJECTED_COMM(-2) {
        @Override
        public int getTextResourceId() {
            return R.string.order_state_rejected;
        }

        @Override
        public String getSoundMp3() {
            return "status_-1.mp3";
        }

        @Override
        public boolean isFinal() {
            return true;
        }
    }, REJECTED_CLIENT(-1) {
        @Override
        public int getTextResourceId() {
            return R.string.order_state_rejected;
        }

        @Override
        public String getSoundMp3() {
            return "status_-1.mp3";
        }

        @Override
        public boolean isFinal() {
            return true;
        }
    }, RECEIVED(0) {
        @Override
        public int getTextResourceId() {
            return R.string.order_state_new;
        }
    }, GIVEN(1) {
        @Override
        public int getTextResourceId() {
            return R.string.order_state_given;
        }

        @Override
        public String getSoundMp3() {
            return "status_1.mp3";
        }
    }, ANNOUNCED_TO_CLIENT(2) {
        @Override
        public int getTextResourceId() {
            return R.string.order_state_announced_to_client;
        }

        @Override
        public String getSoundMp3() {
            return "status_2.mp3";
        }
    }, CAR_IN_PLACE(3) {
        @Override
        public int getTextResourceId() {
            return R.string.order_state_car_in_place;
        }

        @Override
        public String getSoundMp3() {
            return "status_3.mp3";
        }
    }, CLIENT_IS_EXITING(4) {
        @Override
        public int getTextResourceId() {
            return R.string.order_state_recalled;
        }

        @Override
        public String getSoundMp3() {
            return "status_4.mp3";
        }
    }, FINISHED(5) {
        @Override
        public int getTextResourceId() {
            return R.string.order_state_finished;
        }

        @Override
        public String getSoundMp3() {
            return "status_5.mp3";
        }

        @Override
        public boolean isFinal() {
            return true;
        }
    }, EXECUTING(6) {
        @Override
        public int getTextResourceId() {
            return R.string.order_state_executing;
        }

        @Override
        public String getSoundMp3() {
            return "status_6.mp3";
        }
    }, UNKNOWN(-127) {
        @Override
        public int getTextResourceId() {
            return R.string.order_state_unknown;
        }
    };

    private final int value;

    OrderState(int value) {
        this.value = value;
    }

    /**
     * Linear scan over all constants; e.g. 3 gives CAR_IN_PLACE and 7 gives UNKNOWN.
     */
    public static OrderState valueOf(int value) {
        for (OrderState state : values()) {
            if (state.getValue() == value)
                return state;
        }

        return UNKNOWN;
    }

    public int getValue() {
        return value;
    }

    @StringRes
    public abstract int getTextResourceId();

    /**
     * An empty name means no sound; constants with audio override it.
     */
    public String getSoundMp3() {
        return "";
    }

    /**
     * Only the rejected states and FINISHED override this to true.
     */
    public boolean isFinal() {
        return false;
    }

    /**
     * Identity test against each argument; an empty argument list returns false.
     */
    public final boolean in(OrderState... filter) {
        for (OrderState state : filter)
            if (state == this)
                return true;
        return false;
    }
}
