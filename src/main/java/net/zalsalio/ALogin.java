/*
 * Login screen for drivers, plus a passcode entry for technicians. Creating the screen clears the
 * current driver and all stored Tech records, then starts a remote config fetch. Each resume shows
 * the version and the selected server name, prefills the saved login and checks the three runtime
 * permissions. Login posts a form whose listener parses a Driver from the payload, then either
 * shows the server's error or stores the driver, subscribes to its topics, opens AMain and
 * finishes. The options menu opens settings, imports a settings file from external storage, or
 * runs the technician passcode flow that saves a Tech and opens ATech.
 */
package net.zalsalio;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.torlevio.toplionkin.mtc14448.R;
import com.orm.SugarRecord;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;

import junit.framework.Assert;

import net.zalsalio.classes.Driver;
import net.zalsalio.classes.Tech;
import net.zalsalio.controller.Controller;
import net.zalsalio.messaging.Subscriber;
import net.zalsalio.okhttpwrapper.SupportRequest;
import net.zalsalio.preferences.Preferences;
import net.zalsalio.responce.ServiceResponce;
import net.zalsalio.responce.listeners.ServiceResponceListener;
import net.zalsalio.simple.support.library.SupportActivity;
import net.zalsalio.simple.support.library.SupportGson;
import net.zalsalio.simple.support.library.SupportSnackbar;
import net.zalsalio.simple.support.library.anotations.ClickHandler;
import net.zalsalio.simple.support.library.anotations.InflatableView;
import net.zalsalio.simple.support.library.anotations.Layout;
import net.zalsalio.simple.support.library.anotations.Root;
import net.zalsalio.support.Announcer;
import net.zalsalio.tech.ATech;
import net.zalsalio.utils.MD5;
import net.zalsalio.utils.Player;
import net.zalsalio.utils.SupportStorage;
import net.zalsalio.utils.URLs;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Fields marked InflatableView are used in onCreate right after super.onCreate, so the base class
 * must have bound them by that point.
 */
@Layout(R.layout.a_login)
@Root(R.id.root)
public class ALogin extends SupportActivity {

    /**
     * The login form and the progress bar take turns: the form is hidden while a login request
     * runs, and it comes back only if no driver was obtained.
     */
    @InflatableView(R.id.pnlLogin)
    private View pnlLogin;
    @InflatableView(R.id.progress)
    private ProgressBar progress;
    @InflatableView(R.id.login_edtLogin)
    private TextView edtLogin;
    @InflatableView(R.id.login_edtPassword)
    private TextView edtPassword;
    /**
     * Shows the display name of the server whose IP equals Preferences.server, or the unknown
     * string when none matches.
     */
    @InflatableView(R.id.lbl_server)
    private TextView lblServer;
    @InflatableView(android.support.v7.appcompat.R.id.toolbar)
    private Toolbar toolbar;
    @InflatableView(R.id.lbl_version)
    private TextView lblVersion;
    @InflatableView(R.id.lblToolbarTitle)
    private TextView lblToolbarTitle;
    @InflatableView(R.id.lblToolbarSubtitle)
    private TextView lblToolbarSubtitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initToolbar(toolbar);
        lblToolbarTitle.setText(R.string.a_login_title);
        // A true EXTRA_FORCE means the driver was pushed out, so a long snackbar says so. The
        // extra is removed whether it was true or false, so code that reads this Intent later no
        // longer sees it.
        if (getIntent().hasExtra("EXTRA_FORCE")) {
            if (getIntent().getBooleanExtra("EXTRA_FORCE", false)) {
                SupportSnackbar.make(getRoot(), getString(R.string.you_have_beed_disconnected), Snackbar.LENGTH_LONG, Snackbar.LENGTH_SHORT).getSnackbar().show();
                Controller.getInstance().setDriver(null);
            }
            getIntent().removeExtra("EXTRA_FORCE");
        }
        // Runs whatever the extra held. It leaves no driver set and no locally stored Tech records
        // while the login screen is up.
        Controller.getInstance().setDriver(null);
        SugarRecord.deleteAll(Tech.class);

