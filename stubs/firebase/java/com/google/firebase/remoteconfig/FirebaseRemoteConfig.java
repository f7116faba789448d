/*
 * Stand-in for Firebase Remote Config (a cloud service that is not rebuilt here): values come from
 * the <defaultsMap> XML resource given to setDefaults; a fetch finds nothing newer.
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private final Map<String, String> values = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public void setDefaults(int xmlResourceId) {
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(xmlResourceId)) {
            String tag = null, key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    values.put(key, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read remote config defaults", e);
        }
    }

    public long getLong(String key) {
        String value = values.get(key);
        return value == null ? 0L : Long.parseLong(value);
    }

    public String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    /**
     * The cache expiry is ignored and the task is already complete, while the real Firebase fetch
     * asks the service and honours the expiry.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forResult(null);
    }

    public boolean activateFetched() {
        return false;
    }
}
