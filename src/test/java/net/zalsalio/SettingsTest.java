/*
 * Robolectric tests for the ASettings preference screen. They check how edited values reach the
 * Preferences singleton, how the server choice locks while a driver is signed in, and how saving
 * and loading settings.json works, including the round trip through the storage permission. Each
 * test drives the same activity built in setUp, reads or clicks preferences by their keys, and
 * pauses the controller at the point where the screen commits its values.
 */
package net.zalsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.torlevio.toplionkin.mtc14448.R;

import java.io.File;

import net.zalsalio.preferences.Preferences;
import net.zalsalio.utils.SupportStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerCase {
    private ActivityController<ASettings> controller;
    private ASettings settings;

    @Before
    public void setUp() throws Exception {
        // Both fields are filled because the inherited @After closes the server and stops the
        // host. This screen talks to no mock, so the host gets a fixed local address instead of
        // server.url().
        server = new MockDispatch();
        host = new Host("http://127.0.0.1:8080/taxi/");
        // setup() takes the activity through create, start and resume, so its preferences and
        // listeners exist before any test reads them.
        controller = Robolectric.buildActivity(ASettings.class).setup();
        settings = controller.get();
    }

    private Preference preference(String key) {
        return settings.findPreference(key);
    }

    /**
     * Calls the preference's click listener directly instead of clicking a view; a preference
     * without a listener would throw NullPointerException here.
     */
    private void click(String key) {
        preference(key).getOnPreferenceClickListener().onPreferenceClick(preference(key));
    }

    @Test
    public void summariesShowTheValuesAndAChangeReachesThePreferences() throws Exception {
        // The summaries are checked before any change, so they show the defaults: "Локальный" for
        // the server and "1.0" for the version.
        assertEquals("Локальный", preference("prefServer").getSummary().toString());
        assertEquals("1.0", preference("prefVersion").getSummary().toString());
        assertTrue(preference("prefServer").isEnabled());

        ((ListPreference) preference("prefFontSize")).setValue("20");
        ((ListPreference) preference("prefNightTextColor")).setValue("1");
        assertEquals("20", preference("prefFontSize").getSummary().toString());
        // Pausing is where the values reach the singleton: the list value "20" becomes fontSizeSp
        // 20, and the colour entry "1" becomes the green night text colour resource. After this
        // plain pause the screen is finishing.
        controller.pause();
        assertEquals(20, Preferences.getInstance().fontSizeSp);
        assertEquals(R.color.night_text_color_green, Preferences.getInstance().nightTextColorRes);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void theServerIsLockedWhileADriverIsSignedIn() {
        // The pause and resume make the screen read the signed-in state again, which disables the
        // server choice.
        Host.signIn(MockDispatch.DRIVER);
        controller.pause().resume();

        assertFalse(preference("prefServer").isEnabled());
    }

    @Test
    public void aboutShowsItsText() {
        click("copyright");

        assertTrue(Host.dialogTexts().contains(settings.getString(R.string.about_text)));
    }

    @Test
    public void fileActionsAskForTheStoragePermissionFirst() throws Exception {
        // With the permission denied, Save shows the explanation and writes no file.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click("prefSave");

        assertTrue(Host.dialogTexts().contains(settings.getString(R.string.explain_write_external_storage)));
        assertFalse(new File(SupportStorage.getInstance(settings).getExternalDir(), "settings.json").exists());

        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper for 100 ms with a condition that never holds, so the request started by
        // the dialog button gets processed.
        host.runUntil(() -> false, 100);
        controller.pause();
        // The grant happens while the screen is paused so that resume sees it; unlike the first
        // test, this pause must leave the screen open.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller.resume();
        assertFalse(settings.isFinishing());
        click("prefSave");
        assertTrue(new File(SupportStorage.getInstance(settings).getExternalDir(), "settings.json").exists());
    }

    @Test
    public void savedSettingsAreLoadedBackOnTheLoginScreen() throws Exception {
        ((EditTextPreference) preference("prefLogin")).setText("777");
        ((CheckBoxPreference) preference("prefShowDistance")).setChecked(true);
        click("prefSave");
        assertEquals(settings.getString(R.string.done), ShadowToast.getTextOfLatestToast());
        // Clearing the stored preferences and reloading the singleton means the values checked
        // below can only come from settings.json.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().clear().commit();
        Preferences.getInstance().load(settings);

        ALogin login = host.launch(new Intent(host.app, ALogin.class));
        Toolbar toolbar = (Toolbar) login.findViewById(R.id.toolbar);
        // The toolbar menu is built after launch, so the test waits up to 2 s for the load item to
        // appear.
        host.runUntil(() -> toolbar.getMenu().findItem(R.id.itmLoadSettings) != null, 2000);
        assertTrue(toolbar.getMenu().findItem(R.id.itmLoadSettings).isVisible());
        shadowOf(login).clickMenuItem(R.id.itmLoadSettings);

        // Loading restores the login field, the singleton flag and the stored preference alike.
        assertEquals("777", ((TextView) login.findViewById(R.id.login_edtLogin)).getText().toString());
        assertTrue(Preferences.getInstance().prefShowDistance);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("prefShowDistance", false));
    }

    @Test
    public void aMissingSettingsFileIsExplained() throws Exception {
        // Nothing in this test writes settings.json, so loading from the splash screen shows a
        // dialog that names the missing file.
        ASplash splash = host.launch(new Intent(host.app, ASplash.class));
        shadowOf(splash).clickMenuItem(R.id.itmLoadSettings);

        assertTrue(Host.dialogTexts().contains("settings.json"));
    }
}
