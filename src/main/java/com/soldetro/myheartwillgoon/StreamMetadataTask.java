/*
 * doInBackground derives the status page URL from the stream URL and fetches roughly
 * MAX_PAGE_BYTES of it at most, with timeouts. It hands the text to parse, which turns the seven
 * comma-separated fields into a TrackMetadata. Every failure path returns the shared empty result
 * rather than throwing: a non-200 answer, an I/O error or a malformed page.
 */
package com.soldetro.myheartwillgoon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast-style server: the page /7.html, whose body is
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song
 * title". A server that can't be reached, or a page of another form, gives TrackMetadata.empty().
 */
public class StreamMetadataTask extends MetadataTask<String> {

    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_BYTES = 16384;

    public StreamMetadataTask(OnMetadataProcessedListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... streamUris) {
        try {
            URL statusUrl = new URL(new URL(streamUris[0]), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            // These two timeouts bound only the connect and each single read, not the whole fetch.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers answer /7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return TrackMetadata.empty();
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                int count;
                // The size is checked before each read, so the page can exceed MAX_PAGE_BYTES by
                // up to one buffer less a byte. Cancellation stops the reading, and whatever has
                // arrived by then is parsed.
                while (page.size() < MAX_PAGE_BYTES && !isCancelled() && (count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
                return parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return TrackMetadata.empty();
        }
    }

    /** The status in a /7.html page, empty() when the page has another form. */
    static TrackMetadata parse(String page) {
        // Tags are stripped first, then the split stops at seven parts so commas inside the title
        // are kept. For example, "<body>3,1,10,50,7,128,Song, Part 2</body>" gives current
        // listeners 3, status 1, peak 10, max 50, unique 7, bitrate 128 and the title "Song, Part
        // 2".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        try {
            TrackMetadata metadata = new TrackMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.onlineStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
