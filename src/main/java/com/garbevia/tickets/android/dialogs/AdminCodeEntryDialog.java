/*
 * Shows a non-cancellable dialog that asks for an admin code and compares the typed text with the
 * code passed to newInstance. On a match it hides the keyboard, tells the listener, then closes;
 * on a mismatch it marks the input with an error and stays open. The OK button's default
 * close-on-click is replaced in onStart, after the dialog exists, which is what lets a wrong code
 * leave the dialog showing.
 */
package com.garbevia.tickets.android.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbevia.tickets.android.R;

public class AdminCodeEntryDialog extends DialogFragment {

    private static final String ARG_ADMIN_CODE = "adminCode";

    private AdminCodeEntryDialogListener mListener;

    @BindView(R.id.admin_code_entry)
    EditText adminCodeInput;

    /**
     * Code and listener are fixed at creation; the listener is held in a field, not in the
     * arguments, so it is not kept if the fragment is recreated (see onCreate).
     */
    public static AdminCodeEntryDialog newInstance(String adminCode, AdminCodeEntryDialogListener adminCodeEntryDialogListener) {
        AdminCodeEntryDialog fragment = new AdminCodeEntryDialog();
        Bundle args = new Bundle();
        args.putString(ARG_ADMIN_CODE, adminCode);
        fragment.setArguments(args);
        fragment.setCancelable(false);
        fragment.setListener(adminCodeEntryDialogListener);
        return fragment;
    }

    private void setListener(AdminCodeEntryDialogListener adminCodeEntryDialogListener) {
        mListener = adminCodeEntryDialogListener;
    }

    /**
     * Recreated by the system (on rotation, say), the dialog has no listener to act on the code:
     * it closes, and the user opens it again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mListener == null)
            dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams") View view = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_admin_code_entry, null);
        ButterKnife.bind(this, view);
        builder.setView(view)
                .setTitle(R.string.dialog_admin_code_title)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    // Does nothing; onStart takes over this button's click handling, but declaring
                    // the button here is what makes it appear.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel closes the dialog on its own after this handler, and the keyboard
                        // is hidden first, while the input still has its window.
                        hideSoftKeyboard(getActivity());
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog d = (AlertDialog) getDialog();
        Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Matching is exact and case-sensitive; if no code was stored in the arguments,
                // equals(null) is false and no input is accepted.
                String adminCode = getArguments().getString(ARG_ADMIN_CODE);
                if (adminCodeInput.getText().toString().equals(adminCode)) {
                    hideSoftKeyboard(getActivity());
                    // The listener runs before dismiss, while the dialog is still attached.
                    mListener.onAdminCodeEntered(AdminCodeEntryDialog.this);
                    dismiss();
                } else
                    adminCodeInput.setError(getText(R.string.dialog_admin_code_invalid_password));
            }
        });
    }

    private void hideSoftKeyboard(Context context) {
        // A null service is skipped; the keyboard is closed through the input field's window
        // token.
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(adminCodeInput.getWindowToken(), 0);
    }

    /**
     * Implemented by whoever opens the dialog, which receives the dialog fragment only after a
     * correct code.
     */
    public interface AdminCodeEntryDialogListener {
        void onAdminCodeEntered(DialogFragment dialogFragment);
    }
}
