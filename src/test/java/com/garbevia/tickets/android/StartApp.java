package com.garbevia.tickets.android;

import android.widget.GridView;
import android.widget.TextView;

import com.garbevia.tickets.android.activities.EventsActivity;
import com.garbevia.tickets.android.models.Event;

import org.junit.Test;

/**
 * The start command (README): the launcher screen as the system starts it, on the web service
 * stand-in; prints what the screen shows.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        EventsActivity activity = StartTest.launch();
        GridView grid = activity.findViewById(R.id.gridview);
        // Either outcome ends the wait: an adapter once the events are in, or text in the empty
        // view when there are none or the load failed.
        waitFor(() -> grid.getAdapter() != null || StartTest.emptyText(activity).length() > 0);
        System.out.println("== " + activity.getString(R.string.app_name) + " "
                + ((TextView) activity.findViewById(R.id.app_version)).getText());
        // No adapter means the empty view is what the screen shows, so its text is printed
        // instead.
        if (grid.getAdapter() == null) {
            System.out.println(StartTest.emptyText(activity));
            return;
        }
        System.out.println("Events for this tablet:");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            System.out.println("  [" + i + "] " + ((Event) grid.getAdapter().getItem(i)).name);
        }
    }
}
