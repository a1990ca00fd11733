/*
 * Maps an index into the activity_000_classes string array to the label declared for that
 * activity, and gives the application's label whenever that lookup can't be made. Each array entry
 * is a class name relative to the package.
 */
package com.soldetro.myheartwillgoon;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The titles of the app's activities, as listed in the activity_000_classes array.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The label of the activity at index in activity_000_classes; the app's label for an index
     * out of range or an activity that isn't declared.
     */
    public static String getTitle(Context context, int index) {
        PackageManager manager = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            // An entry "Main" in package p is looked up as p.Main; getActivityInfo throws
            // NameNotFoundException when no such activity is declared, which drops through to the
            // fallback below.
            ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
            try {
                return manager.getActivityInfo(name, 0).loadLabel(manager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(manager).toString();
    }
}
