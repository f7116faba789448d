import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.torlevio.toplionkin.mtc14448.R;

import net.zalsalio.ASplash;
import net.zalsalio.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app from its launcher against the server of -Dserver, follows it from screen to
 * screen, logs in when -Dlogin and -Dpassword are given, and prints each screen reached with its
 * visible texts.
 * Run: mvn -q test -Dtest=Start -Dserver=http://127.0.0.1:8080/taxi/ [-Dlogin=101 -Dpassword=1234]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private Host host;

    @Test
    public void start() throws Exception {
        host = new Host(System.getProperty("server", "http://127.0.0.1:8080/taxi/"));
        Activity screen = follow(host.launch(new Intent(host.app, ASplash.class)));
        String login = System.getProperty("login");
        if (login != null && screen.findViewById(R.id.login_btnLogin) != null) {
            ((TextView) screen.findViewById(R.id.login_edtLogin)).setText(login);
            ((TextView) screen.findViewById(R.id.login_edtPassword)).setText(System.getProperty("password", ""));
            screen.findViewById(R.id.login_btnLogin).performClick();
            follow(screen);
        }
        host.stop();
    }

    /** Runs the app until it stays on one screen for 10 s, printing each screen; returns the last. */
    private Activity follow(Activity screen) throws InterruptedException {
        print(screen);
        while (true) {
            final Activity current = screen;
            final Intent[] started = new Intent[1];
            if (!host.runUntil(() -> (started[0] = shadowOf(current).getNextStartedActivity()) != null, 10000)) {
                print(screen);
                return screen;
            }
            screen = host.launch(started[0]);
            print(screen);
        }
    }

    private static void print(Activity screen) {
        String texts = Host.texts(screen.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts += " || " + Host.texts(dialog.getWindow().getDecorView());
        }
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + texts);
    }
}
