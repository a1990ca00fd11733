/*
 * Holds the track list and the index being played, and moves through them in sequence or in a
 * shuffled order under the repeat mode. PlaylistBuilder and Expander create playlists from
 * parallel resource arrays. Store writes a playlist as JSON and reads one back from an internal
 * file, and the Store constructor turns what it read into a new instance. next and previous map
 * between play-order positions and item indexes through shuffleOrder, remaking that order whenever
 * its length no longer matches the track count. All fields are package-private and unsynchronized.
 */
package com.soldetro.myheartwillgoon;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with the position played, the shuffle and repeat modes, and where the
 * list came from. playlistPath is the playlist's id; its folder is the asset folder of its asset
 * tracks.
 */
public class Playlist {

    /** Why the playlist moves to the next track. */
    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The track played to its end. */
        TRACK_ENDED
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** How the playlist's tracks are expanded from its source. */
    public enum ExpandMode {
        /** Expanded by the playlist manager whenever the saved list is missing or stale. */
        AUTOMATIC
    }

    String playlistPath;
    String ownerClassName;
    /**
     * Derived from playlistPath in the private constructor and replaced by the saved value when a
     * Store reads; empty when the path has no folder part.
     */
    String assetFolder;
    PlaylistBuilder.Source source;
    ExpandMode expandMode;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /** When the tracks were built, in milliseconds since the epoch. */
    long updateTime;
    /**
     * May be shared: the Store constructor and Store's read assign lists directly, so a playlist
     * made from a Store uses the same list object as the Store.
     */
    List<AudioItem> items;
    /** The play order while shuffling: each index of items once. */
    List<Integer> shuffleOrder;
    /**
     * Store neither writes nor reads this, so a restored playlist always starts Stopped.
     */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    String rootName;
    int iconId;
    String title;
    String description;

    /**
     * -1 while there is no track; setCurrentIndex never stores an out-of-range value.
     */
    private int currentIndex = -1;

