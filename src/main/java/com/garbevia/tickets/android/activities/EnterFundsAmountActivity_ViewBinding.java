/*
 * Connects an EnterFundsAmountActivity to its layout. The constructor fills amountInput,
 * referenceInput and btnContinue from ids in the source view and wires the click handler; unbind
 * clears them again. A required id that is absent from the layout throws at bind time, so a
 * renamed id shows up immediately rather than as a null later.
 */
package com.garbevia.tickets.android.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.tickets.android.R;

/**
 * Binds the amount and reference inputs and the continue button, whose clicks go to
 * onContinueClick.
 */
public class EnterFundsAmountActivity_ViewBinding implements Unbinder {
  private EnterFundsAmountActivity target;

  private View btnContinueView;

  @UiThread
  public EnterFundsAmountActivity_ViewBinding(EnterFundsAmountActivity target) {
    // Uses the decor view as the root, so the search covers the whole window content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EnterFundsAmountActivity_ViewBinding(final EnterFundsAmountActivity target, View source) {
    this.target = target;

    View view;
    target.amountInput = Utils.findRequiredViewAsType(source, R.id.amount, "field 'amountInput'", EditText.class);
    target.referenceInput = Utils.findRequiredViewAsType(source, R.id.reference, "field 'referenceInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_continue, "field 'btnContinue' and method 'onContinueClick'");
    // castView fails with an IllegalStateException if the view under btn_continue is not a Button.
    target.btnContinue = Utils.castView(view, R.id.btn_continue, "field 'btnContinue'", Button.class);
    btnContinueView = view;
    // DebouncingOnClickListener drops repeat clicks that arrive before the earlier one has been
    // handled, so onContinueClick does not run twice for a double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContinueClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EnterFundsAmountActivity target = this.target;
    // Guards against unbinding twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.amountInput = null;
    target.referenceInput = null;
    target.btnContinue = null;

    // Must come before nulling btnContinueView, which is the only remaining reference to the
    // clicked view.
    btnContinueView.setOnClickListener(null);
    btnContinueView = null;
  }
}
