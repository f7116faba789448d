/*
 * Checks how the main screen changes a driver's state: which states the picker offers, what the
 * state request carries, and how a refusal, an active order, sector selection and an idle
 * broadcast affect it. open signs a driver in from JSON and launches the screen, and states opens
 * the picker fragment and returns its grid. lastStateRequest waits for the server's most recent
 * state request. Every test starts from the working stub plus the empty state reply added here.
 */
package net.zalsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;

import com.torlevio.toplionkin.mtc14448.R;

import java.util.Arrays;
import java.util.List;

import net.zalsalio.classes.DriverState;
import net.zalsalio.classes.Order;
import net.zalsalio.controller.Controller;
import net.zalsalio.dialogs.DDriverStateSelect;
import net.zalsalio.service.IdleService;
import net.zalsalio.simple.support.library.SupportGson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.HttpUrl;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DriverStateTest extends ServerCase {
    private AMain main;

    @Before
    public void setUp() throws Exception {
        start(MockDispatch.working()
                .reply("updateDriverState", 200, "null"));
    }

    private void open(String driver) throws InterruptedException {
        Host.signIn(driver);
        main = host.launch(new Intent(host.app, AMain.class));
        // Pumps for 300 ms with a condition that never holds, so that start-up requests and views
        // settle before the test clicks.
        host.runUntil(() -> false, 300);
    }

    private GridView states() throws InterruptedException {
        main.findViewById(R.id.lblChangeStatus).performClick();
        // The picker is found by its fragment tag; if the wait times out, the dialog is null and
        // getRoot fails.
        host.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("DDriverStateSelect") != null, 2000);
        DDriverStateSelect dialog = (DDriverStateSelect) main.getSupportFragmentManager().findFragmentByTag("DDriverStateSelect");
        return (GridView) dialog.getRoot().findViewById(R.id.grid);
    }

    private HttpUrl lastStateRequest() throws InterruptedException {
        // If no state request arrived within 3 s, the next line fails with a null pointer.
        host.runUntil(() -> server.last("updateDriverState") != null, 3000);
        return server.last("updateDriverState").getRequestUrl();
    }

    /**
     * Copies the grid adapter's items in position order so the offered states can be compared with
     * a single list equality.
     */
    private static List<Object> items(GridView grid) {
        Object[] items = new Object[grid.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = grid.getAdapter().getItem(i);
        }
        return Arrays.asList(items);
    }

    @Test
    public void driverWithACarPicksAShiftStateThatIsSentWithThePosition() throws Exception {
        open(MockDispatch.DRIVER);
        GridView grid = states();
        assertEquals(Arrays.<Object>asList(DriverState.ENTRANCE, DriverState.READY, DriverState.BUSY, DriverState.BREAK,
                DriverState.REPAIRS), items(grid));

        // Position 2 is BUSY and is sent as state 2; no location has been fed, so latitude goes as
        // zero in six-decimal form.
        grid.performItemClick(null, 2, 2);
        HttpUrl url = lastStateRequest();
        assertEquals("2", url.queryParameter("state"));
        assertEquals("0.000000", url.queryParameter("lat"));
    }

    @Test
    public void driverWithoutACarGoesOutOnAPickedCarAfterTheOtherDriversWarning() throws Exception {
        server.reply("allowedCars", 200, "[{\"id\":7,\"gov_nr\":\"C AB 101\"},{\"id\":9,\"gov_nr\":\"C AB 909\",\"driver\":102,\"fio\":\"Петров\"}]");
        // Removes the car field and changes llt from 3 to 1; the driver reply is stubbed with the
        // same JSON so that a refresh from the server keeps it.
        String walking = MockDispatch.DRIVER.replace("\"car\":7,", "").replace("\"llt\":3", "\"llt\":1");
        server.reply("driver", 200, walking);
        open(walking);
        GridView grid = states();
        // Without a car, the picker offers only EXIT.
        assertEquals(Arrays.<Object>asList(DriverState.EXIT), items(grid));

        grid.performItemClick(null, 0, 0);
        // Waits for the car list, in which the occupied car shows its driver's number and name.
        host.runUntil(() -> Host.dialogTexts().contains("C AB 909 (102 - Петров)"), 3000);
        ((AlertDialog) Host.dialog()).getListView().performItemClick(null, 1, 1);
        // Pumps for 200 ms so that the warning about the other driver can open.
        host.runUntil(() -> false, 200);
        assertTrue(Host.dialogTexts().contains(main.getString(R.string.a_main_driver_is_already_working_on_this_car)));
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        HttpUrl url = lastStateRequest();
        assertEquals("0", url.queryParameter("state"));
        // The picked row is the second car in the reply, so car 9 goes out together with state 0.
        assertEquals("9", url.queryParameter("car"));
    }

    @Test
    public void refusedStateChangeShowsTheServersReason() throws Exception {
        // Answers the state request with a 406 and a reason text, which the screen must show in a
        // dialog.
        server.answer("updateDriverState", 406, -14, "Сначала завершите заказ", "null");
        open(MockDispatch.DRIVER);
        states().performItemClick(null, 1, 1);

        assertTrue(host.runUntil(() -> Host.dialogTexts().contains("Сначала завершите заказ"), 3000));
    }

    @Test
    public void stateCannotChangeWhileAnOrderIsActive() throws Exception {
        open(MockDispatch.DRIVER);
        Controller.getInstance().setCurrentOrder(SupportGson.get().fromJson("{\"id\":5,\"st\":1,\"eta\":5,\"trat\":\"2026-12-17 10:00:00\"}", Order.class));
        main.findViewById(R.id.lblChangeStatus).performClick();

        // Checked without pumping the looper, so the refusal dialog must open during the click
        // itself.
        assertTrue(Host.dialogTexts().contains(main.getString(R.string.cannot_change_status_while_order_is_active)));
    }

    @Test
    public void pickedSectorsAreRequested() throws Exception {
        server.reply("updateRequestedSectors", 200, "null");
        open(MockDispatch.DRIVER);
        // Waits for the two sectors from the working stub, then pumps one more second before
        // opening the sector dialog.
        host.runUntil(() -> Controller.getInstance().getSectors().size() == 2, 3000);
        host.runUntil(() -> false, 1000);
        main.findViewById(R.id.lblSelectedSectors).performClick();
        AlertDialog dialog = (AlertDialog) Host.dialog();
        // Clicks the second row and confirms, after which the request is expected to list 1,2.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        host.runUntil(() -> server.last("updateRequestedSectors") != null, 3000);
        assertEquals("1,2", server.last("updateRequestedSectors").getRequestUrl().queryParameter("sectors"));
    }

    @Test
    public void idleDriverIsMadeBusyAndReadyAgainOnDismiss() throws Exception {
        open(MockDispatch.DRIVER);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(IdleService.INTENT_IDLE));
        // The idle broadcast must send state 2 and show the idle message formatted with 15.
        assertEquals("2", lastStateRequest().queryParameter("state"));
        assertTrue(Host.dialogTexts().contains(main.getString(R.string.idle_message, 15)));

        Host.dialog().dismiss();
        // Dismissing the idle dialog must send state 3 within 3 s.
        assertTrue(host.runUntil(() -> "3".equals(server.last("updateDriverState").getRequestUrl().queryParameter("state")), 3000));
    }

    @Test
    public void touchingTheScreenReachesTheIdleWatch() {
        // No runUntil runs before the check, because runUntil would take this start request off
        // the queue and run the service.
        IdleService.act(host.app);

        Intent act = shadowOf(host.app).getNextStartedService();
        assertEquals(IdleService.class.getName(), act.getComponent().getClassName());
        assertTrue(act.getBooleanExtra(IdleService.EXTRA_ACT, false));
    }
}
