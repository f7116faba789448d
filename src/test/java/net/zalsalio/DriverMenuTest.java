/*
 * Opens the main screen for a signed-in driver against the inherited mock server and checks the
 * driver menu's dialogs: buying with stars, driver info, the explained-orders list and the
 * password change. Each test stubs the server methods it needs and opens a dialog by a click or
 * through pick. It then pumps the host until the dialog's content arrives and checks what was
 * shown and which query parameters reached the server.
 */
package net.zalsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.torlevio.toplionkin.mtc14448.R;

import net.zalsalio.dialogs.DDriverInfo;
import net.zalsalio.dialogs.DExplainOrders;
import net.zalsalio.utils.MD5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DriverMenuTest extends ServerCase {
    private AMain main;

    @Before
    public void setUp() throws Exception {
        start(MockDispatch.working());
        Host.signIn(MockDispatch.DRIVER);
        // launch keeps the activity controller so that the host can destroy the screen when the
        // app ends.
        main = host.launch(new Intent(host.app, AMain.class));
    }

    /**
     * Taps the car label to open its popup, fires the popup's item listener directly for the given
     * menu id, and waits up to 3 s for a fragment with the tag; it returns null if none appears.
     */
    private DialogFragment pick(int item, String tag) throws InterruptedException {
        main.findViewById(R.id.lblCar).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem menuItem = popup.getMenu().findItem(item);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menuItem);
        host.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null, 3000);
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void starsBuyOnlyTheOptionsTheDriverCanAfford() throws Exception {
        // Three options cost 1, 3 and 10 stars, and the test expects the third to be left out of
        // the list.
        server.reply("starsMenu", 200, "[{\"id\":1,\"name\":\"Час\",\"stars\":1},{\"id\":2,\"name\":\"День\",\"stars\":3},"
                + "{\"id\":3,\"name\":\"Неделя\",\"stars\":10}]").reply("spendStars", 200, "null");
        main.findViewById(R.id.lblSpendStars).performClick();
        host.runUntil(() -> Host.dialog() != null, 3000);

        ListView options = ((AlertDialog) Host.dialog()).getListView();
        assertEquals(2, options.getCount());
        // Position 1 is the second option, so its id 2 must arrive as the option parameter.
        options.performItemClick(null, 1, 1);
        host.runUntil(() -> server.last("spendStars") != null, 3000);
        assertEquals("2", server.last("spendStars").getRequestUrl().queryParameter("option"));
    }

    @Test
    public void driverInfoShowsFinishedOrdersAndTheUpdateIntervals() throws Exception {
        server.reply("outputFinishedOrders", 200, "{\"count\":4,\"from\":\"08:00\"}");
        DDriverInfo info = (DDriverInfo) pick(R.id.itmShowDriverInfo, "");
        TextView made = (TextView) info.getRoot().findViewById(R.id.lblMadeOrders);
        // The label is filled only after the finished-orders reply arrives, so the test waits for
        // non-empty text.
        host.runUntil(() -> made.getText().length() > 0, 3000);

        // The count 4 and the start time from the reply are formatted into the screen's own
        // string.
        assertEquals(main.getString(R.string.made_orders_text, 4, "08:00"), made.getText().toString());
        assertEquals("10 / 10 / 30 / 30 / 5", ((TextView) info.getRoot().findViewById(R.id.lblUpdateInfo)).getText().toString());
    }

    @Test
    public void explainedOrdersAreListed() throws Exception {
        server.reply("outputExplainOrders", 200, "[{\"id\":501,\"at\":\"2026-12-17 09:10:00\",\"name\":\"Измаил\",\"house\":\"5\","
                + "\"car\":\"7\",\"log\":\"Подача: 5 мин\"}]");
        DExplainOrders explain = (DExplainOrders) pick(R.id.itmExplainOrders, "");
        ListView list = (ListView) explain.getRoot().findViewById(R.id.list);
        // The adapter is set only once the list arrives, and the one order in the reply gives one
        // row.
        host.runUntil(() -> list.getAdapter() != null, 3000);

        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void newPasswordIsSentAsItsMd5() throws Exception {
        server.reply("changePassword", 200, "null");
        // The password picker is the fragment tagged number_dialog; pickNumber types 5678 into it
        // and taps done.
        pick(R.id.itmChangePassword, "number_dialog");
        host.pickNumber(main, 5678);
        // A confirmation dialog follows the picker and must be accepted before the request goes
        // out.
        host.runUntil(() -> Host.dialog() instanceof AlertDialog, 3000);
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(host.runUntil(() -> Host.dialogTexts().contains(main.getString(R.string.message_password_changed_success)), 3000));
        // The pwd parameter must hold the MD5 of the typed digits, not the digits themselves.
        assertEquals(MD5.md5("5678"), server.last("changePassword").getRequestUrl().queryParameter("pwd"));
    }
}
