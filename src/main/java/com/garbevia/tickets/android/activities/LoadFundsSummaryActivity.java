/*
 * Confirmation screen for loading funds onto a tag UID. It shows the values passed in the intent
 * extras and, when confirmed, sends them in a PUT request. When UIDInformation is present, it
 * shows that account's email, shows the debit balance if debit is enabled, and uses LOAD_FUNDS.
 * Without it, the entered email and an encrypted PIN are added to the request and
 * REGISTER_LOAD_FUNDS is used. buildScreen builds one request ID from the tablet ID, server
 * timestamp and counter that EventsActivity stored, and backing out after a send records that ID
 * in DBHelper as a failed load-funds request.
 */
package com.garbevia.tickets.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garbevia.tickets.android.R;
import com.garbevia.tickets.android.commons.Constants;
import com.garbevia.tickets.android.db.DBHelper;
import com.garbevia.tickets.android.enums.Api;
import com.garbevia.tickets.android.models.UIDInformation;
import com.garbevia.tickets.android.utils.DialogHelper;
import com.garbevia.tickets.android.utils.EncryptionUtilities;
import com.garbevia.tickets.android.webservices.VolleyManager;
import com.garbevia.tickets.android.webservices.responses.FCSResponse;
import com.garbevia.tickets.android.webservices.responses.GenericResponse;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class LoadFundsSummaryActivity extends BaseActivity implements Response.ErrorListener, Response.Listener<GenericResponse> {

    @BindView(R.id.uid)
    TextView txtUid;

    @BindView(R.id.email)
    TextView txtEmail;

    @BindView(R.id.label_pin)
    TextView labelPin;

    @BindView(R.id.pin)
    TextView txtPin;

    @BindView(R.id.amount)
    TextView txtAmount;

    @BindView(R.id.reference)
    TextView txtReference;

    @BindView(R.id.current_balance)
    TextView txtCurrentBalance;

    @BindView(R.id.label_current_balance)
    TextView labelCurrentBalance;

    private String uid;
    private UIDInformation uidInfo;
    private String email;
    private String pin;
    private String amount;
    private String reference;

    private ProgressDialog progressDialog;
    /**
     * Set on the first load-funds tap and never cleared; onBackPressed uses it to decide whether
     * to record the request ID.
     */
    private boolean wasSent = false;

    /**
     * Built once in buildScreen, so repeated taps on this screen send the same ID.
     */
    private String requestId;

    @Override
    protected void buildScreen(Bundle savedInstanceState) {
        ButterKnife.bind(this);

        Bundle bundle = getIntent().getExtras();
        uid = bundle.getString(Constants.EXTRA_TAG_UID);
        uidInfo = bundle.getParcelable(Constants.EXTRA_UID_INFO);
        email = bundle.getString(Constants.EXTRA_EMAIL);
        pin = bundle.getString(Constants.EXTRA_PIN);
        amount = bundle.getString(Constants.EXTRA_AMOUNT);
        reference = bundle.getString(Constants.EXTRA_REFERENCE);

        txtUid.setText(uid);
        if (uidInfo != null) {
            txtEmail.setText(uidInfo.getEmail());

            if (uidInfo.isDebitEnabled()) {
                labelCurrentBalance.setVisibility(View.VISIBLE);
                txtCurrentBalance.setVisibility(View.VISIBLE);

                // The balance is shown with two decimals, so 12.5 becomes 12.50.
                DecimalFormat df = new DecimalFormat("0.00");
                String balance = df.format(uidInfo.getDebitBalance());
                txtCurrentBalance.setText(balance);
            }

            // A known account is loaded without a PIN, so the PIN row is hidden.
            labelPin.setVisibility(View.GONE);
            txtPin.setVisibility(View.GONE);
        } else {
            txtEmail.setText(email);
            // Only the last character of the PIN is passed into the mask_pin string; a PIN of 1234
            // passes 4.
            txtPin.setText(getString(R.string.mask_pin, pin.substring(pin.length() - 1, pin.length())));
        }

        txtAmount.setText(amount);
        txtReference.setText(reference);

        SharedPreferences prefs = getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
        int tabletId = prefs.getInt(Constants.SHARED_PREF_TABLET_ID, 0);
        String serverTimestamp = prefs.getString(Constants.SHARED_PREF_SERVER_TIMESTAMP, "");
        // The stored counter is advanced before the old value is used, so two summaries opened
        // after one events load get counters 1 and 2.
        int reqCounter = prefs.getInt(Constants.SHARED_PREF_REQUEST_COUNTER, 0);
        prefs.edit().putInt(Constants.SHARED_PREF_REQUEST_COUNTER, reqCounter + 1).apply();

        // For example, tablet 7, timestamp T and counter 3 give the request ID 7-T-3.
        requestId = tabletId + "-" + serverTimestamp + "-" + reqCounter;
    }

    @Override
    public void onBackPressed() {
        // Only a request that was actually sent is recorded, so cancelling before tapping load
        // funds leaves the database untouched.
        if (wasSent) {
            DBHelper dbHelper = new DBHelper(this);
            dbHelper.addLoadFundsFailedRequest(requestId);
        }
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @OnClick(R.id.btn_load_funds)
    void onLoadFundsClick() {
        wasSent = true;

        progressDialog = DialogHelper.showProgressDialog(this);

        SharedPreferences prefs = getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
        String eventId = prefs.getString(Constants.SHARED_PREF_EVENT_ID, "");
        String userId = prefs.getString(Constants.SHARED_PREF_USER_ID, "");
        String macAddress = prefs.getString(Constants.SHARED_PREF_MAC_ADDRESS, "");

        Map<String, String> params = new HashMap<>();
        params.put("eventId", eventId);
        params.put("requestId", requestId);
        params.put("uid", uid);
        params.put("amount", amount);
        params.put("reference", reference);
        params.put(Constants.PARAM_USER, userId);
        params.put(Constants.PARAM_MAC_ADDRESS, macAddress);

        String url;
        // Without UIDInformation this is a registration, so email and PIN go with the funds, and
        // the PIN passes through EncryptionUtilities first.
        if (uidInfo == null) {
            EncryptionUtilities encryptUtil = new EncryptionUtilities();

            params.put("email", email);
            params.put("pin", encryptUtil.encrypt(pin));
            url = Api.REGISTER_LOAD_FUNDS.toString();
        } else {
            url = Api.LOAD_FUNDS.toString();
        }
        VolleyManager.executeNewGsonRequest(Request.Method.PUT, url, GenericResponse.class, params, this, this);
    }

    @Override
    public void onResponse(GenericResponse response) {
        // progressDialog is always set in onLoadFundsClick before the request is sent.
        progressDialog.dismiss();

        if (response.code == FCSResponse.Code.OK) {
            // RESULT_OK is set and the screen is finished only when the success alert's button is
            // pressed.
            DialogHelper.showOKAlert(this, R.string.dlg_msg_load_funds_success, R.string.dlg_title_load_funds_success,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LoadFundsSummaryActivity.this.setResult(Activity.RESULT_OK);
                            LoadFundsSummaryActivity.this.finish();
                        }
                    });
        } else {
            // On failure the screen stays open with the server's message, so the user can tap
            // again or back out.
            DialogHelper.showOKAlert(this, getString(R.string.dlg_msg_load_funds_failed, response.message), R.string.dlg_title_load_funds_failed);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Guarded because this listener may run before a progress dialog exists.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        DialogHelper.showVolleyErrorDialog(this, error);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_load_funds_summary;
    }
}
