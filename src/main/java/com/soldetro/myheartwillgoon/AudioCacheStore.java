/*
 * Contract for the audio cache keyed by source address, implemented by AudioCacheMap. Getters
 * never add entries, while each setter creates the entry first, so after setItemProgress on a new
 * address containsItem is true.
 */
package com.soldetro.myheartwillgoon;

/**
 * The audio cache's entries, by address. Setting a value of an address it doesn't hold adds an
 * entry for it.
 */
public interface AudioCacheStore {

    /**
     * Receives the address and its new status on each status change.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.ItemStatus status);
    }

    /** The entry of the address, CacheItem.empty() when there is none. */
    CacheItem getItem(String fromUri);

    /** The folder of the cached files (a Context already has a getCacheDir of its own). */
    String getCacheDirPath();

    /** Told of each status change. */
    void setListener(StatusListener listener);

    void setItemProgress(String fromUri, int progress);

    void setItemProgressStatus(String fromUri, int progress, CacheItem.ItemStatus status);

    void setItemStatus(String fromUri, CacheItem.ItemStatus status);

    void setItemPath(String fromUri, String toPath);

    void setItemDownloaded(String fromUri, boolean isDownloaded);

    /**
     * True once any setter has touched the address, even when nothing was downloaded.
     */
    boolean containsItem(String fromUri);

    /** Whether the address has an entry whose file has been downloaded. */
    boolean isCached(String fromUri);

    CacheItem.ItemStatus getItemStatus(String fromUri);

    String getItemPath(String fromUri);

    /** Where the file is written while it downloads. */
    String getItemTempPath(String fromUri);

    /** A new path in the cache folder for the address's file. */
    String createItemPath(String fromUri);
}
