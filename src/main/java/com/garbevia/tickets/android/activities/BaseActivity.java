package com.garbevia.tickets.android.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base for the program's screens: sets the layout that getContentViewId names, then lets the
 * screen build itself.
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before buildScreen, so subclasses can bind and look up its views
        // there.
        setContentView(getContentViewId());
        buildScreen(savedInstanceState);
    }

    protected abstract int getContentViewId();

    protected abstract void buildScreen(Bundle savedInstanceState);
}
