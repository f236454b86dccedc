/*
 * Connects a LoginActivity to its layout. The constructor finds the event name text, the user and
 * password inputs, and installs the login click handler; unbind clears these fields and the
 * listener. Because the login button is reached only through viewLogin, unbind must detach it
 * before dropping that reference.
 */
package com.garbevia.tickets.android.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.tickets.android.R;

/**
 * Binds the event name and the user and password inputs, and routes the login button to onLogin.
 */
public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View viewLogin;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    // Looks up views under the decor view, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    target.eventName = Utils.findRequiredViewAsType(source, R.id.event_name, "field 'eventName'", TextView.class);
    target.inputUser = Utils.findRequiredViewAsType(source, R.id.et_user, "field 'inputUser'", EditText.class);
    target.inputPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'inputPassword'", EditText.class);
    // The login button has no field in the activity; it is needed here only for its click.
    view = Utils.findRequiredView(source, R.id.btn_login, "method 'onLogin'");
    viewLogin = view;
    // Debouncing keeps a fast double tap from calling onLogin twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLogin();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    // A second unbind throws instead of clearing fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.eventName = null;
    target.inputUser = null;
    target.inputPassword = null;

    // Breaks the link from the button back to the activity held by the listener.
    viewLogin.setOnClickListener(null);
    viewLogin = null;
  }
}
