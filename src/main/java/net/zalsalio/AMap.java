/*
 * Shows a live map of cars, orders and GPS events for the signed-in driver, and can replay one
 * car's recorded track for a chosen day. onCreate builds an osmdroid MapView with one item
 * overlay, preferring tiles from a local zip archive. Each data change (a fetched car list, a
 * location or orders broadcast, the channel filter, a follow choice, a replay step) ends in
 * updateIcons, which rebuilds the whole overlay from shared fields: cars, the controller's orders,
 * stored GPS events, the self car, followCar and trackingCar. Replay runs clickGpsTrack, then
 * getTrackingInfo, then showTrackingPanel, then the play task, whose seek bar steps move
 * trackingCar.
 */
package net.zalsalio;

import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.annotations.SerializedName;
import com.torlevio.toplionkin.mtc14448.R;
import com.orm.SugarRecord;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import junit.framework.Assert;

import net.zalsalio.abstraction.IFilter;
import net.zalsalio.classes.Car;
import net.zalsalio.classes.Driver;
import net.zalsalio.classes.GPSEvent;
import net.zalsalio.classes.Order;
import net.zalsalio.classes.TrackingPosition;
import net.zalsalio.classes.support.ENoDriver;
import net.zalsalio.controller.Controller;
import net.zalsalio.exception.ElementNotFoundException;
import net.zalsalio.okhttpwrapper.SupportRequest;
import net.zalsalio.overlays.OverlayCar;
import net.zalsalio.overlays.OverlayEvent;
import net.zalsalio.overlays.OverlayOrder;
import net.zalsalio.responce.ServiceResponce;
import net.zalsalio.responce.listeners.ServiceResponceListener;
import net.zalsalio.responce.listeners.ServiceResponceWorkerListener;
import net.zalsalio.simple.support.library.SupportActivity;
import net.zalsalio.simple.support.library.SupportGson;
import net.zalsalio.simple.support.library.anotations.ClickHandler;
import net.zalsalio.simple.support.library.anotations.InflatableView;
import net.zalsalio.simple.support.library.anotations.Layout;
import net.zalsalio.simple.support.library.anotations.Root;
import net.zalsalio.simple.support.library.anotations.SingleActionLocalReceiver;
import net.zalsalio.simple.support.library.tasks.UiRunner;
import net.zalsalio.simple.support.library.utils.Dates;
import net.zalsalio.simple.support.library.wrappers.WrappedSeekBarChangeListener;
import net.zalsalio.tasks.Runner;
import net.zalsalio.tasks.Tasks;
import net.zalsalio.utils.URLs;

import okhttp3.Response;

import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

@Layout(R.layout.a_map)
@Root(R.id.root)
public class AMap extends SupportActivity implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem> {

    /**
     * Remote config key; its long value is the pause in milliseconds between car-list requests in
     * the fetch loop.
     */
    public static final String UPDATE_KEY = "a_map_car_request_interval_msec";

    @InflatableView(R.id.btnCloseCarPanel)
    private View btnCloseCarPanel;

    @InflatableView(R.id.lblToolbarSubtitle)
    private TextView lblToolbarSubtitle;

    @InflatableView(R.id.lblToolbarTitle)
    private TextView lblToolbarTitle;

    @InflatableView(com.google.android.gms.R.id.toolbar)
    private Toolbar toolbar;

    /**
     * Zoom bounds used for both the tile source and the map view's allowed zoom range.
     */
    public static final int ZOOM_MAX = 19;
    /**
     * Also the zoom the map starts at in onCreate.
     */
    public static final int ZOOM_MIN = 14;


    /**
     * Intent extra holding an order id as a long; when present, onCreate looks the order up, zooms
     * to 18 and centres on it, and updateIcons always draws it.
     */
    public static final String EXTRA_ORDER = "EXTRA_ORDER";
    @InflatableView(R.id.pnlCarInfo)
    private View pnlCarInfo;
    @InflatableView(R.id.btnFilterChannel)
    private TextView btnFilterChannel;
    @InflatableView(R.id.imgFollowSelf)
    private ImageView imgFollowSelf;
    /**
     * Set by showTrackingPanel and cleared by clickCloseTracking; while it is non-null,
     * updateIcons draws only this car, and updateTrackingCarLocation asserts it is set.
     */
    private Car trackingCar;
    /**
     * Bound to the find-and-track button; onCreate shows it only for trusted drivers.
     */
    @InflatableView(R.id.btnFindAndTrack)
    private View btnReplay;
    /**
     * Car the map keeps animating to; updateIcons matches it by id, so it still matches the new
     * Car objects from each fetch and each getSelfCar call.
     */
    private Car followCar;
    @InflatableView(R.id.lblDriver)
    private TextView lblDriver;

