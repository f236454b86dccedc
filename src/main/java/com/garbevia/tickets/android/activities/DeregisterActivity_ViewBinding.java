/*
 * Connects DeregisterActivity to its layout. It assigns the radio group, tag view, email and cc
 * inputs and continue button to the activity's fields, and sends continue-button clicks to
 * onContinue with the tapped view. The button is looked up once and cast to Button, so one lookup
 * serves both the field and the click handler. unbind clears every field, detaches the listener,
 * and throws if the bindings were already cleared.
 */
package com.garbevia.tickets.android.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.tickets.android.R;

public class DeregisterActivity_ViewBinding implements Unbinder {
  private DeregisterActivity target;

  private View viewContinue;

  @UiThread
  public DeregisterActivity_ViewBinding(DeregisterActivity target) {
    // Without an explicit root, lookups start at the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DeregisterActivity_ViewBinding(final DeregisterActivity target, View source) {
    this.target = target;

    View view;
    target.options = Utils.findRequiredViewAsType(source, R.id.radio_group, "field 'options'", RadioGroup.class);
    target.tagView = Utils.findRequiredViewAsType(source, R.id.tag_uid, "field 'tagView'", TextView.class);
    target.emailInput = Utils.findRequiredViewAsType(source, R.id.email, "field 'emailInput'", EditText.class);
    target.ccInput = Utils.findRequiredViewAsType(source, R.id.cc_number, "field 'ccInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_continue, "field 'btnContinue' and method 'onContinue'");
    target.btnContinue = Utils.castView(view, R.id.btn_continue, "field 'btnContinue'", Button.class);
    viewContinue = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContinue(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DeregisterActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is nulled before the fields so that a repeated unbind fails fast on the null check.
    this.target = null;

    target.options = null;
    target.tagView = null;
    target.emailInput = null;
    target.ccInput = null;
    target.btnContinue = null;

    viewContinue.setOnClickListener(null);
    viewContinue = null;
  }
}
