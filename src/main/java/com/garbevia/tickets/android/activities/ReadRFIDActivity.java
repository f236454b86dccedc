/*
 * Screen that obtains a wristband tag UID, either scanned through NFC foreground dispatch or the
 * UHF reader broadcast from FCSDeviceManager, or typed into the UID field, along with a nickname.
 * Scans go through validateUid, which converts the UID, fills the field and marks it as scanned;
 * typing clears that mark. Continue passes a scanned UID straight to EnterPinActivity. A typed UID
 * is first checked against the server for the stored event, and the UID the server returns is what
 * gets passed on. A RESULT_OK from EnterPinActivity is passed back to this screen's caller.
 */
package com.garbevia.tickets.android.activities;

import android.app.Activity;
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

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
import com.garbevia.tickets.android.R;
import com.garbevia.tickets.android.commons.Constants;
import com.garbevia.tickets.android.enums.Api;
import com.garbevia.tickets.android.utils.DeviceNFCReader;
import com.garbevia.tickets.android.utils.DialogHelper;
import com.garbevia.tickets.android.webservices.VolleyManager;
import com.garbevia.tickets.android.webservices.responses.CheckWristbandResponse;
import com.garbevia.tickets.android.webservices.responses.FCSResponse;
import com.garbevia.tools.devices.FCSDeviceManager;

import java.util.Locale;

public class ReadRFIDActivity extends BaseActivity implements TextWatcher {

    @BindView(R.id.tag_uid)
    EditText tagUid;

    @BindView(R.id.nickname)
    EditText nicknameInput;

    @BindView(R.id.btn_continue)
    Button btnContinue;

    private NfcAdapter mNfcAdapter;

    private String uid;

    /**
     * Blocks validateUid while a scan is being handled or a failure alert is open; it is cleared
     * on success or when the alert button is pressed.
     */
    private boolean isProcessing;
    /**
     * True only after validateUid accepts a scan; any later edit of the UID field sets it back to
     * false.
     */
    private boolean isScanned;

