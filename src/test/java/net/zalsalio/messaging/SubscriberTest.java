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
        Subsu441riber.getInstance(host.app).subscribeTo("driver.101");
        Subsu441riber.getInstance(host.app).subscribeTo("driver.101");
        Subsu441riber.getInstance(host.app).addSubscriptionFromMessage("channel.1");
        host.runUntil(() -> false, 100);

        host = new Host("http://127.0.0.1:8080/taxi/");
        assertEquals(Arrays.asList("driver.101", "channel.1"), Subsu441riber.getInstance(host.app).getSubscriptions());
        Subsu441riber.getInstance(host.app).unsubscribeFromAll();
        assertTrue(Subsu441riber.getInstance(host.app).getSubscriptions().isEmpty());
    }
}
