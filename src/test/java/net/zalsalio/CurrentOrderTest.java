/*
 * Robolectric tests of the current-order page. A given order opens the page with its detail rows;
 * a cancellation shows the rejected panel and the order's duration, and a missing order shows the
 * no-order label. The destination row and the menu start AMap. Picking a status, or calling the
 * client or the service, sends the matching request, and a refusal shows the server's message in a
 * dialog.
 */
package net.zalsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.torlevio.toplionkin.mtc14448.R;

import java.util.Arrays;
import java.util.TimeZone;

import net.zalsalio.classes.OrderState;
import net.zalsalio.dialogs.DOrderStatePicker;
import net.zalsalio.f.order.fOrder;
import net.zalsalio.service.ActiveOrderService;
import net.zalsalio.support.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CurrentOrderTest extends ServerCase {
    /**
     * Turns the CENTRE order's st from 0 to 1 and adds eta, trat and data.givenAt, which the page
     * shows as the given state.
     */
    static final String GIVEN = OrdersTest.CENTRE.replace("\"st\":0", "\"st\":1,\"eta\":5,\"trat\":\"2026-12-17 10:00:00\","
            + "\"data\":{\"givenAt\":\"2026-12-17 10:00:00\"}");
    private AMain main;
    private fOrder page;

    @Before
    public void setUp() throws Exception {
        start(MockDispatch.working()
                .reply("order", 200, GIVEN));
        Host.signIn(MockDispatch.DRIVER);
        main = host.launch(new Intent(host.app, AMain.class));
        page = host.fragment(main, fOrder.class);
        // The page is ready once the pager is on the order page and the RecyclerView has laid out
        // at least one row.
        host.runUntil(() -> main.pager.getCurrentItem() == Page.ORDER.ordinal() && lines().getChildCount() > 0, 5000);
    }

    private RecyclerView lines() {
        return (RecyclerView) page.getRoot().findViewById(R.id.grid);
    }

    private TextView status() {
        return (TextView) page.getRoot().findViewById(R.id.btnOrderStatus);
    }

    @Test
    public void aNewOrderOpensItsPageWithItsLinesAndACancelShowsTheRejectedPanel() throws Exception {
        assertEquals(Page.ORDER.ordinal(), main.pager.getCurrentItem());
        assertTrue(Host.texts(lines().getChildAt(0)).startsWith("Адрес | Штефан чел Маре | 12"));
        // The phone row shows only the masked number.
        assertTrue(Host.texts(lines()).contains("Телефон | ***222"));
        assertTrue(Host.texts(lines()).contains("Комментарий | у входа"));
        assertTrue(!Host.texts(lines()).contains(main.getString(R.string.persistend_client)));
        assertEquals(main.getString(R.string.order_state_given), status().getText().toString());

        TimeZone zone = TimeZone.getDefault();
        // The default zone is fixed while the rejected order's times are shown, and restored in
        // finally so other tests keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Chisinau"));
        try {
            // The order gets st -1 and a finishedAt 90 minutes after givenAt (11:30 minus 10:00),
            // which is the 1:30 expected below.
            server.reply("order", 200, GIVEN.replace("\"st\":1", "\"st\":-1").replace("10:00:00\"}", "10:00:00\",\"finishedAt\":\"2026-12-17 11:30:00\"}"));
            ActiveOrderService.force(main);
            assertTrue(host.runUntil(() -> main.findViewById(R.id.layout_rejected).getVisibility() == View.VISIBLE, 5000));
            // A rejected order sends the pager back to the orders list and disables the status
            // button.
            assertEquals(Page.ORDERS.ordinal(), main.pager.getCurrentItem());
            assertTrue(!status().isEnabled());
            // RecyclerView only creates views for visible rows, so the last row is scrolled into
            // view before its text is looked for.
            lines().scrollToPosition(lines().getAdapter().getItemCount() - 1);
            assertTrue(host.runUntil(() -> Host.texts(lines()).contains(main.getString(R.string.in_, "1:30")), 3000));
        } finally {
            TimeZone.setDefault(zone);
        }

        // A 404 for the order means there is no current order, so the no-order label should
        // appear.
        server.answer("order", 404, -19, "none", "null");
        ActiveOrderService.force(main);
        assertTrue(host.runUntil(() -> page.getRoot().findViewById(R.id.lblNoOrder).getVisibility() == View.VISIBLE, 5000));
    }

    @Test
    public void theDestinationLineAndTheMenuOpenTheMap() throws Exception {
        View destination = null;
        for (int i = 0; i < lines().getChildCount(); i++) {
            if (Host.texts(lines().getChildAt(i)).startsWith(main.getString(R.string.destination))) {
                destination = lines().getChildAt(i).findViewById(R.id.imgAction);
            }
        }
        // If no row starts with the destination label, destination stays null and this click fails
        // the test.
        destination.performClick();
        Intent map = host.next(main, 2000);
        assertEquals(AMap.class.getName(), map.getComponent().getClassName());
        // 501 is the order's id, which setOrderStatus is also expected to send below.
        assertEquals(501L, map.getLongExtra(AMap.EXTRA_ORDER, 0));

        shadowOf(main).clickMenuItem(R.id.itmMap);
        assertEquals(AMap.class.getName(), host.next(main, 2000).getComponent().getClassName());
    }

    private GridView states() throws InterruptedException {
        status().performClick();
        // The picker is a child fragment of the order page, found by its tag once it is attached.
        host.runUntil(() -> page.getChildFragmentManager().findFragmentByTag("DOrderStatePicker") != null, 3000);
        return (GridView) ((DOrderStatePicker) page.getChildFragmentManager().findFragmentByTag("DOrderStatePicker"))
                .getRoot().findViewById(R.id.grid);
    }

    @Test
    public void aPickedStatusIsSentForTheOrder() throws Exception {
        server.reply("setOrderStatus", 200, "null");
        GridView grid = states();
        assertEquals(Arrays.asList(OrderState.CAR_IN_PLACE, OrderState.EXECUTING, OrderState.FINISHED),
                Arrays.asList(grid.getAdapter().getItem(0), grid.getAdapter().getItem(1), grid.getAdapter().getItem(2)));
        // Position 0 is CAR_IN_PLACE, sent as state 3; the wait that follows lasts until a toast
        // appears for the assertions to read.
        grid.performItemClick(null, 0, 0);
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 3000);

        assertEquals("501", MockDispatch.form(server.last("setOrderStatus"), "order"));
        assertEquals("3", MockDispatch.form(server.last("setOrderStatus"), "state"));
        assertEquals(main.getString(R.string.order_state_car_in_place), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedStatusShowsTheServersMessage() throws Exception {
        // A 403 whose message has to reach the driver in a dialog.
        server.answer("setOrderStatus", 403, -10, "Клиенту уже сообщили", "null");
        states().performItemClick(null, 0, 0);

        assertTrue(host.runUntil(() -> Host.dialogTexts().contains("Клиенту уже сообщили"), 3000));
    }

    @Test
    public void theClientIsCalledFromTheDriversPhone() throws Exception {
        server.reply("linkCall", 200, "null");
        // The call goes through a confirmation dialog, and only its positive button sends
        // linkCall.
        shadowOf(main).clickMenuItem(R.id.itmCallClient);
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> server.last("linkCall") != null, 3000);

        // The driver and client query parameters carry the call's two phone numbers.
        assertEquals("37369000101", server.last("linkCall").getRequestUrl().queryParameter("driver"));
        assertEquals("37369111222", server.last("linkCall").getRequestUrl().queryParameter("client"));
    }

    @Test
    public void aRefusedServiceCallShowsTheServersMessage() throws Exception {
        server.answer("linkCall", 403, -1, "Линия занята", "null");
        main.findViewById(R.id.lblCallService).performClick();
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(host.runUntil(() -> Host.dialogTexts().contains("Линия занята"), 3000));
        // For the service call, the client parameter carries the service's number.
        assertEquals("37322000000", server.last("linkCall").getRequestUrl().queryParameter("client"));
    }
}
