/*
 * Connects the activity's annotated fields to views in its layout and routes continue-button
 * clicks to onContinue. The constructor does the lookups and attaches the click listener, and
 * unbind reverses it exactly once.
 */
package com.garbevia.tickets.android.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.tickets.android.R;

public class SearchWristbandActivity_ViewBinding implements Unbinder {
  private SearchWristbandActivity target;

  private View btnContinueView;

  @UiThread
  public SearchWristbandActivity_ViewBinding(SearchWristbandActivity target) {
    // Searches the whole window by starting from its decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SearchWristbandActivity_ViewBinding(final SearchWristbandActivity target,
                                             View source) {
    this.target = target;

    View view;
    // Required lookups throw, naming the field, if the ID is missing or the view has another type.
    target.options = Utils.findRequiredViewAsType(source, R.id.radio_group, "field 'options'", RadioGroup.class);
    target.uidInput = Utils.findRequiredViewAsType(source, R.id.tag_uid, "field 'uidInput'", EditText.class);
    target.emailInput = Utils.findRequiredViewAsType(source, R.id.email, "field 'emailInput'", EditText.class);
    target.firstNameInput = Utils.findRequiredViewAsType(source, R.id.first_name, "field 'firstNameInput'", EditText.class);
    target.lastNameInput = Utils.findRequiredViewAsType(source, R.id.last_name, "field 'lastNameInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_continue, "field 'btnContinue' and method 'onContinue'");
    target.btnContinue = Utils.castView(view, R.id.btn_continue, "field 'btnContinue'", Button.class);
    // Kept so unbind can detach the listener after the target fields are cleared.
    btnContinueView = view;
    // The debouncing listener suppresses rapid repeated clicks, so onContinue is not run twice for
    // one burst of taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onContinue(clickedView);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchWristbandActivity target = this.target;
    // A second call throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.options = null;
    target.uidInput = null;
    target.emailInput = null;
    target.firstNameInput = null;
    target.lastNameInput = null;
    target.btnContinue = null;

    // Removing the listener drops the last reference the button's listener holds to the activity.
    btnContinueView.setOnClickListener(null);
    btnContinueView = null;
  }
}
