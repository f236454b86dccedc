/*
 * Shows what is registered for a scanned tag: UID, credit and debit flags, nickname, name, email,
 * a PIN masked to its last two characters, balance and available tokens. buildScreen reads the UID
 * and its UIDInformation from the launching intent and picks one of three layouts based on the
 * debit and credit flags. The edit button opens ChangePinActivity with the same data. A successful
 * result from that activity is passed back to this screen's caller by finishing with RESULT_OK.
 */
package com.garbevia.tickets.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.tickets.android.R;
import com.garbevia.tickets.android.commons.Constants;
import com.garbevia.tickets.android.models.UIDInformation;
import com.garbevia.tickets.android.utils.EncryptionUtilities;

public class RfidLookupActivity extends BaseActivity {

    @BindView(R.id.uid) TextView txtUid;
    @BindView(R.id.credit_registered) TextView txtCreditRegistered;
    @BindView(R.id.debit_registered) TextView txtDebitRegistered;
    @BindView(R.id.label_nickname) TextView labelNickname;
    @BindView(R.id.nickname) TextView nickname;
    @BindView(R.id.label_name) TextView labelName;
    @BindView(R.id.name) TextView txtName;
    @BindView(R.id.label_email) TextView labelEmail;
    @BindView(R.id.email) TextView txtEmail;
    @BindView(R.id.label_pin) TextView labelPin;
    @BindView(R.id.pin) TextView txtPin;
    @BindView(R.id.current_balance) TextView txtCurrentBalance;
    @BindView(R.id.label_current_balance) TextView labelCurrentBalance;
    @BindView(R.id.label_available_tokens) TextView labelAvailableTokens;
    @BindView(R.id.available_tokens) TextView txtAvailableTokens;

    private UIDInformation uidInfo;
    private String uid;

