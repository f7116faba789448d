/*
 * Exposes the current Firebase instance token and copies each refreshed token into default shared
 * preferences under the token key.
 */
package net.zalsalio.messaging;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class InstanceIdService extends FirebaseInstanceIdService {

    public static String getToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * False until Firebase has generated a token, because getToken returns null before then.
     */
    public static boolean hasToken() {
        return getToken() != null;
    }

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();


        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // apply writes asynchronously, so readers may briefly see the old token.
        sharedPreferences
                .edit()
                .putString("token", refreshedToken)
                .apply();

    }
}
