/*
 * Tests how the playlist is loaded, expanded, saved and navigated. On each app start,
 * Audio246661_PlaylistManager broadcasts tell whether the saved JSON file was loaded or rejected
 * with a status, or the list was expanded anew, and readStatus reports the stored playlist status.
 * Helpers start a fresh Host and controller for each simulated start and close the previous one
 * first so it saves its playlist. Other helpers read and overwrite the JSON file and pick the last
 * status sent for an action. Further tests cover the repeat and shuffle settings, Playlist's next
 * and previous on a built list, and the share text.
 */
package com.soldetro.myheartwillgoon;

import static com.soldetro.myheartwillgoon.Audio246661_PlaylistManager.*;
import static com.soldetro.myheartwillgoon.Playlist.AdvanceReason.MANUAL;
import static com.soldetro.myheartwillgoon.Playlist.AdvanceReason.TRACK_ENDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The JSON file in the app's files directory, which the tests read and overwrite between
     * starts.
     */
    private final File file = new File(app.getFilesDir(), "Audio246661_playlist.json");
    private Host host;
    private ActivityController<Audio246661> controller;

    /** Closes the running screen (it saves the playlist as it stops). */
    private void close() {
        // Runs the lifecycle in its normal order, then settles before any caller reads the file.
        controller.pause().stop().destroy();
        host.settle();
        // Cleared so that the next start does not close this controller again.
        controller = null;
    }

    /** Starts the app anew (closing the running screen), keeping this start's broadcasts only. */
    private Audio246661 start() {
        if (controller != null) {
            close();
        }
        // Clearing here is what limits sent to this start's broadcasts, and every start gets a new
        // Host.
        shadowOf(app).clearBroadcastIntents();
        host = new Host();
        controller = host.start();
        return controller.get();
    }

    private Playlist shown() {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        return ((PlaylistAdapter) list.getAdapter()).playlist;
    }

    /** The STATUS extra of the last broadcast of action ("" without one), null if none was sent. */
    private String sent(String action) {
        String status = null;
        // Every broadcast is scanned and each match overwrites status, so the last one wins. An
        // empty string for a missing extra keeps "sent without status" apart from "not sent".
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                status = intent.hasExtra(EXTRA_STATUS) ? intent.getStringExtra(EXTRA_STATUS) : "";
            }
        }
        return status;
    }

    private JSONObject json() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * The content goes through toString, so a JSONObject or raw text such as truncated JSON can be
     * written.
     */
    private void write(Object content) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void request(String action, String filename) {
        // Starts the manager service directly with an action and a filename, without going through
        // the screen.
        app.startService(new Intent(action, null, app, Audio246661_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename));
    }

    @Test
    public void firstStartExpandsAndSavesThenLaterStartsLoadOrExpandAStaleFile() throws Exception {
        // On a first start there is no file, so the manager reports NOT_FOUND, expands three
        // tracks, saves them and stores SAVED.
        start();
        assertEquals("NOT_FOUND", sent(PLAYLIST_NOT_LOADED_NOTIFICATION));
        assertNotNull(sent(PLAYLIST_EXPANDED_NOTIFICATION));
        assertEquals(3, shown().size());
        assertEquals("Morning Tone", shown().getItem(0).title);
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        assertEquals(3, json().getJSONArray("tracks").length());

        close();
        // Changing a title in the saved file shows that the next start used the file instead of
        // expanding again.
        JSONObject saved = json();
        saved.getJSONArray("tracks").getJSONObject(0).put("title", "Saved Tone");
        write(saved);
        start();
        assertNotNull(sent(PLAYLIST_LOADED_NOTIFICATION));
        assertNull(sent(PLAYLIST_NOT_LOADED_NOTIFICATION));
        assertEquals("Saved Tone", shown().getItem(0).title);
        assertEquals(3, shown().size());

        // 25 hours is 90,000,000 ms, more than a day. With that older timestamp the file counts as
        // STALE, the list is expanded again with its first title back, and the file is saved with
        // a timestamp within the last 60 s.
        long dayAndMore = 25L * 3600 * 1000;
        close();
        write(json().put("timestamp", System.currentTimeMillis() - dayAndMore));
        start();
        assertEquals("STALE", sent(PLAYLIST_NOT_LOADED_NOTIFICATION));
        assertEquals("Morning Tone", shown().getItem(0).title);
        assertTrue(System.currentTimeMillis() - json().getLong("timestamp") < 60000);
    }

    @Test
    public void corruptFileRefreshAndManagerErrorsReportTheirStatus() throws Exception {
        start();
        close();
        // Truncated JSON cannot be parsed, so loading reports ERROR_LOADING. The list is still
        // expanded and the file rewritten with three tracks.
        write("{\"tracks\": [");
        start();
        assertEquals("ERROR_LOADING", sent(PLAYLIST_NOT_LOADED_NOTIFICATION));
        assertEquals(3, shown().size());
        assertEquals(3, json().getJSONArray("tracks").length());

        Playlist before = shown();
        shadowOf(app).clearBroadcastIntents();
        // Right after the click the refresh item has an action view, and it is removed once the
        // expansion completes. The screen then shows a new Playlist instance.
        MenuItem refresh = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNotNull(sent(PLAYLIST_EXPANDED_NOTIFICATION));
        assertNull(refresh.getActionView());
        assertNotSame(before, shown());
        assertEquals(3, shown().size());
        assertEquals(PlaylistStatus.SAVED, readStatus(app));

        // An empty filename makes the manager store ERROR_LOADING and send it in the error
        // broadcast.
        request(ACTION_LOAD_PLAYLIST, "");
        host.settle();
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));
        assertEquals("ERROR_LOADING", sent(PLAYLIST_ERROR_NOTIFICATION));

        shadowOf(app).clearBroadcastIntents();
        // Both requests are queued before settle, so the cancel arrives before the load completes.
        // The load then ends as CANCELLED_LOADING and never broadcasts loaded.
        request(ACTION_LOAD_PLAYLIST, file.getName());
        request(ACTION_CANCEL, null);
        host.settle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
        assertEquals("CANCELLED_LOADING", sent(PLAYLIST_ERROR_NOTIFICATION));
        assertNull(sent(PLAYLIST_LOADED_NOTIFICATION));
    }

    @Test
    public void offlineStartBuildsTheListAtOnceWithoutRefreshOrFile() {
        // With no active network, the list already has three items right after setup, before any
        // settle. The menu has share but no refresh, and stopping writes no file and leaves the
        // status UNKNOWN.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        host = new Host();
        controller = Robolectric.buildActivity(Audio246661.class).setup();
        assertEquals(3, shown().size());
        assertEquals("Live Radio", shown().getItem(2).title);
        host.settle();
        assertNotNull(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.share));
        assertNull(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh));
        controller.pause().stop();
        host.settle();
        assertFalse(file.exists());
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndSubmenusAreKeptAndRestored() {
        Audio246661 screen = start();
        SharedPreferences prefs = app.getSharedPreferences(
                "com.soldetro.myheartwillgoon.AudioActivity", Context.MODE_PRIVATE);
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            // Each click of the repeat indicator moves from OFF to ONE_TRACK to ALL_TRACKS and
            // back to OFF, saving the mode's name under REPEAT_MODE.
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, shown().repeatMode);
            assertEquals(mode.name(), prefs.getString("REPEAT_MODE", null));
        }
        // The shuffle indicator toggles between SHUFFLE and SEQUENTIAL and saves the name under
        // PLAYLIST_MODE.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown().shuffleMode);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, shown().shuffleMode);

        // The submenu items set the same modes and also reach the playlist held by the service.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, shown().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE,
                host.service(AudioService.class).getPlaylist().shuffleMode);

        // A fresh start restores both modes chosen before.
        start();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, shown().repeatMode);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.playlistPath = "Audio246661/test";
        Playlist list = builder.setTracks(new String[]{"a", "b", "c", "d"}, null, null, null).build();
        // A new list starts at index 0 with repeat OFF. MANUAL and TRACK_ENDED both advance by
        // one, and past index 3 next returns -1 and the index stays at 3.
        assertEquals(1, list.next(MANUAL));
        assertEquals(2, list.next(TRACK_ENDED));
        assertEquals(3, list.next(MANUAL));
        assertEquals(-1, list.next(TRACK_ENDED));
        assertEquals(3, list.getCurrentIndex());
        assertEquals(2, list.previous());
        // Previous from index 0 likewise returns -1 and leaves the index at 0.
        list.setCurrentIndex(0);
        assertEquals(-1, list.previous());
        assertEquals(0, list.getCurrentIndex());

        // ALL_TRACKS wraps both ways: previous from 0 gives 3, and next from 3 gives 0.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(3, list.previous());
        assertEquals(0, list.next(TRACK_ENDED));
        // ONE_TRACK repeats the track only when it ended. A MANUAL next still moves on, from 0 to
        // 1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, list.next(TRACK_ENDED));
        assertEquals(1, list.next(MANUAL));

        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(2);
        // Shuffle with current index 2 makes shuffleOrder start at 2 and hold every index once,
        // and next(MANUAL) follows that order. With repeat OFF, next gives -1 after the last entry
        // and the index stays there, so previous returns the third entry.
        list.shuffle();
        List<Integer> visited = new ArrayList<>(Arrays.asList(2));
        for (int i = 0; i < 3; i++) {
            visited.add(list.next(MANUAL));
        }
        assertEquals(list.shuffleOrder, visited);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(visited));
        assertEquals(-1, list.next(MANUAL));
        assertEquals((int) visited.get(2), list.previous());
    }

    @Test
    public void shareSendsTheTextDescribeItemBuilds() {
        Audio246661 screen = start();
        // The share text puts artist and year in parentheses after the title, so they are set on
        // the shown item first.
        AudioItem first = shown().getItem(0);
        first.artist = "Celine";
        first.year = "1997";
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Tone (Celine, 1997)", share.getStringExtra(Intent.EXTRA_TEXT));

        // A context item with id 2 and group 4 shares row 2. For this stream, the text carries its
        // source address instead of artist and year.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(4);
        assertTrue(screen.onContextItemSelected(item));
        share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Live Radio http://localhost:8765/stream",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
