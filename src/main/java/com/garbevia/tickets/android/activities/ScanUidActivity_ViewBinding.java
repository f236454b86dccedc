/*
 * Connects a ScanUidActivity to its layout. The constructor finds the tag UID input and the
 * continue button, storing both and routing clicks to onContinue with the clicked view; unbind
 * clears them. Lookups throw when an id is missing or of the wrong type.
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
 * Binds the tag UID input and the continue button, whose clicks go to onContinue.
 */
public class ScanUidActivity_ViewBinding implements Unbinder {
  private ScanUidActivity target;

  private View btnContinueView;

  @UiThread
  public ScanUidActivity_ViewBinding(ScanUidActivity target) {
    // Binds against the decor view, which holds the activity's whole content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ScanUidActivity_ViewBinding(final ScanUidActivity target, View source) {
    this.target = target;

    View view;
    target.tagUid = Utils.findRequiredViewAsType(source, R.id.tag_uid, "field 'tagUid'", EditText.class);
    // Found once and used both as the btnContinue field and as the click source.
    view = Utils.findRequiredView(source, R.id.btn_continue, "field 'btnContinue' and method 'onContinue'");
    target.btnContinue = Utils.castView(view, R.id.btn_continue, "field 'btnContinue'", Button.class);
    btnContinueView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // onContinue is given the clicked view as its argument.
        target.onContinue(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ScanUidActivity target = this.target;
    // Unbinding twice throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tagUid = null;
    target.btnContinue = null;

    // Removing the listener lets the activity be released even if the view outlives it.
    btnContinueView.setOnClickListener(null);
    btnContinueView = null;
  }
}