    @InflatableView(R.id.lblCar)
    private TextView lblCar;

    @InflatableView(R.id.lblRating)
    private TextView lblRating;

    @InflatableView(R.id.btnFollowCar)
    private ImageView btnFollowCar;

    @InflatableView(R.id.pnlTracking)
    private View pnlTracking;

    @InflatableView(R.id.trackingSeekBar)
    private SeekBar trackingSeekBar;

    @InflatableView(R.id.lblTrackingTime)
    private TextView lblTrackingTime;

    @InflatableView(R.id.btnTrackingClose)
    private View btnTrackingClose;

    @InflatableView(R.id.btnTrackingPause)
    private View btnTrackingPause;

    @InflatableView(R.id.btnTrackingPlay)
    private View btnTrackingPlay;

    @InflatableView(R.id.lblTrackingCar)
    private TextView lblTrackingCar;

    @InflatableView(R.id.mapContent)
    private FrameLayout mapContent;

    @InflatableView(R.id.lblMapCoords)
    private TextView lblCoords;

    /**
     * Track shown in the replay panel; the seek bar listener indexes its gps list by progress.
     */
    private TrackingInfo trackingInfo;
    public MapView mapView;
    /**
     * Polling loop started by clickFetchCars; it is cancelled before any new one starts.
     */
    private Runner carFetcher;
    /**
     * Replay loop started by clickBeginTracking and cancelled by clickPauseTracking.
     */
    private Runner trackingTask;


    /**
     * Also triggered automatically about a second after each resume, so the panel starts hidden
     * and nothing is followed.
     */
    @ClickHandler(R.id.btnCloseCarPanel)
    private void clickCloseCarPanel(View v) {
        slideOutCarPanel();
        setFollowCar(null);
    }

    /**
     * Latest fetched car list; the fetch loop clears and refills it while holding a lock on this
     * object.
     */
    private final Keys<Car> cars = new Keys<>();
    /**
     * Holds every marker on the map; updateIcons empties and refills it on each call.
     */
    private ItemizedIconOverlay<OverlayItem> itemizedIconOverlay;
    /**
     * Toggled by the channel button; when true, updateIcons hides cars outside the driver's
     * channels.
     */
    private boolean isFiltered = false;
    /**
     * Order given by EXTRA_ORDER; drawn on each rebuild and used as the centre on resume.
     */
    private Order centerOrder = null;
    /**
     * Throws ENoDriver instead of returning null, so callers handle the no-driver case in their
     * catch blocks.
     */
    @NonNull
    private Driver getDriver() throws ENoDriver {
        final Driver driver = Controller.getInstance().getDriver();
        if (driver == null) {
            throw new ENoDriver();
        }
        return driver;
    }


    /**
     * Rebuild order: current order, centre order, other orders with a location (skipping those two
     * ids so none is drawn twice), filtered cars except the self car, stored events, and finally
     * the self car. Each call replaces every marker.
     */
    private void updateIcons() {
        itemizedIconOverlay.removeAllItems();
        List<OverlayItem> newItems = new LinkedList<>();

        // while replaying a track only the tracked car is shown
        if (trackingCar != null){
            OverlayCar oi = new OverlayCar(this, trackingCar);
            newItems.add(oi);
            mapView.getController().animateTo(trackingCar.getGeoPoint());
            itemizedIconOverlay.addItems(newItems);
            mapView.postInvalidate();
            return;
        }


        // The current order is drawn only if it has a location and is not completed.
        Order currentOrder = Controller.getInstance().getCurrentOrder();
        if ((currentOrder != null) && (currentOrder.hasLocation()) && (!currentOrder.isCompleted())) {
            OverlayOrder oi = new OverlayOrder(this, currentOrder);
            newItems.add(oi);
        }

        if (centerOrder != null) {
            OverlayOrder oi = new OverlayOrder(this, centerOrder);
            newItems.add(oi);
        }

        for (Order o : Controller.getInstance().getOrders().list()) {
            if (o.hasLocation()) {
                if ((centerOrder == null) || (!o.getId().equals(centerOrder.getId()))) {
                    if ((currentOrder == null) || (!o.getId().equals(currentOrder.getId()))) {
                        OverlayOrder oi = new OverlayOrder(this, o);
                        newItems.add(oi);
                    }
                }
            }
        }

        // Keeps a car unless filtering is on and the driver's channel text is non-empty and does
        // not contain the car's channel as a string. For example, channels "3" and a car on
        // channel 5: "5" is not found, so the car is hidden.
        Keys<Car> list = cars.filter(new IFilter<Car>() {
                @Override
                public boolean filter(Car item) {
                    try {
                        if (isFiltered && (!getDriver().getChannels().isEmpty()) && (!getDriver().getChannels().contains(String.valueOf(item.getChannel())))) {
                            return false;
                        }
                    }
                    catch (ENoDriver d) {
                        // With no driver, filtering hides every car, and without filtering every
                        // car is shown.
                        if (isFiltered) {
                            return false;
                        }
                    }
                    return true;
                }
            });


        for (Car c : list) {
            if (c.getLocation() != null) {
                // The self car is skipped here because it is added last from the driver's own data
                // and last known location.
                if (!((getSelfCar() != null) && (c.getId().equals(getSelfCar().getId())))) {
                    OverlayCar oi = new OverlayCar(this, c);
                    // The followed car gets its own marker, and the map animates to it on every
                    // rebuild, so it stays in view as fetches move it.
                    if ((followCar != null) && (followCar.getId().equals(c.getId()))){
                        oi.setMarker(getResources().getDrawable(R.mipmap.car_followed_mini));
                        mapView.getController().animateTo(oi.getPoint());
                    }

                    newItems.add(oi);
                }
            }
        }

        // Events come from the local SugarRecord table, which the fetch loop replaces in full on
        // each successful reply.
        for (GPSEvent e : SugarRecord.listAll(GPSEvent.class)) {
            if (e.getLocation() != null){
                OverlayEvent oi = new OverlayEvent(this, e);
                newItems.add(oi);
            }
        }

        // Built from the last known location, so this marker moves with location broadcasts even
        // when fetching is off.
        if (getSelfCar() != null) {
            OverlayCar oi = new OverlayCar(this, getSelfCar());
            if ((followCar != null) && (followCar.getId().equals(oi.getCar().getId()))) {
                mapView.getController().animateTo(oi.getPoint());
            }
            newItems.add(oi);
        }

        itemizedIconOverlay.addItems(newItems);
        // postInvalidate only asks for a redraw and may be called from any thread.
        mapView.postInvalidate();
    }

