/*
 * Binds SummaryActivity's annotated text fields and register button to the inflated layout, and
 * releases them again. The constructor looks up each view by id, failing when a view is missing or
 * has the wrong type, and routes button clicks to onRegister. unbind nulls every field and removes
 * the click listener. It can run only once: a second call throws IllegalStateException.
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

public class SummaryActivity_ViewBinding implements Unbinder {
  private SummaryActivity target;

  private View viewRegister;

  @UiThread
  public SummaryActivity_ViewBinding(SummaryActivity target) {
    // Uses the window's decor view as the search root, so the content view must already be set
    // when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SummaryActivity_ViewBinding(final SummaryActivity target, View source) {
    this.target = target;

    View view;
    target.txtNickname = Utils.findRequiredViewAsType(source, R.id.nickname, "field 'txtNickname'", TextView.class);
    target.txtPin = Utils.findRequiredViewAsType(source, R.id.pin, "field 'txtPin'", TextView.class);
    target.txtEmail = Utils.findRequiredViewAsType(source, R.id.email, "field 'txtEmail'", TextView.class);
    target.txtCCNumber = Utils.findRequiredViewAsType(source, R.id.cc_number, "field 'txtCCNumber'", TextView.class);
    target.labelAddress = Utils.findRequiredViewAsType(source, R.id.label_cc_address, "field 'labelAddress'", TextView.class);
    target.txtAddress = Utils.findRequiredViewAsType(source, R.id.cc_address, "field 'txtAddress'", TextView.class);
    target.labelZipCode = Utils.findRequiredViewAsType(source, R.id.label_cc_zip_code, "field 'labelZipCode'", TextView.class);
    target.txtZipCode = Utils.findRequiredViewAsType(source, R.id.cc_zip_code, "field 'txtZipCode'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_register, "method 'onRegister'");
    viewRegister = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks, so a quick double tap does not
    // start two registrations.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRegister(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SummaryActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first means any later unbind fails the check above instead of nulling fields
    // twice.
    this.target = null;

    target.txtNickname = null;
    target.txtPin = null;
    target.txtEmail = null;
    target.txtCCNumber = null;
    target.labelAddress = null;
    target.txtAddress = null;
    target.labelZipCode = null;
    target.txtZipCode = null;

    viewRegister.setOnClickListener(null);
    viewRegister = null;
  }
}
