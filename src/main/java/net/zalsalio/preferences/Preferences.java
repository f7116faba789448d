/*
 * Holds user settings in one shared, lazily created object and moves them between its fields, the
 * default SharedPreferences and a settings.json file in external storage. load reads every setting
 * from SharedPreferences, uses defaults for missing keys and wipes the store on any parse error,
 * while save writes back only the theme and the preferred sector. saveToSD serializes the whole
 * object with Gson. loadFromSD parses the file, replaces the shared instance and copies its
 * settings into SharedPreferences, so a later load sees them.
 */
package net.zalsalio.preferences;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.annotation.ColorRes;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.stream.JsonReader;
import com.torlevio.toplionkin.mtc14448.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import net.zalsalio.ThemeEx;
import net.zalsalio.simple.support.library.SupportGson;
import net.zalsalio.utils.SupportStorage;

public class Preferences {
	/**
	 * Ringer modes are kept in prefRingerSettings and stored in SharedPreferences as decimal
	 * strings.
	 */
	public static final int RINGER_CONTINUOUS = 0;
	public static final int RINGER_ONCE = 1;
	public static final int RINGER_DISABLED = 2;
	public static final int VOICE_OVER_NONE = 0;
	public static final int VOICE_OVER_STREET_ONLY = 1;
	public static final int VOICE_OVER_FULL = 2;
	/**
	 * Because the field is transient, Gson leaves the singleton reference out when it serializes
	 * the object.
	 */
	private static transient Preferences instance;

	public String server = "dispatch.example";
	public boolean announceEvents = false;
	public boolean sendSmsOnArrival = false;
	public boolean voiceOverSectors = false;
	public int prefVoiceOver = VOICE_OVER_NONE;
	public boolean prefVoiceOverOnClick;
	public int prefRingerSettings;
	/**
	 * The field is boxed so that null can mean no preferred sector; save then removes the key
	 * instead of writing zero.
	 */
	private Long prefferedSector;
	private Long prefferedSectorUnavailableUntil;
	public String deviceIMEI;
	public String SIMSerial;
	public String login;
	public boolean inSilentMode;
	public String prefDriverPhone;
	public String prefPoliceSound;
	public boolean prefShowDistance = false;
	@ColorRes
	public int nightTextColorRes;
	public int prefNightTextColor;
	public int fontSizeSp = 16;
	public int eventAnnounceDistance = 500;
	public int theme = ThemeEx.DAY.ordinal();
	public boolean prefAnnounceOrdersInCall;

	private Preferences() {
	}


	/**
	 * The object is created on the first call with the field defaults. loadFromSD can later
	 * replace it, so a reference taken earlier still points to the previous object.
	 */
	public static Preferences getInstance() {
		if (instance == null) {
			instance = new Preferences();
		}
		return instance;
	}

	public static void saveToSD(Context context, Preferences object) throws IOException {
		// Writes the Gson form of the whole object to settings.json in external storage.
		SupportStorage.getInstance(context).writeExternal("settings.json", SupportGson.get().toJson(object));
	}

	public static Preferences loadFromSD(Context context) throws FileNotFoundException {
		SupportStorage supportStorage = SupportStorage.getInstance(context);
		File file = new File(supportStorage.getExternalDir(), "settings.json");
		// A missing file throws FileNotFoundException before any state changes.
		Preferences object = SupportGson.get().fromJson(new JsonReader(new FileReader(file)), Preferences.class);
		// Only a non-null result replaces the shared instance and is copied into
		// SharedPreferences.
		if (object != null) {
			instance = object;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Editor editor = prefs.edit();
			object.save(editor, "prefTheme", object.theme);
			object.save(editor, "prefferedSector", object.prefferedSector);
			object.save(editor, "prefferedSectorUnavailableUntil", object.prefferedSectorUnavailableUntil);
			object.save(editor, "prefServer", object.server);
			object.save(editor, "prefEventAnnounce", object.announceEvents);
			object.save(editor, "eventAnnounceDistance", object.eventAnnounceDistance);
			// Settings that load parses with Integer.valueOf are stored as strings here, to match
			// that parsing.
			object.save(editor, "prefFontSize", String.valueOf(object.fontSizeSp));
			object.save(editor, "prefVoiceOverOnClick", object.prefVoiceOverOnClick);
			object.save(editor, "prefRingerSettings", String.valueOf(object.prefRingerSettings));
			object.save(editor, "prefVoiceOverSectors", object.voiceOverSectors);
			object.save(editor, "prefLogin", object.login);
			object.save(editor, "prefSilentMode", object.inSilentMode);
			object.save(editor, "prefDriverPhone", object.prefDriverPhone);
			object.save(editor, "prefPoliceSound", object.prefPoliceSound);
			object.save(editor, "prefShowDistance", object.prefShowDistance);
			object.save(editor, "prefNightTextColor", String.valueOf(object.prefNightTextColor));
			object.save(editor, "prefVoiceOver", String.valueOf(object.prefVoiceOver));
            object.save(editor, "prefAnnounceOrdersInCall", object.prefAnnounceOrdersInCall);
			// apply commits asynchronously, but the in-memory SharedPreferences already hold the
			// values for an immediate load.
			editor.apply();
		}
		return object;
	}