    /**
     * The button works as a toggle: its selected state decides whether polling runs, and any
     * running loop is cancelled first.
     */
    @ClickHandler(R.id.btnFetchCars)
    private void clickFetchCars(View view) {
        view.setSelected(!view.isSelected());
        if (carFetcher != null) {
            Tasks.cancel(carFetcher);
        }
        if (view.isSelected()) {
            FirebaseAnalytics.getInstance(this).logEvent("DRIVER_FETCHING_CARS", null);
            carFetcher = new UiRunner<AMap>(this) {

                private CarsList carsList;

                @Override
                protected void doInBackground() throws Exception {

                    // Runs until the task is cancelled; each pass sends one request and then waits
                    // the configured interval.
                    while (alive()) {
                        String url = URLs.taxi("cars");
                        SupportRequest.get(url).setListener(new ServiceResponceWorkerListener() {
                            @Override
                            protected void onProcessResult(SupportRequest request, Response response, ServiceResponce s) throws Exception {
                                super.onProcessResult(request, response, s);
                                // Only an HTTP 200 reply replaces data; any other reply leaves the
                                // previous cars and events in place.
                                if (response.code() == HttpURLConnection.HTTP_OK) {
                                    carsList = SupportGson.get().fromJson(s.payload, CarsList.class);
                                    if (carsList != null) {
                                        if (carsList.cars != null) {
                                            // clear and addAll happen under the lock, so code that
                                            // also synchronizes on cars never sees a half-filled
                                            // list.
                                            synchronized (cars) {
                                                cars.clear();
                                                cars.addAll(carsList.cars);
                                            }
                                        }
                                        // Events are replaced only when the reply contains a list:
                                        // all stored rows are deleted, then the new ones are saved
                                        // in one transaction.
                                        if (carsList.events != null) {
                                            SugarRecord.deleteAll(GPSEvent.class);
                                            SugarRecord.saveInTx(carsList.events);
                                        }
                                    }

                                }
                            }

                            @Override
                            protected void onPostProcess(SupportRequest request, Response response, ServiceResponce swr) {
                                super.onPostProcess(request, response, swr);
                                // Icons are rebuilt after every reply, whether or not the data
                                // changed.
                                updateIcons();
                            }
                        }).execute();
                        // The interval is read again on each pass, so a remote config change
                        // applies from the next request.
                        await(App.getRemoteConfig().getLong(UPDATE_KEY));
                    }
                }
            };
            Tasks.execute(carFetcher);
        }
    }