    /**
     * Handles UIDs read by the UHF reader; it is registered only between onResume and onPause.
     */
    private BroadcastReceiver rfidReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uid = intent.getStringExtra(FCSDeviceManager.EXTRA_TAG_UID);
            validateUid(uid);
        }
    };

    @Override
    protected void buildScreen(Bundle savedInstanceState) {
        ButterKnife.bind(this);

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        tagUid.addTextChangedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // NFC dispatch, the UHF reader and the receiver are started here and stopped in onPause,
        // so tags are read only while the screen is in the foreground.
        if (mNfcAdapter != null) {
            DeviceNFCReader.setupForegroundDispatch(this, mNfcAdapter);
        }

        FCSDeviceManager.refresh(false);
        FCSDeviceManager.startUHFReader();
        registerReceiver(rfidReceiver, new IntentFilter(FCSDeviceManager.BROADCAST_TAG_READ));
    }

    @Override
    protected void onPause() {
        if (mNfcAdapter != null) {
            DeviceNFCReader.stopForegroundDispatch(this, mNfcAdapter);
        }
        unregisterReceiver(rfidReceiver);
        FCSDeviceManager.stopUHFReader();

        super.onPause();
    }

    /**
     * This method gets called, when a new Intent gets associated with the current activity instance.
     * Instead of creating a new activity, onNewIntent will be called.
     * <p />
     * In our case this method gets called, when the user attaches a Tag to the device.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Tags that arrive while the screen is closing are ignored.
        if (!isFinishing()) {
            String uid = DeviceNFCReader.handleIntent(intent);
            validateUid(uid);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK is passed up, whatever the request code; a cancel leaves this screen open for
        // another tag.
        if(resultCode == Activity.RESULT_OK){
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @OnClick(R.id.btn_continue)
    public void onContinue(View view) {
        // A scanned UID goes straight to PIN entry, while a typed one is confirmed by the server
        // first.
        if (isScanned) {
            Intent intent = new Intent(this, EnterPinActivity.class);
            intent.putExtra(Constants.EXTRA_TAG_UID, uid);
            intent.putExtra(Constants.EXTRA_TAG_NICKNAME, nicknameInput.getText().toString());
            startActivityForResult(intent, 1);
        } else {
            final ProgressDialog dialog = DialogHelper.showProgressDialog(this);

            SharedPreferences prefs = getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
            String eventId = prefs.getString(Constants.SHARED_PREF_EVENT_ID, "");

            // Check the entered UID with the server
            String urlFormat = Api.CHECK_WRISTBAND.toString();
            // The CHECK_WRISTBAND pattern takes the UID first and the event ID second, formatted
            // with Locale.US so the device locale cannot change the output.
            String url = String.format(Locale.US, urlFormat, uid, eventId);
            VolleyManager.executeNewGsonRequest(Request.Method.GET, url, CheckWristbandResponse.class,
                    new Response.Listener<CheckWristbandResponse>() {
                        @Override
                        public void onResponse(CheckWristbandResponse response) {
                            dialog.dismiss();

                            if (response.code == FCSResponse.Code.OK) {
                                Intent intent = new Intent(ReadRFIDActivity.this, EnterPinActivity.class);
                                // The UID from the server response is forwarded, not the typed
                                // text.
                                intent.putExtra(Constants.EXTRA_TAG_UID, response.content.uid);
                                intent.putExtra(Constants.EXTRA_TAG_NICKNAME, nicknameInput.getText().toString());
                                startActivityForResult(intent, 1);
                            } else {
                                DialogHelper.showOKAlert(ReadRFIDActivity.this,
                                        getString(R.string.dlg_msg_check_wristband_failed, response.message),
                                        R.string.dlg_title_check_wristband_failed);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dialog.dismiss();

                            // Stays empty for any other VolleyError subtype, in which case the
                            // failure message carries no detail.
                            String errorString = "";

                            // NoConnectionError is checked before NetworkError because Volley's
                            // NoConnectionError extends NetworkError; in the other order,
                            // no-connection errors would get the generic network text.
                            if (error instanceof TimeoutError) {
                                errorString = getString(R.string.msg_error_timeout);
                            } else if (error instanceof NoConnectionError) {
                                errorString = getString(R.string.msg_error_no_connection);
                            } else if (error instanceof AuthFailureError) {
                                errorString = getString(R.string.msg_error_authentication);
                            } else if (error instanceof ServerError) {
                                errorString = getString(R.string.msg_error_server);
                            } else if (error instanceof NetworkError) {
                                errorString = getString(R.string.msg_error_network);
                            } else if (error instanceof ParseError) {
                                errorString = getString(R.string.msg_error_parse);
                            }

                            DialogHelper.showOKAlert(ReadRFIDActivity.this,
                                    getString(R.string.dlg_msg_check_wristband_failed, errorString),
                                    R.string.dlg_title_check_wristband_failed);
                        }
                    });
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
        // The setText in validateUid also triggers this method, which is why validateUid sets
        // isScanned only after filling the field.
        isScanned = false;

        // Five or more characters enable the nickname and Continue; ABCD keeps them disabled,
        // while ABCDE enables them and uses the text as uid.
        if (s.length() >= 5) {
            uid = tagUid.getText().toString();
            nicknameInput.setEnabled(true);
            btnContinue.setEnabled(true);
        } else {
            uid = null;
            nicknameInput.setEnabled(false);
            btnContinue.setEnabled(false);
        }
    }

    private void validateUid(String rawUid) {
        if (!isProcessing) {
            isProcessing = true;

            // Requires more than four characters, the same threshold that afterTextChanged applies
            // to typed UIDs.
            if (!TextUtils.isEmpty(rawUid) && rawUid.length() > 4) {
                uid = DeviceNFCReader.reverseUID(rawUid);
                tagUid.setText(uid);
                nicknameInput.setEnabled(true);
                nicknameInput.requestFocus();
                // Shows the keyboard on the nickname field so the user can type right after a
                // scan.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(nicknameInput, 0);
                btnContinue.setEnabled(true);
                isProcessing = false;
                isScanned = true;
            } else {
                // After a failed read, isProcessing stays true until the alert button is pressed,
                // so further scans are ignored until then.
                DialogHelper.showOKAlert(this, R.string.msg_tag_read_failure, R.string.dlg_title_tag_read_failure,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isProcessing = false;
                            }
                        });
            }
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_rfid;
    }
}