        // The fetch uses a cache interval read from remote config itself. Fetched values are
        // activated only when the task succeeds, so a failed fetch keeps the values that were
        // already active.
        long fetchIntetval = App.getRemoteConfig().getLong("remote_config_fetch_interval");
        App.getRemoteConfig().fetch(fetchIntetval).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    App.getRemoteConfig().activateFetched();
                }
            }
        });

    }

    /**
     * All three permissions must be granted. If any one is missing the result is false, and
     * callers then show the permission dialog instead of continuing.
     */
    private boolean haveAllRequiredPermissions() {

        boolean haveReadPhoneState = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        boolean haveLocation = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean haveStorage = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        return haveReadPhoneState && haveLocation && haveStorage;
    }

    private void showQuitDialog() {
        new AlertDialog.Builder(ALogin.this)
                .setMessage(R.string.a_login_application_cannot_continue)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setCancelable(false)
                .show();
    }

    /**
     * Asks for the same three permissions that haveAllRequiredPermissions checks, under request
     * code 1. The outcome is checked again the next time onResume or onLogin calls
     * haveAllRequiredPermissions.
     */
    private void doRequestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    /**
     * The dialog cannot be cancelled, so the user must either go on to the system permission
     * request or quit, which finishes the activity.
     */
    private void askForPermissions() {
        new AlertDialog.Builder(ALogin.this)
                .setMessage(R.string.a_login_request_permissions)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doRequestPermissions();
                    }
                })
                .setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        lblVersion.setText("v." + App.version());
        Controller.getInstance().setDriver(null);
        // ServerIPs and ServerNames are parallel arrays matched by index. The first IP equal to
        // Preferences.server picks the name at the same index; for example a match at ips[2] shows
        // names[2]. The names array must be at least as long as the IP array.
        String[] ips = getResources().getStringArray(R.array.ServerIPs);
        String[] names = getResources().getStringArray(R.array.ServerNames);

        lblServer.setText(R.string.unknown);
        for (int i = 0; i < ips.length; i++) {
            if (Preferences.getInstance().server.equals(ips[i])) {
                lblServer.setText(names[i]);
                break;
            }
        }

        // The login is restored from preferences and the password is always cleared, so each
        // return to this screen needs the password again. Focus moves to the password field only
        // when a login is already filled in.
        edtLogin.setText(Preferences.getInstance().login);
        edtPassword.setText("");
        if (!edtLogin.getText().toString().isEmpty()) {
            edtPassword.requestFocus();
        }

        // loadSerial runs only once all permissions are granted. Otherwise the permission dialog
        // comes back on every resume.
        if (!haveAllRequiredPermissions()) {
            askForPermissions();
        } else {
            Preferences.getInstance().loadSerial(this);
        }


    }

    /**
     * Back stops the player and then ends the whole process instead of just closing this activity.
     */
    @Override
    public void onBackPressed() {
        Player.getInstance().dismiss();
        System.exit(0);
    }

    /**
     * Permissions are checked again here, because they can be missing at click time even after
     * onResume. The password is sent only as its MD5 hash.
     */
    @ClickHandler(R.id.login_btnLogin)
    public void onLogin(View v) {
        if (!haveAllRequiredPermissions()) {
            askForPermissions();
        } else {
            String login = edtLogin.getText().toString();
            String password = edtPassword.getText().toString();
            String md5 = MD5.md5(password);
            onNormalLogin(login, md5);
        }
    }

    private void onNormalLogin(String login, String password) {
        // Posts to the raw base URL with q=login. Besides the credentials, the form carries the
        // app version code, the device id and SIM serial from Preferences, and the platform SDK
        // level, each turned into a string.
        String url = URLs.raw("");
        final RequestBody formBody = new FormBody.Builder()
                .add("q", "login")
                .add("login", login)
                .add("password", password)
                .add("version", String.valueOf(App.versionInt()))
                .add("id", String.valueOf(Preferences.getInstance().deviceIMEI))
                .add("serial", String.valueOf(Preferences.getInstance().SIMSerial))
                .add("api", String.valueOf(android.os.Build.VERSION.SDK_INT))
                .build();


        // The form is hidden and the spinner shown before the request is queued. onComplete undoes
        // this only on failure, because on success the activity finishes.
        progress.setVisibility(View.VISIBLE);
        pnlLogin.setVisibility(View.GONE);
        SupportRequest.post(url, formBody)
                .setListener(new ServiceResponceListener() {
                    // Per-request state: set by onProcessResult and read by onPostProcess and
                    // onComplete of this same listener instance.
                    Driver driver;

                    @Override
                    protected void onProcessResult(SupportRequest request, Response response, ServiceResponce output) throws Exception {
                        super.onProcessResult(request, response, output);

                        // Gson maps the payload into a Driver. A payload that yields no object
                        // leaves driver null, which onPostProcess and onComplete treat as a failed
                        // login.
                        driver = SupportGson.get().fromJson(output.payload, Driver.class);
                    }

                    @MainThread
                    void onServiceError(Response response, ServiceResponce serviceResponce) {
                        String text = serviceResponce.message;
                        AlertDialog.Builder builder = new AlertDialog.Builder(ALogin.this);
                        builder.setTitle(R.string.warning);
                        builder.setMessage(text);
                        builder.setPositiveButton(R.string.ok, null);
                        builder.show();
                    }

                    @Override
                    protected void onError(SupportRequest request, Throwable t) {
                        super.onError(request, t);
                        SupportSnackbar.make(ALogin.this.getRoot(), t.getMessage(), Snackbar.LENGTH_SHORT, Snackbar.LENGTH_SHORT).getSnackbar().show();
                    }

                    @Override
                    protected void onPostProcess(SupportRequest request, Response response, ServiceResponce output) {
                        super.onPostProcess(request, response, output);
                        // isError comes from the listener base class. On an error response the
                        // parsed driver is never handed to Controller.
                        if (isError(response)) {
                            onServiceError(response, output);
                        } else {
                            // Order on success: store the driver in Controller, show a block
                            // notice if the driver is blocked (this does not stop the login),
                            // suppress the announcer once, subscribe to topics built from the
                            // driver, start AMain, then finish on the UI thread. For example a
                            // driver id of 42 gives the topic "driver.42".
                            if (driver != null) {
                                Controller.getInstance().setDriver(driver);
                                if (driver.isBlocked()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ALogin.this);
                                    builder.setTitle(R.string.you_are_blocked);
                                    builder.setMessage(getString(R.string.block_reason, driver.getBlockReason()));
                                    builder.setPositiveButton(R.string.ok, null);
                                    builder.show();
                                }
                                Announcer.getInstance().oneTimeSuppress();
                                Subscriber.getInstance(ALogin.this).subscribeTo("driver." + driver.getId());
                                Subscriber.getInstance(ALogin.this).subscribeTo("channel." + driver.getChannels());
                                startActivity(new Intent(ALogin.this, AMain.class));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                            } else {
                                // When there is no error response but no driver came out of
                                // parsing, this throws with a message that includes the sent form
                                // body.
                                throw new NullPointerException(getString(R.string.error_getting_driver_data) + formBody.toString());
                            }
                        }
                    }

                    @Override
                    protected void onComplete(SupportRequest request) {
                        super.onComplete(request);
                        // Only a missing driver brings the form back. After a successful login the
                        // spinner stays visible until the activity finishes.
                        if (driver == null) {
                            progress.setVisibility(View.GONE);
                            pnlLogin.setVisibility(View.VISIBLE);
                        }

                    }
                })
                .queue(this);

    }


    /**
     * The View argument is not used, so the options menu calls this with null. Request code 0
     * starts the settings screen.
     */
    public void OnSettingsClick(View v) {
        startActivityForResult(new Intent(this, ASettings.class), 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs before the menu is shown, so the load-settings item appears
        // only while settings.json exists in the app's external directory.
        MenuItem menuItem = menu.findItem(R.id.itmLoadSettings);
        Assert.assertNotNull(menuItem);
        File settings = new File(SupportStorage.getInstance(this).getExternalDir(), "settings.json");
        Assert.assertNotNull(settings);
        menuItem.setVisible(settings.exists());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.itmSettings:
                OnSettingsClick(null);
                break;
            case R.id.itmLoadSettings:
                OnLoadSettings();
                break;
            case R.id.itmTech:
                onTechCheck();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The picker allows whole numbers from 0 to 9999 with no decimal point or sign. Negative
     * results are still filtered out in the handler before the value reaches onAuthTech as an int.
     */
    private void onTechCheck() {
        NumberPickerBuilder npb = new NumberPickerBuilder()
                .setFragmentManager(getSupportFragmentManager())
                .setStyleResId(R.style.BetterPickersDialogFragment_Light);

        npb.setDecimalVisibility(View.GONE);
        npb.setCurrentNumber(0);
        npb.setPlusMinusVisibility(View.GONE);
        npb.setMinNumber(new BigDecimal(0));
        npb.setMaxNumber(new BigDecimal(9999));

        npb.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
            @Override
            public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
                if (!isNegative) {
                    onAuthTech(number.intValue());
                }
            }
        });

        npb.show();

    }

    /**
     * A non-cancellable indeterminate dialog blocks the screen until onComplete dismisses it,
     * whatever the outcome.
     */
    private void onAuthTech(int passcode) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.authorization));
        progressDialog.setCancelable(false);
        progressDialog.show();

        FormBody body = new FormBody.Builder()
                .add("passcode", String.valueOf(passcode))
                .build();

        String url = URLs.taxi("techAuth");
        SupportRequest.post(url, body)
                .setListener(new ServiceResponceListener() {
                    // Holds the parsed technician between onProcessResult and onPostProcess.
                    Tech tech;

                    @Override
                    protected void onProcessResult(SupportRequest request, Response response, ServiceResponce output) throws Exception {
                        super.onProcessResult(request, response, output);
                        // Any status other than 200 throws with the server's message, so no Tech
                        // is parsed from an error body.
                        if (response.code() != HttpURLConnection.HTTP_OK) {
                            throw new IllegalArgumentException(output.message);
                        }
                        tech = SupportGson.get().fromJson(output.payload, Tech.class);
                    }

                    @Override
                    protected void onPostProcess(SupportRequest request, Response response, ServiceResponce output) {
                        super.onPostProcess(request, response, output);
                        // A null Tech throws with the server's message. Otherwise the record is
                        // saved locally before ATech opens, and onCreate deletes these records on
                        // the next visit to this screen.
                        if (tech == null) {
                            throw new IllegalArgumentException(output.message);
                        }
                        tech.save();
                        startActivity(new Intent(ALogin.this, ATech.class));
                    }

                    @Override
                    protected void onError(SupportRequest request, Throwable t) {
                        super.onError(request, t);
                        Snackbar.make(ALogin.this.getRoot(), t.getMessage(), Snackbar.LENGTH_SHORT).show();
                    }

                    @Override
                    protected void onComplete(SupportRequest request) {
                        super.onComplete(request);
                        progressDialog.dismiss();
                    }
                })
                .queue(this);
    }

    /**
     * Preferences are replaced from the external storage file, and onResume is called directly so
     * the server label and login field show the imported values. A missing file shows its reason
     * in a dialog and leaves the settings unchanged.
     */
    private void OnLoadSettings() {
        try {
            Preferences.loadFromSD(this);
            onResume();
        } catch (FileNotFoundException e) {
            new AlertDialog.Builder(this, ThemeEx.NIGHT.getDialogStyle())
                    .setTitle(getString(R.string.cannot_load_settings_reason, e.getMessage()))
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }
}
