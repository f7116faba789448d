/*
 * Polls the server for new order requests on a daemon thread while a driver is present, and
 * broadcasts any returned order ids locally under INTENT_NEW_ORDER_REQUEST with EXTRA_ORDERS. The
 * thread starts itself in its constructor, so creating it in onCreate begins polling. Between
 * requests it waits on its own monitor for the remote-config interval. onDestroy interrupts that
 * wait, and the loop also ends when no driver exists; either way the service then stops itself.
 */
package net.zalsalio.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.List;

import net.zalsalio.App;
import net.zalsalio.classes.support.ENoDriver;
import net.zalsalio.controller.Controller;
import net.zalsalio.okhttpwrapper.SupportRequest;
import net.zalsalio.responce.ServiceResponce;
import net.zalsalio.responce.listeners.ServiceResponceWorkerListener;
import net.zalsalio.simple.support.library.IntentBuilder;
import net.zalsalio.simple.support.library.SupportGson;
import net.zalsalio.utils.URLs;

import okhttp3.Response;

public class OrderRequestService extends Service {
	public static final String UPDATE_KEY = "order_request_service_order_update_interval_sec";
	public static final String INTENT_NEW_ORDER_REQUEST = "net.zalsalio.service.OrderRequestService.NEW_ORDER_REQUEST";
	public static final String EXTRA_ORDERS = "EXTRA_ORDERS";
	private static final int waitInterval = 30;

	private RequestThread thread;

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Constructing RequestThread also starts it, so no separate start call is needed here.
		thread = new RequestThread();
	}

	@Override
	public void onDestroy() {
		thread.interrupt();
		thread = null;
		super.onDestroy();
	}

	private class RequestThread extends Thread {

		RequestThread() {
			// Daemon so the polling thread never keeps the process alive on its own.
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			super.run();
			String url = URLs.taxi("getOrderRequests");
			try {
				while (!isInterrupted()) {
					try {
						// Only the ENoDriver exception matters here; the returned driver is not
						// used, and its absence ends polling.
						Controller.getInstance().getDriver();
					} catch (ENoDriver critical) {
						break;
					}
					SupportRequest.get(url)
							.setListener(new ServiceResponceWorkerListener() {
								@Override
								protected void onProcessResult(SupportRequest supportRequest, Response response, ServiceResponce result) throws Exception {
									super.onProcessResult(supportRequest, response, result);
									if (result.payload != null) {
										List<Long> orders = SupportGson.get().fromJson(result.payload, new TypeToken<List<Long>>() {
										}.getType());
										// A null or empty list sends nothing, so receivers only
										// hear about at least one id. The cast selects the
										// Serializable putExtra overload and needs the parsed list
										// to be serializable.
										if (orders != null && !orders.isEmpty()) {
											LocalBroadcastManager.getInstance(OrderRequestService.this).sendBroadcast(new IntentBuilder(INTENT_NEW_ORDER_REQUEST)
													.putExtra(EXTRA_ORDERS, (Serializable) orders)
													.build());
										}
									}
								}
							}).execute();
					synchronized (this) {
						// The config value is in seconds, e.g. 30 gives 30000 ms; a value of 0
						// makes wait block until an interrupt or notify.
						wait(App.getRemoteConfig().getLong(UPDATE_KEY) * 1000);
					}
				}
			} catch (InterruptedException ignored) {
			}
			stopSelf();
		}
	}
}
