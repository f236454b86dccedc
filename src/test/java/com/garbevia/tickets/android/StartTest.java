/*
 * Drives the app's first screens under Robolectric against the test service: the launcher screen's
 * event grid, what picking an event stores, and the login screen leading into the main menu. The
 * launch and emptyText helpers are shared with StartApp. Each test uses waitFor to let the
 * asynchronous download settle before it asserts, because the grid or the empty view only turns
 * visible once the service has answered. The preferences read through prefs() are where the
 * screens leave their results.
 */
package com.garbevia.tickets.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.garbevia.tickets.android.activities.ChooseCashlessTypeActivity;
import com.garbevia.tickets.android.activities.EventsActivity;
import com.garbevia.tickets.android.activities.LoginActivity;
import com.garbevia.tickets.android.commons.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The events of this tablet, the login and the main menu.
 */
public class StartTest extends AppTest {

    /**
     * Starts EventsActivity with a MAIN intent in the LAUNCHER category, the way the system
     * launches the app. setup() runs it through create, start and resume before it is returned.
     */
    static EventsActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(EventsActivity.class, intent).setup().get();
    }

    /**
     * Reads the empty view's message. Callers poll its content or length to tell when loading
     * ended without events or with an error.
     */
    static String emptyText(EventsActivity activity) {
        return ((TextView) activity.findViewById(R.id.empty_text)).getText().toString();
    }

    @Test
    public void showsTheEventsOfThisTabletAndSavesThePickedOne() {
        EventsActivity activity = launch();
        GridView grid = activity.findViewById(R.id.gridview);
        // The grid turns visible only after the download, so before this wait the adapter may
        // still be unset.
        waitFor(() -> grid.getVisibility() == View.VISIBLE);

        // The service is expected to return two events and tablet id 7. The load also records the
        // server timestamp and counts one request.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(7, prefs().getInt(Constants.SHARED_PREF_TABLET_ID, 0));
        assertTrue(prefs().contains(Constants.SHARED_PREF_SERVER_TIMESTAMP));
        assertEquals(1, prefs().getInt(Constants.SHARED_PREF_REQUEST_COUNTER, 0));

        // Clicking position 1, the second event, must store its id "102" and its name as the
        // chosen event, and must start the login screen.
        grid.performItemClick(null, 1, 1);
        assertEquals("102", prefs().getString(Constants.SHARED_PREF_EVENT_ID, null));
        assertEquals("Harbor Jazz Night", prefs().getString(Constants.SHARED_PREF_EVENT_NAME, null));
        assertEquals(LoginActivity.class.getName(), nextActivity(activity));
    }

    @Test
    public void aTabletWithoutEventsShowsTheEmptyView() {
        // Setting this MAC address on the Wi-Fi connection info before launch makes the tablet one
        // with no events, so the empty view shows instead of the grid.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setMacAddress("aa:bb:cc:00:11:33");
        EventsActivity activity = launch();
        String noEvents = activity.getString(R.string.msg_no_events_available);
        waitFor(() -> activity.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(noEvents, emptyText(activity));
    }

    @Test
    public void aServiceErrorShowsTheErrorAndRetryLoads() {
        // With the service down the load fails. The wait checks both the error text and the empty
        // view's visibility.
        service.setDown(true);
        EventsActivity activity = launch();
        String error = activity.getString(R.string.msg_download_error);
        waitFor(() -> error.equals(emptyText(activity))
                && activity.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);

        // The service is brought back before retry is pressed, so the second load succeeds and
        // fills the grid with the same two events.
        service.setDown(false);
        activity.findViewById(R.id.btn_retry).performClick();
        GridView grid = activity.findViewById(R.id.gridview);
        waitFor(() -> grid.getVisibility() == View.VISIBLE);
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void loginNeedsThePasswordThenOpensTheMenu() {
        // An event name is stored first so the main menu opened at the end has a name to show.
        prefs().edit().putString(Constants.SHARED_PREF_EVENT_NAME, "Summer Fest").apply();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_user)).setText("desk1");
        EditText password = login.findViewById(R.id.et_password);

        // A wrong password sets an error on the field. It must neither start the next screen nor
        // store a user id.
        password.setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(password.getError() != null);
        assertNull(nextActivity(login));
        assertNull(prefs().getString(Constants.SHARED_PREF_USER_ID, null));

        password.setText(Constants.PASSWORD);
        // Runs pending main-thread work before the second attempt.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("desk1", prefs().getString(Constants.SHARED_PREF_USER_ID, null));
        // The correct password stores the typed user as the user id and starts
        // ChooseCashlessTypeActivity.
        assertEquals(ChooseCashlessTypeActivity.class.getName(), nextActivity(login));

        // The menu is built separately because Robolectric records a started activity but does not
        // run it. The menu must show the event name stored above.
        ChooseCashlessTypeActivity menu = Robolectric.buildActivity(ChooseCashlessTypeActivity.class).setup().get();
        assertEquals("Summer Fest", ((TextView) menu.findViewById(R.id.event_name)).getText().toString());
    }
}
