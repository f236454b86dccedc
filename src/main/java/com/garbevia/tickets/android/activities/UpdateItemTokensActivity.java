/*
 * Lets the user add tokens to a tag, or deduct tokens from it, depending on the flow extra, then
 * sends the signed quantity to the update-token API. buildScreen sets the title and attaches the
 * activity as the text watcher of the quantity field. For deduction it also shows the available
 * balance from the UID information extra. afterTextChanged enables continue only for a positive
 * quantity that, when deducting, does not exceed that balance. onContinueClick stores a progress
 * dialog that onResponse or onErrorResponse later dismisses.
 */
package com.garbevia.tickets.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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
import com.garbevia.tickets.android.enums.Flow;
import com.garbevia.tickets.android.models.UIDInformation;
import com.garbevia.tickets.android.utils.DialogHelper;
import com.garbevia.tickets.android.webservices.VolleyManager;
import com.garbevia.tickets.android.webservices.responses.FCSResponse;
import com.garbevia.tickets.android.webservices.responses.UpdateTokenItemResponse;

import java.util.HashMap;
import java.util.Map;

public class UpdateItemTokensActivity extends BaseActivity implements Response.Listener<UpdateTokenItemResponse>, Response.ErrorListener, TextWatcher {

    @BindView(R.id.title)
    TextView titleView;

    @BindView(R.id.quantity)
    EditText quantityInput;

    @BindView(R.id.label_available_tokens)
    TextView labelAvailableTokens;

    @BindView(R.id.available_tokens)
    TextView availableTokensView;

    @BindView(R.id.btn_continue)
    Button btnContinue;

    /**
     * Any flow other than ADD_TOKENS gets the deduct title and a negated quantity, while the
     * balance display and checks run only for DEDUCT_TOKENS.
     */
    private Flow flow;

    /**
     * Set in onContinueClick and dismissed by whichever response callback runs.
     */
    private ProgressDialog progressDialog;

    private UIDInformation uidInfo;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_update_item_tokens;
    }

    @Override
    protected void buildScreen(Bundle savedInstanceState) {
        ButterKnife.bind(this);

        flow = (Flow) getIntent().getSerializableExtra(Constants.EXTRA_FLOW);

        if (flow == Flow.ADD_TOKENS)
            titleView.setText(R.string.msg_add_tokens);
        else
            titleView.setText(R.string.msg_deduct_tokens);

        // The watcher checks the quantity again after every edit; in the deduct flow it reads
        // uidInfo, so that extra must be present.
        quantityInput.addTextChangedListener(this);

        uidInfo = getIntent().getParcelableExtra(Constants.EXTRA_UID_INFO);

        if (flow == Flow.DEDUCT_TOKENS) {
            labelAvailableTokens.setVisibility(View.VISIBLE);
            availableTokensView.setVisibility(View.VISIBLE);
            availableTokensView.setText(String.valueOf(uidInfo.getAvailableTokens()));

            // With a balance of zero or less, both the field and the button are disabled, so no
            // deduction can be started.
            if (uidInfo.getAvailableTokens() < 1) {
                btnContinue.setEnabled(false);

                quantityInput.setEnabled(false);
                quantityInput.setError(getString(R.string.error_no_tokens_to_deduct));
            }
        }
    }

    @OnClick(R.id.btn_continue)
    void onContinueClick() {
        progressDialog = DialogHelper.showProgressDialog(this);

        // The button is enabled only after afterTextChanged has parsed this same text as a
        // positive int, so this parse sees a valid number.
        int quantity = Integer.valueOf(quantityInput.getText().toString());

        SharedPreferences sharedPref = getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);

        String eventId = sharedPref.getString(Constants.SHARED_PREF_EVENT_ID, "");

        Map<String, Object> data = new HashMap<>();
        data.put("uid", getIntent().getStringExtra(Constants.EXTRA_TAG_UID));
        data.put("eventId", eventId);
        // Deduction is sent as a negative amount: a quantity of 5 is sent as -5 for DEDUCT_TOKENS
        // and as 5 for ADD_TOKENS.
        data.put("tokensQuantity", (flow == Flow.ADD_TOKENS) ? quantity : quantity * (-1));
        data.put(Constants.PARAM_USER, sharedPref.getString(Constants.SHARED_PREF_USER_ID, ""));
        data.put(Constants.PARAM_MAC_ADDRESS, sharedPref.getString(Constants.SHARED_PREF_MAC_ADDRESS, ""));

        VolleyManager.executeNewGsonRequest(Request.Method.PUT, Api.UPDATE_TOKEN_ITEM.toString(), UpdateTokenItemResponse.class, data, this, this);
    }

    @Override
    public void onResponse(UpdateTokenItemResponse response) {
        progressDialog.dismiss();

        // On OK the server's new total is shown and the activity finishes with RESULT_OK once the
        // dialog is acknowledged; a non-OK code shows the server message and keeps the screen open
        // for another try.
        if (response.code == FCSResponse.Code.OK) {
            DialogHelper.showOKAlert(this, getString(R.string.dlg_msg_update_token_item_success, response.content.getTotalQuantity()), R.string.dlg_title_update_token_item_success, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
        else
            DialogHelper.showOKAlert(this, getString(R.string.dlg_msg_update_token_item_failed, response.message), R.string.dlg_title_update_token_item_failed);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // progressDialog was set by the onContinueClick that started this request.
        progressDialog.dismiss();

        DialogHelper.showVolleyErrorDialog(this, error);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Empty input, zero or a negative number disables continue. For example, with 4 tokens
        // available when deducting, 5 shows the too-many error and disables the button, while 4
        // clears the error and enables it.
        if ((editable.length() > 0) && (Integer.valueOf(editable.toString()) > 0)) {
            if (flow == Flow.DEDUCT_TOKENS) {
                if (Integer.valueOf(editable.toString()) > uidInfo.getAvailableTokens()) {
                    quantityInput.setError(getString(R.string.error_greater_than_available_tokens));

                    btnContinue.setEnabled(false);
                }

                else {
                    quantityInput.setError(null);

                    btnContinue.setEnabled(true);
                }
            }

            else {
                quantityInput.setError(null);

                btnContinue.setEnabled(true);
            }
        }
        else {
            quantityInput.setError(null);

            btnContinue.setEnabled(false);
        }
    }
}
