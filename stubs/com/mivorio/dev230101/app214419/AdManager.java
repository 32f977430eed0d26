package com.mivorio.dev230101.app214419;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this project: it loads no ads and leaves the
 * banner area empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
