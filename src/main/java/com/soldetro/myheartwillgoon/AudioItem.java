/*
 * Parcelable value for one playlist track, together with the rules for how it is read. TrackType
 * comes from a playlist's type name or, failing that, from the address scheme, while isRemote and
 * isCacheable look at the address itself. Items are matched by normalizeUri, which hashCode also
 * uses, while equals compares every field.
 */
package com.soldetro.myheartwillgoon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. uri is an asset name (relative to the playlist's asset folder), a file
 * path or an http(s) address.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types named in a playlist's track types array.
     */
    public enum TrackType {
        /** A file shipped in the app's assets. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** A file on a server, which can be downloaded into the cache. */
        REMOTE,
        /** A live stream, which has no end and can't be downloaded. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Parses a name such as "asset" or "live_stream". An unknown or missing name is taken from
         * the address: REMOTE for http(s), FILE otherwise.
         */
        public static TrackType parse(String name, String uri) {
            if (name != null) {
                try {
                    // Trimmed and upper-cased in the US locale, so " live_stream " gives
                    // LIVE_STREAM; the fixed locale keeps letters such as i from changing case
                    // differently elsewhere.
                    return valueOf(name.trim().toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    // falls back to the address below
                }
            }
            return isRemoteUri(uri) ? REMOTE : FILE;
        }
    }

    /**
     * Shared instance returned by empty(): a FILE item with empty strings.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public final String uri;
    public final String title;
    /**
     * Not passed to the constructor, so these stay null until set.
     */
    public String artist;
    public String album;
    public String year;
    public final String description;
    public final TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The asset's path: its uri within the asset folder, if there is one. */
    public String assetPath(String folder) {
        // Folder "music" with uri "a.mp3" gives "music/a.mp3"; a null or empty folder leaves the
        // uri as is.
        return folder == null || folder.length() == 0 ? uri : folder + "/" + uri;
    }

    public boolean isRemote() {
        // Goes by the address alone, so an item of any type with an http address counts as remote.
        return isRemoteUri(uri);
    }

    /** Whether the track can be downloaded into the audio cache. */
    public boolean isCacheable() {
        // An http address typed LIVE_STREAM is remote but not cacheable.
        return isRemote() && !type.isLiveStream();
    }

    static boolean isRemoteUri(String uri) {
        // A null address counts as empty and so is never remote; case and surrounding spaces are
        // ignored.
        String lower = uri == null ? "" : uri.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * The address as compared between items: trimmed, without a trailing slash, with the scheme
     * and host in lower case. A null address gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        int schemeEnd = result.indexOf("://");
        // Needs a scheme before "://"; plain file paths keep their case.
        if (schemeEnd > 0) {
            int hostEnd = result.indexOf('/', schemeEnd + 3);
            if (hostEnd < 0) {
                hostEnd = result.length();
            }
            result = result.substring(0, hostEnd).toLowerCase(Locale.US) + result.substring(hostEnd);
        }
        return result;
    }

    /** Whether a and b stand for the same track: both null, or the same normalized address. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return normalizeUri(a.uri).equals(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Stricter than isSame: every field must match, so two items for one address with
        // different titles are unequal yet share a hash code.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Built from the normalized address, so equal items, which share a uri, always hash alike.
        return normalizeUri(uri).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // The type goes as its name; the creator reads the fields back in this exact order.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // The description is read before the type, as writeToParcel wrote them; a type name
            // that isn't a constant makes valueOf throw IllegalArgumentException.
            AudioItem item = new AudioItem(uri, title, in.readString(), TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
