/*
 * Connects ChooseActionActivity's layout to its field and click handlers. bind looks up each
 * required view in source, assigns the event-name TextView to the target, and gives each of six
 * buttons a debouncing listener that calls the matching target method. The returned InnerUnbinder
 * keeps those button views so that unbind can later clear the field and detach every listener.
 * Unbinding works once; a second call throws.
 */
package com.garbevia.tickets.android.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.garbevia.tickets.android.R;

public class ChooseActionActivity$$ViewBinder<T extends ChooseActionActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView does not return null for a missing id; the quoted description names the
    // field or method in the error it reports instead.
    view = finder.findRequiredView(source, R.id.event_name, "field 'eventName'");
    target.eventName = finder.castView(view, R.id.event_name, "field 'eventName'");
    view = finder.findRequiredView(source, R.id.btn_register, "method 'onRegisterClick'");
    // The button is stored on the unbinder because the target has no field for it, and unbind
    // needs it to remove the listener.
    unbinder.registerButton = view;
    // A DebouncingOnClickListener suppresses rapid repeat clicks, so a double tap opens the next
    // screen only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onRegisterClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_deregister, "method 'onDeregisterClick'");
    unbinder.deregisterButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onDeregisterClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_rfid_lookup, "method 'onRfidLookupClick'");
    unbinder.rfidLookupButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onRfidLookupClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_load_funds, "method 'onLoadFundsClick'");
    unbinder.loadFundsButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onLoadFundsClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_refund, "method 'onRefundClick'");
    unbinder.refundButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onRefundClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_update_pin_email, "method 'onUpdatePinEmailClick'");
    unbinder.updatePinEmailButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onUpdatePinEmailClick();
      }
    });
    return unbinder;
  }

  /**
   * This factory is protected so that a subclass binder can return its own InnerUnbinder that
   * clears extra bindings.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Holds the target and the six listener-bearing buttons captured during bind, so that all of
   * them can be released together.
   */
  protected static class InnerUnbinder<T extends ChooseActionActivity> implements Unbinder {
    private T target;

    View registerButton;

    View deregisterButton;

    View rfidLookupButton;

    View loadFundsButton;

    View refundButton;

    View updatePinEmailButton;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A null target marks bindings already cleared, so only the first unbind reaches the hook
      // below.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Relies on bind having assigned all six button fields; an unbinder built by createUnbinder
     * alone would fail here with null fields.
     */
    protected void unbind(T target) {
      target.eventName = null;

      registerButton.setOnClickListener(null);
      deregisterButton.setOnClickListener(null);
      rfidLookupButton.setOnClickListener(null);
      loadFundsButton.setOnClickListener(null);
      refundButton.setOnClickListener(null);
      updatePinEmailButton.setOnClickListener(null);
    }
  }
}
