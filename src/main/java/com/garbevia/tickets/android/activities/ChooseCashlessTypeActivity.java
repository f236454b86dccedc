/*
 * A menu of cashless options, shown under the current event name. Credit card opens
 * ChooseCCActionActivity directly. The SV currency, SV token item and PIN/email update options
 * each show an AdminCodeEntryDialog built with adminCode, and they open their next screen only
 * from the dialog's onAdminCodeEntered callback. adminCode is set in buildScreen, the same step
 * that binds the click handlers, so every dialog receives it.
 */
package com.garbevia.tickets.android.activities;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.tickets.android.R;
import com.garbevia.tickets.android.commons.Constants;
import com.garbevia.tickets.android.dialogs.AdminCodeEntryDialog;
import com.garbevia.tickets.android.enums.Flow;

public class ChooseCashlessTypeActivity extends BaseActivity {

    @BindView(R.id.event_name)
    TextView eventName;

    private String adminCode;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_choose_cashless_type;
    }

    @Override
    protected void buildScreen(Bundle savedInstanceState) {
        ButterKnife.bind(this);

        SharedPreferences preferences = getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
        eventName.setText(preferences.getString(Constants.SHARED_PREF_EVENT_NAME, ""));
        // A setting, so the code can be changed without a new build; the built-in one until then.
        adminCode = preferences.getString(Constants.SHARED_PREF_ADMIN_CODE, "80097");
    }

    @OnClick(R.id.btn_credit_card)
    void onCreditCardClick() {
        Intent intent = new Intent(this, ChooseCCActionActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.btn_sv_currency)
    void onSVCurrency() {
        // The dialog gets the expected code and a listener; ChooseSVCurrencyActionActivity opens
        // only from that listener's callback.
        AdminCodeEntryDialog.newInstance(adminCode, new AdminCodeEntryDialog.AdminCodeEntryDialogListener() {
            @Override
            public void onAdminCodeEntered(DialogFragment dialogFragment) {
                Intent intent = new Intent(ChooseCashlessTypeActivity.this, ChooseSVCurrencyActionActivity.class);
                startActivity(intent);
            }
        }).show(getFragmentManager(), "AdminCodeEntryDialog");
    }

    @OnClick(R.id.btn_sv_token_item)
    void onTokenItemClick() {
        // Same pattern as the SV currency option, leading to ChooseSVTokenItemActionActivity.
        AdminCodeEntryDialog.newInstance(adminCode, new AdminCodeEntryDialog.AdminCodeEntryDialogListener() {
            @Override
            public void onAdminCodeEntered(DialogFragment dialogFragment) {
                Intent intent = new Intent(ChooseCashlessTypeActivity.this, ChooseSVTokenItemActionActivity.class);
                startActivity(intent);
            }
        }).show(getFragmentManager(), "AdminCodeEntryDialog");
    }

    @OnClick(R.id.btn_update_pin_email)
    void onUpdatePinEmailClick() {
        AdminCodeEntryDialog.newInstance(adminCode, new AdminCodeEntryDialog.AdminCodeEntryDialogListener() {
            @Override
            public void onAdminCodeEntered(DialogFragment dialogFragment) {
                // Unlike the other options, this one passes Flow.UPDATE as an extra and starts the
                // activity for a result with request code 2.
                Intent intent = new Intent(ChooseCashlessTypeActivity.this, SearchWristbandActivity.class);
                intent.putExtra(Constants.EXTRA_FLOW, Flow.UPDATE);
                startActivityForResult(intent, 2);
            }
        }).show(getFragmentManager(), "AdminCodeEntryDialog");
    }
}
