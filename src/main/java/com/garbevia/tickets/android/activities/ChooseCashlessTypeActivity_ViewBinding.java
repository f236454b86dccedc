/*
 * Binds ChooseCashlessTypeActivity's event name label and routes its four buttons (credit card, SV
 * currency, token item and PIN/email update) to the matching handlers through
 * DebouncingOnClickListener instances. Each button view is kept in its own field so unbind can
 * detach its listener. unbind clears the label field and throws if the bindings were already
 * cleared.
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

public class ChooseCashlessTypeActivity_ViewBinding implements Unbinder {
  private ChooseCashlessTypeActivity target;

  private View viewCreditCard;
  private View viewSvCurrency;
  private View viewTokenItem;
  private View viewUpdatePinEmail;

  @UiThread
  public ChooseCashlessTypeActivity_ViewBinding(ChooseCashlessTypeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChooseCashlessTypeActivity_ViewBinding(final ChooseCashlessTypeActivity target, View source) {
    this.target = target;

    View view;
    // A required view: if the id is missing, the lookup throws with the quoted description.
    target.eventName = Utils.findRequiredViewAsType(source, R.id.event_name, "field 'eventName'", TextView.class);
    // The local view is reused for each button; the field assignment after each lookup is what
    // keeps every button reachable for unbind.
    view = Utils.findRequiredView(source, R.id.btn_credit_card, "method 'onCreditCardClick'");
    viewCreditCard = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCreditCardClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_sv_currency, "method 'onSVCurrency'");
    viewSvCurrency = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSVCurrency();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_sv_token_item, "method 'onTokenItemClick'");
    viewTokenItem = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTokenItemClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_update_pin_email, "method 'onUpdatePinEmailClick'");
    viewUpdatePinEmail = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUpdatePinEmailClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChooseCashlessTypeActivity target = this.target;
    // Clearing the target first makes a second unbind fail here, before any listener is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.eventName = null;

    viewCreditCard.setOnClickListener(null);
    viewCreditCard = null;
    viewSvCurrency.setOnClickListener(null);
    viewSvCurrency = null;
    viewTokenItem.setOnClickListener(null);
    viewTokenItem = null;
    viewUpdatePinEmail.setOnClickListener(null);
    viewUpdatePinEmail = null;
  }
}
