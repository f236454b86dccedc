/*
 * Launch screen that looks up this tablet's current events by its upper-cased Wi-Fi MAC address
 * and shows them in a grid. onCreate stores the MAC in shared preferences and sends a GET request.
 * The result comes back to onResponse or onErrorResponse, both on this activity, and the retry
 * button sends the same request again through onRefresh. A successful response stores the tablet
 * ID and server timestamp and resets the request counter to 1; LoadFundsSummaryActivity later
 * reads these to build request IDs. Tapping a grid item stores that event's id and name and opens
 * LoginActivity.
 */
package com.garbevia.tickets.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garbevia.tickets.android.R;
import com.garbevia.tickets.android.adapters.EventsAdapter;
import com.garbevia.tickets.android.commons.Constants;
import com.garbevia.tickets.android.enums.Api;
import com.garbevia.tickets.android.models.Event;
import com.garbevia.tickets.android.webservices.VolleyManager;
import com.garbevia.tickets.android.webservices.responses.CurrentEventsResponse;
import com.garbevia.tickets.android.webservices.responses.FCSResponse;
import com.garbevia.tools.devices.FCSDeviceManager;

import java.util.List;

public class EventsActivity extends Activity implements Response.Listener<CurrentEventsResponse>,
        Response.ErrorListener, AdapterView.OnItemClickListener {

    private static final String TAG = "EventsActivity";

    @BindView(R.id.gridview)
    GridView gridview;

    @BindView(R.id.progress_bar)
    ProgressBar progressBar;

    @BindView(R.id.empty_view)
    LinearLayout emptyView;

    @BindView(R.id.empty_text)
    TextView emptyText;

    /**
     * Set only by a successful response with at least one event; onItemClick indexes it by grid
     * position.
     */
    private List<Event> events;

    /**
     * Null when the Wi-Fi manager or its connection info is missing, in which case onCreate and
     * onRefresh show the download error instead of sending a request.
     */
    private String macAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If this activity is not the task root, finish instead of launching a second instance
        if (!isTaskRoot()) {
            // A launcher MAIN intent arriving while another activity is the task root would stack
            // a second copy on the running task, so this instance just finishes.
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                Log.v(TAG, "Main Activity is not the root.  Finishing Main Activity instead of launching.");

                finish();
                return;
            }
            // A USB attach while not root calls FCSDeviceManager.refresh(true) and then finishes
            // rather than opening this screen again.
            if (intentAction != null && intentAction.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                Log.v(TAG, "Main Activity is not the root.  Finishing Main Activity instead of launching.");

                FCSDeviceManager.refresh(true);
                finish();
                return;
            }
        }

        // ReadRFIDActivity starts the UHF reader in onResume and stops it in onPause; stopping it
        // here keeps it off on this screen.
        FCSDeviceManager.stopUHFReader();
        setContentView(R.layout.activity_events);
        ButterKnife.bind(this);

        // The MAC is upper-cased so that the stored value and the request URL use the same form.
        final WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInf = wifiMan == null ? null : wifiMan.getConnectionInfo();
        macAddress = wifiInf != null ? wifiInf.getMacAddress().toUpperCase() : null;

        if (macAddress != null) {
            // Stored so that LoadFundsSummaryActivity can send it as its MAC address parameter.
            final SharedPreferences prefs = getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(Constants.SHARED_PREF_MAC_ADDRESS, macAddress);
            editor.apply();

            // The EVENTS_LIST pattern is filled with the MAC by String.format, and this activity
            // serves as both the success and the error listener.
            VolleyManager.executeNewGsonRequest(Request.Method.GET, String.format(Api.EVENTS_LIST.toString(), macAddress),
                    CurrentEventsResponse.class, this, this);

            if (FCSDeviceManager.getCardReader().getUsbDevice() != null)
                Log.d(TAG, "Swiper Mode: HID");
        } else {
            // Without a MAC no request can be made, so the spinner is swapped for the empty view
            // with the download error text.
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.msg_download_error);
        }

        final TextView appVersion = findViewById(R.id.app_version);
        final String versionText = getString(R.string.app_version, "1.8.5-r");
        appVersion.setText(versionText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onResponse(CurrentEventsResponse response) {
        // Any code other than OK goes through onErrorResponse, so a server-reported failure and a
        // transport failure show the same view.
        if (response.code == FCSResponse.Code.OK) {
            // Save the Tablet ID and server timestamp
            final SharedPreferences prefs = getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(Constants.SHARED_PREF_TABLET_ID, response.content.tabletId);
            editor.putString(Constants.SHARED_PREF_SERVER_TIMESTAMP, response.content.serverCurrentTimeStamp);
            // Resetting the counter to 1 on every load lets LoadFundsSummaryActivity number its
            // requests under this timestamp; for example, tablet 7 and timestamp T give 7-T-1,
            // then 7-T-2.
            editor.putInt(Constants.SHARED_PREF_REQUEST_COUNTER, 1);
            editor.apply();

            // An empty list shows the no-events message instead of an empty grid, and the item
            // click listener is not attached.
            if (response.content.currentEvents.size() > 0) {
                events = response.content.currentEvents;
                gridview.setAdapter(new EventsAdapter(this, events));
                gridview.setOnItemClickListener(this);

                progressBar.setVisibility(View.GONE);
                gridview.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                emptyText.setText(R.string.msg_no_events_available);
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            onErrorResponse(new VolleyError("Error in server"));
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, error.toString());

        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emptyText.setText(R.string.msg_download_error);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The position matches an index in events because the adapter was built from this same
        // list.
        final Event event = events.get(position);

        final SharedPreferences prefs = getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // LoadFundsSummaryActivity and ReadRFIDActivity read the event ID back from these
        // preferences.
        editor.putString(Constants.SHARED_PREF_EVENT_ID, event.id);
        editor.putString(Constants.SHARED_PREF_EVENT_NAME, event.name);
        editor.apply();

        final Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.btn_retry)
    void onRefresh(View view) {
        // The spinner shows until onResponse or onErrorResponse picks the grid or the empty view
        // again.
        emptyView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        if (macAddress != null) {
            VolleyManager.executeNewGsonRequest(Request.Method.GET, String.format(Api.EVENTS_LIST.toString(), macAddress),
                    CurrentEventsResponse.class, this, this);
        } else {
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.msg_download_error);
        }
    }
}
