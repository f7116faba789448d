/*
 * Lazily builds one pair of number formats, one for volumes and one for prices, and returns the
 * same shared objects on every call.
 */
package net.zalsalio.support;

import java.math.RoundingMode;
import java.text.NumberFormat;

public class Formatters {
    private static Formatters instance = null;
    private NumberFormat volumeFormat;
    private NumberFormat priceFormat;

    /**
     * Both formats use the default locale's separator, no grouping and rounding UP, which rounds
     * away from zero. So volume 2.41 prints as 2.5, and price 3.001 prints as 3.01.
     */
    private Formatters() {
        volumeFormat = NumberFormat.getInstance();
        volumeFormat.setMaximumFractionDigits(1);
        volumeFormat.setGroupingUsed(false);
        volumeFormat.setRoundingMode(RoundingMode.UP);


        priceFormat = NumberFormat.getInstance();
        priceFormat.setMaximumFractionDigits(2);
        priceFormat.setGroupingUsed(false);
        priceFormat.setRoundingMode(RoundingMode.UP);
    }

    public static Formatters getInstance() {
        if (instance == null) {
            instance = new Formatters();
        }
        return instance;
    }

    public NumberFormat getVolumeFormat() {
        return volumeFormat;
    }

    public NumberFormat getPriceFormat() {
        return priceFormat;
    }
}
