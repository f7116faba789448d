/*
 * Robolectric tests of the main screen against the mock dispatch server that ServerCase sets up.
 * They cover the signed-in driver's toolbar and state, the sector label, which background services
 * run, and how a busy poll, pausing, the theme toggle and a lost connection change the screen.
 */
package net.zalsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.torlevio.toplionkin.mtc14448.R;

import net.zalsalio.service.ActiveOrderService;
import net.zalsalio.service.DriverService;
import net.zalsalio.service.IdleService;
import net.zalsalio.service.MessageService;
import net.zalsalio.service.OrderRequestService;
import net.zalsalio.service.OrdersService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AMainTest extends ServerCase {
    private AMain main;

    @Before
    public void setUp() throws Exception {
        // Every test starts with a working dispatch and a signed-in driver, so AMain loads data as
        // soon as it launches.
        start(MockDispatch.working());
        Host.signIn(MockDispatch.DRIVER);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDriverAndTheRequestedSectorsAndRunsTheWorkingServices() throws Exception {
        main = host.launch(new Intent(host.app, AMain.class));
        // The sector label filling in marks the first data load, and the checks below depend on
        // it.
        host.runUntil(() -> text(R.id.d_locations).equals("Центр"), 5000);

        assertEquals("Иванов Иван | 7 | C AB 101 | Dacia Logan универсал", text(R.id.lblToolbarSubtitle));
        assertEquals(main.getString(R.string.driver_state_ready), text(R.id.d_state));
        assertEquals("Центр", text(R.id.d_locations));
        for (Class<?> service : new Class<?>[]{OrdersService.class, MessageService.class, ActiveOrderService.class,
                OrderRequestService.class, IdleService.class}) {
            // asSubclass gives isRunning a Class of Service, and the simple name labels whichever
            // service failed.
            assertTrue(service.getSimpleName(), host.isRunning(service.asSubclass(android.app.Service.class)));
        }
    }

    @Test
    public void aBusyDriverFromThePollStopsTheOrderServices() throws Exception {
        main = host.launch(new Intent(host.app, AMain.class));
        // The condition never holds, so this only lets the app run for 1.5 s.
        host.runUntil(() -> false, 1500);
        assertTrue(host.isRunning(OrdersService.class));
        // The edited driver reply has to produce the busy state and the stars label 5 asserted
        // below.
        server.reply("driver", 200, MockDispatch.DRIVER.replace("\"llt\":3", "\"llt\":2").replace("\"st\":3", "\"st\":5"));
        DriverService.force(main);

        // runUntil returns whether its condition held before the timeout, so this fails if the
        // service is still running after 5 s.
        assertTrue(host.runUntil(() -> !host.isRunning(OrdersService.class), 5000));
        assertFalse(host.isRunning(IdleService.class));
        assertEquals(main.getString(R.string.driver_state_busy), text(R.id.d_state));
        assertEquals("5", text(R.id.lblStars));
    }

    @Test
    public void pausingLeavesAnOngoingNotification() throws Exception {
        // setup() takes the activity through create, start and resume, so pause() follows a normal
        // launch.
        ActivityController<AMain> controller = Robolectric.buildActivity(AMain.class).setup();
        controller.pause();

        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, titled with the driver's name.
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Иванов Иван", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle());
    }

    @Test
    public void themeToggleRestylesTheDrawer() throws Exception {
        main = host.launch(new Intent(host.app, AMain.class));
        ThemeEx before = ThemeEx.getCurrent();
        int drawerBefore = ((ColorDrawable) main.getDrawerView().getBackground()).getColor();

        shadowOf(main).clickMenuItem(R.id.itmTheme);
        // Gives the restyle 300 ms of main-thread time.
        host.runUntil(() -> false, 300);

        assertEquals(before.invert(), ThemeEx.getCurrent());
        assertNotEquals(drawerBefore, ((ColorDrawable) main.getDrawerView().getBackground()).getColor());
    }

    @Test
    public void lostConnectionShowsItsSign() throws Exception {
        main = host.launch(new Intent(host.app, AMain.class));
        // The service has to be polling before the server closes, so that its next forced request
        // is the one that fails.
        host.runUntil(() -> host.isRunning(ActiveOrderService.class), 5000);
        server.close();
        ActiveOrderService.force(main);

        assertTrue(host.runUntil(() -> main.findViewById(R.id.imgConnectionLost).getVisibility() == View.VISIBLE, 5000));
    }
}
