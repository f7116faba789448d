/*
 * Stand-in for Firebase Crash Reporting (a cloud service that is not rebuilt here): reports go to the log.
 */
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "report", throwable);
    }

    public static void log(String message) {
        Log.w("FirebaseCrash", message);
    }
}
