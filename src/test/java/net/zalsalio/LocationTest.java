/*
 * Feeds location fixes straight into the main screen and checks what reaches the mock server and
 * the app's local broadcasts: position reports, road events kept in the local database and
 * reported back, and a police call. Each test launches the screen for the stock driver and calls
 * onLocationChanged with fixes built by at. It then pumps the host and reads the recorded
 * requests. Coordinates are expected with six decimals.
 */
package net.zalsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.orm.SugarRecord;
import com.torlevio.toplionkin.mtc14448.R;

import java.util.ArrayList;
import java.util.List;

import net.zalsalio.classes.GPSEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends ServerCase {
    private AMain main;

    @Before
    public void setUp() throws Exception {
        start(MockDispatch.working()
                .reply("gps", 200, "null"));
        Host.signIn(MockDispatch.DRIVER);
    }

    /**
     * Builds a bare fix from the gps provider with only latitude and longitude set.
     */
    static Location at(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void aMovedCarSendsItsPositionOncePerIntervalAndTellsTheScreens() throws Exception {
        main = host.launch(new Intent(host.app, AMain.class));
        final List<Location> heard = new ArrayList<>();
        // Collects each location the screen rebroadcasts, in arrival order.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add((Location) intent.getParcelableExtra("location"));
            }
        }, new IntentFilter(AMain.INTENT_LOCATION_CHANGED));

        main.onLocationChanged(at(47.026, 28.8344));
        main.onLocationChanged(at(47.030, 28.8400));
        // Two fixes must produce two broadcasts but only one gps request, because the second fix
        // falls within the send interval.
        host.runUntil(() -> heard.size() == 2 && server.last("gps") != null, 3000);

        assertEquals(1, server.count("gps"));
        // The request carries the first fix: 47.026 becomes 47.026000 and 28.8344 becomes
        // 28.834400.
        assertEquals("47.026000", server.last("gps").getRequestUrl().queryParameter("lat"));
        assertEquals("28.834400", server.last("gps").getRequestUrl().queryParameter("long"));
        assertEquals(47.030, heard.get(1).getLatitude(), 1e-9);
    }

    @Test
    public void roadEventsAreKeptAndAReportedOneIsThanked() throws Exception {
        server.reply("events", 200, "[{\"id\":4,\"driver\":102,\"at\":\"2026-12-17 09:00:00\",\"lat\":47.02,\"long\":28.83,\"t\":1}]")
                .reply("event", 200, "null");
        main = host.launch(new Intent(host.app, AMain.class));
        // The single event in the reply must be stored as a GPSEvent row before a report is made.
        assertTrue(host.runUntil(() -> SugarRecord.count(GPSEvent.class) == 1, 5000));

        main.onLocationChanged(at(47.026, 28.8344));
        shadowOf(main).clickMenuItem(R.id.itmEvents);
        ((AlertDialog) Host.dialog()).getListView().performItemClick(null, 0, 0);
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 3000);

        // The first row of the events dialog is reported as id 1, not as the stored event's id 4,
        // at the fed fix's latitude.
        assertEquals("1", server.last("event").getRequestUrl().queryParameter("id"));
        assertEquals("47.026000", server.last("event").getRequestUrl().queryParameter("lat"));
        assertEquals(main.getString(R.string.thank_you), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void policeAreCalledToTheCarsPositionAfterThePause() throws Exception {
        server.answer("callPolice", 403, -1, "Полиция занята", "null");
        main = host.launch(new Intent(host.app, AMain.class));
        main.onLocationChanged(at(47.026, 28.8344));
        shadowOf(main).clickMenuItem(R.id.itmPolice);

        // The 8 s timeout leaves room for the pause before the call, and the 403 reply's text must
        // appear in a dialog.
        assertTrue(host.runUntil(() -> Host.dialogTexts().contains("Полиция занята"), 8000));
        // This request carries the position as form fields, with the longitude under lon.
        assertEquals("47.026000", MockDispatch.form(server.last("callPolice"), "lat"));
        assertEquals("28.834400", MockDispatch.form(server.last("callPolice"), "lon"));
    }
}
