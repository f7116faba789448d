package net.zalsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.zalsalio.service.DriverService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startReadsTheRemoteConfigDefaultsAndMakesTheSoundDirectory() {
        assertEquals(30, App.getRemoteConfig().getLong(DriverService.UPDATE_KEY));
        assertEquals(10000, App.getRemoteConfig().getLong(AMain.KEY_GPS_SENT_INTERVAL));
        assertEquals("5", App.getRemoteConfig().getString("order_request_service_order_update_interval_sec"));
        assertTrue(App.getSoundDir().isDirectory());
    }
}
