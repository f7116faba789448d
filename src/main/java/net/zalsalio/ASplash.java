/*
 * Startup screen that asks the server whether this app version may run before it moves on to
 * login. Recheck sends a check request carrying the version code. A 403 answer shows the reason
 * and keeps the user here, a network error shows a retry snackbar, and any other status opens
 * ALogin and finishes. The flags requesting and manualRefresh drive the options menu: settings is
 * hidden during a request, refresh appears once a check has failed, and after that resuming no
 * longer rechecks by itself.
 */
package net.zalsalio;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.torlevio.toplionkin.mtc14448.R;

import java.io.File;
import java.io.FileNotFoundException;

import net.zalsalio.classes.Consts;
import net.zalsalio.controller.Controller;
import net.zalsalio.okhttpwrapper.SupportRequest;
import net.zalsalio.preferences.Preferences;
import net.zalsalio.responce.ServiceResponce;
import net.zalsalio.responce.listeners.ServiceResponceListener;
import net.zalsalio.simple.support.library.SupportActivity;
import net.zalsalio.simple.support.library.SupportSnackbar;
import net.zalsalio.simple.support.library.anotations.InflatableView;
import net.zalsalio.simple.support.library.anotations.Layout;
import net.zalsalio.simple.support.library.anotations.Root;
import net.zalsalio.utils.Codes;
import net.zalsalio.utils.Player;
import net.zalsalio.utils.SupportStorage;
import net.zalsalio.utils.URLs;

import okhttp3.HttpUrl;
import okhttp3.Response;

@Layout(R.layout.a_splash)
@Root(R.id.root)
public class ASplash extends SupportActivity implements View.OnClickListener {
    /**
     * True from sending the check until onComplete; the settings menu item is hidden meanwhile.
     */
    boolean requesting = false;
    @InflatableView(com.google.android.gms.R.id.toolbar)
    private Toolbar toolbar;
    @InflatableView(R.id.splash_lblLog)
    private TextView log;
    @InflatableView(R.id.lblToolbarTitle)
    private TextView lblToolbarTitle;
    /**
     * Set when a check fails or the phone-state permission is refused, and never cleared here.
     * From then on only the refresh item, the snackbar action or loading settings starts a new
     * check.
     */
    private boolean manualRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initToolbar(toolbar);
        lblToolbarTitle.setText(org.osmdroid.library.R.string.app_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first permission in the result is inspected, and only when it is
        // READ_PHONE_STATE. A denial stops the flow and shows refresh; a grant runs the check.
        if (permissions.length > 0 && permissions[0].equals(Manifest.permission.READ_PHONE_STATE)) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                log.setText(R.string.cannot_continue_no_permission);
                manualRefresh = true;
                supportInvalidateOptionsMenu();
            } else {
                Recheck();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(String permission) {

        // Reports that a rationale should be shown for READ_PHONE_STATE whatever the system would
        // answer; other permissions defer to the base class.
        return permission.equals(Manifest.permission.READ_PHONE_STATE) || super.shouldShowRequestPermissionRationale(permission);

    }

    private void Recheck() {
        // The check URL carries the app's version code, which is 0 when the package lookup fails.
        String url = URLs.taxi("check&version=%d", App.versionInt());
        HttpUrl resolved = HttpUrl.parse(url);
        // With an unparsable address no request is sent and requesting stays false, so the
        // settings item stays visible.
        if (resolved == null)
            log.setText(R.string.server_address_invalid);
        else {
            requesting = true;
            SupportRequest
                    .get(url)
                    .setListener(new ServiceResponceListener() {
                        @SuppressWarnings("ConstantConditions")
                        @Override
                        protected void onPostProcess(SupportRequest request, Response response, ServiceResponce output) {
                            super.onPostProcess(request, response, output);
                            // Only 403 keeps the user here; every other status code opens login.
                            switch (response.code()) {
                                case Codes.FORBIDDEN:
                                {
                                    switch (output.error) {
                                        // A too-old version also plays a spoken asset before the
                                        // reinstall message; any other error code shows the
                                        // server's own message text.
                                        case Consts.ERROR_VERSION_LOW: {
                                            Player.getInstance().playAsset("programOld.mp3");
                                            log.setText(R.string.app_is_old_please_reinstall);
                                            break;
                                        }
                                        default:
                                            log.setText(output.message);
                                    }
                                    manualRefresh = true;
                                    break;
                                }
                                default: {
                                    startActivity(new Intent(ASplash.this, ALogin.class));
                                    ASplash.this.finish();
                                }
                            }
                        }

                        @Override
                        protected void onError(SupportRequest supportRequest, Throwable error) {
                            super.onError(supportRequest, error);
                            // The snackbar stays until dismissed, and its retry action calls this
                            // activity's onClick, which runs the check again.
                            SupportSnackbar.make(getRoot(), error.getMessage(), Snackbar.LENGTH_INDEFINITE, -1)
                                    .getSnackbar().setAction(R.string.retry, ASplash.this).show();
                            manualRefresh = true;
                        }

                        @Override
                        protected void onComplete(SupportRequest request) {
                            super.onComplete(request);
                            // Clears the flag and rebuilds the menu so the settings and refresh
                            // items match the new flag values.
                            requesting = false;
                            supportInvalidateOptionsMenu();
                        }
                    }).queue(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every visit clears the current driver and reloads preferences, so values changed in
        // ASettings are in effect before the automatic check.
        Controller.getInstance().setDriver(null);
        Preferences.getInstance().load(this);
        if (!manualRefresh)
            Recheck();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.itmSettings).setVisible(!requesting);
        menu.findItem(R.id.itmRefresh).setVisible(manualRefresh);
        // Load settings is offered only when settings.json exists in the external directory; the
        // file is checked each time the menu is prepared.
        menu.findItem(R.id.itmLoadSettings).setVisible(
                new File(SupportStorage.getInstance(this).getExternalDir(), "settings.json").exists()
        );
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.splash, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itmLoadSettings: {
                OnLoadSettings();
                return true;
            }
            case R.id.itmSettings:
                OnSettingsClick(null);
                return true;
            case R.id.itmRefresh:
                Recheck();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private void OnLoadSettings() {
        try {
            // Only FileNotFoundException is handled, shown in a night-themed dialog; on success
            // the check reruns right away.
            Preferences.loadFromSD(this);
            Recheck();
        } catch (FileNotFoundException e) {
            new AlertDialog.Builder(this, ThemeEx.NIGHT.getDialogStyle())
                    .setTitle(getString(R.string.cannot_load_settings_reason, e.getMessage()))
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    public void OnSettingsClick(View v) {
        // ASettings finishes itself on pause, so returning here resumes this screen, which reloads
        // preferences and rechecks unless manualRefresh is set.
        startActivityForResult(new Intent(this, ASettings.class), 0);
    }

    @Override
    public void onClick(View v) {
        Recheck();
    }
}
