/*
 * Connects an UpdateItemTokensActivity to its layout. The constructor fills five fields, namely
 * the title, quantity input, the available-tokens label and value, and the continue button, and
 * wires the button to onContinueClick; unbind reverses it. Lookups run in field order and stop at
 * the first id that is missing or of the wrong type, which throws an IllegalStateException naming
 * that field. Binding is meant for the UI thread.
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

/**
 * Binds the title, quantity input, available-tokens views and the continue button, whose clicks
 * go to onContinueClick.
 */
public class UpdateItemTokensActivity_ViewBinding implements Unbinder {
  private UpdateItemTokensActivity target;

  private View btnContinueView;

  @UiThread
  public UpdateItemTokensActivity_ViewBinding(UpdateItemTokensActivity target) {
    // Uses the decor view as root, so the content view has to be set before binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UpdateItemTokensActivity_ViewBinding(final UpdateItemTokensActivity target, View source) {
    this.target = target;

    View view;
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    target.quantityInput = Utils.findRequiredViewAsType(source, R.id.quantity, "field 'quantityInput'", EditText.class);
    // The label and the value are separate TextViews and are bound separately, so each can be
    // changed on its own.
    target.labelAvailableTokens = Utils.findRequiredViewAsType(source, R.id.label_available_tokens, "field 'labelAvailableTokens'", TextView.class);
    target.availableTokensView = Utils.findRequiredViewAsType(source, R.id.available_tokens, "field 'availableTokensView'", TextView.class);
    // Found as a plain View first, because it serves both as a field and as the click source.
    view = Utils.findRequiredView(source, R.id.btn_continue, "field 'btnContinue' and method 'onContinueClick'");
    // Throws if the view under btn_continue is not a Button.
    target.btnContinue = Utils.castView(view, R.id.btn_continue, "field 'btnContinue'", Button.class);
    btnContinueView = view;
    // Debouncing stops one rapid double tap from running onContinueClick twice.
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
    UpdateItemTokensActivity target = this.target;
    // Throws on a repeated unbind, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;
    target.quantityInput = null;
    target.labelAvailableTokens = null;
    target.availableTokensView = null;
    target.btnContinue = null;

    // The listener is removed before the stored view reference is dropped; otherwise it could no
    // longer be reached.
    btnContinueView.setOnClickListener(null);
    btnContinueView = null;
  }
}
