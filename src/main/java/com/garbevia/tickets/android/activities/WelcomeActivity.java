/*
 * Shows a welcome title with the event name saved in shared preferences, using an empty name when
 * none is stored, and opens ReadRFIDActivity when continue is pressed.
 */
package com.garbevia.tickets.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.tickets.android.R;
import com.garbevia.tickets.android.commons.Constants;

public class WelcomeActivity extends BaseActivity {

    @BindView(R.id.title)
    TextView title;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_welcome;
    }

    @Override
    protected void buildScreen(Bundle savedInstanceState) {
        ButterKnife.bind(this);

        SharedPreferences sharedPref = getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);

        String eventName = sharedPref.getString(Constants.SHARED_PREF_EVENT_NAME, "");

        title.setText(getString(R.string.title_welcome, eventName));
    }

    @OnClick(R.id.btn_continue)
    public void onContinue(View view) {
        // Started with request code 1, so ReadRFIDActivity's result is delivered back to this
        // activity.
        startActivityForResult(new Intent(this, ReadRFIDActivity.class), 1);
    }
}
