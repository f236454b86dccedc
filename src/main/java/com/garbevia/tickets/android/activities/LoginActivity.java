package com.garbevia.tickets.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.tickets.android.R;
import com.garbevia.tickets.android.commons.Constants;

/**
 * Staff login for the event picked on EventsActivity. The right password stores the typed user,
 * which later requests send as "user", and opens the main menu; any other password, the empty one
 * included, is flagged on the password field and the screen stays.
 */
public class LoginActivity extends BaseActivity {

    @BindView(R.id.event_name)
    TextView eventName;

    @BindView(R.id.et_user)
    EditText inputUser;

    @BindView(R.id.et_password)
    EditText inputPassword;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_login;
    }

    @Override
    protected void buildScreen(Bundle savedInstanceState) {
        ButterKnife.bind(this);

        SharedPreferences preferences = getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
        // Empty when no event name has been stored.
        eventName.setText(preferences.getString(Constants.SHARED_PREF_EVENT_NAME, ""));
    }

    @OnClick(R.id.btn_login)
    void onLogin() {
        String password = inputPassword.getText().toString();

        // The password is compared as typed, untrimmed, so a stray space makes it wrong, unlike
        // the user name below.
        if (!Constants.PASSWORD.equals(password)) {
            inputPassword.setError(getString(R.string.msg_wrong_password));
            return;
        }

        // Clears the error left by an earlier wrong try.
        inputPassword.setError(null);

        SharedPreferences preferences = getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Trimmed before storing; an empty user is stored as it is.
        editor.putString(Constants.SHARED_PREF_USER_ID, inputUser.getText().toString().trim());
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so the next screen already sees the user.
        editor.apply();

        // Coming back to this screen asks for the password again.
        inputPassword.setText("");

        Intent intent = new Intent(this, ChooseCashlessTypeActivity.class);
        startActivity(intent);
    }
}
