/*
 * Collects an email address and a 4-character PIN typed twice, then routes to the next step.
 * afterTextChanged checks all three fields on every edit and enables Continue only when the email
 * matches Android's email pattern and both PIN entries are equal. onContinue forwards all received
 * extras plus email and PIN to EnterFundsAmountActivity when EXTRA_MODE_LOAD_FUNDS is set,
 * otherwise to EnterCCActivity. A RESULT_OK from there closes this screen with the same result.
 */
package com.garbevia.tickets.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.tickets.android.R;
import com.garbevia.tickets.android.commons.Constants;

public class EnterPinActivity extends BaseActivity implements TextWatcher {

    @BindView(R.id.pin)
    EditText inputPin;
    @BindView(R.id.confirm_pin)
    EditText inputConfirmPin;
    @BindView(R.id.email)
    EditText inputEmail;

    @BindView(R.id.btn_continue)
    Button btnContinue;

    @BindView(R.id.label_email)
    TextView labelEmail;
    @BindView(R.id.label_confirm_pin)
    TextView labelConfirmPin;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_enter_pin;
    }

    @Override
    protected void buildScreen(Bundle savedInstance) {
        ButterKnife.bind(this);
        // All three fields share this watcher, so every edit re-runs the full check.
        inputEmail.addTextChangedListener(this);
        inputPin.addTextChangedListener(this);
        inputConfirmPin.addTextChangedListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent extras) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                // Only RESULT_OK is passed back; any other result leaves the user here to edit the
                // fields.
                setResult(Activity.RESULT_OK);
                // Flow finishing
                finish();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Validate the fields
        String emailStr = inputEmail.getText().toString();
        String pinStr = inputPin.getText().toString();
        String confPinStr = inputConfirmPin.getText().toString();

        // Lengths come first: a non-empty email and both PINs exactly 4 characters. While this
        // fails, the labels keep whatever colour they had.
        if (!(emailStr.length() > 0 && pinStr.length() == 4 && confPinStr.length() == 4)) {
            btnContinue.setEnabled(false);
        } else {

            boolean buttonEnabled;

            boolean validEmail = Patterns.EMAIL_ADDRESS.matcher(emailStr).matches();
            boolean validPinConf = pinStr.equals(confPinStr);

            buttonEnabled = validEmail && validPinConf;
            btnContinue.setEnabled(buttonEnabled);

            if (buttonEnabled) {
                labelEmail.setTextColor(getResources().getColor(R.color.app_text));
                labelConfirmPin.setTextColor(getResources().getColor(R.color.app_text));
            } else {
                // Each label follows its own check, so only the failing field is marked.
                if(validEmail) {
                    labelEmail.setTextColor(getResources().getColor(R.color.app_text));
                }else{
                    labelEmail.setTextColor(getResources().getColor(R.color.highlighted_text_error));
                }

                if(validPinConf) {
                    labelConfirmPin.setTextColor(getResources().getColor(R.color.app_text));
                }else{
                    labelConfirmPin.setTextColor(getResources().getColor(R.color.highlighted_text_error));
                }
            }
        }
    }

    @OnClick(R.id.btn_continue)
    public void onContinue(){
        String email = inputEmail.getText().toString();
        String pin = inputPin.getText().toString();

        Intent nextActivity;

        // The flag comes from the incoming intent and defaults to false, so without it the card
        // path is taken.
        if (getIntent().getBooleanExtra(Constants.EXTRA_MODE_LOAD_FUNDS, false)) {
            nextActivity = new Intent(this, EnterFundsAmountActivity.class);
        } else {
            nextActivity = new Intent(this, EnterCCActivity.class);
        }

        // Incoming extras are copied first, then email and PIN are added under their own keys.
        nextActivity.putExtras(getIntent().getExtras());
        nextActivity.putExtra(Constants.EXTRA_EMAIL, email);
        nextActivity.putExtra(Constants.EXTRA_PIN, pin);

        // Request code 1 is not read back; onActivityResult acts on the result code alone.
        startActivityForResult(nextActivity, 1);
    }
}
