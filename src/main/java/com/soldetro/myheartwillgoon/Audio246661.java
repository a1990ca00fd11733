/*
 * An Android screen that shows one playlist of audio tracks with playback controls, a seek bar and
 * per-track context menus, and drives playback by sending intents to a bound AudioService. Track
 * download state comes from a bound AudioCacheService. onStart binds both services and registers
 * three broadcast receivers, and onStop saves the playlist, cancels the cache sync and undoes all
 * of that. An expandable playlist comes from Audio246661_PlaylistManager, which answers with
 * broadcasts; after such a broadcast the activity adopts the manager's playlist and hands it to
 * the audio service. A playlist that is not expandable is built straight from string-array
 * resources. Shuffle and repeat modes are kept in shared preferences and read back whenever they
 * are needed, and the ringtone, notification and alarm actions pass through write-settings and
 * storage-permission checks before reaching SetRingtoneService.
 */
package com.soldetro.myheartwillgoon;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio246661 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    // Context menu groups; the ringtone, notification and alarm groups double as permission request codes.
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    /**
     * Groups 11 to 19 act on one track's cache entry or playback in onContextItemSelected. The
     * menu item id carries the track index, so the group alone chooses the action.
     */
    private static final int MENU_GROUP_CACHE_DOWNLOAD_PLAY = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_ENQUEUE = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_CACHE_REMOVE = 19;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It lies
     * outside the values 1 to 3 that serve as runtime-permission request codes.
     */
    private static final int REQUEST_GRANT_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;
    /**
     * One static checker serves every instance; isParentReachable asks it about this activity with
     * the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Strip colour from onToolbarSwatchReady, painted as the background of the music-controls bar.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistCacheSyncTask syncTask;
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView totalTimeView;
    
    private Playlist playlist;
    private MenuItem refreshMenuItem;    
    /**
     * Starts at -1 and is set once in onCreate to this class's position in activity_000_classes,
     * or stays -1 when it is not listed. ActivityTitles.getTitle uses it to build fallback share
     * text.
     */
    int activityIndex = -1;
    /**
     * Root of the track-info dialog. onCreateDialog(2) inflates it; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    private AudioCacheStore cacheStore;

    /**
     * The sound request that is waiting for a permission answer: a menu group from 1 to 3 and a
     * track index, or -1 for none. Both are cleared on refusal or cancel, and after the sound has
     * been applied.
     */
    private int pendingType = -1;
    private int pendingItem = -1;

    /**
     * Loaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours start as white with alpha 0xDF. applyToolbarColor replaces them; active shuffle
     * and repeat indicators are tinted primaryColor and inactive ones inactiveColor.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Visibility the next blink tick gives the elapsed-time view. Each tick applies it and then
     * flips it.
     */
    private boolean blinkVisible = false;

    /**
     * serviceBound becomes true once serviceConnection connects. bindPending is true from a
     * bindService call until that connect or the unbind in onStop, which keeps onStart from
     * binding twice. cacheBound holds what bindService returned, so it is true as soon as the bind
     * request is accepted.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindPending = false;
    /**
     * Set when the refresh spinner is asked for before the options menu holds a refresh item.
     * onCreateOptionsMenu then starts the spinner. The flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * When true, the first point that has both a playlist and a connected service starts track 0
     * and clears the flag. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Switches for the context-menu entries and the toolbar share action. They are all on here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created with the activity on the main thread. Metadata callbacks post dialog work through
     * it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * True while the track-info dialog (id 2) is showing. It survives recreation through the saved
     * state, so the dialog's contents can be refilled.
     */
    boolean showingTrackInfo;

    /**
     * URI of the last live stream whose metadata lookup came back empty. isNewUrl compares against
     * it, so repeated info requests for that stream skip the network fetch.
     */
    volatile String lastBadHtml;
    private String statusText;

    /**
     * Track being looked up for the info dialog. The strings below hold the dialog's text;
     * showTrackInfo fills them, and they are saved and restored with the instance state.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Metadata fetch in flight for the progress dialog (id 3). It is cancelled when that dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo.
     */
    MetadataTask metadataTask;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder keeps a reference to the service object, so the activity calls the
            // service's methods directly for the rest of the binding.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            
            // Refreshes the seek bar, title and buttons from the service before the two playlists
            // are reconciled.
            updateSeekBar();

            // A screen that returns while playback is paused shows the blinking elapsed time
            // again.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // A service that already holds a non-empty playlist which isSamePlaylist as ours keeps
            // its own object, and the screen and adapter switch to it so they show its current
            // index and state. A service with no playlist, or an empty one, is given ours instead.
            // A service playing a different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                   if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-over of a playlist in this class sets resumePosition to 0,
                        // and most also turn auto-resume off before the service is used.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // A refresh that was requested before the service connected starts playback at
                // track 0 now that the service is available.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators reflect the modes stored in preferences, not the ones the service's
            // playlist carries.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is reached the same way as the audio service, through the object
            // reference its binder holds.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            String playlistFile = "Audio246661_cache.dat";
            if (playlistFile.length() > 0) {
                // If the cache service has nothing loaded, this screen's cache file is loaded
                // directly. If it last loaded a different file, that file is saved first and this
                // one is queued in pendingLoadFile. If the file is the same, the pending name is
                // cleared.
                if (cacheService.lastLoadedFile != null && cacheService.lastLoadedFile.length() != 0) {
                    if (!playlistFile.equals(cacheService.lastLoadedFile)) {
                        cacheService.pendingLoadFile = playlistFile;
                        cacheService.saveCache(cacheService.lastLoadedFile);
                    } else {
                        cacheService.pendingLoadFile = "";
                    }
                } else {
                    cacheService.loadCache(playlistFile);
                }
            }

            // Each cache connection starts a fresh sync pass. onStop cancels it; the field holds
            // only the latest task.
            syncTask = new PlaylistCacheSyncTask();
            syncTask.activity = Audio246661.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheStore is cleared on disconnect. cacheService keeps its last reference.
            cacheStore = null;
        }
    };

    /**
     * Each run flips the elapsed-time view between visible and invisible. startTimeBlink schedules
     * it through the controller's handler and stopTimeBlink removes it. blinkVisible starts false,
     * so the first tick hides the text and the second shows it again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Pulls the playback position once a second while the service is playing and mirrors it in the
     * seek bar and the elapsed-time label.
     */
    private Runnable seekUpdater = new Runnable() {

        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // The task reposts itself only while playing, so a pause ends the loop.
                    // updateSeekBar posts it again when playback is found running.
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Background pass that brings the cache service's entries for this playlist in line with the
     * files on disk and with the service's playback state. The activity field must be set before
     * execute. The task returns a Boolean that says whether any entry changed, and onPostExecute
     * redraws the list when one did.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio246661 activity;

        protected final Object doInBackground(Object[] args) {

            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // A downloaded entry can only be confirmed while external storage is mounted,
                // either read-write or read-only.
                String state = Environment.getExternalStorageState();
                boolean externalStorageAvailable =
                        Environment.MEDIA_MOUNTED.equals(state) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // Queued downloads are started only when the device is connected.
                boolean connected = ConnectivityUtils.isConnected();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another playlist, a placeholder from
                    // AudioItem.empty() stands in for its current item, so no track here takes
                    // playback status.
                    AudioItem currentItem = (isCurrentPlaylist) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    AudioItem item;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Tracks are matched by normalized URI, ignoring case, so URIs that
                            // differ only in letter case count as the same track.
                            boolean isCurrentItem =
                                    currentItem != null &&
                                            item.uri != null &&
                                            currentItem.uri != null &&
                                            (AudioItem.normalizeUri(item.uri).
                                                    equalsIgnoreCase(
                                                            AudioItem.normalizeUri(currentItem.uri)));

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A download flag is cleared when its file is gone, and also
                                    // whenever external storage is unavailable, because in that
                                    // case exists is false.
                                    boolean exists = externalStorageAvailable &&
                                        activity.cacheService != null &&
                                        uri != null && uri.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(uri)).exists();

                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.ItemStatus status = cacheItem.status;
                                // A QUEUED entry starts downloading, without autoplay, if the
                                // track is cacheable and not a live stream. A PLAYING or STREAMING
                                // entry that is not the service's current track is reset to
                                // STOPPED.
                                if (connected && status == CacheItem.ItemStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. Any other service state
                            // leaves the status unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the check for missing downloaded files is
                    // run.
                    AudioItem item;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = externalStorageAvailable &&
                                            activity.cacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(uri)).exists();

                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. A cancelled task, or a pass that changed nothing, leaves the
         * list as it is.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's broadcasts in the controls. Every action is ignored unless the
     * service's playlist is the same playlist as this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.soldetro.myheartwillgoon.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.soldetro.myheartwillgoon.extra.STATE");
                    // The state travels as the enum's name and is turned back into a PlaybackState
                    // here.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        // While a track is preparing, the title shows the service's now-playing
                        // text, the pause button is shown and the time reads 0:00 without
                        // blinking.
                        case Preparing:
                            if (audioService != null) {
                                String name = audioService.getNowPlayingText();
                                setTrackTitle(name);
                            }

                            updatePlayPauseButtons(true);
                            stopTimeBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;

                        case Stopped:
                            // onStop clears seekBar, so it is looked up again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            stopTimeBlink();

                            // Stopping blanks the title unless it already reads the no_track text.
                            // That text stays, and anything else, such as a track name or an error
                            // message, is cleared.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the list so the row indicators follow playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.soldetro.myheartwillgoon.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.soldetro.myheartwillgoon.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                } else if ("com.soldetro.myheartwillgoon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.soldetro.myheartwillgoon.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text is replaced with no_track. A non-empty text that
                    // arrives while the service is stopped becomes "" unless the title already
                    // shows no_track, so a stopped player does not display a stale track name.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlaying);

                } else if ("com.soldetro.myheartwillgoon.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes need no update here.
                } else if ("com.soldetro.myheartwillgoon.broadcast.ERROR".equals(action)) {
                    // Error messages take the title line until the next state or text change.
                    String message = intent.getStringExtra("com.soldetro.myheartwillgoon.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies to load, expand and save requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Playlist loadedPlaylist = null;

            if ("com.soldetro.myheartwillgoon.Audio246661.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced, so it compares the service with the
                // previous playlist. A service with no playlist counts as using this one.
                boolean serviceUsesPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are read before the swap and applied to the loaded playlist, so
                // the user's current shuffle and repeat choices win over whatever the saved file
                // held.
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                loadedPlaylist = Audio246661_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Hands the new playlist to the service, keeping the service's current track
                    // selected when the service was already on this playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back at once. The expanded branch below does not
                    // save, because the expand request already asks the manager to save after
                    // expanding.
                    savePlaylistState();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        // After the swap, a paused service on this playlist restarts the blinking
                        // time.
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }

            } else if ("com.soldetro.myheartwillgoon.Audio246661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is rebuilt from the resources
                // instead.
                startPlaylistExpand();

            } else if ("com.soldetro.myheartwillgoon.Audio246661.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                loadedPlaylist = Audio246661_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner stops once the expansion answers, whether or not a playlist came
                // back.
                stopRefreshAnimation();

            } else if ("com.soldetro.myheartwillgoon.Audio246661.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.soldetro.myheartwillgoon.Audio246661.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses, only ERROR_EXPANDING changes the screen: it stops the
                // refresh spinner.
                String stateName = intent.getStringExtra("com.soldetro.myheartwillgoon.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);

                    switch (state) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio246661_activity_title);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes taps from the music-controls bar. Playback commands go to the service as intents
     * through startService, so the service is also started and not only bound.
     */
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service, whatever the service was
                    // playing, and starts it at this playlist's current index, or at 0 when there
                    // is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.soldetro.myheartwillgoon.extra.TRACK_INDEX", position);
                    intent.putExtra("com.soldetro.myheartwillgoon.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist. Otherwise
                // they just move this playlist's cursor and redraw the list, and nothing starts
                // playing.
                if (isPlayingThisPlaylist()) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any other mode counts as
                // shuffled, so a tap turns it off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and each step shows a
                // toast naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio246661_activity_title);

        // The controls layout is inflated into the stub. With NO_ID the inflated root keeps the id
        // from its own layout, which onToolbarSwatchReady looks up as R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(LinearLayout.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility.
        // The other buttons only need the click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.stop);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code calls it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Linear search for this class in activity_000_classes. Each entry is prefixed with the
        // package name before comparing, so the entry "Audio246661" matches
        // "com.soldetro.myheartwillgoon.Audio246661". The loop leaves i at the matching index, or
        // sets it to -1 once the array is exhausted.
        if (activityIndex == -1) {
            String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
            String thisClass = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int length = parentClasses.length;
            int i = 0;
            while (true) {
                if (i < length) {
                    if (thisClass.equals(packagePrefix + parentClasses[i])) {
                        break;
                    }
                    ++i;
                } else {
                    i = -1;
                    break;
                }
            }
            activityIndex = i;
        }

        boolean restoredGetInfo = false;

        // Restores the track-info dialog's contents, the title text and the refresh-menu flags.
        // The keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            AudioItem trackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackItem != null) {
                trackInfoItem = trackItem;
                restoredGetInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once, before the service connects and sends fresh
                // text.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // Work starts only if the manager is not already loading or expanding. An expandable
        // playlist is loaded from the saved file with a maximum age of 24 * 60 * 60 * 1000 =
        // 86,400,000 ms, or with 0 while a track-info dialog is being restored. Any other playlist
        // is built straight from the four string arrays and shown.
        if (!Audio246661_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoredGetInfo) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistPath = "Audio246661/playlist_727413_686881_246661";
                builder.source = Playlist.PlaylistBuilder.Source.RESOURCES;

                Resources resources = getResources();
                builder.setTracks(
                        resources.getStringArray(R.array.Audio246661_track_files),
                        resources.getStringArray(R.array.Audio246661_track_titles),
                        resources.getStringArray(R.array.Audio246661_track_descriptions),
                        resources.getStringArray(R.array.Audio246661_track_types));

                // Shuffle and repeat for the built playlist come from preferences, as everywhere
                // else in this class.
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is still busy, for example after a rotation during a load, so its result
            // will come through PlaylistManagerReceiver. A fresh start works out the refresh flags
            // here; a restored instance keeps the saved ones.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            if (Audio246661_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.setupAds(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display  = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Controls are tinted white until onToolbarSwatchReady supplies the real colours.
        applyToolbarColor(0xFFFFFFFF);
    }

    /**
     * Dialog 2 shows track info. Dialog 3 is an indeterminate progress dialog shown while metadata
     * is fetched; onPrepareDialog starts the fetch.
     */
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                // Closing the info dialog by OK or by cancel clears showingTrackInfo, so a
                // recreated activity does not bring it back.
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes dialog 3.
                        // showTrackInfo therefore never runs for it, and the next request builds a
                        // fresh dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced onto the toolbar as an always-visible action with its own icon.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If a spinner was requested
        // before the menu existed, it starts now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    protected void onDestroy() {
        super.onDestroy();

        // The metadata task is cancelled so its callback does not post a dialog for a destroyed
        // activity. Services and receivers were already released in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;

        audioService = null;
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the trackInfo fields every time it is shown. The title falls
        // back to track_has_no_title. Each of artist, album, year, stream status and description
        // shows its heading, divider and text when the value is non-empty, and hides all three
        // otherwise.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;
                    View heading, line;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the new text is laid out. Scrolling before layout would have
                            // no content height to scroll in.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }

        } else if (id == 3) {
            // Preparing dialog 3 starts the metadata fetch for trackInfoItem, with the progress
            // dialog as the visible wait.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live stream is queried only if its URI differs from lastBadHtml. A stream that
                // already returned empty metadata shows its info at once, with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        trackInfoItem = item;

                        OnMetadataProcessedListener listener = new OnMetadataProcessedListener() {
                            public final void onMetadataProcessed(final TrackMetadata trackMetadata) {
                                showTrackInfo(item, trackMetadata);
                            }
                        };

                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        metadataTask = task;
                        task.execute(item.uri);

                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }

                } else {
                    trackInfoItem = item;

                    OnMetadataProcessedListener listener = new OnMetadataProcessedListener() {
                        public final void onMetadataProcessed(final TrackMetadata trackMetadata) {
                            showTrackInfo(item, trackMetadata);
                        }
                    };

                    // Asset tracks are opened through the asset manager, prefixed by the
                    // playlist's asset folder when one is set. For example, folder "music" and URI
                    // "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        metadataTask = task;

                        try {
                            String filename = item.uri;
                            String folderName = playlist.assetFolder;
                            if (folderName != null && !"".equals(folderName)) {
                                filename = folderName + "/" + filename;
                            }
                            task.execute(getAssets().openFd(filename));

                        } catch (IOException e) {
                            // If the asset cannot be opened, the request is dropped. The dialog
                            // removal is posted so it runs after the current prepare-and-show call
                            // has returned.
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }

                    } else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }

            } else {
                // With no track to look up, as after a recreation without one, the progress dialog
                // is taken down on the next message-loop turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;

            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt by the expansion.
                savePosition();
                startPlaylistExpand();
                consumed = true;
                break;
            }

            case R.id.share: {
                String sendText = "";

                // When the service has a prepared track, the share text is "listening to" plus its
                // title, unless the title is empty or no_track. Remote tracks then get their URI
                // appended after a space. Without a prepared track, the playlist's current item is
                // described instead.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        sendText = getString(R.string.listening_to, title);
                    }

                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isRemote()) {
                        if (sendText.length() > 0) {
                            sendText += ' ';
                        }
                        sendText += streamItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sendText = describeItem(playlist.getCurrentItem());
                }

                // With nothing else to say, the share text names the activity's title.
                if (sendText.length() == 0) {
                    String name = ActivityTitles.getTitle(this, activityIndex);
                    sendText = getString(R.string.listening_to, name);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                startActivity(sendIntent);

                consumed = true;
                break;
            }

            // The shuffle entries do not set consumed, so after changing the mode the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.goto_current_track: {
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        super.onPause();

        // Saves the list position and current track each time the screen leaves the foreground.
        savePosition();
        retainingInstance = false;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entry that matches each stored mode. Any repeat mode outside the three
        // known ones ticks "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. An EXPANDED status on the manager triggers a fresh
        // expansion, and SAVED reloads the file with the 24-hour limit. Other statuses change
        // nothing.
        if (playlistExpandable) {
            AdHelper.onRestart();

            PlaylistStatus status = Audio246661_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is recreating the activity; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item being looked up is saved only while a lookup is pending, so onCreate can tell a
        // restored lookup by the key being present.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored trackInfoScrollY is not written again.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onStart() {
        super.onStart();

        // Each start re-reads the player type from preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action. BIND_AUTO_CREATE creates the service if
        // needed, and the result arrives later in serviceConnection.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent(
                    "com.soldetro.myheartwillgoon.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.soldetro.myheartwillgoon.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent intent = new Intent("com.soldetro.myheartwillgoon.AudioCache.action.START", null, this, AudioCacheService.class);
            // The cache service is bound once per start. Its connection callback loads the cache
            // file and starts the sync pass.
            cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soldetro.myheartwillgoon.broadcast.STATE_CHANGED");
            filter.addAction("com.soldetro.myheartwillgoon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soldetro.myheartwillgoon.broadcast.POSITION_CHANGED");
            filter.addAction("com.soldetro.myheartwillgoon.broadcast.TRACK_CHANGED");
            filter.addAction("com.soldetro.myheartwillgoon.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soldetro.myheartwillgoon.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soldetro.myheartwillgoon.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soldetro.myheartwillgoon.Audio246661.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.soldetro.myheartwillgoon.Audio246661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soldetro.myheartwillgoon.Audio246661.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soldetro.myheartwillgoon.Audio246661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soldetro.myheartwillgoon.Audio246661.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the controls right away. onStop does not clear audioService, so a service
        // object from an earlier binding is still used here until the new connection arrives.
        updateSeekBar();
    }

    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio246661_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // The service is unbound whenever the activity is stopped, also while the bind is still
        // pending, and onStart binds it again.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these views makes the next setTrackTitle and updateSeekBar look them up again.
        // A null titleView also makes updateSeekBar reload the now-playing text.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    protected void onToolbarSwatchReady(int stripColor, int mainColor) {
        // A strip colour of -1 means none and leaves the bar's background as it is. mainColor is
        // passed on, where -1 selects the theme colour.
        if (stripColor != -1) {
            toolbarColor = stripColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(mainColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's -1 for a row that no longer has one, are
        // ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        // Each entry uses the action as its group and the track index as its item id, which
        // onContextItemSelected splits apart again. The ringtone entry appears only on devices
        // with phone hardware.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(MENU_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case REQUEST_GRANT_WRITE_SETTINGS:
                // Back from the system write-settings screen: if the grant is now present, the
                // waiting request continues and may still ask for storage permission. Otherwise it
                // is dropped.
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingItem != -1) {
                        setSoundWithPermission(pendingType, pendingItem);
                    }
                } else {
                    pendingType = -1;
                    pendingItem = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        boolean consumed = false;
        // The item id carries the track index; an id of -1 goes straight to the superclass.
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                // The three sound actions need the system write-settings grant first. Without it,
                // a dialog leads the user to the settings screen, and the request waits in
                // pendingType and pendingItem.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_GROUP_RINGTONE, itemIndex);
                        } else {
                            showWriteSettingsDialog(MENU_GROUP_RINGTONE, itemIndex);
                        }
                    }
                    // The entry counts as consumed even when its feature switch is off.
                    consumed = true;
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_GROUP_NOTIFICATION, itemIndex);
                        } else {
                            showWriteSettingsDialog(MENU_GROUP_NOTIFICATION, itemIndex);
                        }
                    }
                    consumed = true;
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_GROUP_ALARM, itemIndex);
                        } else {
                            showWriteSettingsDialog(MENU_GROUP_ALARM, itemIndex);
                        }
                    }
                    consumed = true;
                    break;

                case MENU_GROUP_SHARE:
                    if (shareTrackEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(itemIndex);
                            if (trackItem != null) {
                                // Builds the share text for the chosen track, or falls back to the
                                // activity's title when the track has neither a title nor a URI.
                                String shareText = describeItem(trackItem);
                                if (shareText.length() == 0) {
                                    String name = ActivityTitles.getTitle(this, activityIndex);
                                    shareText = getString(R.string.listening_to, name);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    consumed = true;
                    break;

                case MENU_GROUP_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads trackInfoItem to start the fetch.
                            trackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    consumed = true;
                    break;

                case MENU_GROUP_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        // Only cacheable tracks that are not live streams can be downloaded. A
                        // bound cache service is called directly; otherwise it is started with a
                        // DOWNLOAD intent whose AUTOPLAY extra mirrors the third argument, false
                        // here and true in the next case.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.soldetro.myheartwillgoon.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.soldetro.myheartwillgoon.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.soldetro.myheartwillgoon.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;

                case MENU_GROUP_CACHE_DOWNLOAD_PLAY:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.soldetro.myheartwillgoon.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.soldetro.myheartwillgoon.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.soldetro.myheartwillgoon.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;

                case MENU_GROUP_CACHE_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            // A cancel is sent to FileDownloader only while the entry is actually
                            // DOWNLOADING, and it goes through the cache service's application
                            // context.
                            if (cacheService.cacheStore != null && uri != null && uri.length() > 0) {
                                CacheItem.ItemStatus status = cacheService.cacheStore.getItemStatus(uri);
                                if (status == CacheItem.ItemStatus.DOWNLOADING) {
                                    Intent intent = new Intent(
                                            "com.soldetro.myheartwillgoon.FileDownloader.action.CANCEL",
                                            null,
                                            cacheService.getApplicationContext(),
                                            FileDownloader.class);
                                    intent.putExtra("com.soldetro.myheartwillgoon.extra.FROM_URI", uri);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    consumed = true;
                    break;

                case MENU_GROUP_CACHE_REMOVE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            // Removal goes to the bound cache service, or to a DELETE intent when
                            // no service is bound.
                            if (cacheService != null) {
                                cacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.soldetro.myheartwillgoon.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.soldetro.myheartwillgoon.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;

                case MENU_GROUP_ENQUEUE:
                    // Enqueue and play both start the chosen track at once.
                    playTrack(itemIndex);
                    consumed = true;
                    break;

                case MENU_GROUP_PLAY:
                    playTrack(itemIndex);
                    consumed = true;
                    break;

                case MENU_GROUP_PAUSE:
                    // Pause and stop act only on the track the service is currently on, in this
                    // same playlist. Commands for other rows do nothing.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemIndex)) {
                                audioService.resumePosition = 0;
                                audioService.setAutoResume(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemIndex)) {
                                audioService.resumePosition = 0;
                                audioService.setAutoResume(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;

                case MENU_GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        // Resetting the current track seeks the service to 0 and zeroes its saved
                        // progress. Resetting any other track zeroes only the saved progress,
                        // which needs the cache service. The list is redrawn when either happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    consumed = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

        } else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    private void applyToolbarColor(int primaryColor) {
        // A colour of -1 asks for the toolbar theme's primary colour. Without a theme, the
        // previous primaryColor is kept.
        if (primaryColor == -1) {
            int themeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeIndex != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeIndex));
            }

        } else {
            this.primaryColor = primaryColor;
        }

        // The inactive tint defaults to the primary colour and is replaced by the theme's
        // secondary colour for that primary when a toolbar theme exists.
        inactiveColor = this.primaryColor;
        int themeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeIndex != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeIndex), this.primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators are repainted with the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator repaint them later from the stored modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Builds "T (A, B, Y)" from title, artist, album and year, leaving out empty parts; artist A
     * and year Y alone give "T (A, Y)". Remote items get their URI appended after a space, and
     * with no title the URI is used alone. The result is wrapped in the listening_to string, or
     * is "" when the item has neither.
     */
    private String describeItem(AudioItem item) {
        String trackName = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                trackName = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    trackName += " (";
                    if (hasArtist) {
                        trackName += artist;

                        if (hasAlbum) {
                            trackName += (", " + album);
                        }
                        if (hasYear) {
                            trackName += (", " + year);
                        }
                    } else if (hasAlbum) {
                        trackName += album;

                        if (hasYear) {
                            trackName += (", " + year);
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackName = item.uri;
            }
        }

        // An item with neither a title nor a URI gives "", which callers replace with the
        // activity's title.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    private void savePosition() {

        int position = -1;
        if (layoutManager != null) {
            // The first fully visible row is stored as the scroll position. If no row is fully
            // visible, for example in an empty list, the value becomes 0.
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        // The player state is stored by its enum name, next to the current index,
                        // in the activity's private preferences. commit writes them synchronously.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void refreshPlaylistView() {

        if (recyclerView != null) {
            int itemIndex = 0;
            // The adapter is created once with this activity as its listeners. Later calls only
            // swap its playlist, so the recycler keeps one adapter.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
                recyclerView.setAdapter(adapter);

            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the row stored by savePosition, or to row 0 if none was stored.
                itemIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(itemIndex);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on a different playlist. A service paused on this playlist is left paused. The flag
            // is cleared only when a playlist and a service are both present.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean useCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !useCurrentPlaylist) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.soldetro.myheartwillgoon.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // The mode is stored by enum name under REPEAT_MODE and defaults to OFF. The fallbacks
            // below apply only when there are no preferences at all.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.soldetro.myheartwillgoon.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Stored under PLAYLIST_MODE and written by setShuffleMode. The default is SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private boolean isPlayingThisPlaylist() {
        // The single test that gates the broadcast handling, the seek bar and the pause button:
        // the service must be bound and must hold the same playlist as this screen.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 the app needs the user's explicit write-settings grant. Earlier versions
        // grant it with the install, so the check returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhone() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device that offers no telephony manager is treated as having a phone.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void playTrack(int position) {

        if (playlist != null) {
            // The cursor moves even if nothing is played afterwards.
            playlist.setCurrentIndex(position);
        }

        AudioItem trackItem = null;
        // The track is read from the adapter's playlist, which may be the service's object adopted
        // in onServiceConnected.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null && adapter.playlist != null) {
            trackItem = adapter.playlist.getItem(position);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.soldetro.myheartwillgoon.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes the next updateSeekBar reload the now-playing text for the
            // new track.
            titleView = null;

            // While the service is not bound, the same play intent is used to bind again, and the
            // seek bar is updated once the connection arrives.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the track the service is
     * currently on selected when the service already plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                Playlist current = playlist;
                boolean unchanged;
                // The lists count as unchanged when they are the same object, or when every listed
                // field is equal. Otherwise the new playlist goes to the service only if the
                // service's playlist isSamePlaylist as it; if not, the method returns and the
                // service keeps what it plays.
                if (current == servicePlaylist) {
                    unchanged = true;
                } else if (current != null) {
                    unchanged = ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                            && ObjectUtils.equal(servicePlaylist.playlistPath, current.playlistPath)
                            && ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode)
                            && ObjectUtils.equal(servicePlaylist.assetFolder, current.assetFolder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.source, current.source)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.updateTime, current.updateTime)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    unchanged = false;
                }

                if (!unchanged) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the track the service
                    // reports as current. Otherwise that track is searched for in the new list,
                    // first by equality and then by URI ignoring case. For example, if one track
                    // was inserted ahead of the playing track at index 3, the search finds it at
                    // 4.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.isSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        position = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        position = i;
                                        break;
                                    }
                                }
                            }
                            // Fall back to matching the track by its address.
                            if (position == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            position = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // If the track is not found, position stays -1 and the new playlist keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /** Stops blinking the elapsed time and leaves it visible. */
    private void stopTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            // Removing the pending tick and forcing the view visible leaves the time shown
            // whichever phase the blink was in.
            blinkController.handler.removeCallbacks(blinkController.blinkTask);
            blinkController.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Starts blinking the elapsed time, as shown while playback is paused. */
    private void startTimeBlink() {
        if (blinkController != null) {
            if (!blinkController.running) {
                // The first tick comes after one interval. The running flag stops a second start
                // from posting a duplicate tick.
                blinkController.handler.postDelayed(blinkController.blinkTask, blinkController.intervalMillis);
                blinkController.running = true;
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing and only when the service plays this playlist. In
        // every other case play is shown.
        final boolean play = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gives the user-facing name of a RingtoneManager sound type for the error toasts. Any other
     * type throws IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current icon and only tints it active. SEQUENTIAL and any other
            // mode show the plain shuffle icon, tinted inactive.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK gets the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
            // active. OFF and any other mode use the plain icon tinted inactive.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void savePlaylistState() {

        Intent intent = new Intent("com.soldetro.myheartwillgoon.Audio246661.PlaylistManager.action.SAVE", null, this, Audio246661_PlaylistManager.class);
        intent.putExtra("com.soldetro.myheartwillgoon.PlaylistManager.extra.FILENAME", "Audio246661_playlist.json");
        // The playlist goes to the manager through its static setter before the SAVE intent is
        // sent, so the service finds it when it handles the intent.
        Audio246661_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startPlaylistLoad(long maxAgeInMillisecs) {

        Intent intent = new Intent(
                "com.soldetro.myheartwillgoon.Audio246661.PlaylistManager.action.LOAD",
                null,
                this,
                Audio246661_PlaylistManager.class);
        intent.putExtra("com.soldetro.myheartwillgoon.PlaylistManager.extra.FILENAME", "Audio246661_playlist.json");
        // The manager is asked to load the saved JSON, with the age limit given by the caller, in
        // milliseconds.
        intent.putExtra("com.soldetro.myheartwillgoon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);

        startService(intent);
    }

    private void startPlaylistExpand() {

        Intent intent = new Intent(
                "com.soldetro.myheartwillgoon.Audio246661.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio246661_PlaylistManager.class);

        // The manager receives a bare playlist with this screen's path, modes and owner, plus the
        // resource ids of the four track arrays. It fills the playlist from them and, with
        // SAVE_AFTER_EXPANDING, saves the result.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistPath = "Audio246661/playlist_727413_686881_246661";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio246661_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.soldetro.myheartwillgoon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio246661_track_files);
        intent.putExtra("com.soldetro.myheartwillgoon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio246661_track_titles);
        intent.putExtra("com.soldetro.myheartwillgoon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio246661_track_descriptions);
        intent.putExtra("com.soldetro.myheartwillgoon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio246661_track_types);
        intent.putExtra("com.soldetro.myheartwillgoon.PlaylistManager.extra.FILENAME", "Audio246661_playlist.json");
        intent.putExtra("com.soldetro.myheartwillgoon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Without a refresh item yet, the request is remembered in startProgressWhenReady and
        // started by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_item_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void updateSeekBar() {

        // The seek bar is looked up on every call, so the field is set again after onStop has
        // cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this playlist. Its maximum is the
            // track duration, and positions and durations of -1 show as 0:00.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        String name = audioService.getNowPlayingText();
                        setTrackTitle(name);
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Restarts the once-a-second position updates whenever playback is found
                        // running.
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Each call installs a new listener. Dragging seeks the service only while it
                // plays this playlist, but the elapsed-time label follows the thumb as long as a
                // service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setCurrentTime(String time) {
        // The time views are looked up on first use and then cached.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        // Turning shuffle on reshuffles this screen's playlist right away.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            boolean shufflePlaylist = false;
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                    // The service's playlist reuses this screen's shuffle order when the service's
                    // item list is missing or empty, or when the sizes match, so both follow the
                    // same order. With an order of 10 entries and 10 service items the order is
                    // copied; with 12 service items the service's playlist shuffles itself.
                    if (playlist != null) {
                        // Reuse the shuffle order of the list shown here when it fits the service's playlist.
                        if (playlist.shuffleOrder != null
                                && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                                || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            shufflePlaylist = true;
                        }
                    }

                    if (!shufflePlaylist) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The new mode is stored under PLAYLIST_MODE, which getShuffleMode reads back.
        SharedPreferences prefs = getSharedPreferences("com.soldetro.myheartwillgoon.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            // The new repeat mode is set on the service and on this screen's playlist, then stored
            // under REPEAT_MODE.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.soldetro.myheartwillgoon.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // A single Toast is reused, so rapid taps replace its text instead of queueing a new
            // toast for each one.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setSoundWithPermission(int soundType, int itemIndex) {

        boolean hasPermission = true;
        // The request is recorded first, because a permission prompt answers later through
        // onRequestPermissionsResult.
        pendingType = soundType;
        pendingItem = itemIndex;

        // Setting a sound needs the storage permission. The sound type (1 to 3) is the request
        // code, so the result callback knows which sound to apply. When the system says to explain
        // first, a dialog asks before the request is made, and declining it clears the pending
        // request.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio246661.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingItem = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        // With the permission already granted, the sound is applied at once and the pending
        // request is cleared.
        if (hasPermission) {
            switch (soundType) {
                case MENU_GROUP_RINGTONE:
                    applySoundSetting(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    applySoundSetting(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    applySoundSetting(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingItem = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {

        // The request code names the sound type and pendingItem names the track. A refusal does
        // nothing. Pending state is cleared after every result, including codes that belong to the
        // superclass.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundSetting(pendingItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundSetting(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundSetting(pendingItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingItem = -1;
    }

    private void applySoundSetting(int itemIndex, int soundType) {

        String state = Environment.getExternalStorageState();
        // Only fully mounted storage counts here; read-only storage refuses the request.
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
        if (externalStorageAvailable) {

            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    boolean setSoundSetting = true;
                    // Live streams cannot become a sound, and a ringtone is refused on devices
                    // without phone hardware. Anything else is handed to SetRingtoneService with
                    // the item, the asset folder and the RingtoneManager type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        setSoundSetting = false;
                    } else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        setSoundSetting = false;
                    }
                    if (setSoundSetting) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.soldetro.myheartwillgoon.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.soldetro.myheartwillgoon.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.soldetro.myheartwillgoon.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        // OK and Cancel share one listener, which tells them apart by the button code it receives.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    private void showWriteSettingsDialog(int soundType, int itemIndex) {

        pendingType = soundType;
        pendingItem = itemIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings page for this app's package. The
                                // answer comes back to onActivityResult under
                                // REQUEST_GRANT_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.soldetro.myheartwillgoon"));
                                startActivityForResult(intent, REQUEST_GRANT_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItem = -1;
                    }
                });
    }

    private void setTrackTitle(String text) {
        // statusText is what onSaveInstanceState stores and what the stop handling compares with
        // no_track, so every title change goes through here.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private boolean isNewUrl(String badHtmlUrl) {
        // A null URL never counts as new, so a live stream without a URI is not queried.
        return badHtmlUrl != null && !badHtmlUrl.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {

        // The fetch is over, so the task and item are cleared at once. The dialog work is posted
        // to the main-thread handler.
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    // Empty metadata is detected as null or by reference to TrackMetadata.empty().
                    // It shows only the track title, and for a live stream records the URI in
                    // lastBadHtml so the next request skips the fetch.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                        if (trackItem.type.isLiveStream()) {
                            lastBadHtml = trackItem.uri;
                        }

                    } else {
                        // With metadata, the stream's title goes under the track title after a
                        // blank line. The stream section lists online status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        String newline = System.getProperty("line.separator");
                        if (metadata.getTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + newline + newline + metadata.getTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        trackInfoShoutcast = (metadata.onlineStatus != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are blanked, so those sections are hidden; the
                    // description and a scroll offset of 0 come from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) runs onPrepareDialog, which fills the dialog from the fields
                    // just set.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldetro.myheartwillgoon.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No feedback is shown once the sound is set.
            } else if ("com.soldetro.myheartwillgoon.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown either.
            }
        }
    }
}
