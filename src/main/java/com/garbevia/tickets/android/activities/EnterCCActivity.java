/*
 * Collects payment card details either from a swipe, which FCSDeviceManager reports as a
 * broadcast, or from fields the user types, with the radio group choosing the mode. In swipe mode
 * the reader runs, the receiver builds an EncryptedPaymentData from the tracks, and a valid one
 * fills the disabled fields and is kept in epd. In manual mode the fields are enabled and the
 * object is built from them on Continue. Either way it goes with the CVV and all received extras
 * to EnterAddressActivity, and a RESULT_OK coming back closes this screen with the same result.
 */
package com.garbevia.tickets.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.tickets.android.R;
import com.garbevia.tickets.android.commons.Constants;
import com.garbevia.tickets.android.utils.DialogHelper;
import com.garbevia.tickets.android.utils.EncryptedPaymentData;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.model.CCData;

public class EnterCCActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, TextWatcher {

    private static final String TAG = EnterCCActivity.class.getSimpleName();

    @BindView(R.id.radio_group)
    RadioGroup radioGroup;

    @BindView(R.id.cc_icon)
    ImageView ccIcon;

    @BindView(R.id.cc_number)
    EditText inputCCNumber;

    @BindView(R.id.cc_first_name)
    EditText inputFirstName;

    @BindView(R.id.cc_last_name)
    EditText inputLastName;

    @BindView(R.id.cc_exp_month)
    EditText inputExpMonth;

    @BindView(R.id.cc_exp_year)
    EditText inputExpYear;

    @BindView(R.id.cc_cvv)
    EditText inputCVV;

    @BindView(R.id.btn_continue)
    Button btnContinue;

    // Labels
    @BindView(R.id.label_cc_name)
    TextView labelName;
    @BindView(R.id.label_cc_number)
    TextView labelCCNumber;
    @BindView(R.id.label_cc_exp_month)
    TextView labelExpMonth;
    @BindView(R.id.label_cc_exp_year)
    TextView labelExpYear;
    @BindView(R.id.label_cc_cvv)
    TextView labelCVV;

    /**
     * Card data from the last valid swipe, set only by populateCCFields and cleared by resetInputs
     * on every mode change; onContinue forwards it in swipe mode.
     */
    private EncryptedPaymentData epd;

