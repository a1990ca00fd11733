/*
 * Models one audio cache entry as a plain mutable record: a status from ItemStatus, a position in
 * the track, a file path and a downloaded flag.
 */
package com.soldetro.myheartwillgoon;

/**
 * The audio cache's entry for one address: where its file goes, whether it is there, and what is
 * happening to it.
 */
public class CacheItem {

    public enum ItemStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        /** Downloaded earlier and ready to play, or deleted and ready to download again. */
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Every caller of empty() gets this one instance, so a field written on it is seen by all of
     * them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    ItemStatus status = ItemStatus.NONE;
    /** The position reached in the track, in milliseconds. */
    int progress;
    /**
     * Starts as an empty string rather than null, so an entry with no file yet still has a path
     * string.
     */
    String path = "";
    boolean downloaded;

    /** The shared entry that stands for an address the cache doesn't hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
