/*
 * Collects a wristband tag UID, validates it against the server and opens the next screen for the
 * current flow. A UID can come from the keyboard, from an NFC tag through foreground dispatch, or
 * from a UHF reader broadcast; the last two both go through validateUid. The fields uid, isScanned
 * and flow decide what onContinue does. Scanned tags skip the check-wristband call, while typed
 * UIDs are checked first and may be replaced by the server's UID. onResume and onPause register
 * and release the NFC dispatch, the UHF reader and the broadcast receiver as a pair.
 */
package com.garbevia.tickets.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garbevia.tickets.android.R;
import com.garbevia.tickets.android.commons.Constants;
import com.garbevia.tickets.android.enums.Api;
import com.garbevia.tickets.android.enums.Flow;
import com.garbevia.tickets.android.utils.DeviceNFCReader;
import com.garbevia.tickets.android.utils.DialogHelper;
import com.garbevia.tickets.android.utils.EncryptionUtilities;
import com.garbevia.tickets.android.webservices.VolleyManager;
import com.garbevia.tickets.android.webservices.responses.CheckWristbandResponse;
import com.garbevia.tickets.android.webservices.responses.FCSResponse;
import com.garbevia.tickets.android.webservices.responses.UIDStatusResponse;
import com.garbevia.tools.devices.FCSDeviceManager;

import java.util.Locale;

