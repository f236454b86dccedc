/*
 * Shows the current event name and offers two credit card actions. Register opens WelcomeActivity;
 * deregister opens DeregisterActivity for a result with request code 1. The name comes from shared
 * preferences and is empty when none is stored.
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

public class ChooseCCActionActivity extends BaseActivity {

  @BindView(R.id.event_name) TextView eventName;

  @Override
  protected int getContentViewId() {
    return R.layout.activity_choose_cc_action;
  }

  @Override
  protected void buildScreen(Bundle savedInstanceState) {
    ButterKnife.bind(this);

    SharedPreferences preferences = getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
    eventName.setText(preferences.getString(Constants.SHARED_PREF_EVENT_NAME, ""));
  }

  @OnClick(R.id.btn_register)
  void onRegisterClick() {
    Intent intent = new Intent(this, WelcomeActivity.class);
    startActivity(intent);
  }

  @OnClick(R.id.btn_deregister)
  void onDeregisterClick() {
    Intent intent = new Intent(this, DeregisterActivity.class);
    startActivityForResult(intent, 1);
  }
}
