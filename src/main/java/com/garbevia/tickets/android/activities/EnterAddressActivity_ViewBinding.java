/*
 * Connects an EnterAddressActivity to its layout. The constructor looks up each view by id, stores
 * it in the activity's fields and installs the click listener; unbind undoes all of it. Bind only
 * after the content view is set, because a lookup of an absent id throws; unbind may run once.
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
 * Binds the address and zip code inputs and the continue button, whose clicks go to onContinue.
 */
public class EnterAddressActivity_ViewBinding implements Unbinder {
  private EnterAddressActivity target;

  private View btnContinueView;

  /**
   * Uses the window's decor view as the lookup root, so every id inside the activity's content can
   * be found.
   */
  @UiThread
  public EnterAddressActivity_ViewBinding(EnterAddressActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EnterAddressActivity_ViewBinding(final EnterAddressActivity target, View source) {
    this.target = target;

    View view;
    target.inputAddress = Utils.findRequiredViewAsType(source, R.id.et_address, "field 'inputAddress'", EditText.class);
    target.inputZipCode = Utils.findRequiredViewAsType(source, R.id.et_zip_code, "field 'inputZipCode'", EditText.class);
    // One view is both the btnContinue field and the click source, so it is found once and then
    // cast to Button.
    view = Utils.findRequiredView(source, R.id.btn_continue, "field 'btnContinue' and method 'onContinue'");
    target.btnContinue = Utils.castView(view, R.id.btn_continue, "field 'btnContinue'", Button.class);
    // Kept so unbind can still reach the view after the activity's field has been cleared.
    btnContinueView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContinue();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EnterAddressActivity target = this.target;
    // A second unbind call fails here instead of passing silently, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.inputAddress = null;
    target.inputZipCode = null;
    target.btnContinue = null;

    // Detaching the listener drops the view's hold on the activity through the anonymous class.
    btnContinueView.setOnClickListener(null);
    btnContinueView = null;
  }
}
