package com.garbevia.tickets.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.tickets.android.R;
import com.garbevia.tickets.android.commons.Constants;

/**
 * Registration step after the card: asks for the card holder's address and zip code and hands
 * them, with every extra received so far, to SummaryActivity. Continue is enabled only while both
 * fields hold text.
 */
public class EnterAddressActivity extends BaseActivity implements TextWatcher {

    @BindView(R.id.et_address)
    EditText inputAddress;

    @BindView(R.id.et_zip_code)
    EditText inputZipCode;

    @BindView(R.id.btn_continue)
    Button btnContinue;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_enter_address;
    }

    @Override
    protected void buildScreen(Bundle savedInstance) {
        ButterKnife.bind(this);
        inputAddress.addTextChangedListener(this);
        inputZipCode.addTextChangedListener(this);
        // The button state does not depend on the layout's initial enabled flag.
        validateInputs();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent extras) {
        // Only RESULT_OK from SummaryActivity ends this step; any other result leaves this screen
        // open so the fields can be edited.
        switch (resultCode) {
            case Activity.RESULT_OK:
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

    /**
     * Runs after every edit to either field, so the button always reflects both.
     */
    @Override
    public void afterTextChanged(Editable s) {
        validateInputs();
    }

    @OnClick(R.id.btn_continue)
    public void onContinue() {
        Intent nextActivity = new Intent(this, SummaryActivity.class);
        // Carries forward every extra from the earlier registration steps, so SummaryActivity gets
        // them all in one intent.
        nextActivity.putExtras(getIntent().getExtras());
        // The trimmed text is sent, the same text validateInputs checked.
        nextActivity.putExtra(Constants.EXTRA_ADDRESS, inputAddress.getText().toString().trim());
        nextActivity.putExtra(Constants.EXTRA_ZIP_CODE, inputZipCode.getText().toString().trim());

        // onActivityResult never looks at request code 1; only the result code matters.
        startActivityForResult(nextActivity, 1);
    }

    // Whitespace alone does not count as an address or a zip code.
    private void validateInputs() {
        btnContinue.setEnabled(inputAddress.getText().toString().trim().length() > 0
                && inputZipCode.getText().toString().trim().length() > 0);
    }
}
