/*
 * Points a MediaMetadataRetriever at the asset's byte range inside its descriptor and hands it to
 * readTags on the background thread; a source the retriever rejects gives empty metadata.
 */
package com.soldetro.myheartwillgoon;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its descriptor, which it closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(OnMetadataProcessedListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Offset and length matter because an asset descriptor can cover a slice of the packed
            // app file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            try {
                // Closed in every case, after a failure too, since the task owns the descriptor.
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
