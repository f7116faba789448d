/*
 * Polls the server for a message on a daemon thread while Controller has a driver who is working,
 * waiting a remote-config interval in seconds between requests. An OK response with a non-null
 * payload is parsed into one Message, wrapped in a one-element list and passed to
 * onMessagesReceived, which sends it as a local INTENT_MESSAGES broadcast. The loop ends, and the
 * service stops itself, once the driver stops working, is gone, or the thread is interrupted.
 */
package net.zalsalio.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import net.zalsalio.App;
import net.zalsalio.classes.Message;
import net.zalsalio.classes.support.ENoDriver;
import net.zalsalio.controller.Controller;
import net.zalsalio.okhttpwrapper.SupportRequest;
import net.zalsalio.responce.ServiceResponce;
import net.zalsalio.responce.listeners.ServiceResponceWorkerListener;
import net.zalsalio.simple.support.library.SupportGson;
import net.zalsalio.utils.Codes;
import net.zalsalio.utils.URLs;

import okhttp3.Response;

/**
 * Сервис получения сообщений. Транслирует полученное сообщение в интент сообщений
 */
public class MessageService extends Service implements Message.IOnNewMessagesReceived {

    public static final String UPDATE_KEY = "message_update_interval_sec";

    /**
     * The value is FORCE, not EXTRA_FORCE as in the other services, so callers must use this
     * constant.
     */
    public static final String EXTRA_FORCE = "FORCE";
    public static final String EXTRA_MESSAGES = "EXTRA_MESSAGES";
    public static final String INTENT_MESSAGES = "MessageService.INTENT_MESSAGES";

    private MessageThread messageThread;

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
        // messageThread is the monitor it waits on, so notifyAll cuts the current wait short; with
        // no wait pending it is lost.
        synchronized (messageThread) {
            messageThread.notifyAll();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        messageThread = new MessageThread();
    }

    @Override
    public void onDestroy() {
        messageThread.interrupt();
        super.onDestroy();
    }

    private class MessageThread extends Thread {
        private String url = URLs.taxi("messages");

        MessageThread() {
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
                        // Checked before every request, so a driver who stops working ends polling
                        // within one interval.
                        if (!Controller.getInstance().getDriver().isWorking()) break;
                    } catch (ENoDriver eNoDriver) {
                        break;
                    }
                    SupportRequest.get(url).setListener(new ServiceResponceWorkerListener() {
                        @Override
                        protected void onProcessResult(SupportRequest request, Response response, ServiceResponce
                                result) throws Exception {
                            super.onProcessResult(request, response, result);
                            // Other statuses and empty payloads produce no broadcast.
                            if (response.code() == Codes.OK) {
                                if (result.payload != null) {
                                    Message msg = SupportGson.get().fromJson(result.payload, Message.class);
                                    if (msg != null) {
                                        List<Message> messages = new LinkedList<Message>();
                                        messages.add(msg);
                                        onMessagesReceived(messages);
                                    }
                                }
                            }
                        }
                    }).execute();
                    synchronized (this) {
                        long update = App.getRemoteConfig().getLong(UPDATE_KEY) * 1000L;
                        // Seconds to ms: 15 gives 15000; 0 blocks until force notifies.
                        wait(update);
                    }
                }
            } catch (InterruptedException ignored) {
            }
            stopSelf();
        }
    }

    /**
     * Also callable from outside as the interface method; the cast needs a Serializable list,
     * which the LinkedList from the loop is, and any other list type throws ClassCastException.
     */
    @Override
    public void onMessagesReceived(List<Message> messages) {
        Intent intent = new Intent(INTENT_MESSAGES);
        intent.putExtra(EXTRA_MESSAGES, (Serializable) messages);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
