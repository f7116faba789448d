/*
 * Application class holding static access points for the rest of the app: the running instance,
 * the external and sounds directories, the remote config and the package version. onCreate fills
 * these in order and stores the instance first, because version() and versionInt() read it.
 * onLowMemory relays the event as a local broadcast. logout stops the app's background services,
 * drops message subscriptions and returns to the login screen.
 */
package net.zalsalio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.torlevio.toplionkin.mtc14448.R;
import com.orm.SugarContext;

import java.io.File;

import net.zalsalio.messaging.Subscriber;
import net.zalsalio.preferences.Preferences;
import net.zalsalio.service.ActiveOrderService;
import net.zalsalio.service.DriverService;
import net.zalsalio.service.EventService;
import net.zalsalio.service.IdleService;
import net.zalsalio.service.MessageService;
import net.zalsalio.service.OrdersService;
import net.zalsalio.simple.support.library.SupportActivity;
import net.zalsalio.utils.Player;

public class App extends MultiDexApplication {
    /**
     * Action of the local broadcast sent from onLowMemory; receivers register for it through
     * LocalBroadcastManager.
     */
    public static final String INTENT_LOW_MEM = "INTENT_LOW_MEM";
    private static App application;
    private static File externalDir;
    private static File soundDir;
    private static FirebaseRemoteConfig remoteConfig;

    public static FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    public static File getExternalDir() {
        return externalDir;
    }

    public static File getSoundDir() {
        return soundDir;
    }

    /**
     * True only when external storage is mounted read-write; a read-only mount gives false.
     */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns an empty string when the package lookup fails; it needs onCreate to have stored the
     * instance.
     */
    public static String version() {
        String version = "";
        try {
            version = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return version;
    }

    public static App instance() {
        return application;
    }

    /**
     * Same lookup as version() but returns the numeric version code, or 0 on failure.
     */
    public static int versionInt() {
        int version = 0;
        try {
            version = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return version;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SugarContext.terminate();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        SugarContext.init(this);

        Player.getInstance().init(this);

        AppConfig.configure();

        // Folder named after the package at the root of external storage; failing to create it is
        // only logged.
        externalDir = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName());
        if (!externalDir.exists()) {
            if (!externalDir.mkdirs()) {
                Log.w(App.class.getName(), "Cannot create external directory!");
            }
        }

        soundDir = new File(externalDir, "sounds");

        // mkdirs returns false when the folder already exists, so isDirectory is checked too; the
        // log line means the folder is present either way.
        if (soundDir.mkdirs() || soundDir.isDirectory()) {
            Log.v(App.class.getName(), "Sound dir created");
        }

        // Loaded here so the Preferences singleton holds the saved values before any activity
        // starts.
        Preferences.getInstance().load(this);

        remoteConfig = FirebaseRemoteConfig.getInstance();
        // The in-app defaults from R.xml.defaults apply until fetched values are activated.
        remoteConfig.setDefaults(R.xml.defaults);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(INTENT_LOW_MEM));

    }

    /**
     * force only adds an analytics event and the EXTRA_FORCE extra for ALogin; the services are
     * stopped and subscriptions dropped either way. The caller is finished only when it is a
     * SupportActivity.
     */
    public static void logout(Context context, boolean force) {
        if (force) {
            FirebaseAnalytics.getInstance(context).logEvent("FORCE_LOGOUT", null);
        }
        context.stopService(new Intent(context, DriverService.class));
        context.stopService(new Intent(context, ActiveOrderService.class));
        context.stopService(new Intent(context, OrdersService.class));
        context.stopService(new Intent(context, MessageService.class));
        context.stopService(new Intent(context, EventService.class));
        context.stopService(new Intent(context, IdleService.class));
        Subscriber.getInstance(context).unsubscribeFromAll();

        Intent intent = new Intent(context, ALogin.class);
        intent.putExtra("EXTRA_FORCE", force);
        context.startActivity(intent);
        if (context instanceof SupportActivity) {
            ((SupportActivity) context).finish();
        }
    }
}
