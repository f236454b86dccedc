/*
 * Shows a registration summary built from intent extras and, when register is pressed, sends the
 * registration to the register API as a PUT of mostly encrypted fields. buildScreen copies the
 * extras into fields and fills the views. onRegister calls buildData, which reads device values
 * from shared preferences, advances the stored request counter, sets requestId and encrypts each
 * value into the request map. A network failure records requestId through DBHelper, so buildData
 * has to run before the request is sent.
 */
package com.garbevia.tickets.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.garbevia.tickets.android.R;
import com.garbevia.tickets.android.commons.Constants;
import com.garbevia.tickets.android.db.DBHelper;
import com.garbevia.tickets.android.enums.Api;
import com.garbevia.tickets.android.utils.DialogHelper;
import com.garbevia.tickets.android.utils.EncryptedPaymentData;
import com.garbevia.tickets.android.utils.EncryptionUtilities;
import com.garbevia.tickets.android.webservices.VolleyManager;
import com.garbevia.tickets.android.webservices.responses.FCSResponse;
import com.garbevia.tickets.android.webservices.responses.GenericResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements DialogInterface.OnClickListener so the activity itself can serve as the listener for
 * the dialogs shown after the server answers.
 */
public class SummaryActivity extends BaseActivity implements DialogInterface.OnClickListener {

    @BindView(R.id.nickname)
    TextView txtNickname;

    @BindView(R.id.pin)
    TextView txtPin;

    @BindView(R.id.email)
    TextView txtEmail;

    @BindView(R.id.cc_number)
    TextView txtCCNumber;

    @BindView(R.id.label_cc_address)
    TextView labelAddress;

    @BindView(R.id.cc_address)
    TextView txtAddress;

    @BindView(R.id.label_cc_zip_code)
    TextView labelZipCode;

    @BindView(R.id.cc_zip_code)
    TextView txtZipCode;

    private String uid;

    private String email;

    private String pin;

    /**
     * Card data from the extras; it supplies the masked display number and card fields that are
     * already encrypted, which buildData passes on unchanged.
     */
    private EncryptedPaymentData epd;

    private String nickname;

    private String address;

    private String zipCode;

