/*
 * Binds the refund screen's button, labels and input fields into RefundActivity and sends taps on
 * the refund button to onRefundClick. The constructor resolves every view under one root and keeps
 * the button view, so that unbind can remove its click listener. unbind then nulls the activity's
 * fields and cannot be called twice.
 */
package com.garbevia.tickets.android.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.tickets.android.R;

public class RefundActivity_ViewBinding implements Unbinder {
  private RefundActivity target;

  private View viewRefund;

  @UiThread
  public RefundActivity_ViewBinding(RefundActivity target) {
    // When no root is given, the activity's decor view is searched, so the content view must be
    // set first.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RefundActivity_ViewBinding(final RefundActivity target, View source) {
    this.target = target;

    View view;
    // If the id is missing from the layout, this required lookup throws an exception naming the
    // field and method instead of leaving a null field.
    view = Utils.findRequiredView(source, R.id.btn_refund, "field 'btnRefund' and method 'onRefundClick'");
    target.btnRefund = Utils.castView(view, R.id.btn_refund, "field 'btnRefund'", Button.class);
    viewRefund = view;
    // The debouncing listener filters rapid repeat taps before onRefundClick runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRefundClick();
      }
    });
    target.txtUid = Utils.findRequiredViewAsType(source, R.id.uid, "field 'txtUid'", TextView.class);
    target.txtEmail = Utils.findRequiredViewAsType(source, R.id.email, "field 'txtEmail'", TextView.class);
    target.balance = Utils.findRequiredViewAsType(source, R.id.balance, "field 'balance'", TextView.class);
    target.refundAmountInput = Utils.findRequiredViewAsType(source, R.id.refund_amount, "field 'refundAmountInput'", EditText.class);
    target.donationAmountInput = Utils.findRequiredViewAsType(source, R.id.donation_amount, "field 'donationAmountInput'", EditText.class);
    target.referenceInput = Utils.findRequiredViewAsType(source, R.id.reference, "field 'referenceInput'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RefundActivity target = this.target;
    // The first call clears target, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnRefund = null;
    target.txtUid = null;
    target.txtEmail = null;
    target.balance = null;
    target.refundAmountInput = null;
    target.donationAmountInput = null;
    target.referenceInput = null;

    // Detaching the listener drops the anonymous listener's reference to the activity it captured.
    viewRefund.setOnClickListener(null);
    viewRefund = null;
  }
}
