/*
 * Polls the server for the driver's current order on a daemon thread started in onCreate, for as
 * long as Controller has a driver, waiting between requests for a remote-config interval. An OK
 * payload is parsed into an Order and compared with Controller's stored order to decide between
 * new, updated and cancelled; not found clears it, unauthorized broadcasts a forced logout and
 * forbidden asks DriverService to refresh. Results go out as local INTENT_ACTIVE_ORDER_UPDATE
 * broadcasts, and force wakes the waiting loop through waitLock.
 */
package net.zalsalio.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

import junit.framework.Assert;

import net.zalsalio.App;
import net.zalsalio.classes.Order;
import net.zalsalio.classes.support.ENoDriver;
import net.zalsalio.controller.Controller;
import net.zalsalio.okhttpwrapper.SupportRequest;
import net.zalsalio.responce.ServiceResponce;
import net.zalsalio.responce.listeners.ServiceResponceWorkerListener;
import net.zalsalio.simple.support.library.IntentBuilder;
import net.zalsalio.simple.support.library.SupportGson;
import net.zalsalio.utils.Codes;
import net.zalsalio.utils.URLs;

import okhttp3.Response;

/**
 * Сервис получения текущего заказа, если таковой имеется.
 * Если в ответе 404 - текущего заказа нет
 */

public class ActiveOrderService extends Service {

    public static final String UPDATE_KEY = "active_order_update_interval_sec";

    /**
     * Only the key's presence matters: onStartCommand checks hasExtra, not the value.
     */
    public static final String EXTRA_FORCE = "EXTRA_FORCE";
    public static final String EXTRA_CANCELLED = "EXTRA_CANCELLED";
    public static final String EXTRA_NEW = "EXTRA_NEW";
    public static final String EXTRA_UPDATE = "EXTRA_UPDATE";
    public static final String EXTRA_REMOVED = "EXTRA_REMOVED";
    public static final String EXTRA_OLD_ORDER = "EXTRA_OLD_ORDER";
    public static final String EXTRA_INTERVAL = "EXTRA_INTERVAL";

    public static final String INTENT_ACTIVE_ORDER_UPDATE = "INTENT_ACTIVE_ORDER_UPDATE";

    private ActiveOrderThread thread;
    /**
     * Monitor the polling thread waits on between requests; onStartCommand notifies it to cut the
     * wait short.
     */
    private final Object waitLock = new Object();

