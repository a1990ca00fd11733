/*
 * Stand-in for a menu item helper of a support library that this app was built against under other
 * class names, which no registry serves. Written from the app's calls.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    /** Stops the item's busy animation: the item shows its title or icon again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Starts the item's busy animation: a spinning progress bar in the item's place. */
    public static void b(MenuItem item) {
        item.setActionView(com.soldetro.myheartwillgoon.R.layout.menu_item_progress);
    }
}
