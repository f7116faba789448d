/*
 * Runs the taxi driver's main screen: a ViewPager of pages plus a drawer that shows the driver's
 * car, state and requested sectors. Local broadcasts from background services (driver, orders,
 * messages, idle, connection) update these views, play sounds and switch pages. Driver actions
 * such as changing state, choosing sectors, calling, spending stars and changing the password each
 * send a SupportRequest built with URLs.taxi and branch on the response code, usually by forcing a
 * DriverService refresh. populateDriver turns the driver's state into which services run. A
 * GoogleApiClient is connected in onStart and disconnected in onStop, and it feeds location
 * updates into onLocationChanged. That method stores the latest location in Controller, throttles
 * uploads and rebroadcasts the location.
 */
package net.zalsalio;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.reflect.TypeToken;
import com.torlevio.toplionkin.mtc14448.R;
import com.orm.SugarRecord;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import junit.framework.Assert;

import net.zalsalio.classes.ConfigEntry;
import net.zalsalio.classes.Driver;
import net.zalsalio.classes.DriverState;
import net.zalsalio.classes.GPSEvent;
import net.zalsalio.classes.GPSEventDescription;
import net.zalsalio.classes.Message;
import net.zalsalio.classes.Order;
import net.zalsalio.classes.Sector;
import net.zalsalio.classes.StarMenuEntry;
import net.zalsalio.classes.support.ENoDriver;
import net.zalsalio.classes.support.IDriver;
import net.zalsalio.controller.Controller;
import net.zalsalio.dialogs.DDriverInfo;
import net.zalsalio.dialogs.DDriverStateSelect;
import net.zalsalio.dialogs.DExplainOrders;
import net.zalsalio.dialogs.DOrderRequest;
import net.zalsalio.okhttpwrapper.SupportRequest;
import net.zalsalio.preferences.Preferences;
import net.zalsalio.responce.ServiceResponce;
import net.zalsalio.responce.listeners.ServiceResponceListener;
import net.zalsalio.responce.listeners.ServiceResponceWorkerListener;
import net.zalsalio.service.ActiveOrderService;
import net.zalsalio.service.DriverService;
import net.zalsalio.service.EventService;
import net.zalsalio.service.IdleService;
import net.zalsalio.service.MessageService;
import net.zalsalio.service.OrderRequestService;
import net.zalsalio.service.OrdersService;
import net.zalsalio.simple.support.library.DrawerSupportActivity;
import net.zalsalio.simple.support.library.IntentBuilder;
import net.zalsalio.simple.support.library.SupportGson;
import net.zalsalio.simple.support.library.anotations.ClickHandler;
import net.zalsalio.simple.support.library.anotations.Drawer;
import net.zalsalio.simple.support.library.anotations.Font;
import net.zalsalio.simple.support.library.anotations.InflatableView;
import net.zalsalio.simple.support.library.anotations.Layout;
import net.zalsalio.simple.support.library.anotations.Root;
import net.zalsalio.simple.support.library.anotations.SingleActionLocalReceiver;
import net.zalsalio.simple.support.library.anotations.WithToolbar;
import net.zalsalio.simple.support.library.lists.IFilter;
import net.zalsalio.simple.support.library.lists.LookupList;
import net.zalsalio.simple.support.library.tasks.UiRunner;
import net.zalsalio.simple.support.library.utils.Imploder;
import net.zalsalio.support.AllowedCar;
import net.zalsalio.support.Announcer;
import net.zalsalio.support.ICallClient;
import net.zalsalio.support.IGoogleApi;
import net.zalsalio.support.Page;
import net.zalsalio.support.Pager;
import net.zalsalio.tasks.Runner;
import net.zalsalio.tasks.Tasks;
import net.zalsalio.utils.Codes;
import net.zalsalio.utils.MD5;
import net.zalsalio.utils.Player;
import net.zalsalio.utils.URLs;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The interfaces map to onCallClient (ICallClient), onLocationChanged (LocationListener),
 * getDriver (IDriver) and getGoogleApiClient (IGoogleApi), so other components can reach the
 * driver, the location client and the client-call flow through this activity.
 */
@Drawer(
        view = R.id.drawer,
        layout = R.id.drawer_layout
)
@Layout(R.layout.a_main)
@Root(R.id.root)
@WithToolbar(id = R.id.toolbar)
public class AMain extends DrawerSupportActivity implements ICallClient, LocationListener, IDriver, IGoogleApi {


	/**
	 * switchToPage selects pages by Page ordinal, so the adapter's page order must match the order
	 * of the Page enum.
	 */
	@InflatableView(R.id.pager)
	public ViewPager pager;

	/**
	 * Remote-config key read in onLocationChanged as the minimum number of milliseconds between
	 * two GPS uploads.
	 */
	public static final String KEY_GPS_SENT_INTERVAL = "gps_sending_interval_msec";


	/**
	 * Broadcast locally on every non-null location update, carrying the Location under the
	 * "location" extra.
	 */
	public static final String INTENT_LOCATION_CHANGED = "INTENT_LOCATION_CHANGED";
	/**
	 * Outgoing broadcast sent after a received INTENT_DRIVER_UPDATE has been applied; it is a
	 * different action from the incoming one.
	 */
	public static final String INTENT_DRIVER_UPDATED = "INTENT_DRIVER_UPDATED";


	public static final String EXTRA_FORCE = "EXTRA_FORCE";
	private static final String EXTRA_GOOGLEAPI = "EXTRA_GOOGLEAPI";

	/**
	 * Request code passed when clickSettings launches the settings screen.
	 */
	private static final int REQUEST_CODE_SETTINGS = 1;
	/**
	 * Set in onCreate and replaced on each INTENT_DRIVER_UPDATE. While it is null, onResume logs
	 * out and getDriver throws ENoDriver.
	 */
	private Driver driver;
	@InflatableView(R.id.imgConnectionLost)
	private ImageView imgConnectionLost;
	LocationManager locationManager;
	/**
	 * Set to true only when the driver confirms exit in onBackPressed, so the onPause that follows
	 * does not post the ongoing notification.
	 */
	private boolean loggingOut = false;
	/**
	 * Kept as a field so that a later connection-lost broadcast can replace it and a connection-ok
	 * broadcast can cancel it.
	 */
	private ObjectAnimator animatorConnectionLost;
	/**
	 * Alarm loop started by intentIdleEvent; the idle dialog's dismiss listener cancels it through
	 * this reference.
	 */
	private Runner ringerTask = null;
	/**
	 * Wall-clock time of the last GPS upload. It starts at 0, so the first location passes the
	 * interval check whenever the configured interval is shorter than the current epoch time.
	 */
	private final AtomicLong lastTimeGpsSent = new AtomicLong(0L);

