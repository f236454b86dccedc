/*
 * Binds the lookup screen's fifteen text views into RfidLookupActivity and attaches a click
 * listener to the edit button that calls onEditClick. The constructor resolves every view under
 * one root. Only the edit button's view is kept, so that unbind can detach its listener after
 * nulling all of the activity's fields. unbind works only once per binding.
 */
package com.garbevia.tickets.android.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.tickets.android.R;

public class RfidLookupActivity_ViewBinding implements Unbinder {
  private RfidLookupActivity target;

  private View viewEdit;

  @UiThread
  public RfidLookupActivity_ViewBinding(RfidLookupActivity target) {
    // When no root is passed, the window's decor view is used, so the layout has to be set before
    // binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RfidLookupActivity_ViewBinding(final RfidLookupActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup is required: an id absent from the layout throws an exception with the quoted
    // field name rather than leaving the field null. buildScreen uses these views without null
    // checks.
    target.txtUid = Utils.findRequiredViewAsType(source, R.id.uid, "field 'txtUid'", TextView.class);
    target.txtCreditRegistered = Utils.findRequiredViewAsType(source, R.id.credit_registered, "field 'txtCreditRegistered'", TextView.class);
    target.txtDebitRegistered = Utils.findRequiredViewAsType(source, R.id.debit_registered, "field 'txtDebitRegistered'", TextView.class);
    target.labelNickname = Utils.findRequiredViewAsType(source, R.id.label_nickname, "field 'labelNickname'", TextView.class);
    target.nickname = Utils.findRequiredViewAsType(source, R.id.nickname, "field 'nickname'", TextView.class);
    target.labelName = Utils.findRequiredViewAsType(source, R.id.label_name, "field 'labelName'", TextView.class);
    target.txtName = Utils.findRequiredViewAsType(source, R.id.name, "field 'txtName'", TextView.class);
    target.labelEmail = Utils.findRequiredViewAsType(source, R.id.label_email, "field 'labelEmail'", TextView.class);
    target.txtEmail = Utils.findRequiredViewAsType(source, R.id.email, "field 'txtEmail'", TextView.class);
    target.labelPin = Utils.findRequiredViewAsType(source, R.id.label_pin, "field 'labelPin'", TextView.class);
    target.txtPin = Utils.findRequiredViewAsType(source, R.id.pin, "field 'txtPin'", TextView.class);
    target.txtCurrentBalance = Utils.findRequiredViewAsType(source, R.id.current_balance, "field 'txtCurrentBalance'", TextView.class);
    target.labelCurrentBalance = Utils.findRequiredViewAsType(source, R.id.label_current_balance, "field 'labelCurrentBalance'", TextView.class);
    target.labelAvailableTokens = Utils.findRequiredViewAsType(source, R.id.label_available_tokens, "field 'labelAvailableTokens'", TextView.class);
    target.txtAvailableTokens = Utils.findRequiredViewAsType(source, R.id.available_tokens, "field 'txtAvailableTokens'", TextView.class);
    // The edit button has no field in the activity, so its view is kept only here, for attaching
    // and later removing the listener.
    view = Utils.findRequiredView(source, R.id.btn_edit, "method 'onEditClick'");
    viewEdit = view;
    // The debouncing listener filters rapid repeat taps before onEditClick runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEditClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RfidLookupActivity target = this.target;
    // The first unbind clears target, so calling it again throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtUid = null;
    target.txtCreditRegistered = null;
    target.txtDebitRegistered = null;
    target.labelNickname = null;
    target.nickname = null;
    target.labelName = null;
    target.txtName = null;
    target.labelEmail = null;
    target.txtEmail = null;
    target.labelPin = null;
    target.txtPin = null;
    target.txtCurrentBalance = null;
    target.labelCurrentBalance = null;
    target.labelAvailableTokens = null;
    target.txtAvailableTokens = null;

    // Removing the listener drops the anonymous listener's reference to the activity it captured.
    viewEdit.setOnClickListener(null);
    viewEdit = null;
  }
}
