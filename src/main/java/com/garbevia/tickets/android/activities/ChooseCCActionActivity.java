package com.garbevia.tickets.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.tickets.android.R;

public class ChooseCCActionActivity extends BaseActivity {

  @BindView(R.id.event_name) TextView eventName;

  @Override
  protected int getContentViewId() {
    return R.layout.activity_choose_cc_action;
  }

  @Override
  protected void buildScreen(Bundle savedInstanceState) {
    ButterKnife.bind(this);

    SharedPreferences preferences = getSharedPreferences("com.garbevia.tickets.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
    eventName.setText(preferences.getString("com.garbevia.tickets.pref.EVENT_NAME", ""));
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
