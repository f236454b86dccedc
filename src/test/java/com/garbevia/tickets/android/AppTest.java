package com.garbevia.tickets.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garbevia.stubs.server.FakeTicketService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Base of the tests: the web service stand-in runs, reset to its seed, before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected FakeTicketService service;

    @Before
    public void startService() {
        // reset() after start() brings back the seed data, so registrations changed by an earlier
        // test do not leak into this one.
        service = FakeTicketService.start();
        service.reset();
    }

    /** Volley answers on the main looper: idle it until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time: 10000 ms from the first call, not counted in looper
        // idles.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after every idle, so one already met returns at once
            // without sleeping.
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked only after the condition failed, so a condition met on the last pass before
            // the deadline still passes.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                // The short sleep gives background threads, such as Volley's network threads and
                // the reader threads, time to post their results before the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static SharedPreferences prefs() {
        // Tests write settings such as the event id here and expect the screens to read them, so
        // this must be the file name the app uses.
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.garbevia.tickets.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks an enabled view; idles around it so ButterKnife's debouncer lets the next click through. */
    public static void click(Activity activity, int id) {
        // Idles first so pending main-looper work, including the debouncer's reset, runs before
        // the click.
        idle();
        // performClick fires even on a disabled view, so this check keeps a test from clicking
        // what a user could not.
        assertTrue("enabled: " + activity.getResources().getResourceEntryName(id), activity.findViewById(id).isEnabled());
        activity.findViewById(id).performClick();
        idle();
    }

    /** The activity that the given one started last, or null. */
    public static String nextActivity(Activity activity) {
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        // Null also when the started intent names no component.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }
}
