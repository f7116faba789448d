/*
 * Robolectric tests of Preferences: one saves settings with saveToSD, wipes the default shared
 * preferences, then restores them with loadFromSD and load; the other writes unexpected strings
 * into the shared preferences and checks how load copes.
 */
package net.zalsalio.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.PreferenceManager;

import com.torlevio.toplionkin.mtc14448.R;

import net.zalsalio.Host;
import net.zalsalio.ThemeEx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host("http://127.0.0.1:8080/taxi/");
    }

    @Test
    public void theSettingsFileCarriesEveryValueBackIntoTheStoredPreferences() throws Exception {
        Preferences saved = Preferences.getInstance();
        saved.fontSizeSp = 22;
        saved.prefRingerSettings = Preferences.RINGER_ONCE;
        saved.theme = ThemeEx.NIGHT.ordinal();
        saved.setPrefferedSector(3L, 100L);
        Preferences.saveToSD(host.app, saved);
        // Clearing after the save means the asserts below can pass only if loadFromSD brings the
        // values back from the saved file.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().clear().commit();

        Preferences.loadFromSD(host.app);
        Preferences loaded = Preferences.getInstance();
        loaded.load(host.app);
        assertEquals(22, loaded.fontSizeSp);
        assertEquals(Preferences.RINGER_ONCE, loaded.prefRingerSettings);
        assertEquals(ThemeEx.NIGHT, ThemeEx.getCurrent());
        assertEquals(Long.valueOf(3), loaded.getPrefferedSector());
        // The expected server is the URL given to Host in setUp; the test never sets it on the
        // saved object.
        assertEquals("http://127.0.0.1:8080/taxi/", loaded.server);
    }

    @Test
    public void anUnknownNightColourFallsBackAndABrokenValueResetsTheStore() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("prefNightTextColor", "2").commit();
        Preferences.getInstance().load(host.app);
        assertEquals(R.color.night_text_color, Preferences.getInstance().nightTextColorRes);

        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("prefFontSize", "big").commit();
        Preferences.getInstance().load(host.app);
        // After load meets the non-numeric font size, the prefServer key is expected to be gone
        // from the store.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).contains("prefServer"));
    }
}
