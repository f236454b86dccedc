/*
 * Wires the views of a ReadRFIDActivity layout into that activity's fields and routes taps on the
 * continue button to its onContinue method. The constructor looks up each view under one root and
 * keeps the button's view, so that unbind can later detach its listener. unbind nulls every bound
 * field and works only once per binding.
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

public class ReadRFIDActivity_ViewBinding implements Unbinder {
  private ReadRFIDActivity target;

  private View viewContinue;

  @UiThread
  public ReadRFIDActivity_ViewBinding(ReadRFIDActivity target) {
    // When no root is given, the activity window's decor view is searched, so the layout must
    // already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ReadRFIDActivity_ViewBinding(final ReadRFIDActivity target, View source) {
    this.target = target;

    View view;
    target.tagUid = Utils.findRequiredViewAsType(source, R.id.tag_uid, "field 'tagUid'", EditText.class);
    target.nicknameInput = Utils.findRequiredViewAsType(source, R.id.nickname, "field 'nicknameInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_continue, "field 'btnContinue' and method 'onContinue'");
    target.btnContinue = Utils.castView(view, R.id.btn_continue, "field 'btnContinue'", Button.class);
    viewContinue = view;
    // Taps pass through ButterKnife's debouncing listener, which filters rapid repeat clicks, and
    // the clicked view is handed on to onContinue.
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
    ReadRFIDActivity target = this.target;
    // The first unbind clears target, so a second call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tagUid = null;
    target.nicknameInput = null;
    target.btnContinue = null;

    viewContinue.setOnClickListener(null);
    viewContinue = null;
  }
}
