package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Firebase analytics service, which is not served here. It only logs that an
 * instance was asked for.
 */
public class FirebaseAnalytics {

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        Log.i("FirebaseAnalytics", "instance for " + context.getPackageName());
        return new FirebaseAnalytics();
    }
}
