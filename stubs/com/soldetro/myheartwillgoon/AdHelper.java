/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads and leaves the ad area
 * empty.
 */
package com.soldetro.myheartwillgoon;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Would put the banner ad into layout. */
    public static void setupAds(Activity activity, LinearLayout layout) {
    }

    /** Would reload the ads when a screen comes back. */
    public static void onRestart() {
    }
}
