/*
 * Builds server URLs by appending a format string to the base address from Preferences and filling
 * it with String.format under Locale.US, so numbers keep '.' as the decimal mark.
 */
package net.zalsalio.utils;

import java.util.Locale;

import net.zalsalio.preferences.Preferences;

public class URLs {
	public static String getBaseUrl() {
		return Preferences.getInstance().server;
	}

	public static String get(String format, Object... args) {
		return String.format(Locale.US, getBaseUrl() + format, args);
	}

	public static String taxi(String format, Object... params) {
		// Example: taxi("orders&id=%d", 5) appends "?q=orders&id=5" to the base.
		return String.format(Locale.US, getBaseUrl() + "?q=" + format, params);
	}

	public static String files(String format, Object... args) {
		return String.format(Locale.US, getBaseUrl() + "../files/" + format, args);
	}

	public static String raw(String more) {
		return String.format(Locale.US, getBaseUrl() + "%s", more);
	}

	public static String publicUrl(String more) {
		return String.format(Locale.US, getBaseUrl() + "../public/public.php?q=%s&no_encrypt&no_zip", more);
	}
}
