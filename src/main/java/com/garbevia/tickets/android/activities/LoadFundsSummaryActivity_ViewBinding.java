/*
 * Connects LoadFundsSummaryActivity's annotated TextView fields to their views by ID and wires the
 * load-funds button to onLoadFundsClick, which is what ButterKnife.bind(this) in buildScreen
 * relies on. unbind undoes both, clearing every bound field and the button listener.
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

public class LoadFundsSummaryActivity_ViewBinding implements Unbinder {
  private LoadFundsSummaryActivity target;

  private View viewLoadFunds;

  @UiThread
  public LoadFundsSummaryActivity_ViewBinding(LoadFundsSummaryActivity target) {
    // The window's decor view serves as the root, so IDs are searched across the whole screen.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoadFundsSummaryActivity_ViewBinding(final LoadFundsSummaryActivity target, View source) {
    this.target = target;

    View view;
    // If an ID is missing or its view is the wrong type, findRequiredViewAsType fails and its
    // message names the field.
    target.txtUid = Utils.findRequiredViewAsType(source, R.id.uid, "field 'txtUid'", TextView.class);
    target.txtEmail = Utils.findRequiredViewAsType(source, R.id.email, "field 'txtEmail'", TextView.class);
    target.labelPin = Utils.findRequiredViewAsType(source, R.id.label_pin, "field 'labelPin'", TextView.class);
    target.txtPin = Utils.findRequiredViewAsType(source, R.id.pin, "field 'txtPin'", TextView.class);
    target.txtAmount = Utils.findRequiredViewAsType(source, R.id.amount, "field 'txtAmount'", TextView.class);
    target.txtReference = Utils.findRequiredViewAsType(source, R.id.reference, "field 'txtReference'", TextView.class);
    target.txtCurrentBalance = Utils.findRequiredViewAsType(source, R.id.current_balance, "field 'txtCurrentBalance'", TextView.class);
    target.labelCurrentBalance = Utils.findRequiredViewAsType(source, R.id.label_current_balance, "field 'labelCurrentBalance'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_load_funds, "method 'onLoadFundsClick'");
    viewLoadFunds = view;
    // DebouncingOnClickListener ignores clicks that arrive in quick succession, which keeps a fast
    // double tap from sending the load-funds request twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoadFundsClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoadFundsSummaryActivity target = this.target;
    // Because target is cleared on the first call, a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtUid = null;
    target.txtEmail = null;
    target.labelPin = null;
    target.txtPin = null;
    target.txtAmount = null;
    target.txtReference = null;
    target.txtCurrentBalance = null;
    target.labelCurrentBalance = null;

    // Removing the listener drops the button's reference back to the activity.
    viewLoadFunds.setOnClickListener(null);
    viewLoadFunds = null;
  }
}