    /**
     * Starts the service if needed; if the loop is already waiting, onStartCommand wakes it to
     * poll at once. A notify that comes while no wait is pending has no effect, and a freshly
     * created thread polls first anyway.
     */
    public static void force(Context context) {
        Intent intent = new Intent(context, ActiveOrderService.class);
        intent.putExtra(EXTRA_FORCE, true);
        context.startService(intent);

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_FORCE)) {
            synchronized (waitLock) {
                waitLock.notifyAll();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new ActiveOrderThread();
    }

    @Override
    public void onDestroy() {
        thread.interrupt();
        super.onDestroy();
    }

    private class ActiveOrderThread extends Thread {

        private final String url = URLs.taxi("order");

        ActiveOrderThread() {
            setName(getClass().getSimpleName());
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            super.run();
            try {
                // The loop ends on an interrupt from onDestroy or when Controller has no driver;
                // either way stopSelf follows.
                while (!isInterrupted()) {
                    try {
                        Controller.getInstance().getDriver();
                    } catch (ENoDriver eNoDriver) {
                        break;
                    }
                    SupportRequest.get(url).setListener(new ServiceResponceWorkerListener() {
                        @Override
                        protected void onProcessResult(SupportRequest request, Response response, ServiceResponce result) throws Exception {
                            super.onProcessResult(request, response, result);
                            // Sent for every processed response, whatever the status, since the
                            // server answered.
                            LocalBroadcastManager.getInstance(ActiveOrderService.this).sendBroadcast(new Intent("INTENT_CONNECTION_OK"));
                            Order order = null;
                            // Statuses not listed here change nothing beyond the connection
                            // broadcast.
                            switch (response.code()) {
                                case Codes.OK:
                                    // A null or JSON-null payload gives a null Order, which
                                    // processNewOrder handles as no order.
                                    order = SupportGson.get().fromJson(result.payload, Order.class);
                                    processNewOrder(order);
                                    break;
                                case Codes.UNAUTHORIZED:
                                    //некорректный токен
                                    LocalBroadcastManager.getInstance(ActiveOrderService.this).sendBroadcast(new Intent(DriverService.INTENT_FORCE_LOGOUT));
                                    break;
                                // Forbidden asks DriverService to poll the driver at once instead
                                // of changing the order.
                                case Codes.FORBIDDEN:
                                    startService(new IntentBuilder(ActiveOrderService.this, DriverService.class)
                                            .putExtra(DriverService.EXTRA_FORCE, true)
                                            .build());
                                    break;
                                case Codes.NOT_FOUND:
                                    processNoOrder();
                                    break;
                            }
                        }

                        @Override
                        protected void onError(SupportRequest request, Throwable error) {
                            super.onError(request, error);
                            // Only IOException failures are reported as a lost connection; other
                            // errors send nothing.
                            if (error instanceof IOException) {
                                LocalBroadcastManager.getInstance(ActiveOrderService.this).sendBroadcast(new Intent("INTENT_NO_CONNECTION"));
                            }
                        }
                    }).execute();


                    synchronized (waitLock) {
                        // The interval is in seconds: a value of 30 waits up to 30000 ms. A value
                        // of 0 makes wait block until force notifies waitLock.
                        long update = App.getRemoteConfig().getLong(UPDATE_KEY);
                        waitLock.wait(1000L * update);

                    }
                }
            } catch (InterruptedException e) {
            }
            // Runs on both exits, so the service stops itself once polling ends.
            stopSelf();
        }

        private void processNoOrder() {
            Controller.getInstance().setCurrentOrder(null);
            // Clears the controller's order before broadcasting, so receivers reading Controller
            // see no order.
            LocalBroadcastManager.getInstance(ActiveOrderService.this).sendBroadcast(new IntentBuilder(INTENT_ACTIVE_ORDER_UPDATE).putExtra(EXTRA_REMOVED, true).build());

        }

        private void processNewOrder(Order newOrder) {

            if (newOrder == null) {
                processNoOrder();
                return;
            }
            Assert.assertNotNull(newOrder);
            Order oldOrder = Controller.getInstance().getCurrentOrder();
            // EXTRA_OLD_ORDER is always attached and may be null when no order was stored.
            IntentBuilder builder = new IntentBuilder(INTENT_ACTIVE_ORDER_UPDATE).putExtra(EXTRA_OLD_ORDER, oldOrder);
            // Orders are matched by id: the same id is an update of the stored order, while any
            // other id or no stored order counts as a new one.
            if (oldOrder != null && oldOrder.getId().equals(newOrder.getId())) {
                // Cancelled is reported only on the transition to rejected; a later poll of the
                // still rejected order is sent as EXTRA_UPDATE.
                if (newOrder.isRejected() && !oldOrder.isRejected()) {
                    builder.putExtra(EXTRA_CANCELLED, newOrder);
                } else {
                    builder.putExtra(EXTRA_UPDATE, newOrder);
                }
            } else {
                builder.putExtra(EXTRA_NEW, newOrder);
                // A new order also triggers an immediate driver refresh.
                DriverService.force(ActiveOrderService.this);
            }
            // Stored only after the comparison above, which needs the previous order.
            Controller.getInstance().setCurrentOrder(newOrder);
            LocalBroadcastManager.getInstance(ActiveOrderService.this).sendBroadcast(builder.build());

        }
    }
}
