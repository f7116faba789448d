/*
 * Checks the map screen: which overlays it draws and in what order, the channel filter, the car
 * panel shown on a tap or by number, and centring on an order. It also covers following the own
 * car, zoom and town-centre moves, and replaying a car's track on a seek bar. setUp serves a car
 * list, signs in, seeds one order and a last location, then launches the map and lets it settle
 * before any test acts.
 */
package net.zalsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torlevio.toplionkin.mtc14448.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zalsalio.classes.Order;
import net.zalsalio.controller.Controller;
import net.zalsalio.overlays.OverlayCar;
import net.zalsalio.simple.support.library.SupportGson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends ServerCase {
    /**
     * Three cars and one event. Car 9 is on channel 2 with driver details and a rating, car 7 is
     * on channel 1 and belongs to the signed-in driver 101, and car 12 has no coordinates.
     */
    static final String CARS = "{\"cars\":[{\"car\":9,\"lat\":47.019,\"lon\":28.825,\"ch\":2,\"drv\":102,\"fio\":\"Петров\","
            + "\"cc\":\"серый\",\"cm\":\"Skoda\",\"r\":{\"rating\":4.1}},{\"car\":7,\"lat\":47.0,\"lon\":28.8,\"ch\":1,\"drv\":101},"
            + "{\"car\":12,\"ch\":1,\"drv\":112}],\"events\":[{\"id\":4,\"at\":\"2026-12-17 09:00:00\",\"lat\":47.02,\"long\":28.83,\"t\":1}]}";
    private AMap map;

    @Before
    public void setUp() throws Exception {
        start(new MockDispatch().reply("cars", 200, CARS));
        Host.signIn(MockDispatch.DRIVER);
        // The single order is OrdersTest.CENTRE, order 501, which the order-map test centres on.
        Controller.getInstance().setOrders(Collections.singletonList(SupportGson.get().fromJson(OrdersTest.CENTRE, Order.class)));
        Controller.getInstance().setLastKnownLocation(LocationTest.at(47.026, 28.8344));
        map = host.launch(new Intent(host.app, AMap.class));
        // The condition is never true, so runUntil just idles for the full 1200 ms.
        host.runUntil(() -> false, 1200);
    }

    @SuppressWarnings("unchecked")
    private List<String> overlays() {
        ItemizedIconOverlay<OverlayItem> overlay = (ItemizedIconOverlay<OverlayItem>) map.mapView.getOverlays().get(0);
        List<String> kinds = new ArrayList<>();
        for (int i = 0; i < overlay.size(); i++) {
            OverlayItem item = overlay.getItem(i);
            kinds.add(item.getClass().getSimpleName() + (item instanceof OverlayCar ? " " + ((OverlayCar) item).getCar().getId() : ""));
        }
        return kinds;
    }

    private void fetchCars() throws InterruptedException {
        map.findViewById(R.id.btnFetchCars).performClick();
        // More than one item means the fetched cars have arrived on top of the seeded order.
        host.runUntil(() -> overlays().size() > 1, 3000);
    }

    private String text(int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    /**
     * Taps a button that opens a number picker, enters the number, then idles 200 ms so the choice
     * is applied.
     */
    private void pickNumber(int id, int number) throws InterruptedException {
        map.findViewById(id).performClick();
        host.pickNumber(map, number);
        host.runUntil(() -> false, 200);
    }

    @Test
    public void overlaysAreOrdersOtherCarsEventsThenTheOwnCarAndTheChannelFilterHidesOtherChannels() throws Exception {
        fetchCars();
        // Car 12 has no coordinates and is not drawn; the own car 7 comes last, after the event.
        assertEquals("[OverlayOrder, OverlayCar 9, OverlayEvent, OverlayCar 7]", overlays().toString());
        assertTrue(map.findViewById(R.id.btnFetchCars).isSelected());

        map.findViewById(R.id.btnFilterChannel).performClick();
        // The filter keeps only the driver's channel 1, so car 9 on channel 2 drops out.
        assertEquals("[OverlayOrder, OverlayEvent, OverlayCar 7]", overlays().toString());
    }

    @Test
    public void aTappedCarShowsItsPanel() throws Exception {
        fetchCars();
        // Item 1 is car 9, following the order asserted in the first test.
        map.onItemSingleTapUp(1, ((ItemizedIconOverlay<?>) map.mapView.getOverlays().get(0)).getItem(1));

        assertEquals("102 Петров", text(R.id.lblDriver));
        assertEquals("9 , серый Skoda", text(R.id.lblCar));
        // The rating 4.1 from the r object is formatted through the string resource as a float.
        assertEquals(map.getString(R.string.car_rating_formatted, 4.1f), text(R.id.lblRating));
    }

    @Test
    public void findingACarTellsFoundNoPositionAndUnknownApart() throws Exception {
        fetchCars();
        // Car 9 has a position and opens its panel; car 12 is listed without coordinates and gives
        // the no-coords dialog; 55 is unknown and gives car-not-found.
        pickNumber(R.id.btnFindCar, 9);
        assertEquals("102 Петров", text(R.id.lblDriver));

        pickNumber(R.id.btnFindCar, 12);
        assertTrue(Host.dialogTexts().contains(map.getString(R.string.no_coords_for_car)));
        // The first dialog is dismissed so that the last check can only match the new one.
        Host.dialog().dismiss();
        pickNumber(R.id.btnFindCar, 55);
        assertTrue(Host.dialogTexts().contains(map.getString(R.string.car_not_found)));
    }

    @Test
    public void anOrdersMapOpensCloseOnThatOrder() throws Exception {
        // Opens a second map for order 501, whose coordinates in OrdersTest.CENTRE are 47.0245 and
        // 28.8322.
        AMap orderMap = host.launch(new Intent(host.app, AMap.class).putExtra(AMap.EXTRA_ORDER, 501L));
        host.runUntil(() -> Math.abs(orderMap.mapView.getMapCenter().getLatitude() - 47.0245) < 0.0001, 3000);

        // The order map is expected to open at zoom level 18.
        assertEquals(18, orderMap.mapView.getZoomLevel());
        assertEquals(47.0245, orderMap.mapView.getMapCenter().getLatitude(), 0.0001);
        assertEquals(28.8322, orderMap.mapView.getMapCenter().getLongitude(), 0.0001);
    }

    @Test
    public void theFollowedOwnCarKeepsTheMapOnItAsItMoves() throws Exception {
        map.findViewById(R.id.imgFollowSelf).performClick();
        // The location sits well away from the seeded one, so the move can be seen.
        LocalBroadcastManager.getInstance(map).sendBroadcast(new Intent("INTENT_LOCATION_CHANGED").putExtra("location", LocationTest.at(47.04, 28.86)));

        // the map scrolls there as it is drawn
        assertTrue(host.runUntil(() -> {
            map.mapView.computeScroll();
            return Math.abs(map.mapView.getMapCenter().getLatitude() - 47.04) < 0.0001;
        }, 3000));
    }

    @Test
    public void zoomAndTownCentreMoveTheMap() throws Exception {
        map.findViewById(R.id.btnMapZoomIn).performClick();
        // The map starts at AMap.ZOOM_MIN, so one tap should land one level above it.
        host.runUntil(() -> map.mapView.getZoomLevel() == AMap.ZOOM_MIN + 1, 3000);
        assertEquals(AMap.ZOOM_MIN + 1, map.mapView.getZoomLevel());

        shadowOf(map).clickMenuItem(R.id.itmCenterOfTown);
        // The town centre is checked only to within 0.001, looser than the order check.
        host.runUntil(() -> Math.abs(map.mapView.getMapCenter().getLatitude() - 47.0260) < 0.001, 3000);
        assertEquals(47.0260, map.mapView.getMapCenter().getLatitude(), 0.001);
    }

    @Test
    public void aTrackIsReplayedOnTheSeekBarAndClosedBackToTheMap() throws Exception {
        // The track holds car 9 and three points one minute apart; seek position 2 is the third
        // point, whose time the label must show.
        server.reply("track", 200, "{\"car\":{\"car\":9,\"drv\":102,\"fio\":\"Петров\",\"lat\":47.019,\"lon\":28.825},"
                + "\"geo\":[{\"time\":\"2026-12-17 12:00:00\",\"lat\":47.019,\"lon\":28.825},"
                + "{\"time\":\"2026-12-17 12:01:00\",\"lat\":47.020,\"lon\":28.827},{\"time\":\"2026-12-17 12:02:00\",\"lat\":47.021,\"lon\":28.829}]}");
        // Picking car 9 opens a date picker, and confirming it sends the track query.
        pickNumber(R.id.btnFindAndTrack, 9);
        ((DatePickerDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> map.findViewById(R.id.pnlTracking).getVisibility() == View.VISIBLE, 3000);

        assertEquals("9", server.last("track").getRequestUrl().queryParameter("car"));
        // While tracking, only the tracked car is drawn.
        assertEquals("[OverlayCar 9]", overlays().toString());
        ((SeekBar) map.findViewById(R.id.trackingSeekBar)).setProgress(2);
        assertEquals(map.getString(R.string.time_specified, "12:02"), text(R.id.lblTrackingTime));

        map.findViewById(R.id.btnTrackingClose).performClick();
        assertEquals(View.GONE, map.findViewById(R.id.pnlTracking).getVisibility());
        // After closing, only the seeded order and the own car 7 are expected, because this test
        // never fetched the cars.
        assertEquals("[OverlayOrder, OverlayCar 7]", overlays().toString());
    }
}
