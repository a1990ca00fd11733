/*
 * Start intents are queued and handled in order on the IntentService worker thread. Each body is
 * fetched into a ".part" sibling file, which is renamed onto the target only once the whole body
 * has arrived. Results go out as broadcasts whose action is the BROADCAST prefix plus the event
 * name, carrying the address, the path and the autoplay flag. Cancellation crosses threads:
 * onStartCommand adds the address to cancelled on the main thread, the copy loop polls it, and the
 * queued cancel intent removes it when its turn comes.
 */
package com.soldetro.myheartwillgoon;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on the worker thread, and
 * broadcasts DOWNLOADING, DOWNLOADED, CANCELLED or ERROR. A page of one of the
 * UNACCEPTABLE_MIME_TYPES, such as an HTML error page, is refused. The CANCEL action is acted on
 * at once in onStartCommand, so the set of cancelled addresses is shared between the threads.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.soldetro.myheartwillgoon.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.soldetro.myheartwillgoon.FileDownloader.broadcast.";
    private static final String EXTRA = "com.soldetro.myheartwillgoon.extra.";
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * The main thread adds to this set and the worker reads and removes from it, hence the
     * synchronized wrapper. An address stays here from the cancel request until the cancel intent
     * itself is handled, so every download of it queued before the cancel stops, while downloads
     * queued after it run normally.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }
        // The cancel intent is queued too: it clears the address once the downloads before it ended.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        // The address in this error broadcast may be null, so receivers can get a null FROM_URI.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(fromUri, "Nothing to download");
            return;
        }
        File target = new File(toPath);
        // An existing target is reported as downloaded with no network request and no DOWNLOADING
        // broadcast, unless OVERWRITE is set.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", fromUri, toPath, autoplay);
            return;
        }
        // Writing to a sibling file means a partial download never sits at toPath.
        File temp = new File(toPath + ".part");
        try {
            // MalformedURLException is an IOException, so a malformed address ends as an ERROR
            // broadcast through the catch below.
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                int code = connection.getResponseCode();
                // Any status other than 200 is refused and reported with its code and reason
                // phrase. These early returns still run the inner finally, so the connection is
                // disconnected, and no part file exists yet.
                if (code != HttpURLConnection.HTTP_OK) {
                    broadcastError(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }
                String type = connection.getContentType();
                // Checked before anything is written, so a refused type leaves no file; a missing
                // Content-Type or a missing list lets the body through.
                if (isUnacceptable(type, intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                    broadcastError(fromUri, "Not a track: " + type);
                    return;
                }
                broadcast("DOWNLOADING", fromUri, toPath, autoplay);
                File folder = target.getParentFile();
                if (folder != null) {
                    // The mkdirs result is ignored; a folder that can't be made shows up as a
                    // FileNotFoundException from the stream below and is reported as ERROR.
                    folder.mkdirs();
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Polled after each read of up to 8192 bytes, so a cancel takes effect
                        // within one chunk, and the chunk just read is dropped.
                        if (cancelled.contains(fromUri)) {
                            break;
                        }
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // If out.close throws, in.close is skipped, but the outer finally still
                    // disconnects.
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // Checked again after the loop, so a cancel for an empty body or one that arrives
            // after the last chunk still discards the file. renameTo can fail when the target
            // exists, as with OVERWRITE, so the target is then deleted and the rename tried once
            // more.
            if (cancelled.contains(fromUri)) {
                temp.delete();
                broadcast("CANCELLED", fromUri, toPath, autoplay);
            } else if (temp.renameTo(target) || (target.delete() && temp.renameTo(target))) {
                broadcast("DOWNLOADED", fromUri, toPath, autoplay);
            } else {
                // Thrown inside the try, so it takes the same path as a network failure: the part
                // file is deleted and ERROR is sent.
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException e) {
            // Deletes any partial file; an earlier target at toPath is left unless the rename
            // fallback already deleted it.
            temp.delete();
            broadcastError(fromUri, e.toString());
        }
    }

    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptableTypes) {
        if (contentType == null || unacceptableTypes == null) {
            return false;
        }
        // Only the media type is compared: "Text/HTML; charset=UTF-8" becomes "text/html", which
        // matches a listed "TEXT/html" in any letter case.
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String unacceptable : unacceptableTypes) {
            if (type.equals(unacceptable.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every event except ERROR carries the same three extras, so receivers can match a result to
     * its request by FROM_URI.
     */
    private void broadcast(String what, String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
