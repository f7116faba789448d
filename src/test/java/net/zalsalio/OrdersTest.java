/*
 * Checks the orders list on the main screen. It covers which orders are fetched by id and version,
 * row order and text, and the status line when there are no orders. It also covers the preferred
 * destination filter and its lock, requesting an order with an ETA, and the server's refusals.
 * OrdersServiceForce wakes the poll so a changed orderIds reply is read without waiting.
 */
package net.zalsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.TextView;

import com.torlevio.toplionkin.mtc14448.R;

import net.zalsalio.controller.Controller;
import net.zalsalio.dialogs.DMinutePicker;
import net.zalsalio.f.orders.fOrders;
import net.zalsalio.preferences.Preferences;
import net.zalsalio.service.OrdersService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends ServerCase {
    /**
     * Order 501 at version 1, with coordinates and a phone. Tests change it by string replace, so
     * edits here must keep the text "v":1.
     */
    static final String CENTRE = "{\"id\":501,\"v\":1,\"st\":0,\"sn\":\"Штефан чел Маре\",\"h\":\"12\",\"c\":\"у входа\",\"p\":50,"
            + "\"s\":1,\"d\":2,\"dsn\":\"Ботаника\",\"ph\":37369111222,\"lat\":47.0245,\"lon\":28.8322}";
    /**
     * Order 502 carries the exp flag and goes to sector 1; it lists before 501, and its tck
     * variant makes it a priority order.
     */
    static final String EXPRESS = "{\"id\":502,\"v\":1,\"st\":0,\"sn\":\"Измаил\",\"h\":\"5/2\",\"a\":\"14\",\"exp\":1,\"p\":80,"
            + "\"s\":1,\"d\":1,\"dsn\":\"Центр\",\"ctr\":1}";
    private AMain main;
    private fOrders orders;

    @Before
    public void setUp() throws Exception {
        start(MockDispatch.working()
                .reply("orderIds", 200, "[{\"id\":501,\"v\":1},{\"id\":502,\"v\":1}]")
                .reply("orders", 200, "[" + CENTRE + "," + EXPRESS + "]"));
        Host.signIn(MockDispatch.DRIVER);
    }

    /**
     * Waits until both rows are laid out, so that row positions exist.
     */
    private void open() throws InterruptedException {
        main = host.launch(new Intent(host.app, AMain.class));
        orders = host.fragment(main, fOrders.class);
        host.runUntil(() -> grid().getChildCount() == 2, 5000);
    }

    private RecyclerView grid() {
        return (RecyclerView) orders.getRoot().findViewById(R.id.grid);
    }

    private String row(int position) {
        return Host.texts(grid().getChildAt(position));
    }

    private String label(int id) {
        return ((TextView) orders.getRoot().findViewById(id)).getText().toString();
    }

    @Test
    public void ordersAreFetchedOnlyWhenNewOrChangedAndListedExpressFirst() throws Exception {
        open();
        // Keeps only the last query parameter; ids lists both orders because neither was known
        // yet.
        assertEquals("ids=501,502", server.last("orders").getRequestUrl().query().replaceAll(".*&", ""));
        assertTrue(row(0), row(0).startsWith("Измаил 5/2 кв. ***"));
        assertTrue(row(0).contains("80 лей") && row(0).contains("УНИВЕРСАЛ"));
        assertTrue(row(1).startsWith("Штефан чел Маре 12 | у входа"));
        assertTrue(host.runUntil(() -> label(R.id.lblOrdersPresent).equals(main.getString(R.string.orders_present, 2)), 5000));
        // The countdown must show 3 or 4 minutes followed by two digits of seconds.
        assertTrue(label(R.id.lblTimeUntilForceEntrance).matches("До заезда [34]:[0-9]{2}"));

        // Only 501 remains, now at version 2 with a changed comment, and 502 is gone from the id
        // list.
        server.reply("orderIds", 200, "[{\"id\":501,\"v\":2}]").reply("orders", 200, "[" + CENTRE.replace("\"v\":1", "\"v\":2")
                .replace("у входа", "у подъезда") + "]");
        OrdersServiceForce.force(main);
        assertTrue(host.runUntil(() -> grid().getChildCount() == 1 && row(0).contains("у подъезда"), 5000));
        // Only the changed order is asked for.
        assertEquals("ids=501", server.last("orders").getRequestUrl().query().replaceAll(".*&", ""));
        int fetches = server.count("orders");
        // A second force with unchanged versions must fetch nothing; this is checked after a 1000
        // ms idle.
        OrdersServiceForce.force(main);
        host.runUntil(() -> false, 1000);
        assertEquals(fetches, server.count("orders"));
    }

    @Test
    public void noOrdersAreExplained() throws Exception {
        server.reply("orderIds", 200, "[]");
        // An empty rs in both the sign-in and the refresh leaves no sector selected, so the status
        // must explain both facts.
        Host.signIn(MockDispatch.DRIVER.replace("\"rs\":\"1\"", "\"rs\":\"\""));
        server.reply("driver", 200, MockDispatch.DRIVER.replace("\"rs\":\"1\"", "\"rs\":\"\""));
        main = host.launch(new Intent(host.app, AMain.class));
        orders = host.fragment(main, fOrders.class);
        host.runUntil(() -> label(R.id.lblStatus).contains(main.getString(R.string.no_sectors_selected)), 5000);

        assertTrue(label(R.id.lblStatus).startsWith(main.getString(R.string.no_orders)));
        assertTrue(label(R.id.lblStatus).contains(main.getString(R.string.no_sectors_selected)));
    }

    @Test
    public void aPreferredDestinationFiltersTheListAndLocksForAMinute() throws Exception {
        open();
        shadowOf(main).clickMenuItem(R.id.itmDestination);
        AlertDialog dialog = (AlertDialog) Host.dialog();
        // Picks the first sector, id 1.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> Preferences.getInstance().getPrefferedSector() != null, 2000);
        assertEquals(Long.valueOf(1), Preferences.getInstance().getPrefferedSector());

        // Raising 502 to version 2 makes the poll fetch it again; the filter then keeps only the
        // order bound for sector 1.
        server.reply("orderIds", 200, "[{\"id\":501,\"v\":1},{\"id\":502,\"v\":2}]");
        OrdersServiceForce.force(main);
        assertTrue(host.runUntil(() -> grid().getChildCount() == 1, 5000));
        assertTrue(row(0).startsWith("Измаил"));
        shadowOf(main).clickMenuItem(R.id.itmDestination);
        // Asking again while locked shows a toast instead of the dialog.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Сменить сектор можно через"));
    }

    private DMinutePicker tapOrder(int position) throws InterruptedException {
        grid().getChildAt(position).performClick();
        host.runUntil(() -> orders.getChildFragmentManager().findFragmentByTag("DMinutePicker") != null, 3000);
        return (DMinutePicker) orders.getChildFragmentManager().findFragmentByTag("DMinutePicker");
    }

    @Test
    public void aRequestedOrderIsSentWithTheChosenMinutesAndShownSelected() throws Exception {
        server.reply("requestOrder", 200, "null");
        open();
        GridView minutes = (GridView) tapOrder(0).getRoot().findViewById(R.id.grid);
        // The minutes grid offers five choices, and position 4 sends eta 15.
        assertEquals(5, minutes.getCount());
        minutes.performItemClick(null, 4, 4);
        // Looks up 502 because position 0 is the express order.
        host.runUntil(() -> Controller.getInstance().getOrders().lookup(502L).isSelected(), 3000);

        assertEquals("502", MockDispatch.form(server.last("requestOrder"), "id"));
        assertEquals("1", MockDispatch.form(server.last("requestOrder"), "selected"));
        assertEquals("15", MockDispatch.form(server.last("requestOrder"), "eta"));
    }

    @Test
    public void anOrderTakenMeanwhileIsDropped() throws Exception {
        // The -22 refusal is expected to bring up the already-given dialog and remove the order,
        // leaving one row.
        server.answer("requestOrder", 403, -22, "taken", "null");
        open();
        ((GridView) tapOrder(1).getRoot().findViewById(R.id.grid)).performItemClick(null, 0, 0);

        assertTrue(host.runUntil(() -> Host.dialogTexts().contains(main.getString(R.string.order_already_given)), 3000));
        assertEquals(1, grid().getAdapter().getItemCount());
    }

    @Test
    public void aSelectedOrderThatCannotBeReleasedSaysSo() throws Exception {
        // sl marks 501 as already selected, so tapping it sends selected 0; the -14 refusal then
        // shows a snackbar.
        server.reply("orders", 200, "[" + CENTRE.replace("\"v\":1", "\"v\":1,\"sl\":1") + "," + EXPRESS + "]")
                .answer("requestOrder", 403, -14, "locked", "null");
        open();
        grid().getChildAt(1).performClick();
        host.runUntil(() -> orders.getRoot().getRootView().findViewById(android.support.design.R.id.snackbar_text) != null, 3000);

        assertEquals("0", MockDispatch.form(server.last("requestOrder"), "selected"));
        assertEquals(main.getString(R.string.cannot_unselect_order_now), ((TextView) orders.getRoot().getRootView()
                .findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void aPriorityOrderOnTheListHoldsBackTheOthers() throws Exception {
        // Replacing exp with tck turns 502 from express into a priority order, and it still lists
        // first.
        server.reply("orders", 200, "[" + CENTRE + "," + EXPRESS.replace("\"exp\":1", "\"tck\":5") + "]");
        open();
        assertTrue(row(0).startsWith("Измаил"));
        // Tapping the other order is refused with a dialog while the priority order is listed.
        grid().getChildAt(1).performClick();

        assertTrue(Host.dialogTexts().contains(main.getString(R.string.priority_order_exists)));
    }

    /** Wakes the orders poll, as the service's callers do. */
    static final class OrdersServiceForce {
        static void force(AMain main) {
            main.startService(new Intent(main, OrdersService.class).putExtra(OrdersService.EXTRA_FORCE, true));
        }
    }
}