    /**
     * Receives each BROADCAST_CREDIT_CARD_READ while the activity is resumed, since it is
     * registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver creditCardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tracksString = intent.getStringExtra(FCSDeviceManager.EXTRA_CREDIT_CARD_TRACKS);
            CCData ccData = new CCData(tracksString);

            // Joins the non-empty tracks in order with no separator, skipping null or empty ones;
            // for example tracks "A", "" and "B" give "AB".
            String cardData = "";
            for (String track : ccData.getTracks()) {
                if (!TextUtils.isEmpty(track)) {
                    cardData += track;
                }
            }
            processCardData(cardData);
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_enter_cc;
    }

    @Override
    protected void buildScreen(Bundle savedInstance) {
        ButterKnife.bind(this);
        // The activity is the single watcher for all six fields; afterTextChanged picks what to
        // check from the current mode.
        inputCCNumber.addTextChangedListener(this);
        inputFirstName.addTextChangedListener(this);
        inputLastName.addTextChangedListener(this);
        inputExpMonth.addTextChangedListener(this);
        inputExpYear.addTextChangedListener(this);
        inputCVV.addTextChangedListener(this);
        // Mode changes go to onCheckedChanged, which starts or stops the reader and resets the
        // fields.
        radioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Manual entry keeps the reader stopped, as onCheckedChanged does.
        if (radioGroup.getCheckedRadioButtonId() == R.id.option_swipe)
            FCSDeviceManager.startCardReader();
        // Paired with unregisterReceiver in onPause; the calls must stay balanced, as
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        registerReceiver(creditCardReceiver, new IntentFilter(FCSDeviceManager.BROADCAST_CREDIT_CARD_READ));
    }

    @Override
    protected void onPause() {
        // The receiver is dropped and the reader stopped in either mode; onResume restarts the
        // reader only for swipe mode.
        unregisterReceiver(creditCardReceiver);
        FCSDeviceManager.stopCardReader();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent extras) {
        // Only RESULT_OK is acted on, whatever the request code: it is passed up to the caller and
        // this screen closes. Any other result leaves the user here.
        switch (resultCode) {
            case Activity.RESULT_OK:
                setResult(Activity.RESULT_OK);
                // Activity finishing
                finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group.getCheckedRadioButtonId() == R.id.option_swipe) {
            FCSDeviceManager.startCardReader();
            // Fields are cleared and disabled so card data comes only from the reader;
            // populateCCFields re-enables just the CVV after a valid swipe.
            resetInputs(false);
            // Hide the soft keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputCCNumber.requestFocus();
            imm.hideSoftInputFromWindow(inputCCNumber.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

        } else {
            FCSDeviceManager.stopCardReader();
            // Clearing also drops any swiped card and epd, so manual entry starts empty and cannot
            // forward earlier swiped data.
            resetInputs(true);
            // Show the soft keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputCCNumber.requestFocus();
            imm.showSoftInput(inputCCNumber, 0);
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
        // Only the field that just changed is tested. populateCCFields sets several fields in
        // turn, each firing this method, so the last one set decides; after that only the CVV is
        // enabled, and 3 or more characters there enable Continue.
        if (radioGroup.getCheckedRadioButtonId() == R.id.option_swipe) {
            // Validate the field
            if (s.length() >= 3) {
                btnContinue.setEnabled(true);
            } else {
                btnContinue.setEnabled(false);
            }

        } else {
            // Validate the fields
            if (!(inputCCNumber.getText().length() >= 13
                    && inputFirstName.length() > 0
                    && inputLastName.length() > 0
                    && inputExpMonth.length() == 2
                    && inputExpYear.length() == 2
                    && inputCVV.length() >= 3)) {
                // Fails unless the number has at least 13 characters, both names are non-empty,
                // month and year have exactly 2 and the CVV at least 3; a 12-character number, for
                // example, keeps Continue off and marks its label.
                btnContinue.setEnabled(false);
                highlightFieldsWithErrors();
            } else {
                // Every check passed, so all labels return to the normal colour in case an earlier
                // edit had marked them.
                btnContinue.setEnabled(true);
                labelCCNumber.setTextColor(getResources().getColor(R.color.app_text));
                labelName.setTextColor(getResources().getColor(R.color.app_text));
                labelExpMonth.setTextColor(getResources().getColor(R.color.app_text));
                labelExpYear.setTextColor(getResources().getColor(R.color.app_text));
                labelCVV.setTextColor(getResources().getColor(R.color.app_text));
            }
        }
    }

    @OnClick(R.id.btn_continue)
    public void onContinue() {

        if (radioGroup.getCheckedRadioButtonId() == R.id.option_swipe) {
            // Swipe mode forwards epd as kept by populateCCFields; its status was checked in
            // processCardData, so it is not rechecked here.
            Intent nextActivity = new Intent(this, EnterAddressActivity.class);
            nextActivity.putExtras(getIntent().getExtras());

            nextActivity.putExtra(Constants.EXTRA_CVV, inputCVV.getText().toString());
            nextActivity.putExtra(Constants.EXTRA_EPD, epd);
            startActivityForResult(nextActivity, 1);

        } else {
            // Manual mode builds and checks the object only now; the CVV is not part of it and
            // travels as a separate string extra.
            EncryptedPaymentData epd = new EncryptedPaymentData(
                    inputCCNumber.getText().toString(),
                    inputFirstName.getText().toString(),
                    inputLastName.getText().toString(),
                    inputExpMonth.getText().toString(),
                    inputExpYear.getText().toString());

            if (epd.getStatus() == EncryptedPaymentData.Status.VALID) {
                Intent nextActivity = new Intent(this, EnterAddressActivity.class);
                nextActivity.putExtras(getIntent().getExtras());
                nextActivity.putExtra(Constants.EXTRA_CVV, inputCVV.getText().toString());
                nextActivity.putExtra(Constants.EXTRA_EPD, epd);
                startActivityForResult(nextActivity, 1);

            } else {
                // An object with any status other than VALID shows its error dialog and the user
                // stays on this screen.
                displayErrorDialog(epd);
            }
        }
    }

    /**
     * A valid card fills the fields and stops the reader; any other status shows a dialog and
     * leaves the reader running for another swipe.
     */
    private void processCardData(String cardData) {
        Log.d(TAG, "Process card entry");

        // Build an encrypted payment data object
        EncryptedPaymentData epd = new EncryptedPaymentData(cardData);

        // Check for errors
        if (epd.getStatus() == EncryptedPaymentData.Status.VALID) {

            populateCCFields(epd);
            FCSDeviceManager.stopCardReader();

        } else {
            displayErrorDialog(epd);
        }
    }

