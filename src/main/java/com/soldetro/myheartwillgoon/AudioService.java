/*
 * Started and bound service that plays one Playlist through a single MediaPlayer. Actions arrive
 * in onStartCommand and go to play, pause, stop or skipTo; startTrack releases the old player,
 * builds a new one and prepares it asynchronously, and onPrepared, onCompletion and onError carry
 * on from there. Every state change passes through setState, which copies it into the playlist and
 * broadcasts it with the current item. Play and skip actions do nothing until a playlist is set
 * through the binder.
 */
package com.soldetro.myheartwillgoon;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: asset tracks from the playlist's asset folder,
 * files, and http(s) addresses, which are streamed. Screens bind it for its state and send it the
 * play, pause, stop, previous and next actions; it broadcasts each change.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PLAY = "com.soldetro.myheartwillgoon.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.soldetro.myheartwillgoon.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.soldetro.myheartwillgoon.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.soldetro.myheartwillgoon.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.soldetro.myheartwillgoon.audio.action.NEXT";

    private static final String BROADCAST = "com.soldetro.myheartwillgoon.broadcast.";
    private static final String EXTRA = "com.soldetro.myheartwillgoon.extra.";

    /** Where the next prepared track starts, in milliseconds. */
    int resumePosition;
    /** Whether a track starts playing once it is prepared; a pause while preparing clears it. */
    private boolean autoResume = true;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next release, so position and duration are asked only of
     * a ready player.
     */
    private boolean prepared;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * Replaced on each new track by its title, or by its uri when the title is missing or empty.
     */
    private String nowPlayingText = "";
    /**
     * Taken from the last PLAYER_TYPE extra, kept when a later intent omits it, and repeated in
     * each state broadcast.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a ServiceBinder around this service, through which screens call its
        // public methods.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                // -1, like any other invalid index, makes play use the playlist's current track.
                play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
                // skipTo ignores an index of -1, so a skip with nowhere to go changes nothing.
                skipTo(playlist.previous());
            } else if (ACTION_NEXT.equals(action) && playlist != null) {
                skipTo(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        // START_NOT_STICKY: if the process is killed, the service isn't restarted to redeliver an
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the MediaPlayer when the service ends.
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is loaded: playing or paused. */
    public boolean isPrepared() {
        // Both checks are needed: releasePlayer clears player and prepared, and a player still
        // preparing has prepared false.
        return prepared && player != null;
    }

    /** Whether the current track is read from the network. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The position in the current track in milliseconds, -1 with none loaded. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The length of the current track in milliseconds, -1 with none loaded or unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            // Sent only for a loaded track, carrying the requested position rather than one read
            // back.
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", millis);
            broadcast(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index, or the playlist's current track for an index out of range. The
     * paused current track resumes where it was.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // A new play request undoes an earlier pause, so a track still preparing starts once
        // ready.
        autoResume = true;
        // The same track by equals resumes from where it paused instead of restarting.
        if (isPaused() && isPrepared() && item.equals(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // Otherwise the selection moves to index and the track is loaded anew, starting at
        // resumePosition.
        playlist.setCurrentIndex(index);
        startTrack(item);
    }

    private void pause() {
        // Cleared even when not playing, so a track still preparing comes up paused instead of
        // starting.
        autoResume = false;
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Reset so the next prepared track starts at the beginning.
        resumePosition = 0;
        setState(PlaybackState.Stopped);
    }

    /** Plays the track at index; while stopped only the selection moves, and the screens redraw. */
    private void skipTo(int index) {
        if (index != -1) {
            if (isStopped()) {
                // Re-sending Stopped only broadcasts again, so screens redraw the new selection
                // without loading anything.
                setState(PlaybackState.Stopped);
            } else {
                startTrack(playlist.getItem(index));
            }
        }
    }

    private void startTrack(AudioItem item) {
        // The old player goes first, so only one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = item;
        streaming = item.isRemote();
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // Sent before preparing, so screens show the new track even if preparing then fails.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // An asset has no path of its own, so the player reads its byte range through a
                // descriptor into the packed app file.
                AssetFileDescriptor descriptor = getAssets().openFd(item.assetPath(playlist.assetFolder));
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // The caller may close the descriptor once setDataSource has returned.
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            // prepareAsync returns at once; onPrepared or onError follows, and until then the
            // state is Preparing.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure while opening or setting the source stops playback and reports the error.
            fail(e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // resumePosition applies to every newly prepared track while it stays above 0; only stop
        // resets it.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        // A pause during preparing leaves the track loaded but held paused.
        if (autoResume) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /** Moves on by the playlist's repeat and shuffle modes, or stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist picks the index after an ended track; -1 stops playback.
        int next = playlist == null ? -1 : playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        if (next == -1) {
            stop();
        } else {
            startTrack(playlist.getItem(next));
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // what and extra only go into the message, e.g. "MediaPlayer error 1/-1004".
        fail(new IOException("MediaPlayer error " + what + "/" + extra));
        // Returning true marks the error handled, so MediaPlayer won't also call onCompletion.
        return true;
    }

    /** Stops, then reports the error; the screen shows its message as the track title. */
    private void fail(Exception e) {
        // Stopping first means the Stopped broadcast comes before the error; currentItem survives
        // stop, so the message still names the failed track.
        stop();
        String title = currentItem == null ? "" : currentItem.title;
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing, title, e.getMessage()));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even with no player, so isPrepared turns false after any release.
        prepared = false;
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            // The playlist holds a copy of the state as well as the service.
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        // The state goes as its enum name, e.g. "Playing".
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // The current item goes as a Parcelable and is null before the first track.
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, so a receiver's filter must list it to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
