/*
 * Checks the ways a signed-in driver leaves the main screen. A 401 on the driver refresh forces
 * the login screen with EXTRA_FORCE set and a disconnected snackbar. A destroyed main screen
 * ignores the force-logout broadcast. Exit with confirmation stops DriverService, drops topic
 * subscriptions and returns to login without the flag.
 */
package net.zalsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.torlevio.toplionkin.mtc14448.R;

import net.zalsalio.messaging.Subscriber;
import net.zalsalio.service.DriverService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends ServerCase {
    private AMain main;

    @Before
    public void setUp() throws Exception {
        start(MockDispatch.working());
        Host.signIn(MockDispatch.DRIVER);
    }

    @Test
    public void refusedDriverRefreshBringsBackTheLoginWithDisconnectedNotice() throws Exception {
        // Overrides the driver reply from working() with a 401, so the main screen's refresh is
        // refused.
        server.answer("driver", 401, -1, "Нет сессии", "null");
        main = host.launch(new Intent(host.app, AMain.class));
        Intent next = host.next(main, 5000);

        // The default of false makes a missing extra fail, so the forced intent must carry the
        // flag set to true.
        assertTrue(next.getBooleanExtra("EXTRA_FORCE", false));
        // The forced intent is launched exactly as the main screen built it, so the snackbar text
        // follows from the extras set on it.
        ALogin login = host.launch(next);
        host.runUntil(() -> login.findViewById(android.support.design.R.id.snackbar_text) != null, 3000);
        assertEquals(login.getString(R.string.you_have_beed_disconnected),
                ((TextView) login.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void aDestroyedScreenNoLongerHearsBroadcasts() throws Exception {
        // Built directly rather than through host.launch, so the test can drive the lifecycle down
        // to destroy itself.
        ActivityController<AMain> controller = Robolectric.buildActivity(AMain.class).setup();
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(DriverService.INTENT_FORCE_LOGOUT));

        // Nothing may start within 1000 ms of the broadcast; a receiver left registered would
        // start the login screen.
        assertNull(host.next(controller.get(), 1000));
    }

    @Test
    public void exitStopsTheServicesAndForgetsTheTopics() throws Exception {
        // Subscribing first gives the exit a topic to forget.
        Subscriber.getInstance(host.app).subscribeTo("driver.101");
        main = host.launch(new Intent(host.app, AMain.class));
        // The exit is tapped only once DriverService runs, so that its stop can be observed.
        host.runUntil(() -> host.isRunning(DriverService.class), 3000);

        main.findViewById(R.id.lblExit).performClick();
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = host.next(main, 3000);

        assertEquals(ALogin.class.getName(), next.getComponent().getClassName());
        // A default of true makes a missing extra fail, so a voluntary exit must carry EXTRA_FORCE
        // explicitly set to false.
        assertFalse(next.getBooleanExtra("EXTRA_FORCE", true));
        assertFalse(host.isRunning(DriverService.class));
        assertFalse(Subscriber.getInstance(host.app).isSubscribedTo("driver.101"));
        assertTrue(main.isFinishing());
    }
}