    /**
     * Set by buildData to tablet id, server timestamp and counter joined by hyphens, and read by
     * the error listener to store the failed request.
     */
    private String requestId;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_summary;
    }

    @Override
    protected void buildScreen(Bundle savedInstanceState) {
        ButterKnife.bind(this);
        Bundle args = getIntent().getExtras();
        // The caller must supply these extras: args, pin and epd are used without null checks, and
        // pin needs at least one character for the masking below.
        uid = args.getString(Constants.EXTRA_TAG_UID);

        email = args.getString(Constants.EXTRA_EMAIL);

        pin = args.getString(Constants.EXTRA_PIN);

        nickname = args.getString(Constants.EXTRA_TAG_NICKNAME);

        epd = args.getParcelable(Constants.EXTRA_EPD);

        address = args.getString(Constants.EXTRA_ADDRESS);

        zipCode = args.getString(Constants.EXTRA_ZIP_CODE);

        txtNickname.setText(nickname);

        // Only the last character of the PIN is shown
        txtPin.setText(getString(R.string.mask_pin, pin.substring(pin.length() - 1, pin.length())));

        txtEmail.setText(email);

        txtCCNumber.setText(epd.getDisplayNumber());

        // Both rows are made visible only when address and zip code are both present; if either
        // one is missing, both rows keep their layout visibility.
        if (address != null && zipCode != null) {
            labelAddress.setVisibility(View.VISIBLE);
            txtAddress.setVisibility(View.VISIBLE);
            txtAddress.setText(address);

            labelZipCode.setVisibility(View.VISIBLE);
            txtZipCode.setVisibility(View.VISIBLE);
            txtZipCode.setText(zipCode);
        }

        else {
            // Blanking both values means buildData hands empty strings rather than null to encrypt
            // for data13 and data14, even when only one of the two was given.
            address = "";
            zipCode = "";
        }
    }

    @OnClick(R.id.btn_register)
    void onRegister(View view) {
        Map<String, String> data = buildData();

        // buildData returns null when shared preferences lack a positive tablet id, a server
        // timestamp or a positive request counter; this is logged and the user is sent back to the
        // events screen.
        if (data == null) {
            Crashlytics.getInstance().core.logException(new RuntimeException("The shared preferences file is corrupted"));

            DialogHelper.showOKAlert(this, R.string.dlg_msg_error_occurred, R.string.dlg_title_error_occurred, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(SummaryActivity.this, EventsActivity.class);
                    // CLEAR_TOP finishes any activities above an existing EventsActivity in the
                    // task, instead of stacking a new screen on top of this one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
        else {
            final ProgressDialog loadingDialog = DialogHelper.showProgressDialog(this);

            VolleyManager.executeNewGsonRequest(
                    Request.Method.PUT,
                    Api.REGISTER.toString(),
                    GenericResponse.class,
                    data,
                    new Response.Listener<GenericResponse>() {
                        @Override
                        public void onResponse(GenericResponse response) {
                            loadingDialog.dismiss();

                            // A non-OK code still counts as an answer: the server message is
                            // shown, and, as on success, the dialog ends in onClick.
                            if (response.code == FCSResponse.Code.OK) {
                                DialogHelper.showOKAlert(SummaryActivity.this, R.string.dlg_msg_registration_successful, R.string.dlg_title_registration_successful, SummaryActivity.this);
                            }

                            else
                                DialogHelper.showOKAlert(SummaryActivity.this, getString(R.string.dlg_msg_registration_failed, response.message), R.string.dlg_title_registration_failed, SummaryActivity.this);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Any transport or parse failure stores requestId so the attempt can
                            // be traced; requestId is set at this point because buildData assigned
                            // it before the request was made.
                            DBHelper db = new DBHelper(SummaryActivity.this);
                            db.addFailedRequest(requestId);

                            loadingDialog.dismiss();

                            // Error types not matched below keep this empty message.
                            // NoConnectionError is tested before NetworkError because Volley makes
                            // it a subclass of NetworkError, so the later check would otherwise
                            // catch it first.
                            String msg = "";

                            if (error instanceof TimeoutError)
                                msg = getString(R.string.msg_error_timeout);

                            else if (error instanceof NoConnectionError)
                                msg = getString(R.string.msg_error_no_connection);

                            else if (error instanceof AuthFailureError)
                                msg = getString(R.string.msg_error_authentication);

                            else if (error instanceof ServerError)
                                msg = getString(R.string.msg_error_server);

                            else if (error instanceof NetworkError)
                                msg = getString(R.string.msg_error_network);

                            else if (error instanceof ParseError)
                                msg = getString(R.string.msg_error_parse);

                            DialogHelper.showOKAlert(SummaryActivity.this, getString(R.string.dlg_msg_registration_failed, msg), R.string.dlg_title_registration_failed, SummaryActivity.this);
                        }
                    }
            );
        }
    }

    /**
     * The success dialog and both failure dialogs use this listener, so the caller receives
     * RESULT_OK after any of the three is acknowledged.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        setResult(RESULT_OK);
        finish();
    }

    // Returns null when the tablet id, server timestamp or request counter is missing
    private Map<String, String> buildData() {
        SharedPreferences sharedPref = getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);

        int tabletId = sharedPref.getInt(Constants.SHARED_PREF_TABLET_ID, 0);

        String serverTimestamp = sharedPref.getString(Constants.SHARED_PREF_SERVER_TIMESTAMP, null);

        int requestCounter = sharedPref.getInt(Constants.SHARED_PREF_REQUEST_COUNTER, 0);

        if ((tabletId > 0) && (serverTimestamp != null) && (requestCounter > 0)) {
            // The counter is advanced before it is used, so the id takes the old value. For
            // example, tablet id 3 and counter 7 give "3-<timestamp>-7" and store 8 for the next
            // call. apply updates the in-memory value at once, so a second quick call already
            // reads 8.
            sharedPref.edit().putInt(Constants.SHARED_PREF_REQUEST_COUNTER, requestCounter + 1).apply();

            requestId = tabletId + "-" + serverTimestamp + "-" + requestCounter;

            EncryptionUtilities eu = new EncryptionUtilities();

            Map<String, String> map = new HashMap<>();
            map.put("data1", eu.encrypt(requestId));
            // The event id falls back to an empty string and is not part of the check above.
            map.put("data2", eu.encrypt(sharedPref.getString(Constants.SHARED_PREF_EVENT_ID, "")));
            map.put("data3", eu.encrypt(uid));
            map.put("data4", eu.encrypt(email));
            map.put("data5", eu.encrypt(pin));
            // The card fields arrive already encrypted in epd and are passed through as they are;
            // every other data field is encrypted here with eu.
            map.put("data6", epd.getEncryptedFirstName());
            map.put("data7", epd.getEncryptedLastName());
            map.put("data8", epd.getEncryptedNumber());
            map.put("data9", epd.getEncryptedExpirationMonth());
            map.put("data10", epd.getEncryptedExpirationYear());
            // The CVV is read from the extras only at this point and is never kept in a field.
            map.put("data11", eu.encrypt(getIntent().getExtras().getString(Constants.EXTRA_CVV)));
            map.put("data12", eu.encrypt(nickname));
            map.put("data13", eu.encrypt(address));
            map.put("data14", eu.encrypt(zipCode));
            // The user id and MAC address are sent unencrypted, with empty-string defaults.
            map.put(Constants.PARAM_USER, sharedPref.getString(Constants.SHARED_PREF_USER_ID, ""));
            map.put(Constants.PARAM_MAC_ADDRESS, sharedPref.getString(Constants.SHARED_PREF_MAC_ADDRESS, ""));
            return map;
        }

        return null;
    }
}
