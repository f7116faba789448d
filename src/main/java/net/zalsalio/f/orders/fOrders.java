/*
 * Shows the open orders for the signed-in driver as a grid, filtered by a preferred destination
 * sector and sorted, along with status labels for stars, premium count, destination-view time,
 * time until forced entrance, warning and ping. Local broadcasts for driver, order, location and
 * theme changes trigger refreshes, and a runner started in onResume ticks once a second to update
 * the countdowns and ping. Tapping an order either withdraws an earlier request or, after a
 * priority check, opens a minute picker; the chosen minutes return as a broadcast and are posted
 * to the server as an ETA. The server reply updates the order's selected flag and the list. The
 * driver comes from the hosting activity through IDriver, and onAfterInflate builds the adapter
 * from the manipulator and presenter that onCreate creates.
 */
package net.zalsalio.f.orders;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.torlevio.toplionkin.mtc14448.R;
import com.orm.SugarRecord;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.zalsalio.AMain;
import net.zalsalio.ThemeEx;
import net.zalsalio.classes.CarType;
import net.zalsalio.classes.ConfigEntry;
import net.zalsalio.classes.Consts;
import net.zalsalio.classes.Driver;
import net.zalsalio.classes.DriverState;
import net.zalsalio.classes.Order;
import net.zalsalio.classes.Sector;
import net.zalsalio.classes.support.ENoDriver;
import net.zalsalio.classes.support.IDriver;
import net.zalsalio.controller.Controller;
import net.zalsalio.dialogs.DMinutePicker;
import net.zalsalio.f.orders.support.Adapter;
import net.zalsalio.f.orders.support.Presenter;
import net.zalsalio.okhttpwrapper.SupportRequest;
import net.zalsalio.preferences.Preferences;
import net.zalsalio.responce.ServiceResponce;
import net.zalsalio.responce.listeners.ServiceResponceListener;
import net.zalsalio.service.ActiveOrderService;
import net.zalsalio.service.DriverService;
import net.zalsalio.simple.support.library.SupportFragment;
import net.zalsalio.simple.support.library.SupportSnackbar;
import net.zalsalio.simple.support.library.anotations.ClickHandler;
import net.zalsalio.simple.support.library.anotations.Font;
import net.zalsalio.simple.support.library.anotations.InflatableView;
import net.zalsalio.simple.support.library.anotations.Layout;
import net.zalsalio.simple.support.library.anotations.SingleActionLocalReceiver;
import net.zalsalio.simple.support.library.lists.CollectionManipulator;
import net.zalsalio.simple.support.library.lists.IFilter;
import net.zalsalio.simple.support.library.lists.LookupList;
import net.zalsalio.simple.support.library.recycler.view.support.RecycleViewHolder;
import net.zalsalio.simple.support.library.recycler.view.support.WrappedClickListener;
import net.zalsalio.simple.support.library.tasks.UiRunner;
import net.zalsalio.simple.support.library.utils.Dates;
import net.zalsalio.simple.support.library.utils.Imploder;
import net.zalsalio.simple.support.library.wrappers.WrapperAnimationListener;
import net.zalsalio.support.Announcer;
import net.zalsalio.tasks.Tasks;
import net.zalsalio.utils.Codes;
import net.zalsalio.utils.Player;
import net.zalsalio.utils.URLs;

import okhttp3.FormBody;
import okhttp3.Response;

/**
 * Layout and font are given by annotations that the SupportFragment base reads, and fields marked
 * InflatableView are bound to views of that layout.
 */
@Layout(R.layout.f_orders)
@Font("Roboto-Regular")
public class fOrders extends SupportFragment implements IDriver {

	/**
	 * The system-entrance entry holds hours and is converted to milliseconds, e.g. 4 h gives
	 * 14,400,000 ms.
	 * It is read once per instance, and the instance is retained, so a later change to the entry
	 * shows only in a new fragment.
	 */
	final long systemEntranceHoursMsec = SugarRecord.findById(ConfigEntry.class, ConfigEntry.CONFIG_SYSTEM_ENTRANCE_HOURS).asInteger() * 60 * 60 * 1000;

