/*
 * Holds the int codes that pick when an action runs relative to an interstitial ad; they are plain
 * constants 0 to 3, so callers pass and compare ints.
 */
package com.soldetro.myheartwillgoon;

/**
 * When InterstitialHelperBase runs the action it was given around an interstitial ad.
 */
public final class AdState {

    /** Run the action before the ad is shown. */
    public static final int RUN_BEFORE_SHOW = 0;
    /** Run the action right after asking for the ad to be shown. */
    public static final int RUN_AFTER_SHOW = 1;
    /** Run the action once the ad has been shown. */
    public static final int RUN_ON_SHOWN = 2;
    /** Run the action once the ad has been shown or has failed, whichever comes first. */
    public static final int RUN_ON_SHOWN_OR_FAILED = 3;

    private AdState() {
    }
}
