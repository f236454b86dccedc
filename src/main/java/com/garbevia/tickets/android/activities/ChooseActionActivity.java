/*
 * Acts as the action menu for the current event. It shows the event name saved in private shared
 * preferences, and each button opens another screen. Register starts WelcomeActivity without
 * waiting for a result. Deregister (request 1) and RFID lookup (request 3) start their screens for
 * a result. Load funds, refund and PIN/email update all start ScanUidActivity with request code 2
 * and differ only in the Flow extra they pass.
 */
package com.garbevia.tickets.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.tickets.android.R;
import com.garbevia.tickets.android.commons.Constants;
import com.garbevia.tickets.android.enums.Flow;

public class ChooseActionActivity extends BaseActivity {

    @BindView(R.id.event_name)
    TextView eventName;

    @Override
    protected void buildScreen(Bundle savedInstanceState) {
        // Binding must run before eventName is touched; until then the field is null.
        ButterKnife.bind(this);

        SharedPreferences sharedPref = getSharedPreferences(
                Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);

        // When no event name has been saved, the empty default leaves the label blank rather than
        // failing.
        eventName.setText(sharedPref.getString(Constants.SHARED_PREF_EVENT_NAME, ""));
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_choose_action;
    }

    @OnClick(R.id.btn_register)
    void onRegisterClick() {
        Intent i = new Intent(this, WelcomeActivity.class);
        startActivity(i);
    }

    @OnClick(R.id.btn_deregister)
    void onDeregisterClick() {
        Intent i = new Intent(this, DeregisterActivity.class);
        startActivityForResult(i, 1);
    }

    @OnClick(R.id.btn_rfid_lookup)
    void onRfidLookupClick() {
        Intent i = new Intent(this, RfidLookupActivity.class);
        startActivityForResult(i, 3);
    }

    @OnClick(R.id.btn_load_funds)
    void onLoadFundsClick() {
        Intent i = new Intent(this, ScanUidActivity.class);
        // These three actions share request code 2, so this extra is the only thing that tells
        // ScanUidActivity which flow to run.
        i.putExtra(Constants.EXTRA_FLOW, Flow.LOAD_FUNDS);
        startActivityForResult(i, 2);
    }

    @OnClick(R.id.btn_refund)
    void onRefundClick() {
        Intent i = new Intent(this, ScanUidActivity.class);
        i.putExtra(Constants.EXTRA_FLOW, Flow.REFUND);
        startActivityForResult(i, 2);
    }

    @OnClick(R.id.btn_update_pin_email)
    void onUpdatePinEmailClick() {
        Intent i = new Intent(this, ScanUidActivity.class);
        i.putExtra(Constants.EXTRA_FLOW, Flow.UPDATE);
        startActivityForResult(i, 2);
    }
}
