/*
 * Asks for an amount to load and a reference, which may be empty, then passes both with all
 * received extras to LoadFundsSummaryActivity. onTextChanged strips separators, reads the digits
 * as cents and rewrites the field as a two-decimal value kept in current, refusing anything above
 * MAX_AMOUNT. afterTextChanged enables Continue only above zero, and a RESULT_OK from the next
 * screen closes this one with the same result.
 */
package com.garbevia.tickets.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.tickets.android.R;
import com.garbevia.tickets.android.commons.Constants;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class EnterFundsAmountActivity extends BaseActivity implements TextWatcher {

    /**
     * Limit in whole units, compared after the digits are divided by 100: 500.00 is accepted,
     * 500.01 is not.
     */
    private static final int MAX_AMOUNT = 500;

    @BindView(R.id.amount)
    EditText amountInput;

    @BindView(R.id.reference)
    EditText referenceInput;

    @BindView(R.id.btn_continue)
    Button btnContinue;

    /**
     * Last accepted text, always in 0.00 form; onTextChanged compares with it to skip its own
     * rewrites and restores it when input is refused.
     */
    private String current = "0.00";

    @Override
    protected int getContentViewId() {
        return R.layout.activity_enter_funds_amount;
    }

    @Override
    protected void buildScreen(Bundle savedInstance) {
        ButterKnife.bind(this);
        amountInput.addTextChangedListener(this);
        amountInput.setText(current);
        amountInput.setSelection(current.length());
        amountInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps put the cursor at the end, since every edit is read as digits pushed in
                // from the right.
                amountInput.setSelection(current.length());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent extras) {
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            // Activity finishing
            finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(!s.toString().equals(current)){
            // The watcher is removed while the text is rewritten so setText does not re-enter this
            // method; it is added back at the end.
            amountInput.removeTextChangedListener(this);
            String text = s.toString();

            // On an insertion whose last two characters hold a separator, a 0 is appended: typing
            // "." after "0.50" gives "0.50.0", digits "0500" and 5.00.
            if(count != 0 && text.length() >= 2) {
                String tail = text.substring(text.length() - 2);
                if (tail.contains(".") || tail.contains(",")) {
                    text += "0";
                }
            }

            // Numeric representation of input
            String digits = text.replaceAll("[,.]", "");
            // Digits are read as cents: typing 5 after "0.00" gives "0.005", digits "0005" and
            // 0.05; deleting the last character of "0.50" gives "05" and 0.05. No digits count as
            // 0.
            double amount = digits.isEmpty() ? 0 : Double.parseDouble(digits) / 100;

            if (amount <= MAX_AMOUNT) {
                // Format with 2 decimals and a point, whatever the locale: the text is parsed
                // and sent as it is
                DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                current = df.format(amount);

                amountInput.setText(current );
                amountInput.setSelection(current.length());
            } else {
                // If amount is more than max amount don't accept the input
                amountInput.setText(current);
                amountInput.setSelection(current.length());
            }

            amountInput.addTextChangedListener(this);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The text is in 0.00 form, so "0.00" keeps Continue disabled and "0.01" enables it.
        btnContinue.setEnabled(s.length() > 0 && Double.valueOf(s.toString()) > 0);
    }

    @OnClick(R.id.btn_continue)
    void onContinueClick() {
        Intent nextActivity = new Intent(this, LoadFundsSummaryActivity.class);
        nextActivity.putExtras(getIntent().getExtras());
        // The amount travels as its formatted text with a dot separator, not as a number.
        nextActivity.putExtra(Constants.EXTRA_AMOUNT, amountInput.getText().toString());

        // Surrounding spaces are trimmed, and an empty reference is still sent.
        String reference = referenceInput.getText().toString().trim();
        nextActivity.putExtra(Constants.EXTRA_REFERENCE, reference);

        startActivityForResult(nextActivity, 1);
    }
}
