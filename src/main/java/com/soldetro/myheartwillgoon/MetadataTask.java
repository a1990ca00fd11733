/*
 * Subclasses supply doInBackground for their kind of source and call readTags, which turns a
 * retriever into TrackMetadata and releases it on every path; this base class only delivers the
 * result to the listener.
 */
package com.soldetro.myheartwillgoon;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's metadata in the background and hands it to the listener, TrackMetadata.empty()
 * when nothing could be read. A cancelled task hands on nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    private final OnMetadataProcessedListener listener;

    protected MetadataTask(OnMetadataProcessedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // AsyncTask calls this only for a task that wasn't cancelled; a null result is replaced by
        // empty(), so listeners never receive null.
        listener.onMetadataProcessed(metadata == null ? TrackMetadata.empty() : metadata);
    }

    /** The title tag of the retriever's source, empty() when it has none; releases the retriever. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // An empty title counts as missing, so both null and "" give empty().
            return title == null || title.length() == 0 ? TrackMetadata.empty() : new TrackMetadata(title);
        } finally {
            // Runs whether the title was read or extraction threw, so the retriever is freed
            // either way; an IOException from release is only printed and doesn't replace the
            // result.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
