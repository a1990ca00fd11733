/*
 * Holds a title fixed at construction and stream-status counts that StreamMetadataTask fills in
 * after creating the object. Counts that were not read stay 0.
 */
package com.soldetro.myheartwillgoon;

/**
 * What a MetadataTask read about a track: its title tag, and for a live stream its server's status.
 */
public class TrackMetadata {

    /**
     * One instance is shared by every empty() call, so its package-visible fields must not be
     * written.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    private final String title;
    /** 1 while the stream server has a source online, 0 otherwise. */
    int onlineStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbps. */
    int bitrate;

    public TrackMetadata(String title) {
        this.title = title;
    }

    /** The shared result that stands for nothing read. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title read, "" for none. */
    public String getTitle() {
        // A null title given to the constructor reads back as "", the same as the empty result.
        return title == null ? "" : title;
    }
}
