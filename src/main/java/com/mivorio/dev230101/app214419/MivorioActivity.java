/*
 * Shared base for the app's screens: onCreate lets the subclass set its layout, then either shows
 * the support action bar, with an up arrow when a parent is reachable, or hides it when the
 * subclass turns the toolbar off. Subclasses supply the layout, the toolbar and parent flags,
 * colours and analytics names through the abstract hooks, while the menu and ad hooks here are
 * pass-through defaults that a screen may override.
 */
package com.mivorio.dev230101.app214419;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view and the toolbar.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentHelper {
        /**
         * True when the manifest names a parent for the activity.
         */
        public boolean isReachable(Activity activity, String theme) {
            // The theme argument plays no part; only the manifest's parent entry decides, so a
            // screen without one gets no up arrow.
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass sets its layout first, and only afterwards is the action bar fetched and
        // configured.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null under a theme without an action bar, and then no
        // toolbar set-up is done at all.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else {
                actionBar.hide();
            }
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Lets the base add its own items after the screen's; this app has none to add.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addParentItems) {
        // Ignores the inflater and the flag and returns whatever the platform's default menu
        // handling returns.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when ads may be loaded later than the screen.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract void onToolbarSwatchReady(int vibrantColor, int darkColor);

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
