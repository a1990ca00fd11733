/*
 * Robolectric tests that drive the Audio246661 screen through its views and menu items, then check
 * that the AudioService state, position and current item follow, along with the screen's labels.
 * The tests reach recycler rows by laying out the window, click views, and advance the main looper
 * by a given number of milliseconds so that playback, timers and track ends happen. The last two
 * tests cover InterstitialHelperBase. A subclass with a settable ad state logs whether the ad is
 * shown before or after the action runs, and the static state receiver is checked to record the
 * item that was paused.
 */
package com.soldetro.myheartwillgoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * JUnit makes a new instance for every test method, so these initializers give each test its
     * own host, a started Audio246661 screen and the AudioService the assertions read.
     */
    private final Host host = new Host();
    private final Audio246661 screen = host.start().get();
    private final AudioService service = host.service(AudioService.class);

    /**
     * Calls host.settle on both sides of the looper advance, so assertions see what the elapsed
     * time set off, such as a track ending during idle(30300).
     */
    private void idle(long millis) {
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    /**
     * A RecyclerView has no child views until it is measured and laid out, so the decor view is
     * laid out at an exact 480 by 800 first. getChildAt counts attached children, so index matches
     * the list position only while the list is at its top.
     */
    private View row(int index) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // The 200 ms wait lets work posted by the click run before the caller asserts.
        idle(200);
    }

    /** Plays the track at index by a tap on its row, with the given repeat menu item. */
    private void tap(int index, int repeatItem) {
        // The repeat mode is chosen before the row is tapped, so it is already in force when the
        // started track ends.
        shadowOf(screen).clickMenuItem(repeatItem);
        row(index).performClick();
        idle(200);
    }

    @Test
    public void tapOnRowPlaysTrackAndScreenFollows() {
        tap(0, R.id.repeat_mode_off);
        // A 30000 ms track gives a seek bar max of 30000 and a total time of 0:30, and while
        // playing the pause button is shown and play is hidden.
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Morning Tone", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Morning Tone", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(30000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playerState);
        // Only the row of the current track shows the state; other rows show an empty string.
        assertEquals("Playing", ((TextView) row(0).findViewById(R.id.row_state)).getText().toString());
        assertEquals("", ((TextView) row(1).findViewById(R.id.row_state)).getText().toString());
    }

    @Test
    public void pauseBlinksPlayResumesStopResets() {
        // Playback runs for the 200 ms inside click and then 5000 ms more, so the pause lands near
        // 5200 ms.
        click(R.id.play);
        idle(5000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        int paused = service.getPosition();
        assertTrue(paused >= 5000);
        View time = screen.findViewById(R.id.time_current);
        List<Integer> seen = new ArrayList<>();
        // While paused, the current-time label blinks. Four samples 500 ms apart must include both
        // INVISIBLE and VISIBLE, and the first two must differ.
        for (int i = 0; i < 4; i++) {
            idle(500);
            seen.add(time.getVisibility());
        }
        assertTrue(seen.contains(View.INVISIBLE) && seen.contains(View.VISIBLE));
        assertNotEquals(seen.get(0), seen.get(1));

        // Only host.settle follows the click, not idle, so no clock time passes before the
        // position is compared within 100 ms of the paused value.
        screen.findViewById(R.id.play).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(paused, service.getPosition(), 100);
        assertEquals(View.VISIBLE, time.getVisibility());

        // About 5200 ms plus 2000 ms gives 7200 ms, shown in whole seconds as 0:07. The time spent
        // paused does not count.
        idle(2000);
        assertEquals("0:07", text(R.id.time_current));
        // Stop resets the time label to 0:00 and brings the play button back.
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.play);
        idle(3000);
        // Stop is also a menu item with the same id and has the same effect.
        shadowOf(screen).clickMenuItem(R.id.stop);
        idle(200);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousGoThroughTheService() {
        // Next while stopped only moves the current index to 1, and playback does not start.
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isStopped());
        tap(0, R.id.repeat_mode_off);
        // Once a track plays, next and prev keep the service playing and switch the shown title.
        click(R.id.next);
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Evening Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Tone", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void trackEndAdvancesByRepeatMode() {
        tap(0, R.id.repeat_mode_off);
        // 30300 ms is the 30 s track plus 300 ms. With repeat off, the end of row 0 starts row 1.
        idle(30300);
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // Row 2 is the last row, so with repeat off its end stops playback and resets the time.
        tap(2, R.id.repeat_mode_off);
        idle(30300);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));

        // With repeat all, the end of the last row wraps around to the first.
        tap(2, R.id.repeat_mode_all);
        idle(30300);
        assertEquals("Morning Tone", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // With repeat single the same track starts over, so its position is back below 1000 ms.
        tap(1, R.id.repeat_mode_single);
        idle(30300);
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.getPosition() < 1000);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(0, R.id.repeat_mode_off);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The listener is called directly. fromUser true seeks to 12000 ms, shown as 0:12. A later
        // change with fromUser false leaves the position at 12000.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onProgressChanged(bar, 12000, true);
        host.settle();
        assertEquals(12000, service.getPosition());
        assertEquals("0:12", text(R.id.time_current));
        listener.onProgressChanged(bar, 20000, false);
        host.settle();
        assertEquals(12000, service.getPosition());
    }

    @Test
    public void refusedTrackShowsTheErrorInTheTitle() {
        // ShadowMediaPlayer throws this IOException when a player's data source is set to the
        // source of row 2.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/stream"),
                new IOException("refused"));
        tap(2, R.id.repeat_mode_off);
        // The failure leaves the service stopped, and the title shows the track name followed by
        // the exception message.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Live Radio: refused", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** An ad helper with a settable state; records the order of show and action. */
    static class Ads extends InterstitialHelperBase {
        final List<String> log = new ArrayList<>();
        int state;
        boolean shows = true;

        protected boolean isAdReady() { return true; }
        protected int getAdState() { return state; }
        protected boolean canShowAd(Activity activity) { return true; }
        protected void loadAd() { }
        protected boolean showAdNow(Activity activity) { log.add("show"); return shows; }

        /**
         * Sets the ad state, then calls showInterstitial with an action that logs "action", and
         * returns the log so the order can be compared.
         */
        List<String> show(int adState) {
            state = adState;
            showInterstitial(null, () -> log.add("action"));
            return log;
        }
    }

    @Test
    public void interstitialRunsItsActionByAdState() {
        // RUN_BEFORE_SHOW runs the action before the show, and RUN_AFTER_SHOW runs it after.
        // RUN_ON_SHOWN runs it right after a show attempt that returns false.
        assertEquals(List.of("action", "show"), new Ads().show(AdState.RUN_BEFORE_SHOW));
        assertEquals(List.of("show", "action"), new Ads().show(AdState.RUN_AFTER_SHOW));
        Ads ads = new Ads();
        ads.shows = false;
        assertEquals(List.of("show", "action"), ads.show(AdState.RUN_ON_SHOWN));

        // With RUN_ON_SHOWN, a failure does not run the action. A shown event runs it once, even
        // when the event is reported twice.
        ads = new Ads();
        ads.show(AdState.RUN_ON_SHOWN);
        ads.onAdFailed();
        assertEquals(List.of("show"), ads.log);
        ads.onAdShown();
        ads.onAdShown();
        assertEquals(List.of("show", "action"), ads.log);

        // With RUN_ON_SHOWN_OR_FAILED, the failure runs the action and the later shown event adds
        // nothing.
        ads = new Ads();
        ads.show(AdState.RUN_ON_SHOWN_OR_FAILED);
        ads.onAdFailed();
        ads.onAdShown();
        assertEquals(List.of("show", "action"), ads.log);
    }

    @Test
    public void interstitialReceiverRecordsThePausedItem() {
        // Unregistering first clears any registration left over before the receiver is registered
        // again. The static fields are set explicitly so the result does not depend on earlier
        // tests.
        InterstitialHelperBase.unregisterStateReceiver(host.app);
        InterstitialHelperBase.registerStateReceiver(host.app);
        InterstitialHelperBase.pausedItem = null;
        InterstitialHelperBase.awaitingPause = true;
        try {
            tap(1, R.id.repeat_mode_off);
            // Starting playback records nothing. Only the pause stores the current item and clears
            // awaitingPause.
            assertNull(InterstitialHelperBase.pausedItem);
            click(R.id.pause);
            assertEquals("Evening Tone", InterstitialHelperBase.pausedItem.title);
            assertFalse(InterstitialHelperBase.awaitingPause);
        } finally {
            // Unregistering in finally means a failed assertion does not leave the receiver
            // registered.
            InterstitialHelperBase.unregisterStateReceiver(host.app);
        }
    }
}