    /**
     * TEST_CARD and NON_BANK_CARD share one message, EXPIRED puts the card's month and year into
     * its text, and a status with no case here, such as VALID, shows nothing.
     */
    private void displayErrorDialog(EncryptedPaymentData epd) {
        switch (epd.getStatus()) {
            case BAD_SWIPE:
                DialogHelper.showOKAlert(this, R.string.msg_error_bad_swipe, R.string.dlg_title_cc_error);
                break;
            case EXPIRED:
                DialogHelper.showOKAlert(this, getString(R.string.msg_error_card_expired,
                        epd.getExpirationMonth(), epd.getExpirationYear()), R.string.dlg_title_cc_error);
                break;
            case TEST_CARD:
            case NON_BANK_CARD:
                DialogHelper.showOKAlert(this, R.string.msg_error_unusable_card_no_manual, R.string.dlg_title_cc_error);
                break;
            case INVALID_CARD:
                DialogHelper.showOKAlert(this, R.string.msg_error_unusable_card, R.string.dlg_title_cc_error);
                break;
            case TEMPORAL_CARD:
                DialogHelper.showOKAlert(this, R.string.msg_error_invalid_cards, R.string.dlg_title_invalid_cc);
                break;
        }
    }

    private void populateCCFields(EncryptedPaymentData epd) {
        // Populate the credit card inputs
        inputCCNumber.setText(epd.getDisplayNumber());
        inputFirstName.setText(epd.getFirstName());
        inputLastName.setText(epd.getLastName());
        inputExpMonth.setText(epd.getExpirationMonth());
        inputExpYear.setText(epd.getExpirationYear());

        // Only these four types set an icon; any other type leaves whatever image the view already
        // had, which is still made visible below.
        switch (epd.getCardType()) {
            case AMERICAN_EXPRESS:
                ccIcon.setImageResource(R.drawable.ic_cc_amex);
                break;
            case VISA:
                ccIcon.setImageResource(R.drawable.ic_cc_visa);
                break;
            case MASTER_CARD:
                ccIcon.setImageResource(R.drawable.ic_cc_master_card);
                break;
            case DISCOVER:
                ccIcon.setImageResource(R.drawable.ic_cc_discover);
                break;
        }
        ccIcon.setVisibility(View.VISIBLE);

        // Allow the user to enter the CVV
        inputCVV.setEnabled(true);
        // Open the keyboard and focus on CVV
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputCVV.requestFocus();
        imm.showSoftInput(inputCVV, 0);

        // Stored after the fields are set; this is the object onContinue sends in swipe mode.
        this.epd = epd;
    }

    /**
     * Empties the form for a mode change, with enabled true for manual entry and false for swipe,
     * and disables Continue until the fields are valid again.
     */
    private void resetInputs(boolean enabled) {

        epd = null;

        btnContinue.setEnabled(false);
        // Clear all fields
        inputCCNumber.setEnabled(enabled);
        // Each setText("") fires afterTextChanged; in manual mode the empty fields make it mark
        // labels as errors, which is why the label colours are reset only after the clearing.
        inputCCNumber.setText("");
        inputFirstName.setEnabled(enabled);
        inputFirstName.setText("");
        inputLastName.setEnabled(enabled);
        inputLastName.setText("");
        inputExpMonth.setEnabled(enabled);
        inputExpMonth.setText("");
        inputExpYear.setEnabled(enabled);
        inputExpYear.setText("");
        inputCVV.setEnabled(enabled);
        inputCVV.setText("");

        // Reset labels
        labelCCNumber.setTextColor(getResources().getColor(R.color.app_text));
        labelName.setTextColor(getResources().getColor(R.color.app_text));
        labelExpMonth.setTextColor(getResources().getColor(R.color.app_text));
        labelExpYear.setTextColor(getResources().getColor(R.color.app_text));
        labelCVV.setTextColor(getResources().getColor(R.color.app_text));
    }

    /**
     * Each label is set on its own check: fewer than 13 number characters, an empty first or last
     * name, fewer than 2 month or year characters, or fewer than 3 CVV characters mark it; a
     * passing check resets it, so one call refreshes all labels.
     */
    private void highlightFieldsWithErrors() {

        if (inputCCNumber.length() < 13) {
            labelCCNumber.setTextColor(getResources().getColor(R.color.highlighted_text_error));
        } else {
            labelCCNumber.setTextColor(getResources().getColor(R.color.app_text));
        }

        if (inputFirstName.length() == 0 || inputLastName.length() == 0) {
            labelName.setTextColor(getResources().getColor(R.color.highlighted_text_error));
        } else {
            labelName.setTextColor(getResources().getColor(R.color.app_text));
        }

        if (inputExpMonth.length() < 2) {
            labelExpMonth.setTextColor(getResources().getColor(R.color.highlighted_text_error));
        } else {
            labelExpMonth.setTextColor(getResources().getColor(R.color.app_text));
        }

        if (inputExpYear.length() < 2) {
            labelExpYear.setTextColor(getResources().getColor(R.color.highlighted_text_error));
        } else {
            labelExpYear.setTextColor(getResources().getColor(R.color.app_text));
        }

        if (inputCVV.length() < 3) {
            labelCVV.setTextColor(getResources().getColor(R.color.highlighted_text_error));
        } else {
            labelCVV.setTextColor(getResources().getColor(R.color.app_text));
        }
    }
}
