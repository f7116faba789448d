/*
 * Holds one shared pair of number formats for volumes and prices, plus a static helper that writes
 * a byte count with a binary unit.
 */
package net.zalsalio.utils;

import java.math.RoundingMode;
import java.text.NumberFormat;

public class Formatters {
	private static Formatters instance;
	private NumberFormat volumeFormat;
	private NumberFormat priceFormat;

	/**
	 * Both use the default locale, no grouping and rounding away from zero: volume 2.31 shows as
	 * 2.4, and price 1.001 as 1.01.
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

	public static String formatBytes(long size) {
		// Integer division truncates, so 1536 gives "1KB", and values under 1024 carry no unit.
		if (size < 1024) {
			return "" + (size);
		}
		if (size < 1024 * 1024) {
			return "" + (size / 1024) + "KB";
		}
		if (size < 1024 * 1024 * 1024) {
			return "" + (size / (1024 * 1024)) + "MB";
		}
		return "" + (size / (1024 * 1024 * 1024)) + "GB";
	}

	public NumberFormat getVolumeFormat() {
		return volumeFormat;
	}

	public NumberFormat getPriceFormat() {
		return priceFormat;
	}

}
