/*
 * Tests of the track info dialog that the playlist's context menu opens, run on screens started
 * through the shared Host. select builds a RoboMenuItem whose id is the track index and whose
 * group picks the action, and passes it to onContextItemSelected. settled then lets Host finish
 * the background fetch and returns the latest dialog, which must be showing. text reads a field as
 * null when its view is hidden, so hidden and empty fields can be told apart. The live stream test
 * runs an external Python stream server on port 8765, which the @After method stops.
 */
package com.soldetro.myheartwillgoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The tests expect group 6 to open track info and group 15 to play the track.
     */
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_PLAY = 15;
    /**
     * The dialog joins its parts with the platform line separator, so the expected strings use it
     * too.
     */
    private static final String NL = System.getProperty("line.separator");

    private final Host host = new Host();
    /**
     * Only the live stream test sets this; elsewhere it stays null and stopServer does nothing.
     */
    private Process server;

    @After
    public void stopServer() throws InterruptedException {
        if (server != null) {
            server.destroy();
            // Waiting for the exit keeps the old server from outliving the test on its port.
            server.waitFor();
        }
    }

    private static void select(Audio246661 screen, int group, int index) {
        // The item id is the playlist index, for example 2 for Live Radio.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Opens track info for a track and lets the fetch finish: the info dialog then shown. */
    private Dialog trackInfo(Audio246661 screen, int index) {
        select(screen, MENU_GROUP_INFO, index);
        return settled();
    }

    private Dialog settled() {
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void assetTrackInfoShowsTitleAndDescription() {
        Audio246661 screen = host.start().get();
        select(screen, MENU_GROUP_INFO, 0);
        // This is checked right after selecting and before settling: an asset track gets the asset
        // metadata task.
        assertTrue(screen.metadataTask instanceof AssetMetadataTask);
        Dialog dialog = settled();
        assertEquals("Morning Tone", text(dialog, R.id.title_text));
        assertEquals("A short 440 Hz tone.", text(dialog, R.id.description_text));
        // Asset tracks have no server status, so that field stays hidden.
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    /** Robolectric prepares a dialog only when it creates it, so each case opens it on a new screen. */
    @Test
    public void liveStreamInfoShowsTheServerStatus() throws Exception {
        // Error output is merged into standard output, so a failed start shows its message in the
        // assertion below.
        server = new ProcessBuilder("python3", "stubs/stream_server.py", "--port", "8765",
                "--bitrate", "64", "--title", "Tone, live").redirectErrorStream(true).start();
        // The server prints this line once it listens.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // readLine gives null if the process ends before printing anything.
        assertTrue("stream server did not start: " + line, line != null && line.startsWith("stream server on"));
        // Requesting the stream and reading one byte makes this socket a connected listener. It
        // stays open through the fetch, so the status page counts one listener.
        try (Socket listener = new Socket("localhost", 8765)) {
            OutputStream out = listener.getOutputStream();
            out.write("GET /stream HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
            out.flush();
            assertTrue(listener.getInputStream().read() != -1);

            Dialog dialog = trackInfo(host.start().get(), 2);
            // The server's stream title follows the track title after a blank line. Its comma
            // survives because parse keeps everything after the sixth field as the title.
            assertEquals("Live Radio" + NL + NL + "Tone, live", text(dialog, R.id.title_text));
            String status = text(dialog, R.id.shoutcast_text);
            // Only the start and the end of the status are fixed; the lines between are not
            // checked.
            assertTrue(status, status.startsWith("Online" + NL + "Current listeners: 1 (1 unique)" + NL));
            assertTrue(status, status.endsWith(NL + "Bitrate: 64 kbps"));
        }
    }

    @Test
    public void liveStreamInfoWithTheServerDownShowsTheTrackOnly() {
        // No server runs here, so the status fetch fails, yet the dialog still opens with the
        // playlist title alone.
        Dialog dialog = trackInfo(host.start().get(), 2);
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        Audio246661 screen = host.start().get();
        select(screen, MENU_GROUP_INFO, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Idling the main looper handles the cancel, and settling runs any leftover work. The
        // progress dialog then stays the latest one, which shows no info dialog followed.
        shadowOf(Looper.getMainLooper()).idle();
        host.settle();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void statusPageParsing() {
        // The body holds current listeners, online status, peak, max, unique listeners, bitrate
        // and title, in that order. Here that is 3,1,5,32,2,128 and then "Song, with comma".
        TrackMetadata metadata = StreamMetadataTask.parse("<html><head><meta http-equiv=\"Pragma\" "
                + "content=\"no-cache\"></head><body>3,1,5,32,2,128,Song, with comma</body></html>");
        assertEquals("Song, with comma", metadata.getTitle());
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.onlineStatus);
        assertEquals(5, metadata.peakListeners);
        assertEquals(32, metadata.maxListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        // Too few fields, or a field that is not a number, give the shared empty metadata rather
        // than a partial result.
        assertSame(TrackMetadata.empty(), StreamMetadataTask.parse("<html><body>1,1,2</body></html>"));
        assertSame(TrackMetadata.empty(), StreamMetadataTask.parse("<html><body>x,1,2,3,4,5,T</body></html>"));
    }

    /** Robolectric keeps no managed dialogs over a recreation: the screen's restored fields are checked. */
    @Test
    public void recreationKeepsTheSavedState() {
        ActivityController<Audio246661> controller = host.start();
        // Track 0 is played and then stopped, which blanks the status text before track 1's info
        // is opened and the screen is recreated.
        select(controller.get(), MENU_GROUP_PLAY, 0);
        host.settle();
        controller.get().findViewById(R.id.stop).performClick();
        host.settle();
        trackInfo(controller.get(), 1);

        Audio246661 screen = controller.recreate().get();
        host.settle();
        assertTrue(screen.showingTrackInfo);
        // The stop blanked the status text; the layout's own text is "No track selected".
        assertEquals("", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // The restored fields hold track 1's info, and its shoutcast text comes back empty rather
        // than null.
        assertEquals("Evening Tone", screen.trackInfoTitle);
        assertEquals("A short 660 Hz tone.", screen.trackInfoDescription);
        assertEquals("", screen.trackInfoShoutcast);
    }
}
