/*
 * Lets a user edit the email and four-digit PIN tied to a tag UID and send them to the server.
 * buildScreen fills the fields from the UIDInformation extra, decrypting the stored PIN, then
 * attaches one TextWatcher to all three inputs. afterTextChanged keeps the continue button enabled
 * only for a valid email and two matching four-character PINs. onContinue sends a PUT through
 * Volley with this activity as both listeners, and whichever callback runs dismisses the progress
 * dialog that onContinue opened.
 */
package com.garbevia.tickets.android.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garbevia.tickets.android.R;
import com.garbevia.tickets.android.commons.Constants;
import com.garbevia.tickets.android.enums.Api;
import com.garbevia.tickets.android.models.UIDInformation;
import com.garbevia.tickets.android.utils.DialogHelper;
import com.garbevia.tickets.android.utils.EncryptionUtilities;
import com.garbevia.tickets.android.webservices.VolleyManager;
import com.garbevia.tickets.android.webservices.responses.FCSResponse;
import com.garbevia.tickets.android.webservices.responses.GenericResponse;

import java.util.HashMap;
import java.util.Map;

public class ChangePinActivity extends BaseActivity implements TextWatcher, Response.Listener<GenericResponse>,
        Response.ErrorListener {


  @BindView(R.id.btn_continue) Button btnContinue;
  @BindView(R.id.pin) EditText inputPin;
  @BindView(R.id.confirm_pin) EditText inputConfirmPin;
  @BindView(R.id.email) EditText inputEmail;
  @BindView(R.id.label_confirm_pin) TextView labelConfirmPin;
  @BindView(R.id.label_email) TextView labelEmail;
  private ProgressDialog progressDialog;

  @Override
  protected int getContentViewId() {
    return R.layout.activity_change_pin;
  }

  @Override
  protected void buildScreen(Bundle savedInstanceState) {
    ButterKnife.bind(this);

    Intent intent = getIntent();
    // Without the extra the form starts empty and the button keeps its layout state.
    UIDInformation uidInformation = intent.getParcelableExtra(Constants.EXTRA_UID_INFO);
    if (uidInformation != null) {
      inputEmail.setText(uidInformation.getEmail());
      // If decryption throws, the PIN fields stay empty and the button is not enabled here; the
      // email set above is kept.
      try {
        EncryptionUtilities encryptionUtilities = new EncryptionUtilities();
        String pin = encryptionUtilities.decrypt(uidInformation.getPin(), EncryptionUtilities.Keys.KEY_3);
        inputPin.setText(pin);
        inputConfirmPin.setText(pin);
        // The button is enabled directly because the watchers are added only after this prefill,
        // so these setText calls do not run afterTextChanged.
        btnContinue.setEnabled(true);
      } catch (Exception e) {
      }
    }

    inputEmail.addTextChangedListener(this);
    inputPin.addTextChangedListener(this);
    inputConfirmPin.addTextChangedListener(this);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  /**
   * Reads all three fields, whichever one changed. Example: a valid email with PIN 1234 and
   * confirm 1243 disables the button and marks only the confirm label as an error. Until the email
   * is non-empty and both PINs have four characters, only the button is disabled and the label
   * colors stay as they were.
   */
  @Override
  public void afterTextChanged(Editable s) {
    String email = inputEmail.getText().toString();
    String pin = inputPin.getText().toString();
    String confirmPin = inputConfirmPin.getText().toString();

    if (email.length() > 0 && pin.length() == 4 && confirmPin.length() == 4) {
      boolean emailValidation = Patterns.EMAIL_ADDRESS.matcher(email).matches();
      boolean pinEqual = pin.equals(confirmPin);
      if (emailValidation && pinEqual) {
        btnContinue.setEnabled(true);
        labelEmail.setTextColor(getResources().getColor(R.color.app_text));
        labelConfirmPin.setTextColor(getResources().getColor(R.color.app_text));
      } else {
        btnContinue.setEnabled(false);
        if (emailValidation) {
          labelEmail.setTextColor(getResources().getColor(R.color.app_text));
        } else {
          labelEmail.setTextColor(getResources().getColor(R.color.highlighted_text_error));
        }
        if (pinEqual) {
          labelConfirmPin.setTextColor(getResources().getColor(R.color.app_text));
        } else {
          labelConfirmPin.setTextColor(getResources().getColor(R.color.highlighted_text_error));
        }
      }
    } else {
      btnContinue.setEnabled(false);
    }
  }

  @OnClick(R.id.btn_continue)
  public void onContinue() {
    // Stored in a field so both response callbacks can dismiss it.
    progressDialog = DialogHelper.showProgressDialog(this);
    SharedPreferences preferences = getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
    Map<String, String> map = new HashMap<>();
    // Missing preferences are sent as empty strings; the uid comes from the launching intent's
    // EXTRA_TAG_UID, not from UIDInformation.
    map.put("eventId", preferences.getString(Constants.SHARED_PREF_EVENT_ID, ""));
    map.put("uid", getIntent().getStringExtra(Constants.EXTRA_TAG_UID));
    map.put("pin", inputPin.getText().toString());
    map.put("email", inputEmail.getText().toString());
    map.put(Constants.PARAM_USER, preferences.getString(Constants.SHARED_PREF_USER_ID, ""));
    map.put(Constants.PARAM_MAC_ADDRESS, preferences.getString(Constants.SHARED_PREF_MAC_ADDRESS, ""));
    VolleyManager.executeNewGsonRequest(Request.Method.PUT, Api.UPDATE_PIN_EMAIL.toString(),
            GenericResponse.class, map, this, this);
  }

  @Override
  public void onResponse(GenericResponse response) {
    progressDialog.dismiss();
    // On success, the listener given to the alert sets RESULT_OK and finishes the activity. On
    // failure the server's message is put into the alert text and the form stays open.
    if (response.code == FCSResponse.Code.OK) {
      DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          setResult(RESULT_OK);
          finish();
        }
      };
      DialogHelper.showOKAlert(this, R.string.dlg_msg_update_pin_email_success, R.string.dlg_title_update_pin_email_success, onClickListener);
    } else {
      DialogHelper.showOKAlert(this, getString(R.string.dlg_msg_update_pin_email_failed, response.message),
              R.string.dlg_title_update_pin_email_failed);
    }
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    // Network and HTTP failures go to the shared Volley error dialog, and the form stays open.
    progressDialog.dismiss();
    DialogHelper.showVolleyErrorDialog(this, error);
  }
}