    private Playlist(String playlistPath, List<AudioItem> items) {
        this.playlistPath = playlistPath;
        this.items = items;
        // For example, "music/rock/list.json" gives "music/rock", while "list.json" and
        // "/list.json" give "", since only a slash after the first character counts.
        int slash = playlistPath == null ? -1 : playlistPath.lastIndexOf('/');
        assetFolder = slash > 0 ? playlistPath.substring(0, slash) : "";
        // Creation time; Store's read and the Store constructor overwrite it with the saved value.
        updateTime = System.currentTimeMillis();
        // A new non-empty playlist starts at its first track, and an empty one keeps -1.
        if (!items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /**
     * The playlist a Store has read.
     */
    public Playlist(Store store, Context context) {
        // Takes the Store's item list itself, not a copy. store.playlist must be set, by read or
        // by the Store(Playlist) constructor, or this throws NullPointerException.
        this(store.playlist.playlistPath, store.playlist.items);
        Playlist read = store.playlist;
        ownerClassName = read.ownerClassName;
        // Replaces the folder derived from the path with the saved one.
        assetFolder = read.assetFolder;
        source = read.source;
        expandMode = read.expandMode;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        updateTime = read.updateTime;
        // The shuffle order list is shared as well; if its length doesn't fit, the next move
        // remakes it.
        shuffleOrder = read.shuffleOrder;
        rootName = read.rootName;
        iconId = read.iconId;
        title = read.title;
        description = read.description;
        // An index the items can't hold leaves the 0 or -1 set by the constructor.
        setCurrentIndex(read.currentIndex);
    }

    /**
     * Whether the playlist is expanded by the playlist manager, which keeps it in a file and
     * refreshes it: only while the device is online. Offline the screen builds it at once.
     */
    public static boolean isExpandable(Context context) {
        // Stores the context in ConnectivityUtils on every call, which also makes its later
        // isAvailable and isConnected calls answer from the real network.
        ConnectivityUtils.setContext(context);
        return ConnectivityUtils.isConnected();
    }

    /**
     * Checks the state that all playlists share. A playlist keeps none, so there is nothing to
     * check; each instance keeps its own order consistent as it moves.
     */
    public static void checkConsistency() {
    }

    public int size() {
        // Null items count as empty, so the index checks below also hold for a playlist without a
        // list.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Selects a track; an index out of range is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The track at index, or null out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Whether other is this playlist, possibly in another copy: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only: two playlists with null paths count as the same, and different tracks
        // under one id still match.
        return other != null && ObjectUtils.equal(playlistPath, other.playlistPath);
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        // Example: four tracks with current index 2, shuffled to [3, 0, 2, 1]; the value 2 is
        // removed, giving [3, 0, 1], then put first, giving [2, 3, 0, 1].
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        // With no current track the order stays fully random.
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf selects remove(Object), so the value is taken out rather than the
            // element at that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. A track that ended under ONE_TRACK is played again;
     * past the last track ALL_TRACKS starts over, while the other modes stop there.
     *
     * @return the new current index, or -1 when there is no next track (the index is kept)
     */
    public int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        // Only a track that ended repeats under ONE_TRACK; a MANUAL skip moves on as it would
        // under OFF.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track orderPosition gives -1, so the first track in play order is
        // chosen. Example: three tracks played in sequence at index 2 give position 3; OFF returns
        // -1 and keeps index 2, while ALL_TRACKS goes to index 0.
        int position = orderPosition() + 1;
        if (position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        // Maps the play-order position back to an item index; without shuffling the two are the
        // same.
        currentIndex = orderedIndex(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order. Before the first track ALL_TRACKS goes to the
     * last one, while the other modes stop there.
     *
     * @return the new current index, or -1 when there is no previous track (the index is kept)
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        // With no current track the position is -2, and the check below returns -1 in every mode.
        // Example: three tracks at index 0 give position -1; ALL_TRACKS moves to index 2, and the
        // other modes return -1.
        int position = orderPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || !isValidIndex(currentIndex)) {
                return -1;
            }
            position = size() - 1;
        }
        currentIndex = orderedIndex(position);
        return currentIndex;
    }

    /** The place of the current track in play order, -1 with none. */
    private int orderPosition() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        // indexOf scans the shuffle order, so each move costs time in proportion to the track
        // count.
        return shuffling() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int orderedIndex(int position) {
        // position must lie between 0 and size()-1, which next and previous ensure by wrapping or
        // by returning first.
        return shuffling() ? shuffleOrder.get(position) : position;
    }

    /** Whether the play order is shuffled; a shuffle order that no longer fits is made anew. */
    private boolean shuffling() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // A missing order or a changed track count triggers a new shuffle, so merely asking can
        // change shuffleOrder; an order of the right length is used as it is.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    /**
     * A missing or short titles or descriptions array gives "" for that track, and a missing type
     * is passed to TrackType.parse as null along with the file; files must hold index i.
     */
    private static AudioItem track(String[] files, String[] titles, String[] descriptions,
                                   String[] types, int i) {
        String file = files[i];
        String type = types != null && i < types.length ? types[i] : null;
        return new AudioItem(file,
                titles != null && i < titles.length ? titles[i] : "",
                descriptions != null && i < descriptions.length ? descriptions[i] : "",
                AudioItem.TrackType.parse(type, file));
    }

    /**
     * Builds a playlist from the parallel arrays of track files, titles, descriptions and types.
     */
    public static class PlaylistBuilder {

        /** Where the tracks come from. */
        public enum Source {
            /** The app's string array resources. */
            RESOURCES
        }

        String playlistPath;
        Source source;
        ExpandMode expandMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /** The screen that owns the playlist; the building context unless set. */
        String ownerClassName;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
            // Records the runtime class of the building context, such as the activity, as the
            // owner.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            // Clearing first makes each call replace the tracks instead of adding to them.
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                tracks.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        public Playlist build() {
            // Copies the tracks, so later setTracks calls don't change a built playlist; fields
            // not set here, such as title and rootName, stay null and iconId stays 0.
            Playlist playlist = new Playlist(playlistPath, new ArrayList<AudioItem>(tracks));
            playlist.source = source;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // The order is made after currentIndex is set to 0, so a shuffled playlist still
            // starts with its first track.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a whole playlist as JSON, with the time it was written.
     */
    public static class Store {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so that a state set from another thread, such as CANCELLED, is seen by the read
         * loop; nothing in Store itself sets CANCELLED.
         */
        volatile State state = State.PENDING;
        /** When the playlist was written, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        public Store() {
        }

        public Store(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            // Set before writing, so the saved timestamp is the write time and the field still
            // holds it after the call.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json drops a key whose value is null, so a null track field is saved
                    // without its key and read back as "".
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("description", item.description)
                            .put("type", item.type.name()));
                }
                // A null source, expandMode, shuffleOrder, playlistPath, rootName, title or
                // description loses its key in the same way, and read turns each missing key back
                // into null.
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("playlistPath", playlist.playlistPath)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("assetFolder", playlist.assetFolder)
                        .put("source", playlist.source == null ? null : playlist.source.name())
                        .put("expandMode", playlist.expandMode == null ? null : playlist.expandMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("updateTime", playlist.updateTime)
                        .put("currentIndex", playlist.currentIndex)
                        .put("shuffleOrder", playlist.shuffleOrder == null ? null : new JSONArray(playlist.shuffleOrder))
                        .put("rootName", playlist.rootName)
                        .put("iconId", playlist.iconId)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("tracks", tracks);
                // Writes the JSON text alone, with no length or end marker, so the reader takes
                // the whole file; flushing and closing out are left to the caller.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Reads the playlist from the app's internal file.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or holds no playlist
         */
        public void read(Context context, String filename) throws IOException {
            // Set before the file is opened, so an open failure such as FileNotFoundException
            // still ends as FAILED through the IOException handler.
            state = State.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Cancellation is polled between buffers, so a cancel stops the copy within
                    // one read.
                    while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // Returns quietly when cancelled, keeping the previous playlist and timestamp and
                // leaving the state CANCELLED.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and type are required: a missing key throws JSONException, and an
                    // unknown type name makes valueOf throw IllegalArgumentException; both end as
                    // FAILED.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"),
                            AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    items.add(item);
                }
                // The private constructor derives a folder and sets updateTime and the index, and
                // all of these are replaced from the JSON below.
                Playlist read = new Playlist(json.optString("playlistPath", null), items);
                read.ownerClassName = json.optString("ownerClassName", null);
                // A missing key gives "" here, not null.
                read.assetFolder = json.optString("assetFolder");
                read.source = json.has("source") ?
                        PlaylistBuilder.Source.valueOf(json.getString("source")) : null;
                read.expandMode = json.has("expandMode") ?
                        ExpandMode.valueOf(json.getString("expandMode")) : null;
                // shuffleMode, repeatMode, updateTime and timestamp are required, so a file
                // without them is not treated as a playlist.
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.updateTime = json.getLong("updateTime");
                // A missing index means 0; a saved index beyond the tracks is ignored, leaving 0,
                // or -1 for an empty list.
                read.setCurrentIndex(json.optInt("currentIndex", 0));
                // The saved order is used as it is; if its length differs from the track count,
                // the first move makes a new one.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    read.shuffleOrder = new ArrayList<Integer>();
                    for (int i = 0; i < order.length(); i++) {
                        read.shuffleOrder.add(order.getInt(i));
                    }
                }
                read.rootName = json.optString("rootName", null);
                read.iconId = json.optInt("iconId");
                read.title = json.optString("title", null);
                read.description = json.optString("description", null);
                timestamp = json.getLong("timestamp");
                // The playlist is replaced even if a cancel arrived during parsing; in that case
                // only the state stays CANCELLED.
                playlist = read;
                if (!isCancelled()) {
                    state = State.FINISHED;
                }
            } catch (JSONException e) {
                // Every failure ends as FAILED and an IOException, so callers handle one exception
                // type; FileNotFoundException passes through unchanged.
                state = State.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }
    }

    /**
     * Expands a playlist by adding the tracks named in the resource arrays to the ones it has,
     * keeping its id and metadata.
     */
    public static class Expander {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        volatile State state = State.PENDING;
        String rootName;
        int iconId;
        String title;
        String description;

        private final String playlistPath;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        /**
         * The given tracks are copied, so later changes to the caller's list don't reach the
         * expander; null means no starting tracks.
         */
        public Expander(String playlistPath, List<AudioItem> tracks) {
            this.playlistPath = playlistPath;
            if (tracks != null) {
                this.tracks.addAll(tracks);
            }
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions,
                                  String[] types) {
            // Only a pending expander becomes running, so adding tracks never overwrites a
            // cancelled or finished state.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Cancellation is checked before each track, so a cancel from another thread, seen
            // through the volatile state, stops adding at the next track.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        /**
         * The expanded playlist, or null when it was cancelled or holds no track.
         */
        public Playlist build() {
            // A cancel at any earlier time yields null, as does an expander that never received a
            // track.
            if (isCancelled() || tracks.isEmpty()) {
                return null;
            }
            Playlist playlist = new Playlist(playlistPath, new ArrayList<AudioItem>(tracks));
            // Source and expand mode are always these values; shuffle and repeat keep their
            // defaults, SEQUENTIAL and OFF, and ownerClassName stays null, since the expander
            // holds no such settings.
            playlist.source = PlaylistBuilder.Source.RESOURCES;
            playlist.expandMode = ExpandMode.AUTOMATIC;
            playlist.rootName = rootName;
            playlist.iconId = iconId;
            playlist.title = title;
            playlist.description = description;
            // Marked finished only when a playlist is returned; a null result leaves the state
            // unchanged.
            state = State.FINISHED;
            return playlist;
        }

        public void cancel() {
            // Overrides FINISHED as well, though a playlist that build already returned is
            // unaffected.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
