/*
 * Stand-in for the Crashlytics crash reporter (not served by any registry): logs to android.util.Log instead of reporting.
 */
package com.crashlytics.android.core;

import android.util.Log;

/**
 * Logs each reported exception with Log.e under the tag "Crashlytics".
 */
public class CrashlyticsCore {

    private static final String TAG = "Crashlytics";

    public void logException(Throwable throwable) {
        // Only logs the exception; the real CrashlyticsCore records it as a non-fatal report to
        // upload.
        Log.e(TAG, "Logged exception", throwable);
    }
}
