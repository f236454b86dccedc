/*
 * Shows the current event name and offers two token actions, add and deduct. Each opens
 * ScanUidActivity for a result, with a Flow extra (ADD_TOKENS or DEDUCT_TOKENS) that tells the
 * scanner which operation follows. The event name is read from the shared preferences file and
 * shows as empty text when none is stored.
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

public class ChooseSVTokenItemActionActivity extends BaseActivity {

    @BindView(R.id.event_name)
    TextView eventName;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_choose_sv_token_item_action;
    }

    @Override
    protected void buildScreen(Bundle savedInstanceState) {
        // Binding comes first so that eventName is set before setText is called on it.
        ButterKnife.bind(this);

        SharedPreferences prefs = getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, MODE_PRIVATE);

        eventName.setText(prefs.getString(Constants.SHARED_PREF_EVENT_NAME, ""));
    }

    @OnClick(R.id.btn_add_tokens)
    void onAddTokensClick() {
        Intent intent = new Intent(this, ScanUidActivity.class);
        intent.putExtra(Constants.EXTRA_FLOW, Flow.ADD_TOKENS);
        startActivityForResult(intent, 2);
    }

    @OnClick(R.id.btn_deduct_tokens)
    void onDeductTokens() {
        Intent intent = new Intent(this, ScanUidActivity.class);
        intent.putExtra(Constants.EXTRA_FLOW, Flow.DEDUCT_TOKENS);
        startActivityForResult(intent, 2);
    }
}// ChooseSVTokenItemActionActivity
