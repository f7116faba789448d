/*
 * Tests the Controller singleton's order bookkeeping: merging lists by id and version, dropping
 * ids that are not given, the priority flag, and the reset that a new or missing driver causes.
 * The singleton outlives each test, so @Before empties its orders first.
 */
package net.zalsalio.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import net.zalsalio.MockDispatch;
import net.zalsalio.classes.Driver;
import net.zalsalio.classes.Order;
import net.zalsalio.simple.support.library.SupportGson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    private final Controller controller = Controller.getInstance();

    /**
     * Parses through the app's Gson, which accepts the unquoted keys used in these fixtures.
     */
    private static Order order(String json) {
        return SupportGson.get().fromJson(json, Order.class);
    }

    @Before
    public void noOrders() {
        controller.setOrders(null);
    }

    @Test
    public void changedOrdersReplaceTheirOldVersionAndStaleOnesGo() {
        controller.setOrders(Arrays.asList(order("{id:1,v:1}"), order("{id:2,v:1}")));
        // A later list merges into the orders instead of replacing them: id 1 moves to version 2
        // and id 2 stays, so two orders remain until removeOrdersNotIn.
        controller.setOrders(Collections.singletonList(order("{id:1,v:2}")));

        assertEquals(2, controller.getOrders().size());
        assertEquals(2, (int) controller.getOrders().lookup(1L).getVersion());
        // Returns true when it removed something, here id 2, and false when the second call finds
        // nothing to drop.
        assertTrue(controller.removeOrdersNotIn(Arrays.<Object>asList(1L)));
        assertEquals(Collections.<Object>singletonList(1L), controller.getOrders().ids());
        assertFalse(controller.removeOrdersNotIn(Arrays.<Object>asList(1L)));
    }

    @Test
    public void aNewDriverReadsTheTicketRuleAndNoDriverForgetsTheOrders() {
        // The driver fixture is changed so that the setting with id 5 reads "true", which turns
        // hideOrdersOnTicket on.
        controller.setDriver(SupportGson.get().fromJson(
                MockDispatch.DRIVER.replace("{\"id\":5,\"value\":\"false\"}", "{\"id\":5,\"value\":\"true\"}"), Driver.class));
        assertTrue(controller.hideOrdersOnTicket);
        controller.setOrders(Collections.singletonList(order("{id:1}")));
        controller.setCurrentOrder(order("{id:2,st:1}"));

        controller.setDriver(null);
        assertTrue(controller.getOrders().isEmpty());
        assertFalse(controller.hasCurrentOrder());
    }

    @Test
    public void priorityFlagFollowsTheOrders() {
        // An order with tck set raises the flag; clearing the orders, or setting one without tck,
        // leaves it down.
        controller.setOrders(Collections.singletonList(order("{id:3,tck:5}")));
        assertTrue(controller.hasPriorityOrders());

        controller.setOrders(null);
        assertFalse(controller.hasPriorityOrders());
        controller.setOrders(Collections.singletonList(order("{id:4}")));
        assertFalse(controller.hasPriorityOrders());
    }
}
