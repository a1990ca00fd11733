/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent reads the track,
 * the asset folder and the sound type from the extras, and setSound does the copy and changes the
 * default. Every outcome, success or failure, ends in exactly one broadcast. setSound opens the
 * source, registers a media store entry, streams the bytes into it and only then changes the
 * system default, so a failed copy never becomes the default. The reply carries the request's
 * track and type back, so receivers can match it to what they asked for.
 */
package com.soldetro.myheartwillgoon;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset of
 * AUDIO_FOLDER, or a file) into the shared folder of that kind of sound, adds it to the media
 * store as such a sound and sets it as the default. Broadcasts RINGTONE_SET, or ERROR with
 * ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.soldetro.myheartwillgoon.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries nothing to do and produces no broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When no type extra is given, the track is set as the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // A missing track goes through the same ERROR broadcast as a failed copy.
            if (item == null) {
                throw new IOException("No track");
            }
            Uri uri = setSound(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        // Both outcomes carry the same category and echo the track and type from the request.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "AUDIO_ITEM", item);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Each sound type has its own shared folder; for example, TYPE_ALARM puts the copy in the
        // alarms folder and sets IS_ALARM below. Any other int fails here, before anything is
        // opened.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IOException("Not a sound type: " + type);
        }
        // The copy keeps the file name of the track's uri; for example, a uri ending in
        // /x/tone.wav gives tone.wav inside the chosen folder.
        File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                new File(item.uri).getName());

        // The source is opened before the try, so if opening fails there is nothing to close.
        // Assets are read through assetPath(folder), and other tracks as a file path.
        InputStream in = item.isAsset() ?
                getAssets().open(item.assetPath(folder)) :
                new FileInputStream(item.uri);
        Uri uri;
        try {
            String mimeType = URLConnection.guessContentTypeFromName(target.getName());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Exactly one of the three sound flags is true, matching the type chosen by the
            // switch, and IS_MUSIC is always false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store makes the file itself; apps may not set its path.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, target.getName());
                // RELATIVE_PATH is the same folder name the switch chose, so the entry lands in
                // that kind of sound's folder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = uri == null ? null : getContentResolver().openOutputStream(uri);
            } else {
                // Before Q the app writes the file at its path itself, so the folder is created
                // first and the path is stored in DATA.
                target.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                // The file is opened only after the media store has accepted the entry.
                out = uri == null ? null : new FileOutputStream(target);
            }
            // A null from insert on either branch ends here as an IOException, which
            // onHandleIntent turns into an ERROR broadcast.
            if (out == null) {
                throw new IOException("The media store refused " + target);
            }
            // Copies in 8 KB chunks until the end of the stream. This inner finally closes the
            // output even if a read or write fails, and the outer finally closes the input.
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // This line is reached only after the bytes are fully written, so the default always
        // points to a complete file.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }
}
