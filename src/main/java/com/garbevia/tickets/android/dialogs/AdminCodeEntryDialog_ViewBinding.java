/*
 * Fills AdminCodeEntryDialog's input field from the dialog's inflated view, failing if the
 * admin_code_entry view is missing or is not an EditText, and unbind clears the field again.
 */
package com.garbevia.tickets.android.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.tickets.android.R;

public class AdminCodeEntryDialog_ViewBinding implements Unbinder {
  private AdminCodeEntryDialog target;

  @UiThread
  public AdminCodeEntryDialog_ViewBinding(AdminCodeEntryDialog target, View source) {
    this.target = target;

    target.adminCodeInput = Utils.findRequiredViewAsType(source, R.id.admin_code_entry, "field 'adminCodeInput'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AdminCodeEntryDialog target = this.target;
    // Unbinding twice throws, since the first call has already dropped the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.adminCodeInput = null;
  }
}
