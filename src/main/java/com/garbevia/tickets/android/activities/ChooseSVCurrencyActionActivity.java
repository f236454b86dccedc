/*
 * Shows the current event name and offers two actions, load funds and refund. Each action opens
 * ScanUidActivity for a result, with a Flow extra telling the scanner which operation follows. The
 * event name is read from the shared preferences file under the event-name key and falls back to
 * an empty string when none is stored.
 */
package com.garbevia.tickets.android.activities;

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

public class ChooseSVCurrencyActionActivity extends BaseActivity {

    @BindView(R.id.event_name)
    TextView eventName;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_choose_sv_currency_action;
    }

    @Override
    protected void buildScreen(Bundle savedInstanceState) {
        // Binding must happen before eventName is used below, or the field is still null.
        ButterKnife.bind(this);

        SharedPreferences prefs = getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, MODE_PRIVATE);

        eventName.setText(prefs.getString(Constants.SHARED_PREF_EVENT_NAME, ""));
    }

    @OnClick(R.id.btn_load_funds)
    void onLoadFundsClick() {
        Intent intent = new Intent(this, ScanUidActivity.class);
        intent.putExtra(Constants.EXTRA_FLOW, Flow.LOAD_FUNDS);
        startActivityForResult(intent, 2);
    }

    @OnClick(R.id.btn_refund)
    void onRefundClick() {
        Intent intent = new Intent(this, ScanUidActivity.class);
        intent.putExtra(Constants.EXTRA_FLOW, Flow.REFUND);
        startActivityForResult(intent, 2);
    }
}// ChooseSVCurrencyActionActivity
