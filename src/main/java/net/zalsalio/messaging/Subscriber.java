/*
 * Keeps the list of Firebase topics this device follows, stored as a JSON string list in default
 * shared preferences. The list is loaded once when the singleton is created and is also the lock
 * for every change, and each method that changes it then calls save. Subscribe and unsubscribe
 * calls update FirebaseMessaging and the local list together. Topics learned from incoming
 * messages are only recorded locally.
 */
package net.zalsalio.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import net.zalsalio.simple.support.library.SupportGson;
import net.zalsalio.simple.support.library.lists.Key;

public final class Subscriber {

    private static final String PROPERTY_NAME = "subscriptions";
    private static final String TAG = Subscriber.class.getSimpleName();
    private static Subscriber instance;
    private Context context;
    private SharedPreferences settings;
    private List<String> subscriptions;

    private Subscriber(Context c) {
        this.context = c;
        settings = PreferenceManager.getDefaultSharedPreferences(c);

        load();
    }

    /**
     * The context passed on the first call is the one kept, and later contexts are ignored.
     */
    public static Subscriber getInstance(Context c) {
        if (instance == null) {
            instance = new Subscriber(c);
        }

        return instance;
    }


    /**
     * Returns the live list itself, not a copy.
     */
    public List<String> getSubscriptions() {
        return subscriptions;
    }


    public boolean isSubscribedTo(String topic) {
        return subscriptions.contains(topic);
    }


    public <T extends Key> void subscribeTo(Collection<T> keys) {


        synchronized (subscriptions) {
            for (T k : keys) {
                // The topic is the key's simple class name in lower case plus its id, so a key of
                // class Car with id 7 gives car.7.
                String topic = k.getClass().getSimpleName().toLowerCase() + "." + k.getId();

                if (isSubscribedTo(topic)) {
                    Log.d(TAG, "Already subscribed to " + topic + ". Ignoring");
                } else {
                    Log.d(TAG, "Subscribing to " + topic);
                    FirebaseMessaging.getInstance().subscribeToTopic(topic);
                    subscriptions.add(topic);
                }
            }
        }

        // Saved once after the whole batch, even when every key was already subscribed.
        save();
    }

    public void subscribeTo(String topic) {

        synchronized (subscriptions) {
            if (isSubscribedTo(topic)) {
                Log.d(TAG, "Already subscribed to " + topic + ". Ignoring");
                return;
            } else {
                Log.d(TAG, "Subscribing to " + topic);
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
                subscriptions.add(topic);
            }
        }

        save();
    }

    /**
     * Reads the notification setting, defaulting to false. The subscribe methods here do not check
     * it.
     */
    public boolean isSubscriptionsEnabled() {
        return settings.getBoolean("itmSubsribeToNotifications", false);
    }

    public void unsubscribeFromAll() {
        Log.d(TAG, "Unsubscribing from all subs..");

        synchronized (subscriptions) {
            for (String topic : subscriptions) {
                Log.d(TAG, "Unsubscribing from " + topic);
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            }

            // The list is cleared only after every topic has been sent an unsubscribe.
            subscriptions.clear();
        }

        save();
    }

    public void save() {
        // Locks the list so it is not serialized while another thread changes it. The lock is
        // reentrant, so callers that already hold it can call save.
        synchronized (subscriptions) {
            settings.edit()
                    .putString(PROPERTY_NAME, SupportGson.get().toJson(subscriptions))
                    .apply();
        }
    }

    private void load() {
        subscriptions = SupportGson.get().fromJson(settings.getString(PROPERTY_NAME, null), new TypeToken<List<String>>() {
        }.getType());
        // When nothing was parsed, an empty LinkedList is used, so the list, which is also the
        // lock, is never null.
        if (subscriptions == null) {
            subscriptions = new LinkedList<>();
        }
    }

    /**
     * Records a topic whose message has already arrived, without calling FirebaseMessaging, and
     * saves while holding the lock.
     */
    public void addSubscriptionFromMessage(String topic) {
        synchronized (subscriptions) {
            if (!isSubscribedTo(topic)) {
                if (isTopicValid(topic)) {
                    Log.d(TAG, "Adding subscription from message: " + topic);
                    subscriptions.add(topic);
                    save();
                } else {
                    Log.d(TAG, "Invalid topic for subscription: " + topic);
                }
            }
        }
    }

    private boolean isTopicValid(String topic) {
        // Accepts every topic, so the invalid branch above is never taken.
        return true;
    }

    public void unsubscribe(String topic) {
        synchronized (subscriptions) {
            if (isSubscribedTo(topic)) {
                Log.d(TAG, "Unsubscribing from " + topic);

                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                subscriptions.remove(topic);
            } else {
                Log.d(TAG, "Not subscribed to " + topic + ". Ignoring");
                // Returns before save when the topic was not in the list.
                return;
            }
        }

        save();
    }


}
