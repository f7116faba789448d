/*
 * Polls the server for the list of GPS events on a daemon thread while Controller has a driver,
 * and replaces the locally stored GPSEvent rows with each list received. After saving, the list is
 * handed to Announcer and a local INTENT_NEW_GPS_EVENTS broadcast with no extras is sent, so the
 * list itself travels only through storage and Announcer. force, or starting with EXTRA_FORCE,
 * notifies the thread to poll at once.
 */
package net.zalsalio.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.reflect.TypeToken;
import com.orm.SugarRecord;

import java.util.List;

import net.zalsalio.App;
import net.zalsalio.classes.GPSEvent;
import net.zalsalio.classes.support.ENoDriver;
import net.zalsalio.controller.Controller;
import net.zalsalio.okhttpwrapper.SupportRequest;
import net.zalsalio.responce.ServiceResponce;
import net.zalsalio.responce.listeners.ServiceResponceWorkerListener;
import net.zalsalio.simple.support.library.IntentBuilder;
import net.zalsalio.simple.support.library.SupportGson;
import net.zalsalio.support.Announcer;
import net.zalsalio.utils.URLs;

import okhttp3.Response;

/**
 * Сервис получения событий. Принимает обязательный к отображению список событий, сохраняет его и рассылает интент
 */

public class EventService extends Service {

    public static final String KEY_UPDATE_INTERVAL = "GPS_EVENT_UPDATE_INTERVAL";

    private static final int UPDATE_INTERVAL = 1000 * 60 * 5;
    public static final String EXTRA_FORCE = "EXTRA_FORCE";

    public static final String INTENT_NEW_GPS_EVENTS = "INTENT_NEW_GPS_EVENTS";
    private EventThread thread;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new EventThread();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_FORCE)) {
            force();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void force() {
        // The thread is its own wait monitor, so notify here ends its current wait; with no wait
        // pending it does nothing.
        synchronized (thread) {
            thread.notify();
        }
    }

    @Override
    public void onDestroy() {
        thread.interrupt();
        super.onDestroy();
    }

    private class EventThread extends Thread {
        private String url = URLs.taxi("events");

        EventThread() {
            setDaemon(true);
            setName(getClass().getSimpleName());
            start();
        }

        @Override
        public void run() {
            super.run();
            try {
                while (!isInterrupted()) {
                    try {
                        Controller.getInstance().getDriver();
                    } catch (ENoDriver eNoDriver) {
                        // With no driver the loop stops and stopSelf below ends the service.
                        break;
                    }
                    SupportRequest.get(url).setListener(new ServiceResponceWorkerListener() {
                        @SuppressWarnings("unchecked")
                        @Override
                        protected void onProcessResult(SupportRequest request, Response response, ServiceResponce result) throws Exception {
                            super.onProcessResult(request, response, result);
                            // The TypeToken keeps the List<GPSEvent> element type, which a plain
                            // class literal would lose to erasure.
                            List<GPSEvent> events = SupportGson.get().fromJson(result.payload, new TypeToken<List<GPSEvent>>() {
                            }.getType());

                            // A missing or JSON-null payload yields null and leaves stored events
                            // untouched; an empty list still clears the table and is announced and
                            // broadcast.
                            if (events != null) {
                                // Storage ends up holding only the latest list.
                                SugarRecord.deleteAll(GPSEvent.class);
                                SugarRecord.saveInTx(events);
                                Announcer.getInstance().announceEvents(events);
                                LocalBroadcastManager.getInstance(EventService.this).sendBroadcast(new IntentBuilder(INTENT_NEW_GPS_EVENTS).build());
                            }
                        }
                    }).execute();
                    synchronized (this) {
                        // Unlike the other pollers this value goes straight to wait, so it is read
                        // as milliseconds: 300000 waits five minutes, and 0 waits until force
                        // notifies.
                        wait(App.getRemoteConfig().getLong(KEY_UPDATE_INTERVAL));
                    }
                }

            } catch (InterruptedException ignored) {

            }
            stopSelf();
        }
    }

    /**
     * Starts the service if it is not running; onCreate then starts the thread, which polls right
     * away.
     */
    public static void force(Context context) {
        Intent intent = new Intent(context, EventService.class);
        intent.putExtra(EXTRA_FORCE, true);
        context.startService(intent);
    }
}