    /**
     * Stores the new fix in the controller first, so getSelfCar and the follow-self button see it,
     * then rebuilds the icons.
     */
    @SingleActionLocalReceiver("INTENT_LOCATION_CHANGED")
    private void intentLocationChangedIntent(Context c, Intent i, BroadcastReceiver r) {
        Location l = (Location) i.getParcelableExtra("location");
        Controller.getInstance().setLastKnownLocation(l);

        Car selfCar = getSelfCar();

        if (selfCar != null) {
            selfCar.setLocation(l);
        }

        try {
            // The follow-self button shows only when the driver has a car and the controller has a
            // location.
            imgFollowSelf.setVisibility(getDriver().hasCar() && Controller.getInstance().hasLocation() ? View.VISIBLE : View.GONE);
        }
        catch (ENoDriver e) {
            imgFollowSelf.setVisibility(View.GONE);
        }

        updateIcons();

    }

    @SingleActionLocalReceiver("INTENT_ORDERS_UPDATED")
    private void intentOrdersUpdatedIntent(Context c, Intent i , BroadcastReceiver r) {
        updateIcons();
    }

    /**
     * On each resume the car panel closes after a delay, the map centres on the centre order or on
     * the driver's location, and the toolbar buttons are set from the driver record.
     */
    @Override
    public void onResume() {
        super.onResume();
        Tasks.execute(new UiRunner<AMap>(this) {
            @Override
            protected void doInBackground() throws Exception {
                // Runs in the background; the click in onPostExecute runs afterwards on the UI
                // thread.
                await(1000);
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                btnCloseCarPanel.performClick();
            }
        });

        if (centerOrder != null) {
            mapView.getController().animateTo(centerOrder.getGeoPoint());
        }
        else {
            onMyLocationClick();
        }

        try {
            Driver driver = getDriver();
            // This text is replaced below when driver.channel is non-empty.
            btnFilterChannel.setText(driver.getChannels());
            imgFollowSelf.setVisibility(!driver.hasCar() || !Controller.getInstance().hasLocation() ? View.GONE : View.VISIBLE);
            if (driver.channel == null || driver.channel.isEmpty()) {
                btnFilterChannel.setVisibility(View.GONE);
            }
            else {
                btnFilterChannel.setVisibility(View.VISIBLE);
                // Shows only the first character, so a channel "7A" shows as "7".
                btnFilterChannel.setText(driver.channel.substring(0, 1));
            }
        }
        catch (ENoDriver e) {
            btnFilterChannel.setText("?");
            imgFollowSelf.setVisibility(View.GONE);
            btnFilterChannel.setVisibility(View.GONE);

        }
    }

    /**
     * Broadcast handler that logs the user out at once.
     */
    @SingleActionLocalReceiver("INTENT_FORCE_LOGOUT")
    private void onForceLogoutIntent(Context c, Intent i, BroadcastReceiver r) {
        App.logout(this, true);
    }

    @ClickHandler(R.id.btnFilterChannel)
    private void clickFilterChannel(View v) {
        toggleMyChannelFilter();
    }

    @Override
    public int getLayoutId() {
        return R.layout.a_map;
    }

    /**
     * Builds a new Car on each call from the driver record. Returns null when there is no driver,
     * no car, or no known location. The id comes from driver.car, the channel is parsed from the
     * channel text (empty gives 0), and the rating is null. Callers compare by id because each
     * call returns a fresh object.
     */
    @Nullable
    private Car getSelfCar() {
        try {
            Driver d = getDriver();
            if ((d.car != null) && Controller.getInstance().hasLocation()) {
                Car c = new Car();
                c.setId((long) d.car.intValue());
                // Integer.valueOf needs numeric channel text; "5" gives 5.
                c.setChannel(d.getChannels().isEmpty() ? 0 : Integer.valueOf(d.getChannels()));
                c.setColor(d.carColor);
                c.setModel(d.carModel);
                c.setDriver(d.getId().intValue());
                c.setDriverName(d.fio);
                c.setLocation(Controller.getInstance().getLastKnownLocation());
                c.setState(d.getDriverState().getValue());
                c.setRating(null);
                return c;
            }
            else {
                return null;
            }
        }
        catch (ENoDriver d) {
        }
        return null;
    }

    /**
     * Toggles following of the self car, and centres on the last known location in both cases.
     */
    @ClickHandler(R.id.imgFollowSelf)
    private void clickOnFollowSelf(View v) {
        v.setSelected(!v.isSelected());
        if (v.isSelected()) {
            setFollowCar(getSelfCar());
        }
        else {
            setFollowCar(null);
        }
        mapView.getController().setCenter(new GeoPoint(Controller.getInstance().getLastKnownLocation()));
    }

