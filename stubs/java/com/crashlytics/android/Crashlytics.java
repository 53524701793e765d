package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics kit, which no registry serves: what would be sent to the crash
 * reporting service is written to the Android log.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "User: " + identifier);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority < Log.VERBOSE ? Log.INFO : priority, tag, message);
    }
}
