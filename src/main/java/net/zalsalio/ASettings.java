/*
 * Settings screen built from a preference XML, with actions to save settings to external storage,
 * download a map or a sound pack, and show version and about info. Each storage action first
 * passes checkExternalStorage, which asks for the write permission and sets requestingPermission
 * while the system dialog is up. Every shared-preference change rebinds the summaries through
 * SettingsBinder. On pause the screen forfeits its loaders and tasks, reloads the Preferences
 * singleton and closes itself unless a permission request caused the pause.
 */
package net.zalsalio;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.torlevio.toplionkin.mtc14448.R;

import java.io.IOException;

import net.zalsalio.classes.support.ENoDriver;
import net.zalsalio.controller.Controller;
import net.zalsalio.preferences.Preferences;
import net.zalsalio.support.MapLoader;
import net.zalsalio.support.SoundLoader;
import net.zalsalio.tasks.Tasks;
import net.zalsalio.utils.SettingsBinder;

/**
 * Экран настроек
 */
public class ASettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Created fresh on each confirmed map download and null until the first one; onPause forfeits
     * whichever loader is current.
     */
    public MapLoader mapLoader;
    private SoundLoader soundLoader;
    /**
     * Set while the system permission dialog covers this screen, so that pause leaves it open.
     */
    private boolean requestingPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake for as long as this screen is shown, including during downloads
        // started from it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // If inflating the preference screen throws, all saved preferences are wiped and inflation
        // is tried once more; a second failure is not caught here and propagates out of onCreate.
        try {
            addPreferencesFromResource(R.xml.preferences);
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.error_loading_settings, Toast.LENGTH_SHORT).show();
            PreferenceManager.getDefaultSharedPreferences(this).edit().clear().apply();
            addPreferencesFromResource(R.xml.preferences);
        }
        // About dialog with its title from the osmdroid library strings and its body from the
        // d_about layout; OK only dismisses it.
        findPreference("copyright").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ASettings.this);
                builder.setTitle(org.osmdroid.library.R.string.about);
                builder.setPositiveButton(R.string.ok, null);
                View view = LayoutInflater.from(ASettings.this).inflate(R.layout.d_about, null, false);
                builder.setView(view);
                builder.create().show();
                return true;
            }
        });
        findPreference("prefLoadMap").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Returning false when the permission is missing leaves the click unhandled, so
                // the user must tap again after granting it.
                if (!checkExternalStorage()) {
                    return false;
                }
                // Even with the permission granted, the media must be mounted; otherwise only an
                // error dialog shows.
                if (App.isExternalStorageWritable()) {
                    new AlertDialog.Builder(ASettings.this, ThemeEx.getCurrent().getDialogStyle())
                            .setMessage(R.string.map_occupies_lot_of_data_continue)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A new loader replaces the field on every confirmation, so
                                    // only the latest one is forfeited on pause.
                                    mapLoader = new MapLoader();
                                    mapLoader.start(ASettings.this);

                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();

                } else {
                    new AlertDialog.Builder(ASettings.this, ThemeEx.getCurrent().getDialogStyle())
                            .setTitle(getString(R.string.cannot_write_to_sd))
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
                return true;
            }
        });
        findPreference("prefSave").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (!checkExternalStorage()) {
                    return false;
                }
                try {
                    // Reloads the singleton from shared preferences before writing, so the file
                    // holds the values edited on this screen.
                    Preferences.getInstance().load(ASettings.this);
                    Preferences.saveToSD(ASettings.this, Preferences.getInstance());
                    Toast.makeText(ASettings.this, R.string.done, Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    new AlertDialog.Builder(ASettings.this, ThemeEx.getCurrent().getDialogStyle())
                            .setTitle(getString(R.string.cannot_save_preferences_reason, e.getMessage()))
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
                return true;
            }
        });

        Preference prefLoadSounds = findPreference("prefLoadSounds");
        // The summary reflects whether the sounds directory exists; the storage check below
        // replaces it when the media isn't mounted.
        prefLoadSounds.setSummary(App.getSoundDir().exists() ? R.string.sounds_loaded : R.string.no_sounds);
        prefLoadSounds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (!checkExternalStorage()) {
                    return false;
                }

                // Each click starts a new loader and keeps only the latest one for onPause to
                // forfeit.
                soundLoader = new SoundLoader();
                soundLoader.start(ASettings.this);
                return true;
            }
        });

        findPreference("prefVersion")
                .setSummary(App.version());
        if (!App.isExternalStorageWritable()) {
            prefLoadSounds.setSummary(R.string.sd_card_not_available);
        }

    }


    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it shows an
     * explanation, and OK raises requestingPermission before asking the system with request code
     * 1, so the pause caused by the system dialog does not finish this screen.
     */
    private boolean checkExternalStorage() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.explain_write_external_storage)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestingPermission = true;
                            ActivityCompat.requestPermissions(ASettings.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    })
                    .show();
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any resume, including the return from the permission dialog, clears the flag, so the
        // next ordinary pause closes the screen again.
        requestingPermission = false;
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        // Summaries are bound once on resume; later edits rebind them through
        // onSharedPreferenceChanged.
        SettingsBinder.bindAll(this);
        // The server preference is disabled when getDriver returns without throwing, and enabled
        // when it throws ENoDriver.
        try {
            Controller.getInstance().getDriver();
            findPreference("prefServer").setEnabled(false);
        } catch (ENoDriver e) {
            findPreference("prefServer").setEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        // Any pause but the one for the system permission dialog closes this screen. Running
        // loaders and tasks tied to it are forfeited, and the singleton reloads from shared
        // preferences so the rest of the app sees the new values.
        super.onPause();
        if (mapLoader != null)
            mapLoader.forfeit();
        if (soundLoader != null) {
            soundLoader.forfeit();
        }
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        Tasks.forfeitAllFor(this);
        Preferences.getInstance().load(this);
        if (!requestingPermission) {
            finish();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key change rebinds every summary, not just the one for the changed key.
        SettingsBinder.bindAll(this);
    }
}
