package net.zalsalio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.codetroopers.betterpickers.numberpicker.NumberPicker;

import net.zalsalio.classes.Driver;
import net.zalsalio.controller.Controller;
import net.zalsalio.dialogs.DOrderRequest;
import net.zalsalio.messaging.Subscriber;
import net.zalsalio.preferences.Preferences;
import net.zalsalio.simple.support.library.SupportGson;
import net.zalsalio.support.Announcer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the Android device does for the app under Robolectric: starts the app's process afresh with
 * prefServer pointing at a server, has its storage mounted, lets the user's permissions and sounds
 * through, runs the main thread, and starts and stops the services the app asks for.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    public Host(String server) throws ReflectiveOperationException {
        // a new process starts without the app's singletons and the request dialog's state
        for (Class<?> single : new Class<?>[]{Preferences.class, Controller.class, Announcer.class, Subscriber.class}) {
            field(single, "instance").set(null, null);
        }
        field(LocalBroadcastManager.class, "mInstance").set(null, null);
        ((AtomicLong) field(DOrderRequest.class, "exists").get(null)).set(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefServer", server).commit();
        Preferences.getInstance().load(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowChoreographer.setPaused(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Signs in a driver as the server sends one, as a login does. */
    public static void signIn(String driverJson) {
        Controller.getInstance().setDriver(SupportGson.get().fromJson(driverJson, Driver.class));
    }

    /** Starts the activity an intent names. */
    public <T extends Activity> T launch(Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(classOf(intent), intent);
        screens.add(controller);
        return controller.setup().get();
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> classOf(Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main thread, its clock keeping pace with the real one, and the services until the
     * condition holds; false after ms.
     */
    public boolean runUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        long last = System.currentTimeMillis();
        for (long end = last + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Host.<Service>classOf(intent), intent).create());
                }
                services.get(name).withIntent(intent).startCommand(0, 0);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                }
            }
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** The screen's fragment of the given type, once the screen has made it; null after 3 s. */
    public <T extends Fragment> T fragment(FragmentActivity screen, Class<T> type) throws InterruptedException {
        final List<T> found = new ArrayList<>();
        runUntil(() -> {
            for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment)) {
                    found.add(type.cast(fragment));
                }
            }
            return !found.isEmpty();
        }, 3000);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Types a number into the number picker the screen shows and confirms it, as the user does. */
    public void pickNumber(FragmentActivity screen, int number) throws InterruptedException {
        runUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("number_dialog") != null, 3000);
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("number_dialog");
        NumberPicker numbers = (NumberPicker) picker.getView().findViewById(com.codetroopers.betterpickers.R.id.number_picker);
        numbers.reset();
        numbers.setNumber(number, null, NumberPicker.SIGN_POSITIVE);
        picker.getView().findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();
    }

    /** The next activity that from starts within ms, or null. */
    public Intent next(Activity from, long ms) throws InterruptedException {
        final Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, ms);
        return next[0];
    }

    /** The dialog on screen, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** All texts of the dialog on screen, or "" when none shows. */
    public static String dialogTexts() {
        Dialog dialog = dialog();
        return dialog == null ? "" : texts(dialog.getWindow().getDecorView());
    }

    public boolean isRunning(Class<? extends Service> service) {
        return services.containsKey(service.getName());
    }

    /** Closes the screens and stops the services still running, as the device does when the app ends. */
    public void stop() {
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.destroy();
            }
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }

    /** The visible texts under view, in layout order, each once. */
    public static String texts(View view) {
        Set<String> texts = new LinkedHashSet<>();
        collect(view, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, Set<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
