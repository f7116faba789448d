/*
 * Detects 15 minutes without activity: act starts the service with EXTRA_ACT, which counts down
 * the current latch and notifies the thread. The thread makes a fresh latch each cycle and waits
 * up to IDLE_INTERVAL on it; if no act arrived, it broadcasts INTENT_IDLE once and then blocks
 * until the next act before timing again.
 */
package net.zalsalio.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.zalsalio.simple.support.library.IntentBuilder;

/**
 * Сервис простоя. Считает, сколько водитель ничего не делал, и рассылает интент об этом.
 */

public class IdleService extends Service {

    public static final String INTENT_IDLE = "INTENT_IDLE";
    public static final String EXTRA_ACT = "EXTRA_ACT";
    /**
     * 60 * 15 * 1000 = 900000 ms.
     */
    public static final int IDLE_INTERVAL = 60 * 15 * 1000;

    private IdleThread idleThread;
    /**
     * Volatile because the thread replaces it each cycle while onStartCommand counts down
     * whichever latch is current.
     */
    private volatile CountDownLatch latch = new CountDownLatch(1);

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && intent.hasExtra(EXTRA_ACT)) {
            latch.countDown();
            // Wakes the thread from its post-broadcast wait; if it is waiting on the latch
            // instead, the countdown above already woke it and this notify does nothing.
            synchronized (idleThread) {
                idleThread.notify();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        idleThread.interrupt();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        idleThread = new IdleThread();
    }

    private class IdleThread extends Thread {

        IdleThread() {
            setDaemon(true);
            setName(getClass().getSimpleName());
            start();
        }

        @Override
        public void run() {
            super.run();
            try {
                while (!isInterrupted()) {
                    latch = new CountDownLatch(1);
                    latch.await(IDLE_INTERVAL, TimeUnit.MILLISECONDS);
                    // A count still at 1 means the await timed out with no act; a countdown
                    // returns early and a new cycle starts without broadcasting.
                    if (latch.getCount() > 0) {
                        LocalBroadcastManager.getInstance(IdleService.this).sendBroadcast(new Intent(INTENT_IDLE));
                        synchronized (this) {
                            wait();
                        }
                    }
                }
            } catch (InterruptedException ignored) {
            }
            stopSelf();
        }
    }

    public static void act(Context context) {
        context.startService(
                new IntentBuilder(context, IdleService.class)
                        .putExtra(EXTRA_ACT, true)
                        .build()
        );
    }
}
