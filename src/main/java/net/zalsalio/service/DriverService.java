/*
 * Polls the server for the driver record on a daemon thread started in onCreate, waiting a
 * remote-config interval in seconds between requests. An OK response with a parsable, non-null
 * driver is broadcast as INTENT_DRIVER_UPDATE carrying EXTRA_DRIVER; every other outcome that
 * reaches the listener broadcasts INTENT_FORCE_LOGOUT. force, and ActiveOrderService in its
 * forbidden and new-order cases, start this service with EXTRA_FORCE, which notifies the thread to
 * poll at once. Unlike the other pollers, a missing driver does not end the loop.
 */
package net.zalsalio.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonParseException;

import net.zalsalio.App;
import net.zalsalio.classes.Driver;
import net.zalsalio.classes.support.ENoDriver;
import net.zalsalio.controller.Controller;
import net.zalsalio.okhttpwrapper.SupportRequest;
import net.zalsalio.okhttpwrapper.WorkerThreadListener;
import net.zalsalio.responce.ServiceResponce;
import net.zalsalio.responce.processors.ServiceResponceProcessor;
import net.zalsalio.simple.support.library.SupportGson;
import net.zalsalio.tasks.Tasks;
import net.zalsalio.utils.Codes;
import net.zalsalio.utils.URLs;

import okhttp3.Response;

/**
 * Сервис получения водителя
 */

public class DriverService extends Service {

    /**
     * Only presence is checked in onStartCommand; ActiveOrderService builds this extra with true.
     */
    public static final String EXTRA_FORCE = "EXTRA_FORCE";
    public static final String INTENT_FORCE_LOGOUT = "INTENT_FORCE_LOGOUT";
    public static final String EXTRA_INTERVAL = "EXTRA_INTERVAL";
    public static final String EXTRA_DRIVER = "EXTRA_DRIVER";
    public static final String INTENT_DRIVER_UPDATE = "INTENT_DRIVER_UPDATE";

    public static final String UPDATE_KEY = "driver_update_interval_sec";

    private DriverThread thread;

    public static void force(Context context) {
        Intent intent = new Intent(context, DriverService.class);
        intent.putExtra(EXTRA_FORCE, true);
        context.startService(intent);
    }

    /**
     * Sends the same local broadcast the poller sends on failure, so receivers handle both alike.
     */
    public static void forceLogout(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(DriverService.INTENT_FORCE_LOGOUT));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new DriverThread();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_FORCE)) {
            forceUpdate();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void forceUpdate() {
        // The thread object is the monitor DriverThread waits on, so notify ends its current wait
        // early; if it is not waiting, the notify is lost and the next wait runs its full
        // interval.
        synchronized (thread) {
            thread.notify();
        }
    }

    @Override
    public void onDestroy() {
        thread.interrupt();
        Tasks.forfeitAllFor(DriverService.this);
        super.onDestroy();
    }

    private class DriverThread extends Thread {
        private final String url = URLs.taxi("driver");

        DriverThread() {
            setDaemon(true);
            setName(getClass().getSimpleName());
            start();
        }

        @Override
        public void run() {

            try {
                while (!isInterrupted()) {
                    try {
                        Controller.getInstance().getDriver();
                    } catch (ENoDriver eNoDriver) {
                        // A missing driver is only logged; the request is still sent and the loop
                        // keeps running.
                        eNoDriver.printStackTrace();
                    }
                    SupportRequest.get(url).setListener(new WorkerThreadListener<ServiceResponce>(ServiceResponceProcessor.getInstance()) {
                        @Override
                        protected void onProcessResult(SupportRequest request, Response response, ServiceResponce result) throws Exception {
                            super.onProcessResult(request, response, result);
                            LocalBroadcastManager.getInstance(DriverService.this).sendBroadcast(new Intent("INTENT_CONNECTION_OK"));
                            // Has no action until a case below sets one; every path sets it before
                            // the broadcast.
                            Intent intent = new Intent();
                            switch (response.code()) {
                                case Codes.OK:
                                    try {
                                        Driver driver = SupportGson.get().fromJson(result.payload, Driver.class);
                                        // Null, such as from a JSON-null payload, is routed to the
                                        // same logout branch as a parse failure.
                                        if (driver == null)
                                            throw new JsonParseException("Driver is null");
                                        intent.setAction(INTENT_DRIVER_UPDATE);
                                        intent.putExtra(EXTRA_DRIVER, driver);
                                    } catch (JsonParseException e) {
                                        intent.setAction(INTENT_FORCE_LOGOUT);
                                    }
                                    break;
                                // Any non-OK status that reaches here forces a logout.
                                default:
                                    intent.setAction(INTENT_FORCE_LOGOUT);

                            }
                            LocalBroadcastManager
                                    .getInstance(DriverService.this)
                                    .sendBroadcast(intent);

                        }
                    }).execute();
                    synchronized (this) {
                        // Seconds converted to ms: 60 gives 60000. A value of 0 waits until
                        // forceUpdate notifies.
                        wait(App.getRemoteConfig().getLong(UPDATE_KEY) * 1000L);
                    }
                }
            } catch (InterruptedException e) {

            }
            // Reached only after an interrupt, since ENoDriver no longer breaks the loop.
            stopSelf();
        }
    }
}
