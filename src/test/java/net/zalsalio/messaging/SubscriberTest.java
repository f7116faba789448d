/*
 * Checks that Subscriber stores its topics. A second Host stands for a new app start and still
 * sees them, a repeated topic is kept once, and unsubscribeFromAll empties the list.
 */
package net.zalsalio.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import net.zalsalio.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriberTest {
    @Test
    public void topicsAreKeptOnceAcrossStartsAndAllGoAtLogout() throws Exception {
        Host host = new Host("http://127.0.0.1:8080/taxi/");
        Subscriber.getInstance(host.app).subscribeTo("driver.101");
        Subscriber.getInstance(host.app).subscribeTo("driver.101");
        Subscriber.getInstance(host.app).addSubscriptionFromMessage("channel.1");
        // Lets pending main-thread work run for 100 ms before the next start.
        host.runUntil(() -> false, 100);

        host = new Host("http://127.0.0.1:8080/taxi/");
        // The duplicate "driver.101" appears once, followed by the topic added from a message.
        assertEquals(Arrays.asList("driver.101", "channel.1"), Subscriber.getInstance(host.app).getSubscriptions());
        Subscriber.getInstance(host.app).unsubscribeFromAll();
        assertTrue(Subscriber.getInstance(host.app).getSubscriptions().isEmpty());
    }
}
