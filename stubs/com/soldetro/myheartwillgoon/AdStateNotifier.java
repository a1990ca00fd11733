/*
 * Stand-in for the ad service's state notifier, which is not rebuilt here: with no ads there is
 * nobody to notify.
 */
package com.soldetro.myheartwillgoon;

public final class AdStateNotifier {

    private AdStateNotifier() {
    }

    /** Would tell the ad service that an interstitial's state changed. */
    public static void notifyChanged() {
    }
}