public class ScanUidActivity extends BaseActivity implements TextWatcher,
        Response.Listener<UIDStatusResponse>, Response.ErrorListener {

    /**
     * Populated by ButterKnife.bind in buildScreen, so it must not be touched before buildScreen
     * runs.
     */
    @BindView(R.id.tag_uid) EditText tagUid;
    @BindView(R.id.btn_continue) Button btnContinue;

    private ProgressDialog progressDialog;
    private Flow flow;
    /**
     * The UID used for every request and intent. afterTextChanged sets it from typed text of at
     * least 5 characters, validateUid sets it to the reversed scanned id, and a successful
     * check-wristband response overwrites it with the server's value.
     */
    private String uid;
    /**
     * Blocks validateUid from handling another read while one is being handled or while the
     * read-failure alert is still open.
     */
    private boolean isProcessing;
    /**
     * True only after a hardware read succeeds. Any text change clears it, which sends a typed UID
     * through the check-wristband request.
     */
    private boolean isScanned;
    private NfcAdapter mNfcAdapter;

    /**
     * Receives UHF tag-read broadcasts and passes the id to the same validation path as NFC reads.
     * It is registered only between onResume and onPause.
     */
    private BroadcastReceiver rfidReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String epcId = intent.getStringExtra(FCSDeviceManager.EXTRA_TAG_UID);
            validateUid(epcId);
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_scan_uid;
    }

    @Override
    protected void buildScreen(Bundle savedInstanceState) {
        ButterKnife.bind(this);
        // Initializing an NFC adapter
        mNfcAdapter= NfcAdapter.getDefaultAdapter(this);
        tagUid.addTextChangedListener(this);
        // The flow chosen by the caller selects the routing in onContinue and onResponse.
        flow = (Flow) getIntent().getSerializableExtra(Constants.EXTRA_FLOW);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mNfcAdapter!= null) {
            // While the screen is visible, NFC tag intents arrive in onNewIntent instead of
            // starting another activity.
            DeviceNFCReader.setupForegroundDispatch(this, mNfcAdapter);
        }

        // The reader is refreshed and started before the receiver is registered, so tag reads
        // broadcast from then on reach validateUid.
        FCSDeviceManager.refresh(false);
        FCSDeviceManager.startUHFReader();
        this.registerReceiver(rfidReceiver, new IntentFilter(FCSDeviceManager.BROADCAST_TAG_READ));

    }

    @Override
    protected void onPause() {
        if (mNfcAdapter!= null) {
            DeviceNFCReader.stopForegroundDispatch(this, mNfcAdapter);
        }
        // Mirrors the registration in onResume. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay paired.
        unregisterReceiver(rfidReceiver);
        FCSDeviceManager.stopUHFReader();
        super.onPause();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Ignores NFC intents that arrive while the activity is finishing.
        if (!isFinishing()) {
            String id = DeviceNFCReader.handleIntent(intent);
            validateUid(id);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child screen returning RESULT_OK, whatever its request code, closes this screen and
        // passes RESULT_OK up to the caller.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
        finish();
    }

    @OnClick(R.id.btn_continue)
    public void onContinue(View v) {
        // A scanned tag in the ADD_TOKENS flow goes straight to the token screen with no server
        // call.
        if (flow == Flow.ADD_TOKENS && isScanned) {
            Intent intent = new Intent(this, UpdateItemTokensActivity.class);
            intent.putExtra(Constants.EXTRA_TAG_UID, uid);
            intent.putExtra(Constants.EXTRA_FLOW, flow);
            startActivityForResult(intent, 4);
        } else {
            SharedPreferences preferences = getSharedPreferences(
                    Constants.SHARED_PREFS_FILE_NAME,
                    MODE_PRIVATE);
            // Falls back to an empty event id when none is stored, and that value is still
            // formatted into the request URL.
            String eventId = preferences.getString(Constants.SHARED_PREF_EVENT_ID, "");
            // Scanned UIDs query their status directly, while typed UIDs are first confirmed by
            // check-wristband.
            if (isScanned) {
                progressDialog = DialogHelper.showProgressDialog(this);
                VolleyManager.executeNewGsonRequest(
                        Request.Method.GET,
                        String.format(Api.UID_STATUS.toString(), uid, eventId),
                        UIDStatusResponse.class, this, this
                );
            } else {
                progressDialog = DialogHelper.showProgressDialog(this);
                // The outer error listener is this activity, so onErrorResponse dismisses the
                // progress dialog for this request and for the chained status request.
                VolleyManager.executeNewGsonRequest(
                        Request.Method.GET,
                        String.format(Locale.US, Api.CHECK_WRISTBAND.toString(), uid, eventId),
                        CheckWristbandResponse.class,
                        new Response.Listener<CheckWristbandResponse>() {
                            @Override
                            public void onResponse(CheckWristbandResponse response) {
                                // On success the server's UID replaces the typed one, so every
                                // later intent and request uses the confirmed value.
                                if (response.code == FCSResponse.Code.OK) {
                                    uid = response.content.uid;
                                    if (flow == Flow.ADD_TOKENS) {
                                        progressDialog.dismiss();
                                        Intent intent = new Intent(ScanUidActivity.this, UpdateItemTokensActivity.class);
                                        intent.putExtra(Constants.EXTRA_TAG_UID, uid);
                                        intent.putExtra(Constants.EXTRA_FLOW, flow);
                                        startActivityForResult(intent, 4);
                                    } else if (flow == Flow.UPDATE) {
                                        progressDialog.dismiss();
                                        Intent intent = new Intent(ScanUidActivity.this,
                                                ChangePinActivity.class);
                                        intent.putExtra(Constants.EXTRA_TAG_UID, uid);
                                        startActivityForResult(intent, 3);
                                    } else {
                                        // The remaining flows chain the status request. The
                                        // progress dialog stays up until onResponse or
                                        // onErrorResponse dismisses it.
                                        VolleyManager.executeNewGsonRequest(
                                                Request.Method.GET,
                                                String.format(Api.UID_STATUS.toString(), uid, eventId),
                                                UIDStatusResponse.class,
                                                ScanUidActivity.this, ScanUidActivity.this
                                        );
                                    }
                                } else {
                                    // A non-OK code shows the server's message inside the failure
                                    // alert.
                                    progressDialog.dismiss();
                                    DialogHelper.showOKAlert(ScanUidActivity.this,
                                            getString(R.string.dlg_msg_check_wristband_failed, response.message),
                                            R.string.dlg_title_check_wristband_failed
                                    );
                                }
                            }
                        },
                        this);
            }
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
        // Runs for programmatic edits too, including the setText in validateUid, so it always
        // clears isScanned first.
        isScanned = false;
        // Uses the same 5-character minimum as validateUid. A shorter entry clears uid and
        // disables Continue.
        if (s.length() >= 5) {
            uid = tagUid.getText().toString();
            btnContinue.setEnabled(true);
        } else {
            uid = null;
            btnContinue.setEnabled(false);
        }
    }

    @Override
    public void onResponse(final UIDStatusResponse response) {
        // Expects progressDialog to have been created by onContinue before the request was sent.
        progressDialog.dismiss();
        if (response.code == FCSResponse.Code.OK) {
            // Only these four flows act on a status response. For any other flow the dialog is
            // simply dismissed.
            switch (flow) {
                case REFUND:
                    handleRefundResponse(response);
                    break;
                case LOAD_FUNDS:
                    handleLoadFundsResponse(response);
                    break;
                case UPDATE:
                    handleUpdateResponse(response);
                    break;
                case DEDUCT_TOKENS:
                    handleDeductTokenItemResponse(response);
                    break;
            }
        } else {
            DialogHelper.showOKAlert(this,
                    getString(R.string.dlg_msg_tag_status_failed, response.message),
                    R.string.dlg_title_tag_status_failed
                );
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        progressDialog.dismiss();
        DialogHelper.showVolleyErrorDialog(this, error);
    }

    private void validateUid(final String id) {
        // Any read that arrives while isProcessing is set is dropped.
        if (!isProcessing) {
            isProcessing = true;
            // An empty or too-short id shows an alert and leaves isProcessing true until OK is
            // tapped, so no further read is handled in the meantime.
            if(TextUtils.isEmpty(id) || id.length() < 5) {
                DialogHelper.showOKAlert(this, R.string.msg_tag_read_failure,
                        R.string.dlg_title_tag_read_failure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isProcessing = false;
                            }
                        });
            } else {
                // The id is converted by DeviceNFCReader.reverseUID before it is shown and stored.
                uid = DeviceNFCReader.reverseUID(id);
                tagUid.setText(uid);
                btnContinue.setEnabled(true);
                isProcessing = false;
                // Set after setText because the text watcher fired by setText resets isScanned to
                // false.
                isScanned = true;
            }
        }
    }

    private void handleRefundResponse(UIDStatusResponse response) {
        // A refund needs the tag to be registered and debit-enabled. Both failing cases show the
        // same not-registered alert.
        if (response.content.isRegistered()) {
            if (!response.content.isDebitEnabled()) {
                DialogHelper.showOKAlert(ScanUidActivity.this,
                        R.string.dlg_msg_uid_not_registered,
                        R.string.dlg_title_uid_not_registered
                );
            } else {
                Intent intent = new Intent(this, RefundActivity.class);
                intent.putExtra(Constants.EXTRA_TAG_UID, uid);
                intent.putExtra(Constants.EXTRA_UID_INFO, response.content);
                startActivity(intent);
                // The refund screen replaces this one and is not started for a result.
                finish();
            }
        } else {
            DialogHelper.showOKAlert(this,
                    R.string.dlg_msg_uid_not_registered,
                    R.string.dlg_title_uid_not_registered
            );
        }
    }

    private void handleLoadFundsResponse(UIDStatusResponse response) {
        // A registered tag goes to amount entry with request code 1. An unregistered tag goes to
        // PIN entry in load-funds mode with request code 2.
        if (response.content.isRegistered()) {
            Intent intent = new Intent(this, EnterFundsAmountActivity.class);
            intent.putExtra(Constants.EXTRA_TAG_UID, uid);
            intent.putExtra(Constants.EXTRA_UID_INFO, response.content);
            startActivityForResult(intent, 1);
        } else {
            Intent intent = new Intent(this, EnterPinActivity.class);
            intent.putExtra(Constants.EXTRA_TAG_UID, uid);
            intent.putExtra(Constants.EXTRA_MODE_LOAD_FUNDS, true);
            startActivityForResult(intent, 2);
        }
    }

    private void handleUpdateResponse(final UIDStatusResponse response) {
        // Builds a multi-line summary. The credit, debit and token lines are added only when those
        // features are enabled or the token count is positive.
        if (response.content.isRegistered()) {
            String infoStr = "UID: " + uid;
            String pin = "";
            // The PIN is decrypted with KEY_3 and masked to its last two characters, so "1234"
            // becomes "XX34". An exception is swallowed, and a failed decryption leaves the PIN
            // empty.
            if (response.content.getPin() != null && !response.content.getPin().isEmpty()) {
                try {
                    pin = new EncryptionUtilities().
                            decrypt(response.content.getPin(), EncryptionUtilities.Keys.KEY_3);
                    pin = "XX" + pin.substring(pin.length() - 2, pin.length());
                } catch (Exception e) {}
            }

            if (response.content.isCreditEnabled()) {
                infoStr += "\nCredit card registered: YES";
            }
            if (response.content.isDebitEnabled()) {
                infoStr += "\nLoaded funds enabled: YES\nBalance: " +
                        response.content.getDebitBalance();
            }
            if (response.content.getAvailableTokens() > 0) {
                infoStr += "\nAvailable tokens: " + response.content.getAvailableTokens();
            }

            infoStr += "\nEmail: " + response.content.getEmail() +
                    "\nPin: " + pin;

            // Both button labels get an absolute size span so they match the app's dialog text
            // size.
            int ts = getResources().getDimensionPixelSize(R.dimen.app_dialog_text_size);
            SpannableString okStr = new SpannableString(getString(R.string.btn_edit));
            okStr.setSpan(new AbsoluteSizeSpan(ts), 0, okStr.length(), 0);
            SpannableString cancelStr = new SpannableString(getString(android.R.string.cancel));
            cancelStr.setSpan(new AbsoluteSizeSpan(ts), 0, cancelStr.length(), 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dlg_title_uid_registered).setMessage(infoStr)
                    .setCancelable(false)
                    .setPositiveButton(okStr, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(ScanUidActivity.this,
                                    ChangePinActivity.class);
                            intent.putExtra(Constants.EXTRA_TAG_UID, uid);
                            intent.putExtra(Constants.EXTRA_UID_INFO, response.content);
                            // Request code 3 matches the one used by the UPDATE branch in
                            // onContinue.
                            startActivityForResult(intent, 3);
                        }
                    })
                    .setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Clearing the field fires afterTextChanged, which sets uid to null
                            // and disables Continue.
                            tagUid.setText("");
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            DialogHelper.showOKAlert(ScanUidActivity.this,
                    R.string.dlg_msg_uid_not_registered,
                    R.string.dlg_title_uid_not_registered
            );
        }
    }

    private void handleDeductTokenItemResponse(final UIDStatusResponse response) {
        // Registration is not checked here; the token screen receives the full status content and
        // the flow.
        Intent intent = new Intent(this, UpdateItemTokensActivity.class);
        intent.putExtra(Constants.EXTRA_TAG_UID, uid);
        intent.putExtra(Constants.EXTRA_UID_INFO, response.content);
        intent.putExtra(Constants.EXTRA_FLOW, flow);
        startActivityForResult(intent, 4);
    }
}