	@InflatableView(R.id.grid)
	private RecyclerView grid;
	/**
	 * Holds the sector filter and sort order set up in onCreate; every list handed to the adapter
	 * passes through getItems here first.
	 */
	private CollectionManipulator<Order> manipulator;
	private Adapter adapter;
	/**
	 * Created in onCreate with whatever driver was available then, possibly null, and updated
	 * through setDriver on each driver broadcast.
	 */
	private Presenter presenter;

	@InflatableView(R.id.lblFloatingTime)
	private TextView lblFloatingTime;
	@InflatableView(R.id.lblFilter)
	private TextView lblFilter;

	@InflatableView(R.id.lblTimeUntilForceEntrance)
	private TextView lblTimeUntilForceEntrance;

	@InflatableView(R.id.lblStars)
	private TextView lblStars;

	@InflatableView(R.id.lblDestinationsLeft)
	private TextView lblDestinationsLeft;

	@InflatableView(R.id.lblPremium)
	private TextView lblPremium;

	@Font("Roboto-Bold")
	@InflatableView(R.id.lblStatus)

	private TextView lblStatus;
	@InflatableView(R.id.lblWarning)
	public TextView lblWarning = null;

	@InflatableView(R.id.lblOrdersPresent)
	private TextView lblOrdersPresent;

	@InflatableView(R.id.lblPing)
	private TextView lblPing;

	/**
	 * In testing mode the label counts down to the end of testing whatever the driver's rights;
	 * otherwise it is shown only to drivers who can view destinations, with either the service-car
	 * text or the time left until the allowance ends. For example, an allowance ending 90 s from
	 * now passes 90,000 ms to makeHmsString.
	 */
	private void updateDestinationsLeft(@NonNull Driver driver) {
		if (Controller.getInstance().isTesting()) {
			long ms = Controller.getInstance().getTestingEnds().getTime() - System.currentTimeMillis();
			lblDestinationsLeft.setText(Dates.makeHmsString(ms));
			lblDestinationsLeft.setVisibility(View.VISIBLE);
		} else if (driver.canViewDestinations()) {
			if (driver.isService()) {
				lblDestinationsLeft.setText(R.string.service_car);
			} else if (driver.getAllowViewDestinationsUntil().getTime() > 0) {
				long ms = driver.getAllowViewDestinationsUntil().getTime() - System.currentTimeMillis();
				@SuppressWarnings("UnnecessaryLocalVariable")
				String minutesLeft = Dates.makeHmsString(ms);
				lblDestinationsLeft.setText(minutesLeft);
			}
			lblDestinationsLeft.setVisibility(View.VISIBLE);
		} else {
			lblDestinationsLeft.setVisibility(View.GONE);
		}
	}


	/**
	 * Rebuilds the driver labels on each driver broadcast. If the driver is not working, it clears
	 * the announcer and the controller's orders before the list is redrawn. If the driver may no
	 * longer choose a destination, it clears the preferred sector. When no driver is available,
	 * the whole update is skipped.
	 */
	@SingleActionLocalReceiver("INTENT_DRIVER_UPDATED")
	private void onDriverUpdate(Context context, Intent i, BroadcastReceiver r) {
		try {
			Driver driver = getDriver();
			lblStars.setVisibility(driver.getStars() > 0 ? View.VISIBLE : View.GONE);
			lblPremium.setVisibility(driver.getPremiumOrdersCount() > 0 ? View.VISIBLE : View.GONE);
			updateDestinationsLeft(driver);
			lblStars.setText(String.valueOf(driver.getStars()));
			lblPremium.setText(driver.isService() ? getString(R.string.service_car) : "+" + driver.getPremiumOrdersCount());
			// The filter label is hidden here only briefly; updateTimeToForceEntrance just below
			// sets it to GONE or VISIBLE from the stored preferred sector.
			lblFilter.setVisibility(View.INVISIBLE);


			updateTimeToForceEntrance(driver);

			if (!driver.isWorking()) {
				Announcer.getInstance().forgetAll();
				Controller.getInstance().setOrders(null);
			}

			if (driver.getWarning().isEmpty()) {
				lblWarning.setVisibility(View.GONE);
			} else {
				lblWarning.setVisibility(View.VISIBLE);
				lblWarning.setText(driver.getWarning());
			}
			// Redraws with error 0, so any status text comes only from the driver's own state.
			notifyOrdersUpdated(Controller.getInstance().getOrders(), 0);

			if (!driver.canAllowDestinationSelect()) {
				setPrefferedSector(null);
			}
			if (presenter != null) {
				presenter.setDriver(driver);
			}
		} catch (ENoDriver eNoDriver) {
			//ok
		}

	}

