/*
 * Connects ChooseSVTokenItemActionActivity to its layout. It finds the event-name text view and
 * the add and deduct buttons under the given root, assigns the text view to the activity, and
 * forwards each button's clicks to onAddTokensClick or onDeductTokens. The single-argument
 * constructor roots the lookup at the window's decor view. unbind undoes the wiring and throws if
 * called a second time.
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

public class ChooseSVTokenItemActionActivity_ViewBinding implements Unbinder {
  private ChooseSVTokenItemActionActivity target;

  private View viewAddTokens;

  private View viewDeductTokens;

  @UiThread
  public ChooseSVTokenItemActionActivity_ViewBinding(ChooseSVTokenItemActionActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChooseSVTokenItemActionActivity_ViewBinding(final ChooseSVTokenItemActionActivity target,
      View source) {
    this.target = target;

    View view;
    target.eventName = Utils.findRequiredViewAsType(source, R.id.event_name, "field 'eventName'", TextView.class);
    // findRequiredView throws when the id is absent from the layout and names the method in its
    // message, so a missing button fails at bind time rather than on click.
    view = Utils.findRequiredView(source, R.id.btn_add_tokens, "method 'onAddTokensClick'");
    viewAddTokens = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddTokensClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_deduct_tokens, "method 'onDeductTokens'");
    viewDeductTokens = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeductTokens();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChooseSVTokenItemActionActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.eventName = null;

    viewAddTokens.setOnClickListener(null);
    viewAddTokens = null;
    viewDeductTokens.setOnClickListener(null);
    viewDeductTokens = null;
  }
}
