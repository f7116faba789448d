/*
 * Tests the splash screen's version check against the mock dispatch server. Each test scripts the
 * "check" reply, launches ASplash, and uses next() to learn which activity, if any, the screen
 * started within 5 s. The third argument of answer() is the error code, and it decides whether the
 * app shows its own message or the server's.
 */
package net.zalsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.torlevio.toplionkin.mtc14448.R;

import net.zalsalio.preferences.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class SplashTest extends ServerCase {
    private ASplash splash;

    @Before
    public void setUp() throws Exception {
        start(new MockDispatch());
    }

    /**
     * Returns null when no activity was started before the timeout, which the refusal tests rely
     * on.
     */
    private Intent next() throws InterruptedException {
        return host.next(splash, 5000);
    }

    private String log() {
        return ((TextView) splash.findViewById(R.id.splash_lblLog)).getText().toString();
    }

    @Test
    public void acceptedVersionOpensLogin() throws Exception {
        server.reply("check", 200, "null");
        splash = host.launch(new Intent(host.app, ASplash.class));

        assertEquals(ALogin.class.getName(), next().getComponent().getClassName());
        assertEquals("1", server.last("check").getRequestUrl().queryParameter("version"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void tooOldVersionStaysWithItsMessageAndOffersRefresh() throws Exception {
        // Error -5 shows the app's outdated-version text rather than the server message "old", and
        // it leaves the refresh item visible.
        server.answer("check", 403, -5, "old", "null");
        splash = host.launch(new Intent(host.app, ASplash.class));

        assertNull(next());
        assertEquals(splash.getString(R.string.app_is_old_please_reinstall), log());
        Toolbar toolbar = (Toolbar) splash.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.itmRefresh).isVisible());
    }

    @Test
    public void otherRefusalShowsTheServersMessage() throws Exception {
        // Error 1 shows the server's message as it is.
        server.answer("check", 403, 1, "Технический перерыв", "null");
        splash = host.launch(new Intent(host.app, ASplash.class));

        assertNull(next());
        assertEquals("Технический перерыв", log());
    }

    @Test
    public void noConnectionOffersRetryThatChecksAgain() throws Exception {
        // Port 1 refuses the connection, so the first check fails and a snackbar offers a retry.
        host = new Host("http://127.0.0.1:1/taxi/");
        splash = host.launch(new Intent(host.app, ASplash.class));
        host.runUntil(() -> splash.findViewById(android.support.design.R.id.snackbar_action) != null, 5000);
        TextView retry = (TextView) splash.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals(splash.getString(R.string.retry), retry.getText().toString());

        server.reply("check", 200, "null");
        // Pointing the server preference at the mock before the click makes the retry reach the
        // scripted reply and open login.
        Preferences.getInstance().server = server.url();
        retry.performClick();
        assertEquals(ALogin.class.getName(), next().getComponent().getClassName());
    }
}
