/*
 * Callback that MetadataTask calls once, always with a non-null result.
 */
package com.soldetro.myheartwillgoon;

/**
 * Receives what a MetadataTask read, on the main thread.
 */
public interface OnMetadataProcessedListener {
    void onMetadataProcessed(TrackMetadata trackMetadata);
}
