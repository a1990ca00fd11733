/*
 * IntentService that reads a saved AudioCacheMap from a private file and reports the outcome by
 * broadcast. The FILENAME extra names the file; the reply's action is the BROADCAST prefix plus
 * CANCELLED, LOADED or ERROR, and it carries the same FILENAME and, when loaded, the map under
 * AUDIO_CACHE.
 */
package com.soldetro.myheartwillgoon;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the app's internal file FILENAME and
 * broadcasts it in LOADED; a file not written yet gives an empty cache. CANCELLED when the service
 * was stopped first, ERROR for a file that can't be read.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.soldetro.myheartwillgoon.AudioCacheLoader.broadcast.";
    private static final String EXTRA = "com.soldetro.myheartwillgoon.extra.";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = null;
        // A missing or empty name, or a stop, leaves cache null, which reports ERROR or CANCELLED.
        if (filename != null && filename.length() > 0 && !stopped) {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                try {
                    cache = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                // A missing file is a cache not saved yet, so it loads as empty rather than as an
                // error.
                cache = new AudioCacheMap();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A stop wins over a loaded map: a read that finished after onDestroy still reports
        // CANCELLED.
        Intent broadcast = new Intent(BROADCAST + (stopped ? "CANCELLED" : cache != null ? "LOADED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        if (cache != null) {
            broadcast.putExtra(EXTRA + "AUDIO_CACHE", cache);
        }
        sendBroadcast(broadcast);
    }
}
