/*
 * Connects ChooseSVCurrencyActionActivity to its layout. The constructor looks up the event-name
 * text view and the two buttons under a root view, stores the text view in the activity, and
 * routes each button's clicks to the matching activity method. The one-argument constructor uses
 * the window's decor view as that root. unbind reverses all of this and may be called only once.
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

public class ChooseSVCurrencyActionActivity_ViewBinding implements Unbinder {
  private ChooseSVCurrencyActionActivity target;

  private View viewLoadFunds;

  private View viewRefund;

  @UiThread
  public ChooseSVCurrencyActionActivity_ViewBinding(ChooseSVCurrencyActionActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChooseSVCurrencyActionActivity_ViewBinding(final ChooseSVCurrencyActionActivity target,
      View source) {
    this.target = target;

    View view;
    target.eventName = Utils.findRequiredViewAsType(source, R.id.event_name, "field 'eventName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_load_funds, "method 'onLoadFundsClick'");
    viewLoadFunds = view;
    // DebouncingOnClickListener drops a second tap that arrives before the first has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoadFundsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_refund, "method 'onRefundClick'");
    viewRefund = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRefundClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChooseSVCurrencyActionActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind throw instead of running on stale references.
    this.target = null;

    target.eventName = null;

    viewLoadFunds.setOnClickListener(null);
    viewLoadFunds = null;
    viewRefund.setOnClickListener(null);
    viewRefund = null;
  }
}
