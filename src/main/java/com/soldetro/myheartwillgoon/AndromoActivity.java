/*
 * Base screen whose onCreate asks the subclass to set its content view, then shows or hides the
 * support action bar and sets its up button, then colours the status bar from the theme unless the
 * subclass colours it. After the views are built, onPostCreate hands the theme's primary colour to
 * onToolbarSwatchReady. ParentChecker lets a subclass answer isParentReachable by looking up its
 * parent class names among the app's declared activities.
 */
package com.soldetro.myheartwillgoon;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's content, its action bar and title, and tells the
 * screen the bar's colours once they are known.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentChecker {

        /**
         * Whether one of the screen's parent classes, other than the screen itself, is a declared
         * activity of the app.
         *
         * @param activity the screen
         * @param navigationStyle the app's navigation style; "material" goes up with the bar's
         *                        home button
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            // Parent names are relative to the package, so "Home" under package p is looked up as
            // p.Home.
            String prefix = activity.getPackageName() + ".";
            for (String parent : activity.getParentClassNamesArray()) {
                String className = prefix + parent;
                // A screen that names itself as a parent is skipped, so it never counts as
                // reachable from itself.
                if (!className.equals(activity.getClass().getName())) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                        // The first declared parent is enough; getActivityInfo throws
                        // NameNotFoundException for a class the app doesn't declare.
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not an activity of this app
                    }
                }
            }
            // Also false for an empty parent array.
            return false;
        }
    }

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    /** The classes of the screens this one may go up to, relative to the package. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the screen colours its window itself; otherwise the status bar takes the theme's. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Whether the screen shows one item of a list, and so always goes up. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called when the action bar's colours are known.
     *
     * @param stripColor the bar's background colour, -1 for none
     * @param mainColor the colour of the bar's text and icons, -1 for the toolbar theme's
     */
    protected void onToolbarSwatchReady(int stripColor, int mainColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hands ConnectivityUtils the application context before any subclass code runs in
        // setContentView.
        ConnectivityUtils.setContext(getApplicationContext());
        // The subclass sets its content before the bar is fetched, so the checks below act on the
        // bar the finished screen has; a null bar skips them.
        setContentView();

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                // The up button shows for a detail screen whatever its parents, and otherwise only
                // when the subclass reports a reachable parent.
                bar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                bar.hide();
            }
        }
        // setStatusBarColor exists only from Lollipop, API 21; older versions keep their default
        // status bar.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
    }

    /** The bar's colours are the theme's once the screen has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 asks for the toolbar theme's text colour, as onToolbarSwatchReady describes.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Ends building the options menu of a screen that inflated its own items.
     *
     * @param detailMenu whether the items are those of one list item; screens built on this base
     *                   add no items of their own either way
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detailMenu) {
        return super.onCreateOptionsMenu(menu);
    }
}
