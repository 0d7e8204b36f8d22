package com.mitanix.dimelosdk.helpers;

import android.util.Log;

/**
 * The SDK's log. Debug lines are written only when the SDK is configured with debug on.
 */
public class DimeLog {
    private static final String TAG = "Mitanix";

    /**
     * Set by Mitanix.fillMitanixWithParameters.
     */
    public static boolean debug;

    public static void d(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }
}