	/**
	 * The deadline counts from the later of the driver's last exit and last order request. For
	 * example, with a 4 h setting and a request made after the exit, the deadline is that request
	 * time plus 14,400,000 ms. The filter label is refreshed even when the driver is null or not
	 * working.
	 */
	private void updateTimeToForceEntrance(@Nullable Driver driver) {

		if ((driver != null) && driver.isWorking()) {
			Timestamp check = driver.getLastExit();
			Timestamp lastTimeRequestedOrder = driver.getLastTimeRequestedOrder();
			if (check.before(lastTimeRequestedOrder)) {
				check = lastTimeRequestedOrder;
			}
			long forceEntranceTime = check.getTime() + systemEntranceHoursMsec;
			long timeToFE = forceEntranceTime - System.currentTimeMillis();

			// Anything under 60,000 ms, including a deadline already passed (negative), shows the
			// less-than-a-minute text.
			if (timeToFE < 60000) {
				lblTimeUntilForceEntrance.setText(R.string.less_than_a_minute);
			} else {
				lblTimeUntilForceEntrance.setText(getString(R.string.till_force_entrance, Dates.makeHMString(timeToFE)));
			}

			// The label is green while more than 900,000 ms (15 min) remain and red from then on.
			// The one-second tick in onResume repaints it, overriding the plain colour set by
			// updateTheme.
			if (timeToFE > 15 * 60 * 1000)
				lblTimeUntilForceEntrance.setTextColor(getResources().getColor(ThemeEx.getCurrent().getGreenColor()));
			else
				lblTimeUntilForceEntrance.setTextColor(0xFFFF0000);

			lblTimeUntilForceEntrance.setVisibility(View.VISIBLE);
		} else {
			lblTimeUntilForceEntrance.setVisibility(View.GONE);
		}

		Long sector = Preferences.getInstance().getPrefferedSector();
		if (sector == null) {
			lblFilter.setVisibility(View.GONE);
		} else {
			lblFilter.setVisibility(View.VISIBLE);
			Sector byId = SugarRecord.findById(Sector.class, sector);
			// A stored sector id that is missing from the local table shows "~" instead of a name.
			if (byId == null) {
				lblFilter.setText("~");
			} else {
				lblFilter.setText(byId.getName());
			}
		}
	}

	/**
	 * Used by the request callbacks after they change an order's selected flag.
	 */
	private void notifyOrdersUpdatedFromController() {
		notifyOrdersUpdated(Controller.getInstance().getOrders(), 0);
	}

	/**
	 * When the list is empty, the status label lists every reason that applies, one per line,
	 * starting with the no-orders text. The count label uses the size of the unfiltered
	 * collection, and the adapter gets the filtered, sorted items in every case. An ENoDriver is
	 * reported and leaves the labels unchanged.
	 */
	private void notifyOrdersUpdated(@NonNull Collection<Order> orders, int error) {
		try {
			Driver driver = getDriver();
			if (orders.isEmpty() && driver != null) {
				lblStatus.setVisibility(View.VISIBLE);
				List<String> why = new LinkedList<>();

				why.add(getString(R.string.no_orders));

				if (driver.isBlocked()) {
					why.add(getString(R.string.you_are_blocked_reasoned, driver.getBlockReason()));
				}

				if (driver.getDriverState() == DriverState.ENTRANCE) {
					why.add(getString(R.string.no_exit));
				} else {
					if (!driver.isWorking()) {
						why.add(getString(R.string.you_are_busy));
					}
				}

				if (driver.getSelectedSectors().isEmpty()) {
					why.add(getString(R.string.no_sectors_selected));
				}

				// ERROR_NO_EXIT adds the no-exit line, which can then appear twice when the driver
				// is also in ENTRANCE state. Any other code is shown only when no other reason was
				// found: a working driver with sectors selected and error 7 gets the no-orders
				// line followed by the line for error 7.
				if (error != Consts.ERROR_SUCCESS) {
					switch (error) {
						// ERROR_NO_EXIT from the server adds the same "no exit" reason.
						case Consts.ERROR_NO_EXIT:
							why.add(getString(R.string.no_exit));
							break;

						default:
							if (why.size() == 1) {
								why.add(getString(R.string.error_with_int, error));
							}
					}

				}

				// The GPS line is appended after the error handling, so it does not count toward
				// the size check above.
				if (!isGpsEnabled()) {
					why.add(getString(R.string.gps_not_enabled));
				}

				lblStatus.setText(Imploder.implode(why, "\n"));
			} else {
				lblStatus.setVisibility(View.GONE);
			}
			lblOrdersPresent.setText(getString(R.string.orders_present, orders.size()));
			adapter.setItems(manipulator.getItems(orders));
		} catch (ENoDriver eNoDriver) {
			FirebaseCrash.report(eNoDriver);
		}
	}

