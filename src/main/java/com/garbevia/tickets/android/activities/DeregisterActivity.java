/*
 * Deregisters a tag from the current event, with the tag found in one of three ways chosen by a
 * radio group: a read from the NFC or UHF reader, or a server search by email address or by four
 * cc digits followed by a pick from a list. NFC intents and reader broadcasts both pass through
 * validateUid, which fills the tag view and enables the continue button. The isProcessing flag
 * blocks reads while a failure alert is open and in both search modes. onContinue either sends a
 * PUT through deregisterUid or runs a search whose hits feed showTagsListDialog and then
 * deregisterUid.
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
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garbevia.tickets.android.R;
import com.garbevia.tickets.android.commons.Constants;
import com.garbevia.tickets.android.enums.Api;
import com.garbevia.tickets.android.models.RegisteredTag;
import com.garbevia.tickets.android.utils.DeviceNFCReader;
import com.garbevia.tickets.android.utils.DialogHelper;
import com.garbevia.tickets.android.webservices.VolleyManager;
import com.garbevia.tickets.android.webservices.responses.FCSResponse;
import com.garbevia.tickets.android.webservices.responses.GenericResponse;
import com.garbevia.tickets.android.webservices.responses.RegisteredTagsResponse;
import com.garbevia.tools.devices.FCSDeviceManager;

import java.util.HashMap;
import java.util.Map;

public class DeregisterActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    @BindView(R.id.radio_group)
    RadioGroup options;
    @BindView(R.id.tag_uid)
    TextView tagView;
    @BindView(R.id.email)
    EditText emailInput;
    @BindView(R.id.cc_number)
    EditText ccInput;
    @BindView(R.id.btn_continue)
    Button btnContinue;

    /**
     * Event id from shared preferences; it is formatted into every deregister and search URL.
     */
    private String eventId;
    /**
     * Null when the device has no NFC, in which case only the UHF reader feeds tag reads.
     */
    private NfcAdapter mNfcAdapter;
    /**
     * True while a tag read must be ignored: during the failure alert after a bad read, and
     * whenever the email or cc option is selected.
     */
    boolean isProcessing;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_deregister;
    }

    @Override
    protected void buildScreen(Bundle savedInstanceState) {
        ButterKnife.bind(this);

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        SharedPreferences prefs = getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, MODE_PRIVATE);

        eventId = prefs.getString(Constants.SHARED_PREF_EVENT_ID, null);

        // The initial check is made before the listener is attached, so onCheckedChanged does not
        // run and clear the fields; the lines below set up the scan-mode state by hand instead.
        options.check(R.id.option_scan);
        options.setOnCheckedChangeListener(this);

        emailInput.addTextChangedListener(getEmailTextWatcher());
        ccInput.addTextChangedListener(getCCTextWatcher());

        isProcessing = false;
        tagView.setVisibility(View.VISIBLE);
        btnContinue.setText(R.string.btn_deregister);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Foreground dispatch routes NFC tag intents to this activity's onNewIntent while it is in
        // front.
        if (mNfcAdapter != null) {
            DeviceNFCReader.setupForegroundDispatch(this, mNfcAdapter);
        }

        FCSDeviceManager.refresh(false);
        FCSDeviceManager.startUHFReader();
        // This registration is paired with unregisterReceiver in onPause; Android throws if a
        // receiver is unregistered without being registered, so the two must stay matched.
        registerReceiver(rfidReceiver, new IntentFilter(FCSDeviceManager.BROADCAST_TAG_READ));
    }

    @Override
    protected void onPause() {
        if (mNfcAdapter != null) {
            DeviceNFCReader.stopForegroundDispatch(this, mNfcAdapter);
        }

        FCSDeviceManager.stopUHFReader();
        unregisterReceiver(rfidReceiver);

        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Tag intents from foreground dispatch arrive here, and the extracted uid goes through the
        // same checks as a UHF read.
        String uid = DeviceNFCReader.handleIntent(intent);
        validateUid(uid);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful child result is passed on to this activity's caller and the screen closes;
        // any other result leaves it open.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @OnClick(R.id.btn_continue)
    void onContinue(View view) {
        hideKeyboard();

        // The scan option submits the uid shown in the tag view directly, with no list dialog to
        // close; the search options fetch candidates first. A checked id matching none of the
        // three cases does nothing.
        switch (options.getCheckedRadioButtonId()) {
            case R.id.option_scan:
                deregisterUid(tagView.getText().toString(), null);
                break;

            case R.id.option_email:
                searchTagsByEmail();
                break;

            case R.id.option_cc:
                searchTagsByCC();
                break;
        }
    }

    /**
     * Receives UHF reader broadcasts; it is registered only between onResume and onPause.
     */
    private BroadcastReceiver rfidReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uid = intent.getStringExtra(FCSDeviceManager.EXTRA_TAG_UID);

            validateUid(uid);
        }
    };

    private void validateUid(String tagUid) {
        // Reads arriving while isProcessing is set are dropped, so a second tag cannot replace the
        // uid while a failure alert is open or while a search option is selected.
        if (!isProcessing) {
            isProcessing = true;

            // Uids of five or more characters are accepted: "A1B2C" passes, while null, empty or
            // "A1B2" shows the failure alert, and isProcessing stays true until the user presses
            // OK.
            if (!TextUtils.isEmpty(tagUid) && tagUid.length() > 4) {
                // The uid that is displayed, and later submitted, is the reversed form returned by
                // DeviceNFCReader.reverseUID.
                tagUid = DeviceNFCReader.reverseUID(tagUid);
                tagView.setText(tagUid);
                btnContinue.setEnabled(true);
                isProcessing = false;
            } else {
                DialogHelper.showOKAlert(this,
                    R.string.msg_tag_read_failure,
                    R.string.dlg_title_tag_read_failure,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isProcessing = false;
                        }
                    });
            }
        }
    }

    private void showKeyboard(EditText input) {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        // Focus is requested first because the soft keyboard is shown for the focused input.
        input.requestFocus();
        imm.showSoftInput(input, 0);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        // Focus moves to emailInput, and its window token is used to hide the keyboard for the
        // whole window, so this also covers the case where the cc input was in use.
        emailInput.requestFocus();
        imm.hideSoftInputFromWindow(emailInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private TextWatcher getEmailTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int before, int count) {}

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable e) {
                if (e.length() > 5 && isValidEmail(e.toString())) {
                    btnContinue.setEnabled(true);
                } else {
                    btnContinue.setEnabled(false);
                }
            }
        };
    }

    private TextWatcher getCCTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int before, int count) {}

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable e) {
                // Exactly four characters enable the button: "1234" does, "123" and "12345" do
                // not. This watcher checks length only.
                if (e.length() == 4) {
                    btnContinue.setEnabled(true);
                } else {
                    btnContinue.setEnabled(false);
                }
            }
        };
    }

    private void showTagsListDialog(final RegisteredTag[] tags) {
        // One pixel size, taken from the dialog text-size dimension, is applied over the full text
        // of both button labels.
        final int textSize = getResources().getDimensionPixelSize(R.dimen.app_dialog_text_size);

        SpannableString positiveButton = new SpannableString(getString(R.string.btn_deregister));
        SpannableString negativeButton = new SpannableString(getString(android.R.string.cancel));

        positiveButton.setSpan(new AbsoluteSizeSpan(textSize), 0, positiveButton.length(), 0);
        negativeButton.setSpan(new AbsoluteSizeSpan(textSize), 0, negativeButton.length(), 0);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(R.string.dlg_title_select_tag)
                .setCancelable(false)
                .setSingleChoiceItems(tags, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {}
                })
                .setPositiveButton(positiveButton, null)
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The button is available only once the dialog is shown, which is why its listener
                // is attached in onShow.
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = dialog.getListView().getCheckedItemPosition();
                        // With no selection the position is -1, so the tap is ignored and the
                        // dialog stays open; otherwise the chosen tag's uid is submitted and the
                        // list dialog is closed right away.
                        if (position > -1) {
                            RegisteredTag tag = tags[position];
                            deregisterUid(tag.uid, dialog);

                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Sends a PUT for uid in the current event. toDismiss is the list dialog to close on OK or
     * NOT_FOUND, or null when the uid came from a scan.
     */
    private void deregisterUid(String uid, final AlertDialog toDismiss) {
        final ProgressDialog progressDialog = DialogHelper.showProgressDialog(this);

        SharedPreferences prefs = getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, MODE_PRIVATE);

        Map<String, String> params = new HashMap<>();
        // User id and MAC address are sent as request parameters; each is sent as an empty string
        // when absent from preferences.
        params.put(Constants.PARAM_USER, prefs.getString(Constants.SHARED_PREF_USER_ID, ""));
        params.put(Constants.PARAM_MAC_ADDRESS, prefs.getString(Constants.SHARED_PREF_MAC_ADDRESS, ""));

        VolleyManager.executeNewGsonRequest(
            com.android.volley.Request.Method.PUT,
            String.format(Api.DEREGISTER.toString(), uid, eventId),
            GenericResponse.class,
            params,
            new Response.Listener<GenericResponse>() {
                @Override
                public void onResponse(GenericResponse response) {
                    // The progress dialog is closed first on every outcome, before any alert
                    // opens.
                    progressDialog.dismiss();

                    // OK and NOT_FOUND each end with an alert whose OK button finishes the
                    // activity; any other code shows a failure alert and keeps the screen open for
                    // another try.
                    if (response.code == FCSResponse.Code.OK) {

                        if (toDismiss != null) {
                            toDismiss.dismiss();
                        }

                        DialogHelper.showOKAlert(DeregisterActivity.this,
                                R.string.dlg_msg_deregistration_successful,
                                R.string.dlg_title_deregistration_successful,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        finish();
                                    }
                                });
                    } else if (response.code == FCSResponse.Code.NOT_FOUND) {

                        if (toDismiss != null) {
                            toDismiss.dismiss();
                        }

                        DialogHelper.showOKAlert(DeregisterActivity.this,
                                R.string.dlg_msg_tag_not_found,
                                R.string.dlg_title_tag_not_found,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        finish();
                                    }
                                });
                    } else {
                        DialogHelper.showOKAlert(DeregisterActivity.this,
                                R.string.dlg_msg_deregistration_failed,
                                R.string.dlg_title_deregistration_failed);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Volley reports network, HTTP-status and parse errors here, and they show the
                    // same failure alert as an unknown response code.
                    progressDialog.dismiss();
                    DialogHelper.showOKAlert(DeregisterActivity.this,
                            R.string.dlg_msg_deregistration_failed,
                            R.string.dlg_title_deregistration_failed);
                }
            });
    }

    private void searchTagsByEmail() {
        final ProgressDialog dialog = DialogHelper.showProgressDialog(this);

        VolleyManager.executeNewGsonRequest(
            com.android.volley.Request.Method.GET,
            String.format(Api.GET_TAGS_BY_EMAIL.toString(), Uri.encode(emailInput.getText().toString()), eventId),
            RegisteredTagsResponse.class,
            null,
            new Response.Listener<RegisteredTagsResponse>() {
                @Override
                public void onResponse(RegisteredTagsResponse response) {
                    dialog.dismiss();

                    if (response.code == FCSResponse.Code.OK) {
                        // An OK response with zero tags gets its own alert; one or more tags open
                        // the selection list.
                        if (response.content.length == 0) {
                            DialogHelper.showOKAlert(DeregisterActivity.this,
                                    R.string.dlg_msg_no_tags_per_email,
                                    R.string.dlg_title_no_tags_found);
                        } else {
                            showTagsListDialog(response.content);
                        }
                    } else {
                        // Non-OK codes and transport errors both end in the same search-failed
                        // alert.
                        showSearchFailedDialog();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog.dismiss();
                    showSearchFailedDialog();
                }
            });
    }

    private void searchTagsByCC() {
        final ProgressDialog dialog = DialogHelper.showProgressDialog(this);

        VolleyManager.executeNewGsonRequest(
            com.android.volley.Request.Method.GET,
            String.format(Api.GET_TAGS_BY_CC.toString(), ccInput.getText(), eventId),
            RegisteredTagsResponse.class,
            null,
            new Response.Listener<RegisteredTagsResponse>() {
                @Override
                public void onResponse(RegisteredTagsResponse response) {
                    dialog.dismiss();

                    if (response.code == FCSResponse.Code.OK) {
                        // Outcomes are handled as in the email search, except that the no-tags
                        // message is the cc-specific one.
                        if (response.content.length == 0) {
                            DialogHelper.showOKAlert(DeregisterActivity.this,
                                    R.string.dlg_msg_no_tags_per_cc,
                                    R.string.dlg_title_no_tags_found);
                        } else {
                            showTagsListDialog(response.content);
                        }
                    } else {
                        showSearchFailedDialog();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog.dismiss();
                    showSearchFailedDialog();
                }
            });
    }

    private void showSearchFailedDialog() {
        DialogHelper.showOKAlert(this,
                R.string.dlg_msg_search_for_tags_failed,
                R.string.dlg_title_search_for_tags_failed);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // Every switch starts from a clean slate: the button is disabled and all three fields are
        // cleared. Clearing the fields also fires the text watchers with empty text, which keeps
        // the button disabled.
        btnContinue.setEnabled(false);
        tagView.setText("");
        emailInput.setText("");
        ccInput.setText("");

        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.option_scan:
                // Only scan mode accepts tag reads; the search modes set isProcessing so that
                // validateUid drops any read.
                isProcessing = false;
                hideKeyboard();
                tagView.setVisibility(View.VISIBLE);
                emailInput.setVisibility(View.INVISIBLE);
                ccInput.setVisibility(View.INVISIBLE);
                btnContinue.setText(R.string.btn_deregister);
                break;

            case R.id.option_email:
                isProcessing = true;
                tagView.setVisibility(View.INVISIBLE);
                ccInput.setVisibility(View.INVISIBLE);
                emailInput.setVisibility(View.VISIBLE);
                btnContinue.setText(R.string.btn_continue);
                // The keyboard is raised for the input that just became visible.
                showKeyboard(emailInput);
                break;

            case R.id.option_cc:
                isProcessing = true;
                tagView.setVisibility(View.INVISIBLE);
                emailInput.setVisibility(View.INVISIBLE);
                ccInput.setVisibility(View.VISIBLE);
                btnContinue.setText(R.string.btn_continue);
                showKeyboard(ccInput);
                break;
        }
    }
}// DeregisterActivity
