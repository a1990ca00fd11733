/*
 * Keeps two static size limits that any code in the app may read or overwrite in place; nothing
 * creates an instance.
 */
package com.soldetro.myheartwillgoon;

/**
 * The largest bitmap a hardware accelerated canvas can draw, as recorded by
 * MaxTextureSizeLinearLayout. 2048 is the smallest limit of accelerated devices and holds until a
 * hardware canvas has been seen.
 */
public final class BitmapLimits {

    public static int maxWidth = 2048;
    public static int maxHeight = 2048;

    private BitmapLimits() {
    }
}
