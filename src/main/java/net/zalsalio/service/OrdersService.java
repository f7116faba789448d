/*
 * Keeps the driver's active orders in Controller in step with the server by polling on a daemon
 * thread. Each poll first fetches light stubs (id, version, prolong, raise), drops local orders
 * the server no longer lists, patches prolong and raise in place, and requests full orders only
 * for ids that are new or whose version changed. Results and connection state go out as local
 * broadcasts, and new orders are announced unless a call is active. The thread waits on its own
 * monitor between polls; a start intent with EXTRA_FORCE wakes it early, and onDestroy interrupts
 * it.
 */
package net.zalsalio.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedList;
import java.util.List;

import net.zalsalio.App;
import net.zalsalio.classes.Driver;
import net.zalsalio.classes.Order;
import net.zalsalio.classes.support.ENoDriver;
import net.zalsalio.controller.Controller;
import net.zalsalio.okhttpwrapper.SupportRequest;
import net.zalsalio.preferences.Preferences;
import net.zalsalio.responce.ServiceResponce;
import net.zalsalio.responce.listeners.ServiceResponceWorkerListener;
import net.zalsalio.simple.support.library.IntentBuilder;
import net.zalsalio.simple.support.library.SupportGson;
import net.zalsalio.simple.support.library.lists.Key;
import net.zalsalio.simple.support.library.lists.LookupList;
import net.zalsalio.simple.support.library.utils.Imploder;
import net.zalsalio.support.Announcer;
import net.zalsalio.utils.Codes;
import net.zalsalio.utils.URLs;

import okhttp3.Response;

public class OrdersService extends Service {

	public static final String INTENT_NO_CONNECTION = "INTENT_NO_CONNECTION";
	public static final String INTENT_CONNECTION_OK = "INTENT_CONNECTION_OK";
	public static final String INTENT_ORDERS_UPDATED = "INTENT_ORDERS_UPDATED";
	public static final String EXTRA_ERROR = "EXTRA_ERROR";
	public static final String EXTRA_FORCE = "EXTRA_FORCE";
	public static final String UPDATE_KEY = "order_update_interval_sec";
	/**
	 * Created with the service and started in onCreate; forceUpdate synchronizes on this same
	 * object, which is the monitor the thread waits on.
	 */
	private final OrderThread orderThread = new OrderThread();
	private LocationManager locationManager;
	private AudioManager audioManager;

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null when the system restarts the service; only the presence of
		// EXTRA_FORCE is checked, never its value.
		if (intent != null && intent.hasExtra(EXTRA_FORCE)) {
			forceUpdate();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		orderThread.start();
	}

	/**
	 * Wakes the thread's timed wait so the next poll runs at once; if the thread is not waiting at
	 * that moment, the notify has no effect and the full interval still applies.
	 */
	private void forceUpdate() {
		synchronized (orderThread) {
			orderThread.notifyAll();
		}
	}

	@Override
	public void onDestroy() {
		// The interrupt makes the pending wait throw InterruptedException, which ends the loop and
		// leads to stopSelf.
		orderThread.interrupt();
		super.onDestroy();
	}

	/**
	 * True while the audio mode is anything but normal, such as during a call, and the user has
	 * not allowed announcements in calls; it suppresses announcing in updateCurrentOrders.
	 */
	public boolean isCallActive() {
		return audioManager.getMode() != AudioManager.MODE_NORMAL && !Preferences.getInstance().prefAnnounceOrdersInCall;
	}

	/**
	 * Per-order summary parsed from the orderIds response under the short JSON keys r, v and p,
	 * while id uses its own name; an absent key leaves 0.
	 */
	private class OrderStub implements Key {

		@SerializedName("r")
		private int raise = 0;

		@SerializedName("v")
		private int version = 0;

		@SerializedName("p")
		private int prolong = 0;

		public Long id;

		public Integer getProlong() {
			return prolong;
		}

		public Integer getRaise() {
			return raise;
		}

		public Integer getVersion() {
			return version;
		}

		@Override
		public String toString() {
			return "" + id;
		}

		@Override
		public Long getId() {
			return id;
		}
	}

	private class OrderThread extends Thread {
		OrderThread() {
			setName(getClass().getSimpleName());
			setDaemon(true);
		}