    /**
     * Asks for a car number from 0 to 9999 with no decimals or sign, then looks it up in the
     * latest fetched list. If the car has a location, it is followed and shown in the panel;
     * otherwise a dialog explains why.
     */
    @ClickHandler(R.id.btnFindCar)
    private void clickOnFindCar(View v) {
        final NumberPickerBuilder npb = new NumberPickerBuilder()
                .setFragmentManager(getSupportFragmentManager())
                .setStyleResId(R.style.BetterPickersDialogFragment_Light);
        npb.setDecimalVisibility(View.GONE);
        npb.setCurrentNumber(0);
        npb.setPlusMinusVisibility(View.GONE);
        npb.setMinNumber(BigDecimal.ZERO);
        npb.setMaxNumber(new BigDecimal(9999));

        npb.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
            @Override
            public void onDialogNumberSet(int reference, final BigInteger number, double decimal, boolean isNegative, final BigDecimal fullNumber) {
                if (!isNegative) {
                    Bundle b = new Bundle();
                    b.putInt("target", number.intValue());
                    FirebaseAnalytics.getInstance(AMap.this).logEvent("DRIVER_FIND_CAR", b);
                    try {
                        // findByKey throws ElementNotFoundException when the number is not in the
                        // last fetched list; an empty list, before any fetch, always gives "not
                        // found".
                        Car t = AMap.this.cars.findByKey(number.longValue());
                        if (t.getLocation() != null) {
                            AMap.this.setFollowCar(t);
                            showCarInfo(t);
                        }
                        else {
                            new AlertDialog.Builder(AMap.this, ThemeEx.getCurrent().getDialogStyle())
                                    .setMessage(R.string.no_coords_for_car)
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                        }
                    }
                    catch (ElementNotFoundException e) {
                        new AlertDialog.Builder(AMap.this, ThemeEx.getCurrent().getDialogStyle())
                                .setMessage(R.string.car_not_found)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                }
            }
        });

