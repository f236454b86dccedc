/*
 * Connects an EventsActivity to its layout. The constructor finds the grid, progress bar,
 * empty-state container and its text, then hooks the retry button. The retry button is not stored
 * in any activity field; only this binding keeps it, in viewRetry, so that unbind can detach its
 * listener. Each lookup is required and throws if the id is missing or has another view type.
 */
package com.garbevia.tickets.android.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.tickets.android.R;

/**
 * Binds the events grid, progress bar and empty view, and routes the retry button to onRefresh.
 */
public class EventsActivity_ViewBinding implements Unbinder {
  private EventsActivity target;

  private View viewRetry;

  @UiThread
  public EventsActivity_ViewBinding(EventsActivity target) {
    // The single-argument form binds against the decor view, so it works once setContentView has
    // run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EventsActivity_ViewBinding(final EventsActivity target, View source) {
    this.target = target;

    View view;
    target.gridview = Utils.findRequiredViewAsType(source, R.id.gridview, "field 'gridview'", GridView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    // The empty view must be a LinearLayout; any other container type under empty_view makes this
    // lookup throw.
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", LinearLayout.class);
    target.emptyText = Utils.findRequiredViewAsType(source, R.id.empty_text, "field 'emptyText'", TextView.class);
    // Looked up as a plain View because only its click matters, not its type.
    view = Utils.findRequiredView(source, R.id.btn_retry, "method 'onRefresh'");
    viewRetry = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // onRefresh receives the clicked view, unlike handlers that take no argument.
        target.onRefresh(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EventsActivity target = this.target;
    // Throws on a repeated unbind, since the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.gridview = null;
    target.progressBar = null;
    target.emptyView = null;
    target.emptyText = null;

    // Clearing the listener stops the retry button from keeping the activity reachable.
    viewRetry.setOnClickListener(null);
    viewRetry = null;
  }
}
