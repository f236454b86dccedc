/*
 * Binds ChooseCCActionActivity's event name label and routes its register and deregister buttons
 * to onRegisterClick and onDeregisterClick through DebouncingOnClickListener instances. Both
 * button views are kept in fields so unbind can remove their listeners. unbind also clears the
 * label field and throws if the bindings were already cleared.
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

public class ChooseCCActionActivity_ViewBinding implements Unbinder {
  private ChooseCCActionActivity target;

  private View viewRegister;
  private View viewDeregister;

  @UiThread
  public ChooseCCActionActivity_ViewBinding(ChooseCCActionActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChooseCCActionActivity_ViewBinding(final ChooseCCActionActivity target, View source) {
    this.target = target;

    View view;
    target.eventName = Utils.findRequiredViewAsType(source, R.id.event_name, "field 'eventName'", TextView.class);
    // The button itself is not stored in the activity; only its click is bound, so the error text
    // names just the method.
    view = Utils.findRequiredView(source, R.id.btn_register, "method 'onRegisterClick'");
    viewRegister = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRegisterClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_deregister, "method 'onDeregisterClick'");
    viewDeregister = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeregisterClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChooseCCActionActivity target = this.target;
    // Clearing the target first makes a second unbind fail here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.eventName = null;

    viewRegister.setOnClickListener(null);
    viewRegister = null;
    viewDeregister.setOnClickListener(null);
    viewDeregister = null;
  }
}
