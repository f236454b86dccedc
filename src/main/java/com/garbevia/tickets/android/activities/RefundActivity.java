/*
 * Lets an operator refund part or all of a tag's debit balance, treating the remainder as a
 * donation, and sends the refund to the server. buildScreen reads the tag UID and its
 * UIDInformation from the launching intent, fills the fields and builds one request id. Every edit
 * of the refund amount runs afterTextChanged, which enables the button only for an amount within
 * the balance and shows the derived donation. onRefundClick sends a PUT request carrying event,
 * user and device values from shared preferences. The Volley callbacks close the progress dialog,
 * report the outcome and finish with RESULT_OK on success.
 */
package com.garbevia.tickets.android.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garbevia.tickets.android.R;
import com.garbevia.tickets.android.commons.Constants;
import com.garbevia.tickets.android.enums.Api;
import com.garbevia.tickets.android.models.UIDInformation;
import com.garbevia.tickets.android.utils.DialogHelper;
import com.garbevia.tickets.android.webservices.VolleyManager;
import com.garbevia.tickets.android.webservices.responses.FCSResponse;
import com.garbevia.tickets.android.webservices.responses.GenericResponse;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class RefundActivity extends BaseActivity implements TextWatcher, Response.Listener<GenericResponse>, Response.ErrorListener {

    @BindView(R.id.btn_refund) Button btnRefund;
    @BindView(R.id.uid) TextView txtUid;
    @BindView(R.id.email) TextView txtEmail;
    @BindView(R.id.balance) TextView balance;
    @BindView(R.id.refund_amount) EditText refundAmountInput;
    @BindView(R.id.donation_amount) EditText donationAmountInput;
    @BindView(R.id.reference) EditText referenceInput;

    private UIDInformation uidInfo;
    private String uid;
    private ProgressDialog progressDialog;

    /**
     * Built once in buildScreen and reused by every refund attempt made from this screen.
     */
    private String requestId;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_refund;
    }

    @Override
    protected void buildScreen(Bundle savedInstanceState) {
        ButterKnife.bind(this);

        refundAmountInput.setFilters(new InputFilter[] {
            new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    //strip leading decimal point
                    if (source.toString().equals(".") && dest.length() == 0) {
                        return "";
                    }
                    // The pattern is tested against dest, which is the field's text before this
                    // edit. It accepts digits with an optional point and at most one digit after
                    // it, an empty field, or a lone point. When the test fails, the incoming text
                    // is replaced with nothing; returning null keeps the edit as typed. For
                    // example, dest "12.5" passes, so one more digit is accepted, but "12.55"
                    // fails and later insertions are dropped.
                    Pattern ps = Pattern.compile("[0-9]+((\\.[0-9]{0,1})?)||(\\.)?");
                    if (!ps.matcher(dest).matches()) {
                        return "";
                    }
                    return null;
                }
            }
        });

        // The watcher is registered before the amount is prefilled below, so that setText already
        // runs afterTextChanged and fills the donation field.
        refundAmountInput.addTextChangedListener(this);

        uidInfo = getIntent().getParcelableExtra(Constants.EXTRA_UID_INFO);
        uid = getIntent().getStringExtra(Constants.EXTRA_TAG_UID);

        txtUid.setText(uid);
        txtEmail.setText(uidInfo.getEmail());
        balance.setText(String.valueOf(uidInfo.getDebitBalance()));
        // The amount starts at the full balance, so the first donation shown is 0.0.
        refundAmountInput.setText(String.valueOf(uidInfo.getDebitBalance()));

        SharedPreferences preferences = getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
        int tabletId = preferences.getInt(Constants.SHARED_PREF_TABLET_ID, 0);
        String serverDateTime = preferences.getString(Constants.SHARED_PREF_SERVER_TIMESTAMP, "");
        int counter = preferences.getInt(Constants.SHARED_PREF_REQUEST_COUNTER, 0);
        // The stored counter is increased at once while the id keeps the old value. Tablet 3 with
        // counter 7 gives "3-<server timestamp>-7" and leaves 8 stored for the next screen; with
        // no preferences set the id is "0--0".
        preferences.edit().putInt(Constants.SHARED_PREF_REQUEST_COUNTER, counter + 1).apply();
        requestId = tabletId + "-" + serverDateTime + "-" + counter;
    }

    @OnClick(R.id.btn_refund)
    void onRefundClick() {
        // The dialog stays up until onResponse or onErrorResponse dismisses it.
        progressDialog = DialogHelper.showProgressDialog(this);

        SharedPreferences preferences = getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
        String eventId = preferences.getString(Constants.SHARED_PREF_EVENT_ID, "");
        String userId = preferences.getString(Constants.SHARED_PREF_USER_ID, "");
        String macAddress = preferences.getString(Constants.SHARED_PREF_MAC_ADDRESS, "");

        Map<String, String> params = new HashMap<>();
        params.put("eventId", eventId);
        params.put("requestId", requestId);
        params.put("uid", uid);
        // The amount is sent as the raw field text. The button is only enabled while that text
        // parses to a value no greater than the balance.
        params.put("refundAmount", refundAmountInput.getText().toString());
        params.put("reference", referenceInput.getText().toString().trim());
        params.put(Constants.PARAM_USER, userId);
        params.put(Constants.PARAM_MAC_ADDRESS, macAddress);

        VolleyManager.executeNewGsonRequest(com.android.volley.Request.Method.PUT, Api.REFUND.toString(), GenericResponse.class, params, this, this);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // A lone "." is no amount yet, so it counts as empty.
        if (editable.length() > 0 && !".".equals(editable.toString())) {
            double refundAmount = Double.valueOf(editable.toString());
            // An amount above the balance disables the button and flags the field, while the
            // donation field keeps its last value.
            if (refundAmount > uidInfo.getDebitBalance()) {
                btnRefund.setEnabled(false);
                refundAmountInput.setError("Refund greater than balance");
            } else {
                btnRefund.setEnabled(true);

                // BigDecimal(double) holds the exact binary value of each double, so the
                // difference is rounded half up to two decimals. A balance of 20.0 and a refund of
                // 12.5 give 7.50, shown as "7.5".
                BigDecimal donation = new BigDecimal(uidInfo.getDebitBalance());
                donation = donation.subtract(new BigDecimal(refundAmount));
                donation = donation.setScale(2, BigDecimal.ROUND_HALF_UP);
                donationAmountInput.setText(String.valueOf(donation.doubleValue()));
                refundAmountInput.setError(null);
            }
        } else {
            btnRefund.setEnabled(false);
            refundAmountInput.setError("Cannot be empty");
        }
    }

    @Override
    public void onResponse(GenericResponse response) {
        progressDialog.dismiss();

        // On success, the activity returns RESULT_OK only after the alert's button is tapped. Any
        // other code shows the server message and leaves the screen open for another attempt.
        if (response.code == FCSResponse.Code.OK) {
            DialogHelper.showOKAlert(this, R.string.dlg_msg_refund_success, R.string.dlg_title_refund_success, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    setResult(RESULT_OK);
                    finish();
                }
            });
        } else {
            DialogHelper.showOKAlert(this, getString(R.string.dlg_msg_refund_failed, response.message), R.string.dlg_title_refund_failed);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley failures are shown through DialogHelper, and the screen stays open.
        progressDialog.dismiss();
        DialogHelper.showVolleyErrorDialog(this, error);
    }
}
