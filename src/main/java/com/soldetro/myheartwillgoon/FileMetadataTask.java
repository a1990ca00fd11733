/*
 * Chooses the retriever's data source by the kind of address, then lets readTags extract the title
 * and release the retriever; any runtime failure gives empty metadata.
 */
package com.soldetro.myheartwillgoon;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file track, given its path or its http(s) address.
 */
public class FileMetadataTask extends MetadataTask<String> {

    public FileMetadataTask(OnMetadataProcessedListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        String uri = uris[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Remote addresses go through the overload that takes request headers, here an empty
            // map.
            if (AudioItem.isRemoteUri(uri)) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource signals an unreadable source with runtime exceptions such as
            // IllegalArgumentException, and these become empty metadata instead of failing the
            // task.
            return TrackMetadata.empty();
        }
    }
}