	/**
	 * True only when the GPS provider is on and fine location permission is granted; either one
	 * missing gives false.
	 */
	private boolean isGpsEnabled() {
		boolean granted = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)  && granted;
	}

	@SingleActionLocalReceiver("INTENT_ORDERS_UPDATED")
	private void onOrdersUpdatedIntent(Context context, Intent intent, BroadcastReceiver receiver) {
		// A broadcast without EXTRA_ERROR is treated the same as one carrying 0.
		int error = 0;
		if (intent.hasExtra("EXTRA_ERROR")) {
			error = intent.getIntExtra("EXTRA_ERROR", 0);
		}
		notifyOrdersUpdated(Controller.getInstance().getOrders().list(), error);
	}

	/**
	 * Rebinds the rows already in the adapter without running the filter or sort again.
	 */
	@SingleActionLocalReceiver("INTENT_LOCATION_CHANGED")
	private void onLocationChanged(Context context, Intent intent, BroadcastReceiver receiver) {
		adapter.notifyDataSetChanged();
	}

	@SingleActionLocalReceiver("INTENT_THEME_CHANGE")
	private void onThemeChangeIntent(Context context, Intent intent, BroadcastReceiver receiver) {
		updateTheme();
	}

	/**
	 * Builds the grid with a column count taken from an integer resource, so it can vary with
	 * configuration. The adapter starts from the controller's orders passed through the
	 * manipulator, with the presenter made in onCreate.
	 */
	@Override
	public void onAfterInflate(Bundle savedInstanceState) {
		super.onAfterInflate(savedInstanceState);
		lblWarning.setVisibility(View.GONE);
		lblWarning.setSelected(true);
		lblWarning.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Controller.getInstance().suppressWarning = true;
				lblWarning.setVisibility(View.GONE);
			}
		});

		grid.setLayoutManager(new GridLayoutManager(getActivity(), getContext().getResources().getInteger(R.integer.f_orders_columns), GridLayoutManager.VERTICAL, false));
		grid.setHasFixedSize(false);
		adapter = new Adapter(getActivity(), manipulator.getItems(Controller.getInstance().getOrders()), presenter);
		grid.setItemViewCacheSize(16);
		grid.setRecyclerListener(new RecyclerView.RecyclerListener() {
			@Override
			public void onViewRecycled(RecyclerView.ViewHolder holder) {
				// Each holder is released through the adapter when the RecyclerView recycles it;
				// the cast expects the adapter to create RecycleViewHolder instances.
				adapter.releaseViewHolder((RecycleViewHolder) holder);
			}
		});
		grid.setAdapter(adapter);
		// Fills the countdown and filter labels at once instead of waiting for the first tick
		// after onResume.
		try {
			updateTimeToForceEntrance(getDriver());
		} catch (ENoDriver eNoDriver) {
			FirebaseCrash.report(eNoDriver);
		}

		updateTheme();
	}

	/**
	 * Sends a driver who is not working to the activity's status handler, and a working driver
	 * with no sectors to sector selection; in any other case the tap does nothing. The activity
	 * must be an AMain. Without a driver it shows a toast and logs an analytics event.
	 */
	@ClickHandler(R.id.lblStatus)
	private void clickStatus(View v) {
		try {
			Driver driver = getDriver();
			if (!driver.isWorking()) {
				((AMain) getActivity()).clickStatus(v);
			} else if (getDriver().getSelectedSectors().isEmpty()) {
				((AMain) getActivity()).clickSelectedSectors(v);
			}
		} catch (ENoDriver driver) {
			Toast.makeText(getActivity(), R.string.f_orders_not_logged, Toast.LENGTH_SHORT).show();
			FirebaseAnalytics.getInstance(getActivity()).logEvent("DRIVER_STATUS_CLICK_NOT_LOGGED", null);
		}
	}


	/**
	 * A tap on an order this driver already requested withdraws the request. Otherwise the tap is
	 * refused while a priority order is listed, and if allowed it goes on to the minute picker.
	 */
	private void onOrderRequested(@NonNull final Order order) {
		if (order.isSelected()) {
			cancelOrderRequest(order);
		} else if (!canRequestOrder(order)) {
			new AlertDialog.Builder(getActivity(), ThemeEx.getCurrent().getDialogStyle())
					.setMessage(R.string.priority_order_exists)
					.setPositiveButton(R.string.ok, null)
					.show();

			Player.getInstance().playAsset("ticketOrderPresent.mp3");
		} else {
			// A special car-type order plays an extra sound before the picker opens.
			if (order.getCarTypeRequired() != CarType.NORMAL) {
				Player.getInstance().playAsset("msgSpecialCarTypeRequired.mp3");
			}

			if (Preferences.getInstance().prefVoiceOverOnClick) {
				Announcer.getInstance().announceOrder(order);
			}
			// The result does not come back here; onOrderMinutesSelected picks it up from a local
			// broadcast.
			requestMinutesForOrder(order);
		}
	}

	/**
	 * Posts the order id with selected=1 and the chosen minutes as eta. The fade of the floating
	 * minutes label starts as soon as the request is queued, before any reply arrives.
	 */
	@SingleActionLocalReceiver("INTENT_ON_MINUTES_SELECTED")
	private void onOrderMinutesSelected(Context context, Intent i, BroadcastReceiver r) {
		final Order order = (Order) i.getSerializableExtra("EXTRA_ORDER");
		// Minutes default to 0 when the extra is absent.
		final int minutes = i.getIntExtra("EXTRA_MINUTES", 0);
		String orderAcceptUrl = URLs.taxi("requestOrder");
		FormBody body = new FormBody.Builder()
				.add("id", String.valueOf(order.getId()))
				.add("selected", "1")
				.add("eta", String.valueOf(minutes))
				.build();
		SupportRequest.post(orderAcceptUrl, body).setListener(new ServiceResponceListener() {
			@Override
			protected void onPostProcess(SupportRequest request, final Response response, ServiceResponce result) {
				super.onPostProcess(request, response, result);
				// On 200 the order is marked selected and the list is redrawn. On 403 the server's
				// error code chooses the reaction. Any other status shows the server message and
				// forces a DriverService refresh.
				switch (response.code()) {
					case Codes.OK:
						order.setSelected(true);
						notifyOrdersUpdatedFromController();
						Player.getInstance().playAsset("accepted.mp3");
						break;
					case Codes.FORBIDDEN:
						switch (result.error) {
							// The order went to someone else, so it is dropped from the
							// list shown.
							case Consts.ERROR_ALREADY_TAKEN:
								new AlertDialog.Builder(getActivity(), ThemeEx.getCurrent().getDialogStyle())
										.setMessage(R.string.order_already_given)
										.setPositiveButton(R.string.ok, null)
										.show();

								// The taken order is removed by id from the controller's shared
								// list, then the adapter is rebuilt from the filtered, sorted
								// remainder.
								LookupList<Order> orders = Controller.getInstance().getOrders();
								orders.removeByKey(order.getId());
								adapter.setItems(manipulator.getItems(orders));
								adapter.notifyDataSetChanged();
								break;
							case Consts.ERROR_MED_CHECK:
								new AlertDialog.Builder(getActivity(), ThemeEx.getCurrent().getDialogStyle())
										.setMessage(R.string.med_check_required)
										.setPositiveButton(R.string.ok, null)
										.show();
								Player.getInstance().playAsset("noMedCheck.mp3");
								break;
							case Consts.ERROR_ALREADY_HAS_ORDER:
								Player.getInstance().playAsset("alreadyHasOrder.mp3");
								// The driver already holds an order, so the active-order service
								// is forced to run.
								ActiveOrderService.force(getActivity());
								break;
							default:
								new AlertDialog.Builder(getActivity(), ThemeEx.getCurrent().getDialogStyle())
										.setMessage(result.message)
										.setPositiveButton(R.string.ok, null)
										.show();
								DriverService.force(getActivity());
								break;
						}
						break;
					default:
						new AlertDialog.Builder(getActivity(), ThemeEx.getCurrent().getDialogStyle())
								.setMessage(result.message)
								.setPositiveButton(R.string.ok, null)
								.show();
						DriverService.force(getActivity());
				}
			}
		}).queue(this);

		//Floating animation
		Animation anim = new AlphaAnimation(1, 0);
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setDuration(1000);
		anim.setAnimationListener(new WrapperAnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				lblFloatingTime.setVisibility(View.VISIBLE);
				lblFloatingTime.setText(getString(R.string.number_minutes, minutes));
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				lblFloatingTime.setVisibility(View.GONE);
			}
		});
		lblFloatingTime.startAnimation(anim);

	}

	/**
	 * The picker gets the order under EXTRA_ORDER, the same key onOrderMinutesSelected reads back
	 * from the broadcast.
	 */
	private void requestMinutesForOrder(@NonNull final Order order) {
		DMinutePicker dlg = new DMinutePicker();
		Bundle args = new Bundle();
		args.putSerializable("EXTRA_ORDER", order);
		dlg.setArguments(args);
		dlg.show(getChildFragmentManager(), dlg.getClass().getSimpleName());
	}

	/**
	 * Sends selected=0 without an eta. A 200 clears the selected flag and redraws. A 403 shows a
	 * snackbar, and any other status shows nothing.
	 */
	private void cancelOrderRequest(final Order order) {
		String orderAcceptUrl = URLs.taxi("requestOrder");
		FormBody body = new FormBody.Builder()
				.add("id", String.valueOf(order.getId()))
				.add("selected", "0")
				.build();
		SupportRequest.post(orderAcceptUrl, body).setListener(new ServiceResponceListener() {
			@Override
			protected void onPostProcess(SupportRequest request, Response response, ServiceResponce output) {
				super.onPostProcess(request, response, output);
				if (response.code() == Codes.OK) {
					Player.getInstance().playAsset("accepted.mp3");
					order.setSelected(false);
					notifyOrdersUpdatedFromController();
				} else {
					switch (response.code()) {
						case Codes.FORBIDDEN:
							// ERROR_STATE_CHANGE_LOCKED means the selection cannot be undone right now.
							// Other 403s show the server message.
							if (output.error == Consts.ERROR_STATE_CHANGE_LOCKED) {
								SupportSnackbar.make(getRoot(), getString(R.string.cannot_unselect_order_now), -1, -1)
										.getSnackbar().show();
								break;
							}
							SupportSnackbar.make(getRoot(), output.message, -1, -1)
									.getSnackbar().show();
							break;
						default:
							break;
					}
				}
			}
		}).queue(this);
	}

	/**
	 * Applies the current theme: the drawable level goes to the root background and to the first
	 * (left) compound drawable of the stars, premium and destinations labels, and the plain text
	 * colour goes to the labels.
	 */
	public void updateTheme() {
		int drawableLevel = getResources().getInteger(ThemeEx.getCurrent().getDrawableLevelResId());
		getRoot().getBackground().setLevel(drawableLevel);
		lblStars.setTextColor(getResources().getColor(ThemeEx.getCurrent().getPlainTextColor()));
		lblPremium.setTextColor(getResources().getColor(ThemeEx.getCurrent().getPlainTextColor()));
		lblFilter.setTextColor(getResources().getColor(ThemeEx.getCurrent().getPlainTextColor()));
		lblTimeUntilForceEntrance.setTextColor(getResources().getColor(ThemeEx.getCurrent().getPlainTextColor()));
		lblDestinationsLeft.setTextColor(getResources().getColor(ThemeEx.getCurrent().getPlainTextColor()));
		lblFloatingTime.setTextColor(getResources().getColor(ThemeEx.getCurrent().getPlainTextColor()));
		lblStatus.setTextColor(getResources().getColor(ThemeEx.getCurrent().getPlainTextColor()));
		lblOrdersPresent.setTextColor(getResources().getColor(ThemeEx.getCurrent().getPlainTextColor()));

		lblStars.getCompoundDrawables()[0].setLevel(drawableLevel);
		lblPremium.getCompoundDrawables()[0].setLevel(drawableLevel);
		lblDestinationsLeft.getCompoundDrawables()[0].setLevel(drawableLevel);
		lblPing.setTextColor(getResources().getColor(ThemeEx.getCurrent().getPlainTextColor()));
		lblWarning.setBackgroundResource(ThemeEx.getCurrent().getBackgoundResId());
		// The adapter is null until onAfterInflate creates it.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The instance is retained, so the manipulator and presenter built here survive configuration
	 * changes and are reused by each new view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setRetainInstance(true);
		manipulator = new CollectionManipulator<>();
		// An order passes when no preferred sector is stored or when its destination sector equals
		// the stored id; the preference is read again on every filter pass.
		manipulator.addFilter(new IFilter<Order>() {
			@Override
			public boolean onFilter(Order element) {
				Long sector = Preferences.getInstance().getPrefferedSector();
				return sector == null || sector.equals(element.getDestinationSector());
			}
		});

		// For service drivers, higher prices come first: with prices 300 and 500 the compare gives
		// -1, negated to 1, so the 500 order sorts ahead. Equal prices, other drivers, and the
		// no-driver case fall back to Order's own ordering.
		manipulator.setComparator(new Comparator<Order>() {
			@Override
			public int compare(Order lhs, Order rhs) {
				try {

					Driver d = getDriver();
					if (d != null && d.isService()) {
						int r = Integer.valueOf(lhs.getPrice()).compareTo(Integer.valueOf(rhs.getPrice()));
						if (r != 0) {
							return r * -1;
						}
					}
				} catch (ENoDriver eNoDriver) {
					//ok
				}
				return lhs.compareTo(rhs);
			}
		});


		// The driver may be null here; the presenter then receives null until the first driver
		// broadcast.
		Driver driver = null;
		try {
			driver = getDriver();
		} catch (ENoDriver eNoDriver) {
			FirebaseCrash.report(eNoDriver);
		}

		presenter = new Presenter(getActivity(), driver, new WrappedClickListener<Order>() {
			@Override
			public boolean onItemClicked(@NonNull View v, @Nullable Order item, int position) {
				// A null item is reported and the click is declined by returning false.
				if (item == null) {
					FirebaseCrash.report(new AssertionError("Presenter on click clicked on null order"));
					return false;
				}
				onOrderRequested(item);
				return true;
			}
		});
	}

	/**
	 * Each resume starts a runner that wakes once a second while alive() holds and publishes a
	 * tick. Each tick refreshes the countdowns; it cancels the runner when there is no driver, and
	 * updates the ping label in either case.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Tasks.execute(new UiRunner(fOrders.this) {
			@Override
			protected void doInBackground() throws Exception {
				while (alive()) {
					schedulePublishProgress();
					await(1000);
				}
			}

			@Override
			public void onPublishProgress() {
				super.onPublishProgress();
				try {
					Driver d = getDriver();
					updateTimeToForceEntrance(d);
					updateDestinationsLeft(d);
				} catch (ENoDriver eNoDriver) {
					cancel();
				}
				lblPing.setText(fOrders.this.getContext().getString(R.string.ping, SupportRequest.avgPing()));
			}
		});
		presenter.resetTextSize();
		updateTheme();
	}

	/**
	 * Service drivers, priority orders and orders already selected can always be requested.
	 * Otherwise the request is allowed only when no priority order is among the adapter's current,
	 * already filtered items. For example, with three orders shown and one of them priority, a tap
	 * on a normal one returns false. Without a driver the result is false.
	 */
	public boolean canRequestOrder(@NonNull Order order) {
		try {
			Driver dr = getDriver();
			if (dr.isService() || order.isPriority() || order.isSelected()) {
				return true;
			}
		} catch (ENoDriver eNoDriver) {
			FirebaseCrash.report(eNoDriver);
			return false;
		}

		LookupList<Order> orders = new LookupList<>(adapter.getItems());
		LookupList<Order> selected = orders.filter(new IFilter<Order>() {
			@Override
			public boolean onFilter(Order element) {
				return element.isPriority();
			}
		});
		return selected.isEmpty();
	}

	/**
	 * The destination item is shown only to drivers allowed to choose a destination, and is hidden
	 * when there is no driver.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		try {
			Driver driver = getDriver();
			menu.findItem(R.id.itmDestination).setVisible(driver.canAllowDestinationSelect());
		} catch (ENoDriver driver) {
			menu.findItem(R.id.itmDestination).setVisible(false);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.orders, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * While the lock time stored in preferences lies ahead, only a toast with the remaining
	 * seconds appears; 42,500 ms left becomes 42 by integer division. Otherwise a single-choice
	 * dialog of sectors opens. The index chosen among the controller's sector names picks from the
	 * locally loaded list sorted by sort, then name, so both must hold sectors in the same order.
	 */
	private void pickPrefferedSector() {
		Long prefferedSectorUnavailableUntil = Preferences.getInstance().getPrefferedSectorUnavailableUntil();

		if ((prefferedSectorUnavailableUntil != null) && (new Date(prefferedSectorUnavailableUntil)).after(new Date())) {

			int lockTime = (int) (((new Date(prefferedSectorUnavailableUntil)).getTime() - System.currentTimeMillis()) / 1000);
			Toast.makeText(getActivity(), getString(R.string.to_change_preffrered_sector_wait_x_seconds, lockTime), Toast.LENGTH_SHORT).show();

		} else {
			final LookupList<Sector> sectors = new LookupList<Sector>(SugarRecord.listAll(Sector.class, "`sort`, name"));

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeEx.getCurrent().getDialogStyle());

			Long prefSector = Preferences.getInstance().getPrefferedSector();

			if (prefSector != null) {
				Sector s = SugarRecord.findById(Sector.class, prefSector);
				if (s != null) {
					// The variable now holds a list index rather than an id; indexOf gives -1 when
					// the sector is not found, which leaves nothing preselected.
					prefSector = (long) sectors.list().indexOf(s);
				} else {
					prefSector = null;
				}
			}


			// A one-element array lets the anonymous listener record the choice. Pressing OK
			// without picking anything passes null and clears the filter.
			final Sector[] newPrefferedSector = {null};

			builder.setSingleChoiceItems(Controller.getInstance().getSectors().names(), (int) (prefSector == null ? -1L : prefSector), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					newPrefferedSector[0] = sectors.get(which);
				}
			});
			builder.setTitle(R.string.pick_sector);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setPrefferedSector(newPrefferedSector[0]);
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.setNeutralButton(R.string.clear, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setPrefferedSector(null);
				}
			});

			AlertDialog dlg = builder.create();
			dlg.show();
		}
	}

	/**
	 * Logs the change, with the target id only when a sector is given. It stores the id together
	 * with a time one minute ahead, saves the preferences, refilters the list and refreshes the
	 * options menu. Clearing the sector goes through the same path.
	 */
	private void setPrefferedSector(Sector s) {

		Bundle b = new Bundle();
		if (s != null) {
			b.putLong("target", s.getId());
		}
		FirebaseAnalytics.getInstance(getContext()).logEvent("DRIVER_SET_PREFFERED_SECTOR", b);

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, 1);

		Preferences.getInstance().setPrefferedSector(s == null ? null : s.getId(), calendar.getTimeInMillis());
		Preferences.getInstance().save(getActivity());
		adapter.setItems(manipulator.getItems(Controller.getInstance().getOrders()));
		adapter.notifyDataSetChanged();
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the destination item is handled here; everything else goes to the base class.
		switch (item.getItemId()) {
			case R.id.itmDestination:
				pickPrefferedSector();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Delegates to the hosting activity, which must implement IDriver. A detached fragment reports
	 * the problem and throws ENoDriver, which callers catch.
	 */
	@Override
	@NonNull
	@SuppressWarnings("ConstantConditions")
	public Driver getDriver() throws ENoDriver {
		if (getActivity() == null) {
			FirebaseCrash.report(new AssertionError("No activity"));
			throw new ENoDriver();
		}
		return ((IDriver) getActivity()).getDriver();
	}
}