	/**
	 * The sector and its unavailable-until time are always set together; passing nulls removes
	 * both keys on the next save.
	 */
	public void setPrefferedSector(Long sector, Long until) {
		prefferedSector = sector;
		prefferedSectorUnavailableUntil = until;
	}

	public Long getPrefferedSector() {
		return prefferedSector;
	}

	public Long getPrefferedSectorUnavailableUntil() {
		return prefferedSectorUnavailableUntil;
	}

	public void load(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			// theme is an index into ThemeEx.values(); an out-of-range value throws and triggers
			// the reset in the catch.
			theme = prefs.getInt("prefTheme", 0);
			ThemeEx.setCurrent(ThemeEx.values()[theme]);
			server = prefs.getString("prefServer", "");
			announceEvents = prefs.getBoolean("prefEventAnnounce", false);
			eventAnnounceDistance = prefs.getInt("eventAnnounceDistance", 500);
			// This flag is never persisted and is turned off on every load.
			sendSmsOnArrival = false;
			fontSizeSp = Integer.valueOf(prefs.getString("prefFontSize", "16"));
			prefVoiceOverOnClick = prefs.getBoolean("prefVoiceOverOnClick", false);
			prefRingerSettings = Integer.valueOf(prefs.getString("prefRingerSettings", String.valueOf(RINGER_CONTINUOUS)));
			// The contains guard leaves the field unchanged when the key is absent, instead of
			// setting it to 0.
			if (prefs.contains("prefferedSector")) {
				prefferedSector = prefs.getLong("prefferedSector", 0);
			}
			if (prefs.contains("prefferedSectorUnavailableUntil")) {
				prefferedSectorUnavailableUntil = prefs.getLong("prefferedSectorUnavailableUntil", 0);
			}
			voiceOverSectors = prefs.getBoolean("prefVoiceOverSectors", false);
			login = prefs.getString("prefLogin", "");
			inSilentMode = prefs.getBoolean("prefSilentMode", false);
			prefDriverPhone = prefs.getString("prefDriverPhone", "");
			prefPoliceSound = prefs.getString("prefPoliceSound", "");
			prefVoiceOver = Integer.valueOf(prefs.getString("prefVoiceOver", String.valueOf(VOICE_OVER_NONE)));
			prefShowDistance = prefs.getBoolean("prefShowDistance", false);
			prefNightTextColor = Integer.valueOf(prefs.getString("prefNightTextColor", "0"));
			// The value is clamped to the two entries of the colour array, so a stored 5 becomes
			// 0, the default night colour.
			if (prefNightTextColor < 0 || prefNightTextColor > 1) prefNightTextColor = 0;
			nightTextColorRes = (new int[]{R.color.night_text_color, R.color.night_text_color_green})[prefNightTextColor];
            prefAnnounceOrdersInCall = prefs.getBoolean("prefAnnounceOrdersInCall", false);
        } catch (Exception e) {
			// Any failure, such as a non-numeric string or a bad theme index, clears every stored
			// preference and reports the exception. Fields assigned before the failure keep the
			// values they loaded.
			nightTextColorRes = R.color.night_text_color;
			prefs.edit().clear().apply();
			FirebaseCrash.report(e);
		}
	}

	public boolean loadSerial(Context context) {
		deviceIMEI = "N/A";
		SIMSerial = "N/A";
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceIMEI = manager.getDeviceId();
			SIMSerial = manager.getSimSerialNumber();
			// Returns true only when the identifiers were read from the telephony service;
			// otherwise they stay "N/A".
			return true;
		}
		return false;
	}

	/**
	 * Each overload removes the key on null, so load later falls back to its default for that key.
	 */
	private void save(Editor editor, String key, Integer value) {
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putInt(key, value);
		}
	}

	private void save(Editor editor, String key, Long value) {
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putLong(key, value);
		}
	}

	private void save(Editor editor, String key, String value) {
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
	}

	private void save(Editor editor, String key, Boolean value) {
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putBoolean(key, value);
		}
	}

	/**
	 * Writes only the theme and the preferred-sector pair; other fields changed in memory are not
	 * written here.
	 */
	public void save(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		// The int theme autoboxes into the Integer overload, so it is always put and never
		// removed.
		save(editor, "prefTheme", theme);
		save(editor, "prefferedSector", prefferedSector);
		save(editor, "prefferedSectorUnavailableUntil", prefferedSectorUnavailableUntil);
		editor.apply();
	}
}
