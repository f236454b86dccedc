/*
 * Connects EnterPinActivity's annotated fields and its Continue click to the views found under a
 * source view, and releases them in unbind. The one-argument constructor searches the activity
 * window's decor view. Each lookup throws, naming the field, if an id is missing or has the wrong
 * type.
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

public class EnterPinActivity_ViewBinding implements Unbinder {
  private EnterPinActivity target;

  private View btnContinueView;

  @UiThread
  public EnterPinActivity_ViewBinding(EnterPinActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EnterPinActivity_ViewBinding(final EnterPinActivity target, View source) {
    this.target = target;

    View view;
    // Continue is found once, cast into the field, kept in btnContinueView and given a debouncing
    // listener that calls onContinue.
    view = Utils.findRequiredView(source, R.id.btn_continue, "field 'btnContinue' and method 'onContinue'");
    target.btnContinue = Utils.castView(view, R.id.btn_continue, "field 'btnContinue'", Button.class);
    btnContinueView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onContinue();
      }
    });
    target.inputPin = Utils.findRequiredViewAsType(source, R.id.pin, "field 'inputPin'", EditText.class);
    target.inputConfirmPin = Utils.findRequiredViewAsType(source, R.id.confirm_pin, "field 'inputConfirmPin'", EditText.class);
    target.inputEmail = Utils.findRequiredViewAsType(source, R.id.email, "field 'inputEmail'", EditText.class);
    target.labelConfirmPin = Utils.findRequiredViewAsType(source, R.id.label_confirm_pin, "field 'labelConfirmPin'", TextView.class);
    target.labelEmail = Utils.findRequiredViewAsType(source, R.id.label_email, "field 'labelEmail'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EnterPinActivity target = this.target;
    // Only one unbind is allowed: target is nulled here, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnContinue = null;
    target.inputPin = null;
    target.inputConfirmPin = null;
    target.inputEmail = null;
    target.labelConfirmPin = null;
    target.labelEmail = null;

    // The listener is removed so the button no longer references the activity through it.
    btnContinueView.setOnClickListener(null);
    btnContinueView = null;
  }
}
