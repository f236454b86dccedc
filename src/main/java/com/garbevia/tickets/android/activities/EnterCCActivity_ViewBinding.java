/*
 * Connects EnterCCActivity's annotated fields and its Continue click to the views of the screen,
 * and releases them in unbind. The constructor looks up each id under the source view, checks its
 * type and assigns it to the activity's field. ButterKnife.bind in the activity reaches this
 * class. unbind nulls every field, removes the click listener and may run only once.
 */
package com.garbevia.tickets.android.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.tickets.android.R;

public class EnterCCActivity_ViewBinding implements Unbinder {
  private EnterCCActivity target;

  private View btnContinueView;

  @UiThread
  public EnterCCActivity_ViewBinding(EnterCCActivity target) {
    // Uses the window's decor view as the root, so ids are searched in the whole activity content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EnterCCActivity_ViewBinding(final EnterCCActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or the view has another type; the description string
    // names the field in that error.
    target.inputCCNumber = Utils.findRequiredViewAsType(source, R.id.cc_number, "field 'inputCCNumber'", EditText.class);
    target.inputFirstName = Utils.findRequiredViewAsType(source, R.id.cc_first_name, "field 'inputFirstName'", EditText.class);
    target.inputLastName = Utils.findRequiredViewAsType(source, R.id.cc_last_name, "field 'inputLastName'", EditText.class);
    target.inputExpMonth = Utils.findRequiredViewAsType(source, R.id.cc_exp_month, "field 'inputExpMonth'", EditText.class);
    target.inputExpYear = Utils.findRequiredViewAsType(source, R.id.cc_exp_year, "field 'inputExpYear'", EditText.class);
    target.inputCVV = Utils.findRequiredViewAsType(source, R.id.cc_cvv, "field 'inputCVV'", EditText.class);
    // The Continue button is both a field and a click target, so it is found once, cast separately
    // and kept in btnContinueView for unbind.
    view = Utils.findRequiredView(source, R.id.btn_continue, "field 'btnContinue' and method 'onContinue'");
    target.btnContinue = Utils.castView(view, R.id.btn_continue, "field 'btnContinue'", Button.class);
    btnContinueView = view;
    // The debouncing listener ignores clicks arriving too quickly after one it has passed on, so
    // rapid repeat taps do not each call onContinue.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onContinue();
      }
    });
    target.ccIcon = Utils.findRequiredViewAsType(source, R.id.cc_icon, "field 'ccIcon'", ImageView.class);
    target.radioGroup = Utils.findRequiredViewAsType(source, R.id.radio_group, "field 'radioGroup'", RadioGroup.class);
    target.labelCCNumber = Utils.findRequiredViewAsType(source, R.id.label_cc_number, "field 'labelCCNumber'", TextView.class);
    target.labelName = Utils.findRequiredViewAsType(source, R.id.label_cc_name, "field 'labelName'", TextView.class);
    target.labelExpMonth = Utils.findRequiredViewAsType(source, R.id.label_cc_exp_month, "field 'labelExpMonth'", TextView.class);
    target.labelExpYear = Utils.findRequiredViewAsType(source, R.id.label_cc_exp_year, "field 'labelExpYear'", TextView.class);
    target.labelCVV = Utils.findRequiredViewAsType(source, R.id.label_cc_cvv, "field 'labelCVV'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EnterCCActivity target = this.target;
    // A second unbind throws, since target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.inputCCNumber = null;
    target.inputFirstName = null;
    target.inputLastName = null;
    target.inputExpMonth = null;
    target.inputExpYear = null;
    target.inputCVV = null;
    target.btnContinue = null;
    target.ccIcon = null;
    target.radioGroup = null;
    target.labelCCNumber = null;
    target.labelName = null;
    target.labelExpMonth = null;
    target.labelExpYear = null;
    target.labelCVV = null;

    // Removing the listener drops the button's reference to the anonymous listener, which holds
    // the activity.
    btnContinueView.setOnClickListener(null);
    btnContinueView = null;
  }
}