        npb.show();

    }

    /**
     * Zoom stays within the min and max levels set in onCreate.
     */
    @ClickHandler(R.id.btnMapZoomIn)
    private void clickOnZoomIn(View v) {
        mapView.getController().zoomIn();
    }

    @ClickHandler(R.id.btnMapZoomOut)
    private void clickOnZomOut(View v) {
        mapView.getController().zoomOut();
    }

    /**
     * Swaps the play and pause buttons and starts a loop at the seek bar's current position. Every
     * 250 ms it adds one and publishes, until progress reaches max. For example, with max 3 and
     * progress 1 it publishes 2, then 3, then stops.
     */
    @ClickHandler(R.id.btnTrackingPlay)
    private void clickBeginTracking(View v) {
        btnTrackingPause.setVisibility(View.VISIBLE);
        btnTrackingPlay.setVisibility(View.GONE);

        trackingTask = new UiRunner<AMap>(this) {

            int position = trackingSeekBar.getProgress();

            @Override
            protected void doInBackground() throws Exception {
                while (alive()) {
                    // When playback resumes at the end, the loop exits without publishing
                    // anything.
                    if (position == trackingSeekBar.getMax()) {
                        break;
                    }
                    position++;
                    publishProgress();
                    if (position >= trackingSeekBar.getMax()) {
                        break;
                    }
                    await(250);
                }
            }

            @Override
            public void onPublishProgress() {
                super.onPublishProgress();
                // Runs on the UI thread; setProgress fires the listener set in onCreate, which
                // moves the car.
                trackingSeekBar.setProgress(position);
            }
        };

        Tasks.execute(trackingTask);
    }



    /**
     * Cancels the loop; the position stays in the seek bar, so the next play resumes from there.
     */
    @ClickHandler(R.id.btnTrackingPause)
    private void clickPauseTracking(View v) {
        btnTrackingPause.setVisibility(View.GONE);
        btnTrackingPlay.setVisibility(View.VISIBLE);
        if (trackingTask != null) {
            Tasks.cancel(trackingTask);
        }
    }


    /**
     * Fails the assertion if no track is loaded; otherwise moves the tracked car, centres on it
     * and rebuilds the icons.
     */
    private void updateTrackingCarLocation(Location l) {
        Assert.assertNotNull(trackingCar);
        trackingCar.setLocation(l);

        mapView.getController().animateTo(trackingCar.getGeoPoint());
        updateIcons();

    }

    /**
     * Pauses first so no further replay steps run once trackingCar is cleared, then restores the
     * normal map of all items.
     */
    @ClickHandler(R.id.btnTrackingClose)
    private void clickCloseTracking(View v) {
        clickPauseTracking(v);
        pnlTracking.setVisibility(View.GONE);
        setFollowCar(null);
        trackingCar = null;
        updateIcons();
        mapView.postInvalidate();
    }

    /**
     * Requests the track of a car for one day, with the date formatted as yyyyMMdd. The payload is
     * parsed in onProcessResult. onPostProcess opens the panel only when both a car and a
     * non-empty point list came back, and otherwise shows a "no data" dialog, including when
     * parsing left the result null.
     */
    private void getTrackingInfo(int car, Calendar date) {
        final String url = URLs.taxi("track&car=%d&date=%s", car, Dates.yyyyMMdd.format(date.getTime()));
        SupportRequest.get(url).setListener(new ServiceResponceListener() {
            // Shadows the activity's trackingInfo; the activity field changes only in
            // showTrackingPanel.
            private TrackingInfo trackingInfo;
            @Override
            protected void onProcessResult(SupportRequest request, Response response, ServiceResponce s) throws Exception {
                super.onProcessResult(request, response, s);
                trackingInfo = SupportGson.get().fromJson(s.payload, TrackingInfo.class);
            }


            @Override
            protected void onPostProcess(SupportRequest request, Response response, ServiceResponce output) {
                super.onPostProcess(request, response, output);
                if ((trackingInfo != null) && (trackingInfo.car != null) && (trackingInfo.gps != null) && (!trackingInfo.gps.isEmpty())) {
                    showTrackingPanel(trackingInfo);
                }
                else {
                    new AlertDialog.Builder(AMap.this, ThemeEx.getCurrent().getDialogStyle())
                            .setMessage(R.string.no_data_for_this_car)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            }
        }).queue(this);

    }

    /**
     * trackingInfo is assigned before the seek bar is touched, so the listener reads the new list.
     * A max of size minus one lets progress index gps directly: 120 points give 0..119.
     */
    private void showTrackingPanel(TrackingInfo i) {
        trackingInfo = i;
        trackingCar = i.car;
        pnlTracking.setVisibility(View.VISIBLE);
        trackingSeekBar.setProgress(0);
        trackingSeekBar.setMax(i.gps.size() - 1);
        trackingSeekBar.setEnabled(true);

        lblTrackingCar.setText(getString(R.string.traking_car_driver, i.car.getId(), i.car.getDriver(), i.car.getDriverName()));
        lblTrackingTime.setText(getString(R.string.time_specified, Dates.HHmm.format(i.gps.get(0).getTime())));

        btnTrackingPlay.setVisibility(View.VISIBLE);
        btnTrackingPause.setVisibility(View.GONE);
        btnTrackingClose.setVisibility(View.VISIBLE);

        // Places the car at the first point directly, because setProgress(0) fires no change when
        // progress is already 0.
        updateTrackingCarLocation(i.gps.get(0).getLocation());
    }



    /**
     * Long presses are consumed and do nothing.
     */
    @Override
    public boolean onItemLongPress(int i, OverlayItem overlayItem) {
        return true;
    }

    /**
     * Asks for a car number, then for a date in a date picker that starts on today, and passes
     * both to getTrackingInfo.
     */
    @ClickHandler(R.id.btnFindAndTrack)
    public void clickGpsTrack(View v) {
        final NumberPickerBuilder npb = new NumberPickerBuilder()
                .setFragmentManager(getSupportFragmentManager())
                .setStyleResId(R.style.BetterPickersDialogFragment_Light);
        npb.setDecimalVisibility(View.GONE);
        npb.setCurrentNumber(0);
        npb.setPlusMinusVisibility(View.GONE);
        npb.setMinNumber(BigDecimal.ZERO);
        npb.setMaxNumber(new BigDecimal(9999));

        npb.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
            @Override
            public void onDialogNumberSet(int reference, final BigInteger number, double decimal, boolean isNegative, final BigDecimal fullNumber) {
                if (!isNegative) {
                    Bundle b = new Bundle();
                    b.putInt("target", number.intValue());
                    FirebaseAnalytics.getInstance(AMap.this).logEvent("DRIVER_GPS_TRACKING", b);
                    DatePickerDialog dp = new DatePickerDialog(AMap.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int day) {
                            Calendar cl = Calendar.getInstance();
                            // Calendar and DatePicker both use zero-based months, so the month
                            // passes through unchanged; the time of day is kept, but only the date
                            // is formatted.
                            cl.set(year, month, day);
                            getTrackingInfo(number.intValue(), cl);
                        }
                    }, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                    dp.show();
                }
            }
        });

        npb.show();

    }

    /**
     * Clears the tile cache when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseMemory();
    }

    private void releaseMemory(){
        mapView.getTileProvider().clearTileCache();
    }

    /**
     * Low-memory broadcast; drops cached tiles.
     */
    @SingleActionLocalReceiver("INTENT_LOW_MEM")
    private void intentIntentLowMemory(Context c , Intent i, BroadcastReceiver b) {
        releaseMemory();
    }

    /**
     * Sets osmdroid options before the MapView is created, adds the view to mapContent using that
     * container's layout params, and registers the overlay with this activity as its tap listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initToolbar(toolbar);
        lblToolbarTitle.setText(R.string.map);
        lblToolbarSubtitle.setVisibility(View.GONE);


        btnFilterChannel.setSelected(false);

        Configuration.getInstance().setMapViewHardwareAccelerated(true);
        Configuration.getInstance().setDebugMode(false);
        Configuration.getInstance().setDebugMapTileDownloader(false);
        Configuration.getInstance().setDebugTileProviders(false);
        Configuration.getInstance().setTileDownloadThreads((short) 2);
        mapView = new MapView(this);
        mapContent.addView(mapView, mapContent.getLayoutParams());
        itemizedIconOverlay = new ItemizedIconOverlay<OverlayItem>(this, new LinkedList<OverlayItem>(), this);
        mapView.getOverlays().add(itemizedIconOverlay);

        // offline tiles from a local archive; fall back to online tiles when memory runs out
        try {
            // Reads tiles from point.zip in the app's external dir: 256 px png tiles from zoom 14
            // to 19. With the data connection off, only archive tiles are shown.
            File point = new File(App.getExternalDir(), "point.zip");
            XYTileSource tms = new XYTileSource("point" , ZOOM_MIN, ZOOM_MAX, 256, ".png", new String[]{"http://127.0.0.1"});
            IArchiveFile zipFile = ArchiveFileFactory.getArchiveFile(point);
            SimpleRegisterReceiver receiver = new SimpleRegisterReceiver(this);
            MapTileModuleProviderBase provider = new MapTileFileArchiveProvider(receiver, tms , new IArchiveFile[]{zipFile});
            MapTileProviderArray array = new MapTileProviderArray(tms , null , new MapTileModuleProviderBase[]{provider});
            mapView.setTileProvider(array);
            mapView.setTileSource(tms);
            mapView.setUseDataConnection(false);
        }
        catch (OutOfMemoryError e) {
            System.gc();
            XYTileSource tms = new XYTileSource("point" , ZOOM_MIN, ZOOM_MAX, 256, ".png", new String[]{"https://i.simpalsmedia.com/map/1/"}){
                @Override
                public String getTileRelativeFilenameString(final MapTile tile) {
                    return String.format(Locale.US, "https://i.simpalsmedia.com/map/1/%d/%d/%d%s", tile.getZoomLevel(), tile.getX(), tile.getY(), imageFilenameEnding());
                }};
            mapView.setUseDataConnection(true);
            mapView.setTileSource(tms);
        }

        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(false);

        // Starts at minimum zoom; the min and max then limit pinch and button zoom.
        mapView.getController().setZoom(ZOOM_MIN);
        mapView.setMaxZoomLevel(ZOOM_MAX);
        mapView.setMinZoomLevel(ZOOM_MIN);

        // On scroll, the label shows the zoom level and the centre at 4 decimals, for example "x15
        // : 12.3456 : 65.4321". onZoom returns false and leaves the label as it is.
        mapView.setMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                GeoPoint p = mapView.getProjection().getBoundingBox().getCenter();
                String pos = String.format(Locale.US,"x%d : %2.4f : %2.4f", mapView.getZoomLevel(), p.getLatitude(), p.getLongitude());
                lblCoords.setText(pos);
                return true;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                return false;
            }
        });




        // The default id is 0; if lookup returns null, the zoom of 18 still applies but the map is
        // not centred.
        if (getIntent().hasExtra(EXTRA_ORDER)) {
            centerOrder = Controller.getInstance().getOrders().lookup(getIntent().getLongExtra(EXTRA_ORDER, 0));
            mapView.getController().setZoom(18);
            if (centerOrder != null) {
                mapView.getController().setCenter(centerOrder.getGeoPoint());
            }
        }

        try {
            btnReplay.setVisibility(getDriver().isTrusted() ? View.VISIBLE : View.GONE);
        }
        catch (ENoDriver driver) {
            btnReplay.setVisibility(View.GONE);
        }

        // The tracking panel stays hidden and the seek bar stays disabled until a track is loaded.
        pnlTracking.setVisibility(View.GONE);
        trackingSeekBar.setEnabled(false);

        trackingSeekBar.setOnSeekBarChangeListener(new WrappedSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is used directly as the index into the loaded points.
                TrackingPosition tp = trackingInfo.gps.get(progress);
                lblTrackingTime.setText(getString(R.string.time_specified, Dates.HHmm.format(tp.getTime())));
                updateTrackingCarLocation(tp.getLocation());
            }
        });

    }

    /**
     * Car taps open the car panel and event taps show a dialog; order taps do nothing. Every tap
     * is consumed.
     */
    @Override
    public boolean onItemSingleTapUp(int i, OverlayItem overlayItem) {
        if (overlayItem instanceof OverlayCar) {
            showCarInfo(((OverlayCar) overlayItem).getCar());
        }
        if (overlayItem instanceof OverlayEvent){
            showEventInfo(((OverlayEvent) overlayItem).getEvent());
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The centre-on-me item shows only when the controller has a location; this is rechecked
        // each time the menu is prepared.
        menu.findItem(R.id.itmCenterOnMe).setVisible((Controller.getInstance().hasLocation()));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.itmCenterOnMe:
                onMyLocationClick();
                break;

            case R.id.itmCenterOfTown:
                onCenterTownClick();
                break;
        }

        // Both handled items still go on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Centres on a fixed coordinate, used when there is no fix.
     */
    private void onCenterTownClick(){
        mapView.getController().setCenter(new GeoPoint(47.0260, 28.8344));
    }


    public void onMyLocationClick(){
        // An empty provider on the last known location counts as no fix, so the map centres on the
        // town instead.
        if (Controller.getInstance().getLastKnownLocation().getProvider().isEmpty()){
            onCenterTownClick();
        }
        else {
            mapView.getController().animateTo(new GeoPoint(Controller.getInstance().getLastKnownLocation()));
        }
    }

    /**
     * Moves the panel off-screen to the left by its own width, makes it visible, and slides it to
     * 0 over 500 ms.
     */
    private void slideInCarPanel() {
        pnlCarInfo.setTranslationX(-pnlCarInfo.getWidth());
        pnlCarInfo.setVisibility(View.VISIBLE);
        ObjectAnimator slide = ObjectAnimator.ofFloat(pnlCarInfo, "translationX", -pnlCarInfo.getWidth(), 0);
        slide.setDuration(500);
        slide.start();
    }


    /**
     * Slides the panel left by its measured width over 500 ms; it stays visible, just off-screen.
     */
    private void slideOutCarPanel() {
        ObjectAnimator slide = ObjectAnimator.ofFloat(pnlCarInfo, "translationX", 0, -pnlCarInfo.getMeasuredWidth());
        slide.setDuration(500);
        slide.start();
    }

    /**
     * Dialog titled by the event type, with its description, driver and time as HH:mm.
     */
    public void showEventInfo(GPSEvent event){
        AlertDialog.Builder b = new AlertDialog.Builder(this, ThemeEx.getCurrent().getDialogStyle());
        b.setTitle(event.getType().getTextResourceId());
        b.setMessage(getString(R.string.event_added_by_when, event.getDescription(), event.getDriver(), Dates.HHmm.format(event.getAt())));
        b.setPositiveButton(R.string.ok, null);
        b.show();
    }

    /**
     * Stores the car in the panel's tag, which onFollowCar reads to decide what to follow.
     */
    public void showCarInfo(Car car) {
        pnlCarInfo.setTag(car);
        justShowCarInfo(car);
        slideInCarPanel();
    }

    /**
     * Null stops following. Only a redraw is requested here; markers change on the next
     * updateIcons.
     */
    public void setFollowCar(Car car) {
        followCar = car;
        if (followCar != null){
            mapView.getController().animateTo(followCar.getGeoPoint());
        }
        mapView.postInvalidate();
    }

    /**
     * Compares the panel's car with followCar by reference and toggles: it follows that car and
     * animates to it, or stops following. The icon is updated to match.
     */
    @ClickHandler(R.id.btnFollowCar)
    private void onFollowCar(ImageView v) {
        if (pnlCarInfo.getTag() != followCar) {
            btnFollowCar.setImageResource(R.mipmap.ic_visibility_off_black_18dp);
            followCar = (Car) pnlCarInfo.getTag();
            mapView.getController().animateTo(followCar.getGeoPoint());
        }
        else {
            btnFollowCar.setImageResource(R.mipmap.ic_visibility_black_18dp);
            followCar = null;
        }

        updateIcons();
    }

    /**
     * Fills the driver, car and rating labels and resets the follow icon.
     */
    public void justShowCarInfo(Car car) {
        lblDriver.setText(String.format(Locale.US, "%d %s", car.getDriver(), car.getDriverName()));
        lblCar.setText(String.format(Locale.US, "%d , %s %s", car.getId(), car.getColor(), car.getModel()));
        lblRating.setText(getString(R.string.car_rating_formatted, car.getRating()));
        btnFollowCar.setImageResource(R.mipmap.ic_visibility_black_18dp);
    }

    /**
     * Flips the filter, mirrors it on the button and redraws.
     */
    public void toggleMyChannelFilter() {
        isFiltered = !isFiltered;
        btnFilterChannel.setSelected(isFiltered);
        updateIcons();
    }

    /**
     * Gson target for the car-fetch payload; either list is null when the key is absent.
     */
    private class CarsList {
        List<Car> cars;
        public List<GPSEvent> events;
    }

    /**
     * Gson target for a track; the JSON key "geo" fills gps, and car is the tracked car.
     */
    private class TrackingInfo {
        @SerializedName("geo")
        List<TrackingPosition> gps;
        public Car car;
    }
}