    /**
     * Identifies the ChangePinActivity request in onActivityResult.
     */
    private static final int REQUEST_CODE_EDIT = 1;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_rfid_lookup;
    }

    @Override
    protected void buildScreen(Bundle savedInstanceState) {
        ButterKnife.bind(this);

        uid = getIntent().getStringExtra(Constants.EXTRA_TAG_UID);
        uidInfo = getIntent().getParcelableExtra(Constants.EXTRA_UID_INFO);

        // Available tokens are shown whatever the registration state.
        labelAvailableTokens.setVisibility(View.VISIBLE);
        txtAvailableTokens.setText(String.valueOf(uidInfo.getAvailableTokens()));
        txtAvailableTokens.setVisibility(View.VISIBLE);

        // A debit registration shows the balance and the PIN, and the credit flag only decides
        // whether the full name row appears. The nickname and email are set here without null
        // checks.
        if (uidInfo.isDebitEnabled()) {
            txtUid.setText(uid);

            labelNickname.setVisibility(View.VISIBLE);
            nickname.setVisibility(View.VISIBLE);
            nickname.setText(uidInfo.getNickname());

            labelEmail.setVisibility(View.VISIBLE);
            txtEmail.setText(uidInfo.getEmail());
            txtEmail.setVisibility(View.VISIBLE);

            if (uidInfo.isCreditEnabled()) {
                txtCreditRegistered.setText(R.string.text_yes);

                labelName.setVisibility(View.VISIBLE);
                txtName.setVisibility(View.VISIBLE);
                txtName.setText(uidInfo.getFirstName() + " " + uidInfo.getLastName());
            } else {
                txtCreditRegistered.setText(R.string.text_no);

                labelName.setVisibility(View.GONE);
                txtName.setVisibility(View.GONE);
            }

            txtDebitRegistered.setText(R.string.text_yes);

            labelCurrentBalance.setVisibility(View.VISIBLE);
            txtCurrentBalance.setText(String.valueOf(uidInfo.getDebitBalance()));
            txtCurrentBalance.setVisibility(View.VISIBLE);

            labelPin.setVisibility(View.VISIBLE);
            // The stored PIN is decrypted with KEY_3, and only its last two characters are shown
            // through masked_pin_2. The decrypted text needs at least two characters, or substring
            // throws StringIndexOutOfBoundsException.
            String decryptedPin = new EncryptionUtilities().decrypt(uidInfo.getPin(), EncryptionUtilities.Keys.KEY_3);
            String last2 = decryptedPin.substring(decryptedPin.length() - 2, decryptedPin.length());
            txtPin.setText(getString(R.string.masked_pin_2, last2));
            txtPin.setVisibility(View.VISIBLE);
        } else {
            // Credit without debit shows every personal field and the PIN but hides the balance
            // rows.
            if (uidInfo.isCreditEnabled()) {
                txtUid.setText(uid);

                labelNickname.setVisibility(View.VISIBLE);
                nickname.setVisibility(View.VISIBLE);
                nickname.setText(uidInfo.getNickname());

                labelName.setVisibility(View.VISIBLE);
                txtName.setVisibility(View.VISIBLE);
                txtName.setText(uidInfo.getFirstName() + " " + uidInfo.getLastName());

                labelEmail.setVisibility(View.VISIBLE);
                txtEmail.setText(uidInfo.getEmail());
                txtEmail.setVisibility(View.VISIBLE);

                txtCreditRegistered.setText(R.string.text_yes);

                txtDebitRegistered.setText(R.string.text_no);

                labelCurrentBalance.setVisibility(View.GONE);
                txtCurrentBalance.setVisibility(View.GONE);

                labelPin.setVisibility(View.VISIBLE);
                String decryptedPin = new EncryptionUtilities().decrypt(uidInfo.getPin(), EncryptionUtilities.Keys.KEY_3);
                String last2 = decryptedPin.substring(decryptedPin.length() - 2, decryptedPin.length());
                txtPin.setText(getString(R.string.masked_pin_2, last2));
                txtPin.setVisibility(View.VISIBLE);
            } else {
                // With neither registration, each personal field is null-checked and shown empty
                // when missing.
                txtUid.setText(uid);
                txtCreditRegistered.setText(R.string.text_no);
                txtDebitRegistered.setText(R.string.text_no);
                labelNickname.setVisibility(View.VISIBLE);
                nickname.setVisibility(View.VISIBLE);

                if (uidInfo.getNickname() != null) {
                    nickname.setText(uidInfo.getNickname());
                } else {
                    nickname.setText("");
                }

                labelEmail.setVisibility(View.VISIBLE);
                txtEmail.setVisibility(View.VISIBLE);
                if (uidInfo.getEmail() != null) {
                    txtEmail.setText(uidInfo.getEmail());
                } else {
                    txtEmail.setText("");
                }

                labelName.setVisibility(View.VISIBLE);
                txtName.setVisibility(View.VISIBLE);

                if (uidInfo.getFirstName() != null && uidInfo.getLastName() != null) {
                    txtName.setText(uidInfo.getFirstName() + " " + uidInfo.getLastName());
                } else {
                    txtName.setText("");
                }

                labelPin.setVisibility(View.VISIBLE);
                txtPin.setVisibility(View.VISIBLE);
                // The PIN is decrypted only when it is present and non-empty; otherwise txtPin
                // keeps the text the layout gives it.
                if (uidInfo.getPin() != null && !uidInfo.getPin().isEmpty()) {
                    String decryptedPin = new EncryptionUtilities().decrypt(uidInfo.getPin(), EncryptionUtilities.Keys.KEY_3);
                    String last2 = decryptedPin.substring(decryptedPin.length() - 2, decryptedPin.length());
                    txtPin.setText(getString(R.string.masked_pin_2, last2));
                }

                labelCurrentBalance.setVisibility(View.GONE);
                txtCurrentBalance.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the edit request closes this screen. A cancelled edit leaves it
        // open showing the data it was started with.
        if (requestCode == REQUEST_CODE_EDIT && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @OnClick(R.id.btn_edit)
    void onEditClick() {
        // Both the UID and the full UIDInformation are forwarded, so ChangePinActivity starts from
        // the same record.
        Intent intent = new Intent(this, ChangePinActivity.class);
        intent.putExtra(Constants.EXTRA_TAG_UID, uid);
        intent.putExtra(Constants.EXTRA_UID_INFO, uidInfo);
        startActivityForResult(intent, REQUEST_CODE_EDIT);
    }
}
