package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-reporting service, which is not served here. It only writes
 * what it is given to the Android log.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user: " + identifier);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + ": " + value);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
