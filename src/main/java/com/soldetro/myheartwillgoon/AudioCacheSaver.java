/*
 * IntentService counterpart of AudioCacheLoader: it writes the map from the AUDIO_CACHE extra over
 * the private file named by FILENAME, then broadcasts the result action with the same FILENAME.
 * The file uses AudioCacheMap.write, so AudioCacheLoader's read restores it.
 */
package com.soldetro.myheartwillgoon;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap given in AUDIO_CACHE to the app's internal file FILENAME, and
 * broadcasts SAVED, or CANCELLED when the service was stopped first, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.soldetro.myheartwillgoon.AudioCacheSaver.broadcast.";
    private static final String EXTRA = "com.soldetro.myheartwillgoon.extra.";

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        // ERROR also covers a missing map or a missing or empty file name, where nothing is
        // written.
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else if (cache != null && filename != null && filename.length() > 0) {
            try {
                // MODE_PRIVATE replaces any earlier file rather than appending to it.
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                try {
                    cache.write(out);
                } finally {
                    out.close();
                }
                // Reached only when write and close both succeed, so a failed close still reports
                // ERROR.
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
