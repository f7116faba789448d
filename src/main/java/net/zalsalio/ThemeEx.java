/*
 * Supplies the day and night colour schemes as two enum constants: each answers the same questions
 * with Android resource ids (colours, dialog style, an integer resource) or HTML colour strings. A
 * single static current theme is shared app-wide and reads as NIGHT until setCurrent or toggle
 * sets it. toggle flips the theme through invert and stores the new ordinal in Preferences, so
 * saved settings depend on the constant order. getDrawableLevel turns the per-theme integer
 * resource id into its value through a Context.
 */
package net.zalsalio;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.IntegerRes;
import android.support.annotation.StyleRes;

import com.torlevio.toplionkin.mtc14448.R;

import net.zalsalio.preferences.Preferences;

public enum ThemeEx {
    /**
     * Light scheme built mostly from platform colours and black text; its invert is NIGHT.
     */
    DAY {
        @ColorRes
        @Override
        public int getBackgoundResId() {
            return android.R.color.background_light;
        }

        @ColorRes
        @Override
        public int getMessageBackgroundId() {
            return R.color.divider;
        }

        @StyleRes
        @Override
        public int getDialogStyle() {
            return R.style.Dialog_Day;
        }

        @ColorRes
        @Override
        public int getPlainTextColor() {
            return android.R.color.black;
        }

        @ColorRes
        @Override
        public int getOrderTextColor() {
            return android.R.color.black;
        }

        @ColorRes
        @Override
        public int getButtonColorResId() {
            return android.R.color.black;
        }

        @IntegerRes
        @Override
        public int getDrawableLevelResId() {
            return R.integer.theme_day;
        }

        // DAY and NIGHT invert to each other, so two toggles return to the start.
        @Override
        public ThemeEx invert() {
            return NIGHT;
        }

        // Returns an HTML colour string for embedding in markup, not a resource id; true picks the
        // first value and false the second.
        @Override
        public String getOrderTimeColorHTML(boolean isElapsingOK) {
            return isElapsingOK ? "#008000" : "#800000";
        }

        @Override
        public String getTicketColorHTML(boolean isEntrance) {
            return isEntrance ? "#008000" : "#800000";
        }

        @ColorRes
        @Override
        public int getGreenColor() {
            return R.color.green_highlighted;
        }

        @Override
        public int getMessageReadColorId() {
            return R.color.gray;
        }
    },
    /**
     * Dark scheme; unlike DAY, its order text colour comes from user preferences.
     */
    NIGHT {
        @ColorRes
        @Override
        public int getBackgoundResId() {
            return R.color.background_dark;
        }

        @ColorRes
        @Override
        public int getMessageBackgroundId() {
            return R.color.gray;
        }

        @StyleRes
        @Override
        public int getDialogStyle() {
            return R.style.Dialog_Night;
        }

        @ColorRes
        @Override
        public int getPlainTextColor() {
            return android.R.color.white;
        }

        @ColorRes
        @Override
        public int getOrderTextColor() {
            // Read from the Preferences singleton on every call, so a changed night text colour
            // applies to the next render without rebuilding the theme.
            return Preferences.getInstance().nightTextColorRes;
        }

        @ColorRes
        @Override
        public int getButtonColorResId() {
            return R.color.night_text_color;
        }

        @IntegerRes
        @Override
        public int getDrawableLevelResId() {
            return R.integer.theme_night;
        }

        @Override
        public ThemeEx invert() {
            return DAY;
        }

        @Override
        public String getOrderTimeColorHTML(boolean isElapsingOK) {
            // The same true/false split as DAY, with a separate pair of colour strings for the
            // dark background.
            return isElapsingOK ? "#80FF80" : "#ff8080";
        }

        @Override
        public String getTicketColorHTML(boolean isEntrance) {
            return isEntrance ? "#80FF80" : "#ff8080";
        }

        @ColorRes
        @Override
        public int getGreenColor() {
            return R.color.green;
        }

        @Override
        public int getMessageReadColorId() {
            return R.color.divider;
        }
    };

    /**
     * Null means no theme has been chosen yet; getCurrent maps that to NIGHT.
     */
    private static ThemeEx current;
    public static final String INTENT_THEME_CHANGE = "INTENT_THEME_CHANGE";

    @ColorRes public abstract int getBackgoundResId();
    @ColorRes public abstract int getMessageBackgroundId();
    @StyleRes public abstract int getDialogStyle();
    @ColorRes public abstract int getPlainTextColor();
    @ColorRes public abstract int getOrderTextColor();
    @ColorRes public abstract int getGreenColor();
    @ColorRes public abstract int getButtonColorResId();
    @ColorRes public abstract int getMessageReadColorId();
    @IntegerRes public abstract int getDrawableLevelResId();
    public abstract ThemeEx invert();
    public abstract String getOrderTimeColorHTML(boolean isElapsingOK);
    public abstract String getTicketColorHTML(boolean isEntrance);

    /**
     * Resolves getDrawableLevelResId through the context's resources, so each theme keeps its
     * level number in resources rather than in code.
     */
    public int getDrawableLevel(Context context) {
        return context.getResources().getInteger(getDrawableLevelResId());
    }

    public static ThemeEx getCurrent() {
        // Falls back to NIGHT while current is unset, so callers never get null.
        return current == null ? NIGHT : current;
    }

    /**
     * Only changes the in-memory theme and does not write Preferences, unlike toggle; passing null
     * restores the NIGHT default.
     */
    public static void setCurrent(ThemeEx current) {
        ThemeEx.current = current;
    }

    public static ThemeEx toggle() {
        // Starting from an unset theme, getCurrent gives NIGHT, invert gives DAY, and ordinal 0 is
        // stored.
        current = getCurrent().invert();
        // The stored value is the ordinal (DAY 0, NIGHT 1), so reordering or inserting constants
        // changes what saved preferences mean.
        Preferences.getInstance().theme = current.ordinal();
        return current;
    }
}
