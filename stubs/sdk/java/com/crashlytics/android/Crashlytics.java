/*
 * Stand-in for the Crashlytics crash reporter (not served by any registry): logs to android.util.Log instead of reporting.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

/**
 * Only the members the program uses: {@code Crashlytics.getInstance().core.logException(e)}.
 */
public class Crashlytics {

    private static final Crashlytics INSTANCE = new Crashlytics();

    public final CrashlyticsCore core = new CrashlyticsCore();

    private Crashlytics() {
    }

    public static Crashlytics getInstance() {
        return INSTANCE;
    }
}