		@Override
		public void run() {
			super.run();
			try {
				while (!isInterrupted()) {
					Driver driver;
					try {
						driver = Controller.getInstance().getDriver();
						// A driver who is not working, or no driver at all, ends polling and stops
						// the service.
						if (!driver.isWorking()) {
							break;
						}
					} catch (ENoDriver e) {
						break;
					}

					boolean haveLocationPermissions = ActivityCompat.checkSelfPermission(OrdersService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
					boolean areProvidersEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					boolean trusted = driver.isTrusted();
					// Without fine-location permission or with GPS off, an untrusted driver gets
					// the order list cleared through updateCurrentOrders(null), while a trusted
					// driver is polled as normal.
					if (!haveLocationPermissions || !areProvidersEnabled) {
						if (!trusted) {
							updateCurrentOrders(null);
						} else {
							fetchActiveOrderStubs();
						}
					} else {
						fetchActiveOrderStubs();
					}

					synchronized (this) {
						// Interval in seconds from remote config, e.g. 15 gives 15000 ms;
						// forceUpdate or an interrupt ends the wait sooner.
						wait(App.getRemoteConfig().getLong(UPDATE_KEY) * 1000);
					}
				}
			} catch (InterruptedException ignored) {
			}
			stopSelf();
		}

		private void fetchActiveOrderStubs() {
			String url = URLs.taxi("orderIds");
			SupportRequest.get(url)
					.setListener(new ServiceResponceWorkerListener() {
						@Override
						protected void onProcessResult(SupportRequest supportRequest, Response response, ServiceResponce result) throws Exception {
							super.onProcessResult(supportRequest, response, result);
							// Sent for any answered request, before the status code is checked, so
							// only a transport failure reports INTENT_NO_CONNECTION.
							LocalBroadcastManager.getInstance(OrdersService.this).sendBroadcast(new Intent(INTENT_CONNECTION_OK));
							switch (response.code()) {
								case Codes.OK:
									List<OrderStub> stubs = SupportGson.get().fromJson(result.payload, new TypeToken<List<OrderStub>>() {
									}.getType());
									processActiveOrderStubs(new LookupList<>(stubs));
									break;
								default:
									LocalBroadcastManager.getInstance(OrdersService.this).sendBroadcast(new IntentBuilder(INTENT_ORDERS_UPDATED)
											.putExtra(EXTRA_ERROR, result.error)
											.build());
									break;
							}
						}

						@Override
						protected void onError(SupportRequest supportRequest, Throwable error) {
							super.onError(supportRequest, error);
							LocalBroadcastManager.getInstance(OrdersService.this).sendBroadcast(new Intent(INTENT_NO_CONNECTION));
						}
					}).execute();
		}

		/**
		 * Example: local orders 1 (v2) and 2, stubs 1 (v2, prolong 1) and 3. Order 2 is removed, 3
		 * is queued for fetch, and order 1 keeps its version so only prolong is patched.
		 */
		private void processActiveOrderStubs(LookupList<OrderStub> stubs) {
			List<Long> idsForRequest = new LinkedList<>();
			List<Object> ids = new LinkedList<>();
			for (OrderStub stub : stubs) {
				ids.add(stub.getId());
			}
			// Both the announcer and Controller drop every id missing from the server list before
			// stubs are compared.
			Announcer.getInstance().keepOnly(ids);
			boolean changed = Controller.getInstance().removeOrdersNotIn(ids);
			LookupList<Order> activeOrders = Controller.getInstance().getOrders();
			for (OrderStub stub : stubs) {
				Order order = activeOrders.lookup(stub.id);
				if (order == null) {
					idsForRequest.add(stub.id);
				} else {
					// A differing version marks the local copy stale, so the whole order is
					// refetched instead of patched.
					if (!order.getVersion().equals(stub.getVersion())) {
						idsForRequest.add(stub.id);
					} else {
						if (!order.getProlonged().equals(stub.getProlong())) {
							order.setProlonged(stub.getProlong());
							changed = true;
						}
						if (!order.getRaise().equals(stub.getRaise())) {
							order.setRaise(stub.getRaise());
							changed = true;
						}
					}
				}
			}
			// With nothing to fetch, listeners are told only if a removal or patch happened;
			// otherwise the fetch path notifies through updateCurrentOrders.
			if (idsForRequest.isEmpty()) {
				if (changed) {
					notifyOrdersChanged();
				}
			} else {
				processAddRequest(idsForRequest);
			}
		}

		private void notifyOrdersChanged() {
			Controller.getInstance().notifyOrdersChanged();
			LocalBroadcastManager.getInstance(OrdersService.this).sendBroadcast(new IntentBuilder(INTENT_ORDERS_UPDATED)
					.build());
		}

		private void processAddRequest(@NonNull List<Long> idsForRequest) {
			// Ids are joined by commas into the query, e.g. [3, 7] becomes orders&ids=3,7.
			String url = URLs.taxi("orders&ids=" + Imploder.implode(idsForRequest, ","));
			SupportRequest.get(url)
					.setListener(new ServiceResponceWorkerListener() {
						@Override
						protected void onProcessResult(SupportRequest supportRequest, Response response, ServiceResponce result) throws Exception {
							super.onProcessResult(supportRequest, response, result);
							// OK stores the parsed orders, NO_CONTENT stores an empty list, and
							// the three auth or request errors clear orders with the error code;
							// any other code does nothing.
							switch (response.code()) {
								case Codes.OK:
									List<Order> orders = SupportGson.get().fromJson(result.payload, new TypeToken<List<Order>>() {
									}.getType());
									updateCurrentOrders(orders);
									break;
								case Codes.NO_CONTENT:
									updateCurrentOrders(new LinkedList<>());
									break;
								case Codes.UNAUTHORIZED:
								case Codes.BAD_REQUEST:
								case Codes.FORBIDDEN:
									processServiceError(result.error);
									break;
							}
						}

						@Override
						protected void onError(SupportRequest supportRequest, Throwable error) {
							super.onError(supportRequest, error);
							LocalBroadcastManager.getInstance(OrdersService.this).sendBroadcast(new Intent(INTENT_NO_CONNECTION));
						}
					}).execute();
		}

		/**
		 * Orders are set to null before the broadcast, so receivers reading Controller see them
		 * cleared along with EXTRA_ERROR.
		 */
		private void processServiceError(int error) {
			Controller.getInstance().setOrders(null);
			LocalBroadcastManager.getInstance(OrdersService.this).sendBroadcast(new IntentBuilder(INTENT_ORDERS_UPDATED)
					.putExtra(EXTRA_ERROR, error)
					.build());
		}

		/**
		 * Also reached with null from the location check; storing comes first, then announcing
		 * unless a call is active, then the change notice.
		 */
		private void updateCurrentOrders(List<Order> orders) {
			Controller.getInstance().setOrders(orders);
			if (!isCallActive()) {
				Announcer.getInstance().announceOrders(orders);
			}
			notifyOrdersChanged();
		}
	}
}