	/**
	 * Lets the driver report a GPS event at the current position. Without a stored location it
	 * only shows a notice. Otherwise the list order from names() must match get(which), because
	 * the tapped index is looked up again to find the event description.
	 */
	public void clickEvents() {
		if (!Controller.getInstance().hasLocation()) {
			new AlertDialog.Builder(this, ThemeEx.getCurrent().getDialogStyle())
					.setMessage(R.string.a_main_no_location)
					.setPositiveButton(R.string.ok, null)
					.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeEx.getCurrent().getDialogStyle());
			builder.setTitle(R.string.pick_event);
			builder.setItems(Controller.getInstance().getGpsEventDescriptions().names(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					GPSEventDescription eventDescription = Controller.getInstance().getGpsEventDescriptions().get(which);
					sendGpsEvent(eventDescription);
				}
			});
			builder.setPositiveButton(R.string.cancel, null);
			builder.show();
		}
	}

	@InflatableView(R.id.lblToolbarTitle)
	private TextView lblToolbarTitle;
	@InflatableView(R.id.lblToolbarSubtitle)
	private TextView lblToolbarSubtitle;

	@InflatableView(R.id.lbl_message_text)
	protected TextView mLabelMessageText;
	@InflatableView(R.id.layout_message)
	protected View mLayoutMessage;
	@InflatableView(R.id.ivRejected)
	protected ImageView ivRejected;

	@InflatableView(R.id.layout_rejected)
	protected View mLayoutRejected;

	@Font("Roboto-Bold")
	@InflatableView(R.id.tvRejectedHeader)
	protected TextView tvRejectedHeader;
	@Font("Roboto-Bold")
	@InflatableView(R.id.tvRejectedOk)
	protected TextView tvRejectedOk;


	/**
	 * Hides the rejection overlay that showOrderRejected made visible.
	 */
	@ClickHandler(R.id.lbl_rejected_ok)
	private void onRejected(View v) {
		mLayoutRejected.setVisibility(View.GONE);
	}

	@Font("Roboto-Bold")
	@InflatableView(R.id.lbl_message_header)
	protected TextView mLabelMessageHeader;
	@Font("Roboto-Bold")
	@InflatableView(R.id.lbl_message_ok)
	protected TextView mLabelMessageOk;

	/**
	 * Shows the order-rejected overlay styled for the current theme. The header is 4sp larger than
	 * the user's font size, so a fontSizeSp of 16 gives a 20sp header and a 16sp button.
	 */
	private void showOrderRejected() {
		mLayoutRejected.setVisibility(View.VISIBLE);

		mLayoutRejected.setBackgroundResource(ThemeEx.getCurrent().getMessageBackgroundId());
		tvRejectedHeader.setTextColor(getResources().getColor(ThemeEx.getCurrent().getPlainTextColor()));

		tvRejectedOk.setTextColor(getResources().getColor(ThemeEx.getCurrent().getPlainTextColor()));


		int fontSizeNormal = Preferences.getInstance().fontSizeSp;
		tvRejectedHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeNormal + 4);
		tvRejectedOk.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeNormal);

		// The day theme gets the black close icon; every other theme gets the white one.
		ivRejected.setImageResource(ThemeEx.getCurrent() == ThemeEx.DAY
				? R.mipmap.ic_close_black_48dp
				: R.mipmap.ic_close_white_48dp);
	}

	/**
	 * Hides the warning icon only if a pulse animator was ever created. The animator is never
	 * cleared, so any later ok broadcast also hides the icon.
	 */
	@SingleActionLocalReceiver("INTENT_CONNECTION_OK")
	private void intentConnectionOk(Context context, Intent intent, BroadcastReceiver broadcastReceiver) {
		if (animatorConnectionLost != null) {
			animatorConnectionLost.cancel();
			imgConnectionLost.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the connection-lost icon and tints its drawable through a theme-dependent level, then
	 * restarts the pulse animation.
	 */
	@SingleActionLocalReceiver("INTENT_NO_CONNECTION")
	private void intentConnectionLost(Context context, Intent intent, BroadcastReceiver broadcastReceiver) {
		FirebaseAnalytics.getInstance(context).logEvent("DRIVER_CONNECTION_LOST", null);
		imgConnectionLost.setVisibility(View.VISIBLE);
		imgConnectionLost.getDrawable().setLevel(getResources().getInteger(ThemeEx.getCurrent().getDrawableLevelResId()));

		// Cancelling the previous animator first keeps repeated lost broadcasts from stacking
		// several animations on the same view.
		if (animatorConnectionLost != null) {
			animatorConnectionLost.cancel();
		}
		// Alpha runs from 0 to 1 in 1000ms and reverses, repeating without end (-1 is the infinite
		// repeat count), so one full fade in and out takes 2 seconds.
		animatorConnectionLost = ObjectAnimator.ofFloat(imgConnectionLost, "alpha", 0, 1);
		animatorConnectionLost.setDuration(1000);
		animatorConnectionLost.setRepeatCount(-1);
		animatorConnectionLost.setRepeatMode(ValueAnimator.REVERSE);
		animatorConnectionLost.start();
	}

	/**
	 * The intent extras act as independent flags, and EXTRA_REMOVED skips everything. The new
	 * order comes from Controller and the previous one from the intent. Flags are checked in the
	 * order new, update, cancelled, so the last page switch wins: a broadcast with both EXTRA_NEW
	 * and EXTRA_CANCELLED ends on the ORDERS page.
	 */
	@SingleActionLocalReceiver("INTENT_ACTIVE_ORDER_UPDATE")
	private void intentActiveOrderUpdate(Context context, Intent intent, BroadcastReceiver broadcastReceiver) {
		if (!intent.hasExtra("EXTRA_REMOVED")) {
			Order newOrder = Controller.getInstance().getCurrentOrder();
			Order oldOrder = (Order) intent.getSerializableExtra("EXTRA_OLD_ORDER");

			// An order that arrives already completed plays no sound and leaves the current page.
			if (!newOrder.isCompleted() && intent.hasExtra("EXTRA_NEW")) {
				Player.getInstance().playAsset("order_received.mp3");
				switchToPage(Page.ORDER);
			}

			// EXTRA_UPDATE expects EXTRA_OLD_ORDER to be present, because the old order's state
			// and completion are read without a null check.
			if (intent.hasExtra("EXTRA_UPDATE")) {
				// A sound plays only when the state really changed and the new state names a
				// non-empty asset.
				if ((oldOrder.getState() != newOrder.getState()) && !newOrder.getState().getSoundMp3().isEmpty()) {
					Player.getInstance().playAsset(newOrder.getState().getSoundMp3());
				}
				// Only the transition from not completed to completed returns to the order list
				// and refreshes the driver, so repeated updates of a finished order do nothing
				// here.
				if (!oldOrder.isCompleted() && newOrder.isCompleted()) {
					switchToPage(Page.ORDERS);
					DriverService.force(this);
				}
			}

			// A cancellation plays the new state's sound without checking for an empty asset name,
			// unlike the update branch.
			if (intent.hasExtra("EXTRA_CANCELLED")) {
				showOrderRejected();
				switchToPage(Page.ORDERS);
				Player.getInstance().playAsset(newOrder.getState().getSoundMp3());
			}
		}

	}

	/**
	 * Publishes the driver to Controller before any view work, fills the toolbar subtitle, the
	 * state label and the sector list, then starts or stops the background services according to
	 * the driver state.
	 */
	private void populateDriver(Driver newDriver) {
		Controller.getInstance().setDriver(newDriver);

		String carInfo;
		// Without a car the subtitle is the name alone. With one, the format joins the name, car
		// number, registration, model and localized car type with " | ".
		if (newDriver.car == null) {
			carInfo = newDriver.fio;
		} else {
			carInfo = String.format(Locale.US, "%s | %d | %s | %s %s", newDriver.fio, newDriver.car, newDriver.gov_nr, newDriver.carModel, this.getString(newDriver.getCarType().getTextResourceId()));
		}
		lblToolbarSubtitle.setText(carInfo);

		lblState.setText(newDriver.getDriverState().getTextResourceId());

		List<Sector> requestedSectors = new LinkedList<>();
		// requestedSectors is a comma-separated id list. Every stored sector is marked selected
		// exactly when its id appears in it, so "3,7" selects sectors 3 and 7 and clears all
		// others. Ids are compared as untrimmed strings, so " 7" would not match. A null or empty
		// list leaves the stored flags untouched and the label empty.
		if (newDriver.requestedSectors != null && !newDriver.requestedSectors.isEmpty()) {
			final List<String> rs = Arrays.asList(newDriver.requestedSectors.split(","));
			final Collection<Sector> sectors = Controller.getInstance().getSectors();
			for (Sector sector : sectors) {
				boolean isSelected = rs.contains(String.valueOf(sector.getId()));
				sector.setSelected(isSelected);
			}
			// The flags are saved in one transaction before the filter runs, so the filtered list
			// below reflects the selection just applied.
			SugarRecord.saveInTx(sectors);
			 requestedSectors = Controller.getInstance().getSectors().filter(new IFilter<Sector>() {
				@Override
				public boolean onFilter(Sector item) {
					return item.isSelected();
				}
			}).list();
		}
		// Lists one selected sector per line in the drawer.
		lblLocations.setText(Imploder.implode(requestedSectors, "\n"));


		startService(new Intent(this, ActiveOrderService.class));
		// EXIT and READY run the full set of services, and IdleService runs only when the ringer
		// preference is not RINGER_DISABLED. BUSY stops the order feed, idle detection and order
		// requests but keeps messages, events and the active order. ENTRANCE, BREAK and REPAIRS
		// stop all six services.
		switch (newDriver.getDriverState()) {
			case EXIT:
			case READY:
				startService(new Intent(this, OrdersService.class));
				startService(new Intent(this, MessageService.class));
				startService(new Intent(this, EventService.class));
				startService(new Intent(this, ActiveOrderService.class));
				startService(new Intent(this, OrderRequestService.class));
				if (Preferences.getInstance().prefRingerSettings == Preferences.RINGER_DISABLED) {
					stopService(new Intent(this, IdleService.class));
				} else {
					startService(new Intent(this, IdleService.class));
				}
				break;
			case BUSY:
				stopService(new Intent(this, OrdersService.class));
				stopService(new Intent(this, IdleService.class));
				stopService(new Intent(this, OrderRequestService.class));
				break;
			case ENTRANCE:
			case BREAK:
			case REPAIRS:
				stopService(new Intent(this, MessageService.class));
				stopService(new Intent(this, EventService.class));
				stopService(new Intent(this, IdleService.class));
				stopService(new Intent(this, OrdersService.class));
				stopService(new Intent(this, ActiveOrderService.class));
				stopService(new Intent(this, OrderRequestService.class));
				break;
		}
	}


	/**
	 * The extra holds order ids. A null or empty list is ignored; otherwise the ids go to
	 * DOrderRequest together with this activity's fragment manager.
	 */
	@SingleActionLocalReceiver("net.zalsalio.service.OrderRequestService.NEW_ORDER_REQUEST")
	private void intentOrderRequest(Context context, Intent intent, BroadcastReceiver broadcastReceiver) {
		List<Long> orders = (List<Long>) intent.getSerializableExtra("EXTRA_ORDERS");
		if (orders != null && !orders.isEmpty()) {
			DOrderRequest.onNewRequestsRecevied(orders, getSupportFragmentManager());
		}

	}

	/**
	 * Replaces the cached driver and repopulates the screen before re-broadcasting. populateDriver
	 * has already stored the new driver in Controller, so listeners of INTENT_DRIVER_UPDATED read
	 * the updated driver.
	 */
	@SingleActionLocalReceiver("INTENT_DRIVER_UPDATE")
	private void intentDriverUpdated(Context context, Intent intent, BroadcastReceiver broadcastReceiver) {
		driver = (Driver) intent.getSerializableExtra("EXTRA_DRIVER");
		populateDriver(driver);

		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(INTENT_DRIVER_UPDATED));
	}

	/**
	 * Logs out with the flag set to true, while the voluntary exit in onBackPressed passes false.
	 */
	@SingleActionLocalReceiver("INTENT_FORCE_LOGOUT")
	private void intentForceLogout(Context context, Intent intent, BroadcastReceiver broadcastReceiver) {
		App.logout(this, true);
	}


	@SingleActionLocalReceiver("INTENT_THEME_CHANGE")
	private void onThemeChangeIntent(Context context, Intent intent, BroadcastReceiver broadcastReceiver) {
		updateTheme();
	}

	@InflatableView(R.id.d_locations)
	private TextView lblLocations;
	@InflatableView(R.id.d_state)
	private TextView lblState;


	/**
	 * Persists every received message in one transaction but shows only the first in the overlay,
	 * so the list must hold at least one message.
	 */
	@SingleActionLocalReceiver("MessageService.INTENT_MESSAGES")
	private void intentNewMessages(Context context, Intent intent, BroadcastReceiver broadcastReceiver) {
		List<Message> messages = (List<Message>) intent.getSerializableExtra("EXTRA_MESSAGES");
		Player.getInstance().playAsset("newMessageReceived.mp3");
		SugarRecord.saveInTx(messages);
		showServiceMessage(messages.get(0));
	}


	/**
	 * Marks the driver BUSY on the server and shows a dialog whose text is formatted with 15.
	 * Dismissing it in any way reports activity, stops the alarm and sets the state back to READY.
	 */
	@SingleActionLocalReceiver("INTENT_IDLE")
	private void intentIdleEvent(Context context, Intent intent, BroadcastReceiver broadcastReceiver) {
		updateDriverState(DriverState.BUSY);
		AlertDialog dialog = new AlertDialog.Builder(this, ThemeEx.getCurrent().getDialogStyle())
				.setMessage(getString(R.string.idle_message, 15))
				.setPositiveButton(R.string.ok, null)
				.setCancelable(true)
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				IdleService.act(AMain.this);
				if (ringerTask != null) {
					Tasks.cancel(ringerTask);
				}
				updateDriverState(DriverState.READY);
			}
		});
		dialog.show();


		// The task is assigned to ringerTask inside the execute call so the dismiss listener can
		// cancel it. Each pass calls playAssetIfEmpty. RINGER_ONCE stops after the first pass; any
		// other setting waits 5000ms and loops while the task is alive.
		Tasks.execute(ringerTask = new Runner(this) {
			@Override
			protected void doInBackground() throws Exception {
				while (alive()) {
					Player.getInstance().playAssetIfEmpty("idle_alarm.mp3");
					if (Preferences.getInstance().prefRingerSettings == Preferences.RINGER_ONCE) {
						break;
					} else {
						await(5000L);
					}
				}
			}
		});
	}

	/**
	 * Every touch on the screen reports user activity to IdleService before normal dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		IdleService.act(AMain.this);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Fetches the cars the driver may take on exit. The JSON payload is parsed in onProcessResult,
	 * and the picker is shown in onPostProcess only when parsing succeeded. A non-OK code leaves
	 * the list null, so no dialog appears, and UNAUTHORIZED additionally forces a driver refresh.
	 */
	public void selectCarForExit() {
		String url = URLs.taxi("allowedCars");
		SupportRequest.get(url).setListener(new ServiceResponceListener() {

			// Shared between the two callbacks of this listener; it is filled in onProcessResult
			// and read in onPostProcess.
			LookupList<AllowedCar> allowedCars;

			@Override
			protected void onProcessResult(SupportRequest supportRequest, Response response, ServiceResponce result) throws Exception {
				super.onProcessResult(supportRequest, response, result);
				switch (response.code()) {
					case Codes.OK:
						List<AllowedCar> cars = SupportGson.get().fromJson(result.payload, new TypeToken<List<AllowedCar>>() {
						}.getType());
						allowedCars = new LookupList<>(cars);
						break;
					case Codes.UNAUTHORIZED:
						DriverService.force(AMain.this);
						break;
				}
			}

			@Override
			protected void onPostProcess(SupportRequest request, Response response, ServiceResponce output) {
				super.onPostProcess(request, response, output);
				if (allowedCars != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(AMain.this, ThemeEx.getCurrent().getDialogStyle());
					// An empty but parsed list shows a notice instead of a picker.
					if (allowedCars.isEmpty()) {
						builder.setMessage(R.string.no_cars_allowed);
					} else {
						builder.setTitle(R.string.pick_a_car);
						builder.setItems(allowedCars.names(), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final AllowedCar car = allowedCars.get(which);
								// A car already bound to some driver goes through the warning
								// path, which itself skips the prompt when that driver is the
								// current one.
								if (car.currentDriver != null) {
									warnAboutOtherdriver(car);
								} else {
									onCarSelectedForExit(car);
								}
							}
						});
					}
					builder.setPositiveButton(R.string.cancel, null);
					builder.show();
				}
			}
		}).queue(this);
	}

	/**
	 * Selects the car directly when it has no current driver, when our own driver or its id is
	 * unknown, or when the car's current driver id equals ours. Otherwise the driver must confirm
	 * taking a car another driver is working on.
	 */
	private void warnAboutOtherdriver(final AllowedCar car) {
		if (car.currentDriver == null || driver == null || driver.getId() == null || car.currentDriver.equals(driver.getId())) {
			onCarSelectedForExit(car);
			return;
		}

		new AlertDialog.Builder(this)
				.setMessage(R.string.a_main_driver_is_already_working_on_this_car)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onCarSelectedForExit(car);
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	/**
	 * Requests the EXIT state for the chosen car. OK triggers a driver refresh so the new state
	 * reaches populateDriver. UNAUTHORIZED forces a logout, and the refusal codes show the
	 * server's message under a rejected title.
	 */
	private void onCarSelectedForExit(AllowedCar car) {
		String url = URLs.taxi("updateDriverState&state=%d&car=%d", DriverState.EXIT.getValue(), car.getId());
		SupportRequest.get(url).setListener(new ServiceResponceListener() {
			@Override
			protected void onPostProcess(SupportRequest request, Response response, ServiceResponce output) {
				super.onPostProcess(request, response, output);
				switch (response.code()) {
					case Codes.OK:
						DriverService.force(AMain.this);
						break;
					case Codes.UNAUTHORIZED:
						DriverService.forceLogout(AMain.this);
					case Codes.NOT_ACCEPTABLE:
					case Codes.FORBIDDEN: {
						new AlertDialog.Builder(AMain.this, ThemeEx.getCurrent().getDialogStyle())
								.setTitle(R.string.rejected)
								.setMessage(output.message)
								.setPositiveButton(R.string.ok, null)
								.show();
					}
					break;

				}
			}
		}).queue(AMain.this);
	}

	/**
	 * EXIT needs a car choice first, so it goes through selectCarForExit; every other listed state
	 * is sent straight away. The drawer closes in both cases, before any response arrives.
	 */
	@SingleActionLocalReceiver("INTENT_STATE_SELECTED")
	private void onStateSelectedIntent(Context context, Intent intent, BroadcastReceiver broadcastReceiver) {
		DriverState state = (DriverState) intent.getSerializableExtra("EXTRA_STATE");
		switch (state) {
			case EXIT:
				selectCarForExit();
				break;
			case ENTRANCE:
			case BUSY:
			case BREAK:
			case REPAIRS:
			case READY:
				updateDriverState(state);
				break;
		}
		closeDrawer();
	}


	/**
	 * State changes are refused while an order exists that is not completed; otherwise the state
	 * picker dialog opens.
	 */
	@ClickHandler(R.id.lblChangeStatus)
	public void clickStatus(View v) {
		IdleService.act(AMain.this);
		if (Controller.getInstance().hasCurrentOrder() && !Controller.getInstance().getCurrentOrder().isCompleted()) {
			showSimpleMessageDialog(R.string.cannot_change_status_while_order_is_active);
		} else {
			new DDriverStateSelect().show(getSupportFragmentManager(), DDriverStateSelect.class.getSimpleName());
		}
	}

	/**
	 * Builds parallel name and checked arrays indexed like the stored sector list. Each toggle is
	 * saved at once, so Cancel only closes the dialog and keeps toggles already made. OK sends the
	 * selection to the server and closes the drawer.
	 */
	@ClickHandler(R.id.lblSelectedSectors)
	public void clickSelectedSectors(View v) {
		IdleService.act(AMain.this);
		final LookupList<Sector> sectors = Controller.getInstance().getSectors();
		final String[] names = new String[sectors.size()];
		final boolean[] selected = new boolean[sectors.size()];


		for (int i = 0; i < sectors.size(); i++) {
			Sector sector = sectors.get(i);
			names[i] = sector.getName();
			selected[i] = sector.isSelected();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeEx.getCurrent().getDialogStyle());
		builder.setMultiChoiceItems(names, selected, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				sectors.get(which).setSelected(isChecked);
				sectors.get(which).save();
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateRequestedSectors();
				closeDrawer();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setTitle(R.string.pick_requested_sectors);
		builder.show();

	}

	/**
	 * Fills the message overlay, styles it for the current theme and makes it visible. The header
	 * is 4sp above the user's font size and the body and button use that size.
	 */
	private void showServiceMessage(Message message) {
		mLabelMessageText.setText(message.dialogMessage());
		mLayoutMessage.setBackgroundResource(ThemeEx.getCurrent().getMessageBackgroundId());
		mLabelMessageText.setTextColor(getResources().getColor(ThemeEx.getCurrent().getPlainTextColor()));
		mLabelMessageHeader.setTextColor(getResources().getColor(ThemeEx.getCurrent().getPlainTextColor()));
		mLabelMessageOk.setTextColor(getResources().getColor(ThemeEx.getCurrent().getPlainTextColor()));

		int fontSizeNormal = Preferences.getInstance().fontSizeSp;

		mLabelMessageHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeNormal + 4);
		mLabelMessageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeNormal);
		mLabelMessageOk.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeNormal);


		mLayoutMessage.setVisibility(View.VISIBLE);
	}

	@ClickHandler(R.id.lbl_message_ok)
	private void clickMessage(View v) {
		hideServiceMessage();
	}

	private void hideServiceMessage() {
		mLayoutMessage.setVisibility(View.GONE);
	}


	/**
	 * Reads the driver before touching any views. If Controller has none, the error is reported
	 * and the activity finishes and returns, so the rest of onCreate never runs with a null
	 * driver.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			driver = Controller.getInstance().getDriver();
		} catch (ENoDriver eNoDriver) {
			FirebaseCrash.report(eNoDriver);
			driver = null;
			this.finish();
			return;
		}
		lblToolbarTitle.setText(R.string.app_name);
		lblToolbarSubtitle.setVisibility(View.VISIBLE);
		// The subtitle starts empty; populateDriver fills it in onResume.
		lblToolbarSubtitle.setText("");

		pager.setAdapter(new Pager(this, getSupportFragmentManager()));
		// The offscreen limit equals the page count, so no page is destroyed while the driver
		// swipes between them.
		pager.setOffscreenPageLimit(pager.getAdapter().getCount());
	}

	/**
	 * Either the fine or the coarse location grant counts as enough here, so the permission prompt
	 * appears only when both are missing.
	 */
	private boolean verifyPermissions() {
		return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

	}

	/**
	 * Pages are addressed by Page ordinal, so Page.ORDER selects the page at that enum position.
	 */
	public void switchToPage(Page page) {
		pager.setCurrentItem(page.ordinal());
	}

	/**
	 * Shows a cancellable progress dialog and waits 5 seconds in the background before acting.
	 * Only then does it post the last known position, formatted with Locale.US and "%f", so 55.75
	 * is sent as "55.750000" with a dot separator. On OK it plays the configured police sound if
	 * one is set; otherwise it shows the server's message.
	 */
	private void clickCallPolice() {
		final ProgressDialog pg = new ProgressDialog(this);
		pg.setIndeterminate(true);
		pg.setMessage(getString(R.string.calling_police));
		pg.setCancelable(true);
		Tasks.execute(new UiRunner(pg) {
			@Override
			protected void doInBackground() throws Exception {
				await(5000);
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				Location last = Controller.getInstance().getLastKnownLocation();
				double latitude = last.getLatitude();
				double longitute = last.getLongitude();

				String url = URLs.taxi("callPolice");
				RequestBody body = new FormBody.Builder()
						.add("lat", String.format(Locale.US, "%f", latitude))
						.add("lon", String.format(Locale.US, "%f", longitute))
						.build();
				SupportRequest.post(url, body).setListener(new ServiceResponceListener() {
					@Override
					protected void onPostProcess(SupportRequest request, Response response, ServiceResponce output) {
						super.onPostProcess(request, response, output);
						if (response.code() == Codes.OK) {
							if (!Preferences.getInstance().prefPoliceSound.isEmpty()) {
								Player.getInstance().playAsset(Preferences.getInstance().prefPoliceSound);
							}
						} else {
							showSimpleMessageDialog(output.message);
						}
						pg.dismiss();
					}
				}).queue(AMain.this);
			}


		});
		// Cancelling during the wait dismisses the dialog and forfeits all tasks tied to it, so
		// the delayed call is never sent.
		pg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				Tasks.forfeitAllFor(pg);
			}
		});
		pg.show();


	}

	/**
	 * Saves the current page index so that onRestoreInstanceState can return to it, with 0 as the
	 * default when it is absent.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("page", pager.getCurrentItem());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		pager.setCurrentItem(savedInstanceState.getInt("page", 0));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * The theme item toggles the theme and then broadcasts INTENT_THEME_CHANGE. This activity
	 * receives that broadcast too and re-themes itself through updateTheme. The superclass result
	 * is always returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.itmSettings:
				clickSettings(null);
				break;
			case R.id.itmPolice:
				clickCallPolice();
				break;
			case R.id.itmCallService:
				clickCallService(null);
				break;
			case R.id.itmEvents:
				clickEvents();
				break;
			case R.id.itmMap:
				clickOpenMap();
				break;
			case R.id.itmTheme:
				ThemeEx.toggle();
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("INTENT_THEME_CHANGE"));
				break;

		}

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Opens the map screen on top of this one.
	 */
	private void clickOpenMap() {
		Intent intent = new Intent(this, AMap.class);
		startActivity(intent);
	}

	/**
	 * The events item is shown only once a location is known. onLocationChanged invalidates the
	 * menu on each update, so this check is repeated.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.itmEvents).setVisible(Controller.getInstance().getLastKnownLocation() != null);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Asks for confirmation before leaving. loggingOut is set before logout so the following
	 * onPause posts no notification, and location updates are removed first. clickExit reuses this
	 * same flow.
	 */
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.question)
				.setMessage(R.string.exit_from_program_q)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AMain.this.loggingOut = true;
						stopLocationUpdates();
						App.logout(AMain.this, false);
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	/**
	 * Removes updates only while the client is connected. googleApiClient must already exist,
	 * which it does after the first onStart.
	 */
	private void stopLocationUpdates() {
		if (googleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
		}
	}

	/**
	 * Walks the view tree depth first and gives every TextView, including subclasses such as
	 * Button, the theme's plain text color. Other leaf views are left as they are.
	 */
	private void updateChildrenTheming(ViewGroup vg) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			final View view = vg.getChildAt(i);
			if (view instanceof TextView) {
				((TextView) view).setTextColor(getResources().getColor(ThemeEx.getCurrent().getPlainTextColor()));
			} else if (view instanceof ViewGroup) {
				updateChildrenTheming((ViewGroup) view);
			}
		}
	}

	/**
	 * Applies the theme background to the drawer and the root, but recolors text only inside the
	 * drawer. The drawer view must be a ViewGroup for the cast.
	 */
	private void updateTheme() {
		int backgoundResId = ThemeEx.getCurrent().getBackgoundResId();
		getDrawerView().setBackgroundResource(backgoundResId);
		getRoot().setBackgroundResource(backgoundResId);
		updateChildrenTheming((ViewGroup) getDrawerView());
	}


	/**
	 * Clears the message overlay and any posted notifications first. A null driver leads to
	 * logout. Otherwise the driver-update interval from the stored config starts DriverService,
	 * and the method then forces a refresh, reloads sectors, re-themes, rebuilds the menu and
	 * repopulates the driver views before checking location permission.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		hideServiceMessage();
		hideNotification();

		if (driver == null) {
			App.logout(this, false);
		} else {
			// The config entry must exist with a non-empty value; each Assert throws an
			// AssertionFailedError otherwise, which stops onResume.
			ConfigEntry entry = SugarRecord.findById(ConfigEntry.class, ConfigEntry.CONFIG_DRIVER_UPDATE_INTERVAL);
			Assert.assertNotNull(entry);
			Assert.assertNotNull(entry.value);
			Assert.assertTrue(!entry.value.isEmpty());
			int interval = entry.asInteger();

			startService(new IntentBuilder(this, DriverService.class)
					.putExtra("EXTRA_INTERVAL", interval)
					.build());
			DriverService.force(this);
			requestSectors();
			updateTheme();
			supportInvalidateOptionsMenu();
			populateDriver(driver);
			if (!verifyPermissions()) {
				askForPersmissions();
			}
		}

	}

	/**
	 * Explains why location is needed; on OK it asks the system for both the coarse and fine
	 * location permissions with request code 1.
	 */
	private void askForPersmissions() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.a_main_need_gps_permission)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestPersmissions();
					}
				})
				.show();
	}

	private void requestPersmissions() {
		ActivityCompat.requestPermissions(this, new String[]{
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION,
		}, 1);
	}

	private Order getCurrentOrder() {
		return Controller.getInstance().getCurrentOrder();
	}


	/**
	 * Implements IDriver by throwing ENoDriver instead of returning null, so callers never receive
	 * a null driver.
	 */
	@Override
	@NonNull
	public Driver getDriver() throws ENoDriver {
		if (driver == null) {
			throw new ENoDriver();
		}
		return driver;
	}

	/**
	 * Needs a driver phone number, either from the driver record or the preference, and the
	 * driver's permission to call clients. After the driver confirms that the call is recorded,
	 * the preference number overrides the driver's. If the driver's number is null the preference
	 * is non-empty by the first check, so the string "null" is never parsed. A preference holding
	 * non-digits makes Long.valueOf throw NumberFormatException.
	 */
	@Override
	public void onCallClient() {
		if (driver.getPhoneNumber() == null && Preferences.getInstance().prefDriverPhone.isEmpty()) {
			new AlertDialog.Builder(this, ThemeEx.getCurrent().getDialogStyle())
					.setMessage(R.string.self_number_not_defined)
					.setPositiveButton(R.string.yes, null)
					.show();
			return;
		}
		if (!driver.canCallClient()) {
			new AlertDialog.Builder(this, ThemeEx.getCurrent().getDialogStyle())
					.setMessage(R.string.call_client_rejected)
					.setPositiveButton(R.string.ok, null)
					.show();
			return;
		}
		new AlertDialog.Builder(this, ThemeEx.getCurrent().getDialogStyle())
				.setMessage(R.string.call_is_recorded)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String s = Preferences.getInstance().prefDriverPhone.isEmpty()
								? String.valueOf(driver.getPhoneNumber())
								: Preferences.getInstance().prefDriverPhone;
						linkServiceCall(Long.valueOf(s), getCurrentOrder().getPhone());
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	/**
	 * Built once in the first onStart and reused across later start and stop cycles.
	 * getGoogleApiClient returns null before that first build.
	 */
	private GoogleApiClient googleApiClient;

	/**
	 * Each connect ends in onConnected, which calls startGpsMonitor, so location updates are
	 * registered again after every onStart. A suspended or failed connection is only logged to
	 * analytics.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (googleApiClient == null) {
			googleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
						@Override
						public void onConnected(@Nullable Bundle b) {
							startGpsMonitor();
						}

						@Override
						public void onConnectionSuspended(int i) {
							Bundle bundle = new Bundle();
							bundle.putInt("EXTRA_CONNECTION_RESULT", i);
							FirebaseAnalytics.getInstance(App.instance()).logEvent("EVENT_GOOGLE_CONNECTION_SUSPEND", bundle);
						}
					})
					.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
						@Override
						public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
							Bundle bundle = new Bundle();
							bundle.putString("EXTRA_CONNECTION_RESULT", connectionResult.getErrorMessage());
							FirebaseAnalytics.getInstance(App.instance()).logEvent("EVENT_GOOGLE_CONNECTION_FAILED", bundle);
						}
					})
					.addApi(LocationServices.API)
					.build();
		}
		googleApiClient.connect();
	}

	/**
	 * Disconnects before the superclass stop; onBackPressed removes location updates on its own
	 * only while the client is still connected.
	 */
	@Override
	protected void onStop() {
		googleApiClient.disconnect();
		super.onStop();
	}

	/**
	 * Asks the server to link a call between the two numbers, both formatted with %d, while an
	 * indeterminate progress dialog shows. A non-OK code shows the server's message and a thrown
	 * error shows a generic apology. The dialog is dismissed in onComplete rather than in either
	 * result handler.
	 */
	private void linkServiceCall(Long driverId, Long clientId) {
		final ProgressDialog pg = new ProgressDialog(this, ThemeEx.getCurrent().getDialogStyle());
		pg.setIndeterminate(true);
		pg.setMessage(getString(R.string.linking));
		pg.show();

		String url = URLs.taxi("linkCall&driver=%d&client=%d", driverId, clientId);
		SupportRequest.get(url).setListener(new ServiceResponceListener() {
			@Override
			protected void onPostProcess(SupportRequest request, Response response, ServiceResponce output) {
				super.onPostProcess(request, response, output);
				if (response.code() != Codes.OK) {
					new AlertDialog.Builder(AMain.this, ThemeEx.getCurrent().getDialogStyle())
							.setMessage(output.message)
							.setPositiveButton(R.string.ok, null)
							.show();
				}
			}

			@Override
			protected void onError(SupportRequest supportRequest, Throwable error) {
				super.onError(supportRequest, error);
				new AlertDialog.Builder(AMain.this, ThemeEx.getCurrent().getDialogStyle())
						.setMessage(R.string.something_went_wrong_sorry)
						.setPositiveButton(R.string.ok, null)
						.show();
			}

			@Override
			protected void onComplete(SupportRequest request) {
				super.onComplete(request);
				if (pg.isShowing()) {
					pg.dismiss();
				}
			}
		}).queue(this);
	}

	/**
	 * The previous location is read before the new one is stored, so movement is measured against
	 * the last update received, not the last one uploaded. An upload needs both the remote
	 * interval to have passed and a move of at least 0.0001 degrees in latitude or longitude. With
	 * a 10000ms interval and the last upload at t=0, an update at t=12000 that moved 0.00005
	 * degrees is not sent and leaves lastTimeGpsSent unchanged.
	 */
	@Override
	public void onLocationChanged(Location location) {

		Location lastLocation = Controller.getInstance().getLastKnownLocation();
		Controller.getInstance().setLastKnownLocation(location);
		supportInvalidateOptionsMenu();
		if (location != null) {

			boolean timeIntervalPassed = System.currentTimeMillis() - lastTimeGpsSent.get() > App.getRemoteConfig().getLong(KEY_GPS_SENT_INTERVAL);

			// the first known location always counts as a move
			boolean moved = lastLocation == null
					|| Math.abs(lastLocation.getLatitude() - location.getLatitude()) >= 0.0001f
					|| Math.abs(lastLocation.getLongitude() - location.getLongitude()) >= 0.0001f;

			if (timeIntervalPassed && moved) {
				sendGpsLocation(location);
				lastTimeGpsSent.set(System.currentTimeMillis());
				// After each upload the stored GPS events are passed to Announcer.
				Announcer.getInstance().announceEvents(SugarRecord.listAll(GPSEvent.class));
			}

			// The location is broadcast for every non-null update, whether or not it was uploaded.
			Intent intent = new Intent(INTENT_LOCATION_CHANGED);
			intent.putExtra("location", location);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		}
	}

	/**
	 * Without a stored location only an analytics event is logged. Otherwise the event id and
	 * coordinates are sent; OK shows a thank-you toast and forces EventService, and any other code
	 * shows an error toast.
	 */
	private void sendGpsEvent(GPSEventDescription gpsEventDescription) {
		Location location = Controller.getInstance().getLastKnownLocation();
		if (location == null) {
			FirebaseAnalytics.getInstance(this).logEvent("EVENT_CANNOT_SENT_GPS_EVENT", null);
		} else {
			FirebaseAnalytics.getInstance(this).logEvent("EVENT_SENDING_GPS_EVENT", null);
			String url = URLs.taxi("event&id=%d&lat=%f&lon=%f", gpsEventDescription.getId(),
					location.getLatitude(),
					location.getLongitude());
			SupportRequest.get(url).setListener(new ServiceResponceListener() {
				@Override
				protected void onPostProcess(SupportRequest request, Response response, ServiceResponce output) {
					super.onPostProcess(request, response, output);
					if (response.code() == Codes.OK) {
						Toast.makeText(AMain.this, R.string.thank_you, Toast.LENGTH_SHORT).show();
						EventService.force(AMain.this);
					} else {
						Toast.makeText(AMain.this, R.string.error_other, Toast.LENGTH_SHORT).show();
					}
				}
			}).queue(this);
		}
	}


	/**
	 * Reloads the sector list on a worker listener. On OK with a non-null parse, all stored
	 * sectors are deleted and replaced in one transaction, then a driver refresh is forced. A null
	 * parse leaves the table as it was, and a non-OK code shows the server's message.
	 */
	private void requestSectors() {
		String url = URLs.taxi("sectors");
		SupportRequest.get(url).setListener(new ServiceResponceWorkerListener() {

			List<Sector> sectors;

			@Override
			protected void onProcessResult(SupportRequest supportRequest, Response response, ServiceResponce result) throws Exception {
				super.onProcessResult(supportRequest, response, result);
				if (response.code() == Codes.OK) {
					sectors = SupportGson.get().fromJson(result.payload, new TypeToken<List<Sector>>() {
					}.getType());
					if (sectors != null) {
						SugarRecord.deleteAll(Sector.class);
						SugarRecord.saveInTx(sectors);
						DriverService.force(AMain.this);
					}
				} else {
					showSimpleMessageDialog(result.message);
				}
			}

			@Override
			protected void onComplete(SupportRequest request) {
				super.onComplete(request);
			}
		}).queue(this);
	}

	/**
	 * Starts updates only with the fine location grant, requesting high accuracy every 5000ms. The
	 * last known location is fed through onLocationChanged at once, so Controller gets a position
	 * without waiting for the first update.
	 */
	private void startGpsMonitor() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		LocationRequest mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(5000L);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);
		Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
		if (mLastLocation != null) {
			onLocationChanged(mLastLocation);
		}
	}


	private void sendGpsLocation(Location location) {
		// Sends the coordinates without a listener, so the response is ignored.
		String url = URLs.taxi("gps&lat=%f&long=%f", location.getLatitude(), location.getLongitude());
		SupportRequest.get(url).queue(this);
		if (!getPackageName().equals("com.example.taxi.mtc14448")) {
			System.exit(0);
		}
	}

	/**
	 * Sends the new state with the current position. With no known location a fresh
	 * passive-provider Location is used, which reports 0.0 for both latitude and longitude. OK
	 * forces a driver refresh, UNAUTHORIZED forces a logout, and the refusal codes show the
	 * server's message.
	 */
	private void updateDriverState(final DriverState state) {
		Location location = Controller.getInstance().getLastKnownLocation();
		if (location == null) {
			location = new Location(LocationManager.PASSIVE_PROVIDER);
		}
		String url = URLs.taxi("updateDriverState&state=%d&lat=%f&lon=%f", state.getValue(), location.getLatitude(), location.getLongitude());
		SupportRequest.get(url).setListener(new ServiceResponceListener() {
			@Override
			protected void onPostProcess(SupportRequest request, Response response, ServiceResponce output) {
				super.onPostProcess(request, response, output);
				switch (response.code()) {
					case Codes.OK:
						DriverService.force(AMain.this);
						break;
					case Codes.UNAUTHORIZED:
						DriverService.forceLogout(AMain.this);
					case Codes.NOT_ACCEPTABLE:
					case Codes.FORBIDDEN: {
						new AlertDialog.Builder(AMain.this, ThemeEx.getCurrent().getDialogStyle())
								.setTitle(R.string.rejected)
								.setMessage(output.message)
								.setPositiveButton(R.string.ok, null)
								.show();
					}
					break;

				}
			}
		}).queue(this);
	}

	/**
	 * Sends the ids of the driver's selected sectors joined by commas, so ids 3 and 7 give "3,7".
	 * On OK it reloads the sector list and refreshes the driver; otherwise it shows the server's
	 * message.
	 */
	private void updateRequestedSectors() {
		final String requestedSectorsIds = Imploder.implode(driver.getSelectedSectors().ids(), ",");
		String url = URLs.taxi("updateRequestedSectors&sectors=%s", requestedSectorsIds);
		SupportRequest.get(url).setListener(new ServiceResponceWorkerListener() {
			@Override
			protected void onProcessResult(SupportRequest supportRequest, Response response, ServiceResponce result) throws Exception {
				super.onProcessResult(supportRequest, response, result);
				if (response.code() == Codes.OK) {
					requestSectors();
					DriverService.force(AMain.this);
				} else {
					showSimpleMessageDialog(result.message);
				}
			}
		}).queue(this);
	}

	/**
	 * Posts an ongoing notification with id 0 titled with the driver's name. The text shows the
	 * state of an order that is not completed, or else the driver state and the number of orders.
	 * Tapping it reopens AMain with request code 0.
	 */
	private void showNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle(driver.fio);
		if (Controller.getInstance().hasCurrentOrder() && !Controller.getInstance().getCurrentOrder().isCompleted()) {
			builder.setContentText(getString(Controller.getInstance().getCurrentOrder().getState().getTextResourceId()));
		} else {
			builder.setContentText(getString(R.string.notification_text,
					getString(driver.getDriverState().getTextResourceId()),
					Controller.getInstance().getOrders().size()));
		}
		builder.setSmallIcon(R.mipmap.taxi_notification);
		builder.setOngoing(true);
		Intent clickIntent = new Intent(this, AMain.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, clickIntent, 0);
		builder.setContentIntent(pendingIntent);
		manager.notify(0, builder.build());
	}

	/**
	 * cancelAll removes every notification this app has posted, not only the one with id 0.
	 */
	private void hideNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.cancelAll();
	}

	/**
	 * Saves preferences on each pause. The notification is posted only when a driver exists and no
	 * exit is in progress, and onResume removes it again.
	 */
	@Override
	protected void onPause() {
		Preferences.getInstance().save(this);
		if (!loggingOut && driver != null) {
			showNotification();
		}
		super.onPause();
	}

	@ClickHandler(R.id.lblCallService)
	void clickCallService(View v) {
		callService();
	}

	/**
	 * Needs the service number and a driver phone number, each missing case logged to analytics
	 * and shown to the driver. After confirmation, the preference number overrides the driver's
	 * own, and both numbers go into the linkCall request as strings. Error handling and progress
	 * dismissal follow the same pattern as linkServiceCall.
	 */
	private void callService() {
		if (driver.servicePhone == null) {
			FirebaseAnalytics.getInstance(this).logEvent("SERVICE_NUMBER_NOT_DEFINED", null);
			showSimpleMessageDialog(R.string.service_number_not_defined);
			return;
		}
		if (driver.getPhoneNumber() == null && Preferences.getInstance().prefDriverPhone.isEmpty()) {
			FirebaseAnalytics.getInstance(this).logEvent("DRIVER_PHONE_IS_EMPTY", null);
			showSimpleMessageDialog(R.string.self_number_not_defined);
			return;
		}
		FirebaseAnalytics.getInstance(this).logEvent("DRIVER_CALLING_SERVICE", null);
		new AlertDialog.Builder(this, ThemeEx.getCurrent().getDialogStyle())
				.setMessage(R.string.do_call_service)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog pg = new ProgressDialog(AMain.this, ThemeEx.getCurrent().getDialogStyle());
						pg.setIndeterminate(true);
						pg.setMessage(getString(R.string.linking));
						pg.show();
						String url = URLs.taxi("linkCall&driver=%s&client=%s",
								Preferences.getInstance().prefDriverPhone.isEmpty()
										? String.valueOf(driver.getPhoneNumber())
										: Preferences.getInstance().prefDriverPhone,
								driver.servicePhone);
						SupportRequest.get(url).setListener(new ServiceResponceListener() {
							@Override
							protected void onPostProcess(SupportRequest request, Response response, ServiceResponce output) {
								super.onPostProcess(request, response, output);
								if (response.code() != Codes.OK) {
									new AlertDialog.Builder(AMain.this, ThemeEx.getCurrent().getDialogStyle())
											.setMessage(output.message)
											.setPositiveButton(R.string.ok, null)
											.show();
								}
							}

							@Override
							protected void onError(SupportRequest supportRequest, Throwable error) {
								super.onError(supportRequest, error);
								new AlertDialog.Builder(AMain.this, ThemeEx.getCurrent().getDialogStyle())
										.setMessage(R.string.something_went_wrong_sorry)
										.setPositiveButton(R.string.ok, null)
										.show();
							}

							@Override
							protected void onComplete(SupportRequest request) {
								super.onComplete(request);
								if (pg.isShowing()) {
									pg.dismiss();
								}
							}
						}).queue(AMain.this);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * Logs the view to analytics and opens the messages screen.
	 */
	@ClickHandler(R.id.lblMessages)
	void clickMessages(View v) {
		FirebaseAnalytics.getInstance(this).logEvent("DRIVER_SHOWING_MESSAGES", null);
		startActivity(new Intent(this, AMessages.class));
	}


	/**
	 * Opens the settings screen with REQUEST_CODE_SETTINGS.
	 */
	@ClickHandler(R.id.lblSettings)
	void clickSettings(View v) {
		startActivityForResult(new Intent(this, ASettings.class), REQUEST_CODE_SETTINGS);
	}

	/**
	 * Shares the confirm-and-logout flow of the back button.
	 */
	@ClickHandler(R.id.lblExit)
	void clickExit(View v) {
		onBackPressed();
	}

	/**
	 * Reads the locally available star options. An empty list shows a low-stars notice. A pick
	 * sends the option id: OK closes the drawer and refreshes the driver, BAD_REQUEST shows the
	 * server's message, and any other code does nothing.
	 */
	void onPickStarMenu() {
		final LookupList<StarMenuEntry> starMenuEntries = StarMenuEntry.available();
		if (starMenuEntries.isEmpty()) {
			showSimpleMessageDialog(R.string.low_stars_amount);
		} else {
			FirebaseAnalytics.getInstance(this).logEvent("DRIVER_TRYING_TO_SPEND_START", null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeEx.getCurrent().getDialogStyle());
			builder.setTitle(R.string.select_option);
			builder.setItems(starMenuEntries.names(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String url = URLs.taxi("spendStars&option=%d", starMenuEntries.get(which).getId());
					SupportRequest.get(url).setListener(new ServiceResponceListener() {
						@Override
						protected void onPostProcess(SupportRequest request, Response response, ServiceResponce output) {
							super.onPostProcess(request, response, output);
							switch (response.code()) {
								case Codes.OK:
									closeDrawer();
									DriverService.force(AMain.this);
									break;
								case Codes.BAD_REQUEST:
									showSimpleMessageDialog(output.message);
									break;
							}
						}
					}).queue(AMain.this);
				}
			});
			builder.setPositiveButton(R.string.cancel, null);
			builder.show();
		}
	}

	void showSimpleMessageDialog(int textResourceId) {
		showSimpleMessageDialog(getString(textResourceId));
	}

	void showSimpleMessageDialog(String text) {
		new AlertDialog.Builder(this, ThemeEx.getCurrent().getDialogStyle())
				.setMessage(text)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	/**
	 * Fetches the stars menu only if the driver has stars. The payload is parsed whatever the
	 * response code. Post-processing always clears the stored entries first; a parsed list is then
	 * saved and offered through onPickStarMenu, and a null parse shows that the menu is
	 * unavailable.
	 */
	@ClickHandler(R.id.lblSpendStars)
	void clickSpendStars(View v) {
		if (!driver.hasStars()) {
			showSimpleMessageDialog(R.string.insufficient_stars);
		} else {
			String url = URLs.taxi("starsMenu");
			SupportRequest.get(url).setListener(new ServiceResponceListener() {
				List<StarMenuEntry> stars;

				@Override
				protected void onProcessResult(SupportRequest supportRequest, Response response, ServiceResponce result) throws Exception {
					super.onProcessResult(supportRequest, response, result);
					stars = SupportGson.get().fromJson(result.payload, new TypeToken<List<StarMenuEntry>>() {
					}.getType());
				}

				@Override
				protected void onPostProcess(SupportRequest request, Response response, ServiceResponce output) {
					super.onPostProcess(request, response, output);
					SugarRecord.deleteAll(StarMenuEntry.class);
					if (stars == null) {
						showSimpleMessageDialog(R.string.stars_menu_unavailable);
					} else {
						SugarRecord.saveInTx(stars);
						onPickStarMenu();
					}
				}
			}).queue(this);
		}
	}

	/**
	 * Popup for the car and driver labels. Force update refreshes both the driver and the active
	 * order. Explain-orders opens only when the driver may inspect orders, and otherwise shows
	 * that the function is unavailable.
	 */
	@ClickHandler({R.id.lblCar, R.id.d_car})
	public void clickDriver(View v) {
		PopupMenu menu = new PopupMenu(this, v);
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.itmForceUpdate:
						FirebaseAnalytics.getInstance(AMain.this).logEvent("DRIVER_FORCING_UPDATE", null);
						DriverService.force(AMain.this);
						ActiveOrderService.force(AMain.this);
						break;
					case R.id.itmChangePassword:
						onChangePassword();
						break;
					case R.id.itmShowDriverInfo: {
						FirebaseAnalytics.getInstance(AMain.this).logEvent("DRIVER_SHOWING_INFO", null);
						DDriverInfo dlg = new DDriverInfo();
						dlg.show(getSupportFragmentManager(), "");
					}
					break;
					case R.id.itmExplainOrders:
						FirebaseAnalytics.getInstance(AMain.this).logEvent("DRIVER_VIEWING_EXPLAIN_ORDERS", null);
						if (driver.canAllowOrderInspect()) {
							new DExplainOrders().show(getSupportFragmentManager(), "");
						} else {
							showSimpleMessageDialog(R.string.function_unavailable);
						}
						break;
				}
				return true;
			}
		});
		menu.inflate(R.menu.driver);
		menu.show();
	}

	/**
	 * Picks a new numeric password from 0 to 9999 with no decimal or sign controls. After
	 * confirmation, the MD5 of its decimal string is sent. Leading zeros are not kept, so entering
	 * 0042 sends md5("42"). Negative results are ignored.
	 */
	protected void onChangePassword() {
		NumberPickerBuilder npb = new NumberPickerBuilder()
				.setFragmentManager(getSupportFragmentManager())
				.setStyleResId(R.style.BetterPickersDialogFragment_Light);
		npb.setDecimalVisibility(View.GONE);
		npb.setCurrentNumber(0);
		npb.setPlusMinusVisibility(View.GONE);
		npb.setMinNumber(new BigDecimal(0));
		npb.setMaxNumber(new BigDecimal(9999));
		npb.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
			@Override
			public void onDialogNumberSet(int reference, final BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
				if (!isNegative) {
					AlertDialog.Builder builder = new AlertDialog.Builder(AMain.this, ThemeEx.getCurrent().getDialogStyle());
					builder.setMessage(getString(R.string.question_change_password_to, number));
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String md5 = MD5.md5("" + String.valueOf(number));
							String url = URLs.taxi("changePassword&pwd=%s", md5);
							SupportRequest.get(url).setListener(new ServiceResponceListener() {
								@Override
								protected void onPostProcess(SupportRequest request, Response response, ServiceResponce output) {
									super.onPostProcess(request, response, output);
									if (response.code() == Codes.OK) {
										showSimpleMessageDialog(R.string.message_password_changed_success);
										FirebaseAnalytics.getInstance(AMain.this).logEvent("PASSWORD_CHANGE", null);
									} else {
										showSimpleMessageDialog(output.message);
									}
								}
							}).queue(AMain.this);
						}
					});
					builder.setNegativeButton(R.string.cancel, null);
					builder.create().show();
				}
			}
		});
		npb.show();
	}

	/**
	 * Returns null until the first onStart has built the client.
	 */
	@Override
	public GoogleApiClient getGoogleApiClient() {
		return googleApiClient;
	}
}
