/*
 * Checks the order-request offer on the main screen. Once both orders are loaded, the
 * getOrderRequests poll names candidate ids. The first known id is offered in a dialog and the
 * rest are answered as passed. A tapped minute answers ok with that ETA, and a silent offer
 * answers afk after the timeout. Answers are read from the results field of serOrderRequestAnswer.
 */
package net.zalsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.torlevio.toplionkin.mtc14448.R;

import java.time.Duration;

import net.zalsalio.controller.Controller;
import net.zalsalio.dialogs.DOrderRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderRequestTest extends ServerCase {
    private AMain main;

    @Before
    public void setUp() throws Exception {
        start(MockDispatch.working()
                .reply("orderIds", 200, "[{\"id\":501,\"v\":1},{\"id\":502,\"v\":1}]")
                .reply("orders", 200, "[" + OrdersTest.CENTRE + "," + OrdersTest.EXPRESS + "]")
                .reply("serOrderRequestAnswer", 200, "null"));
        Host.signIn(MockDispatch.DRIVER);
    }

    /**
     * The ids are served only after both orders are known, so the dialog can match them; the poll
     * is set back to an empty list once the dialog appears, so the same ids are not offered again.
     */
    private DOrderRequest offered(String ids) throws InterruptedException {
        main = host.launch(new Intent(host.app, AMain.class));
        host.runUntil(() -> Controller.getInstance().getOrders().size() == 2, 5000);
        server.reply("getOrderRequests", 200, ids);
        host.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("DOrderRequest") != null, 8000);
        server.reply("getOrderRequests", 200, "[]");
        return (DOrderRequest) main.getSupportFragmentManager().findFragmentByTag("DOrderRequest");
    }

    private String lastAnswer() throws InterruptedException {
        // Taking the count before waiting lets the wait spot a new answer even when earlier
        // answers exist.
        int answers = server.count("serOrderRequestAnswer");
        host.runUntil(() -> server.count("serOrderRequestAnswer") > answers, 3000);
        return MockDispatch.form(server.last("serOrderRequestAnswer"), "results");
    }

    @Test
    public void theFirstKnownOrderIsOfferedTheOthersPassedAndTheMinutesSent() throws Exception {
        // With ids 777, 502 and 501: 777 is unknown and 501 comes after the first known id, so
        // both are passed with eta 0, and 502 is shown by its street and house.
        DOrderRequest offer = offered("[777,502,501]");
        assertEquals("[{\"answer\":\"pass\",\"id\":777,\"eta\":0},{\"answer\":\"pass\",\"id\":501,\"eta\":0}]",
                MockDispatch.form(server.last("serOrderRequestAnswer"), "results"));
        assertTrue(Host.dialogTexts().contains("Измаил 5/2"));

        ((GridView) offer.getRoot().findViewById(R.id.list)).performItemClick(null, 1, 1);
        assertEquals("[{\"answer\":\"ok\",\"id\":502,\"eta\":5}]", lastAnswer());
    }

    @Test
    public void anUnansweredOfferTimesOutAsAway() throws Exception {
        offered("[501]");
        int answers = server.count("serOrderRequestAnswer");
        // 210 steps of 100 ms move the main looper's clock on by 21 s, which the test expects to
        // pass the offer's timeout.
        for (int frame = 0; frame < 210; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        host.runUntil(() -> server.count("serOrderRequestAnswer") > answers, 3000);
        assertEquals("[{\"answer\":\"afk\",\"id\":501,\"eta\":0}]", MockDispatch.form(server.last("serOrderRequestAnswer"), "results"));
    }
}
