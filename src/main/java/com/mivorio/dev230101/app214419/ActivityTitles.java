/*
 * Looks up a screen's title: a resource array maps the index to an activity class name relative to
 * the package, and the package manager supplies that activity's manifest label. The application
 * label is the fallback for an index out of range or a class the manifest doesn't list.
 */
package com.mivorio.dev230101.app214419;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names of the app's screens.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the activity at index in activity_000_classes; the app's label when there is none.
     */
    static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                // The array holds relative names, so an entry "X" becomes the package name plus
                // ".X".
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return String.valueOf(pm.getActivityInfo(name, 0).loadLabel(pm));
            }
            catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's label
            }
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(pm));
    }
}
