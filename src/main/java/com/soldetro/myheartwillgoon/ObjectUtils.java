/*
 * A holder, never instantiated, for one null-tolerant equality check, which Playlist uses to
 * compare ids.
 */
package com.soldetro.myheartwillgoon;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** Whether a and b are both null or equal. */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
