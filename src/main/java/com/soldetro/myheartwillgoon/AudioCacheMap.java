/*
 * In-memory audio cache holding one mutable CacheItem per source address, in insertion order.
 * Setters create the entry on demand through entry, while getters fall back to CacheItem.empty()
 * without adding one. setItemStatus tells the listener only of a real change. write and read give
 * one binary form that both the saved file and the Parcelable use, so the two stay in step.
 */
package com.soldetro.myheartwillgoon;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries kept in memory, in a folder of the shared storage. It goes to and
 * from AudioCacheSaver and AudioCacheLoader as a Parcelable, and they keep it in a file.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /** The map of no entries that a cache starts from. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Resolved under the external storage root by getCacheDirPath, so the files sit in shared
     * storage, not the app's private cache.
     */
    private static final String CACHE_FOLDER = "Android/data/com.soldetro.myheartwillgoon/cache/audio";

    /**
     * LinkedHashMap keeps entries in the order addresses were first set, which is the order write
     * saves them and read restores them.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Not written by write, so a map read back or unparcelled has no listener until one is set
     * again.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown address reads as the empty item and isn't added, so containsItem stays false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    @Override
    public void setItemProgressStatus(String fromUri, int progress, CacheItem.ItemStatus status) {
        // Progress is set before the status, so a listener told of the new status already sees the
        // new progress.
        setItemProgress(fromUri, progress);
        setItemStatus(fromUri, status);
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.ItemStatus status) {
        CacheItem item = entry(fromUri);
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setItemPath(String fromUri, String toPath) {
        entry(fromUri).path = toPath;
    }

    @Override
    public void setItemDownloaded(String fromUri, boolean isDownloaded) {
        entry(fromUri).downloaded = isDownloaded;
    }

    @Override
    public boolean containsItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        // containsItem comes first, so an unknown address gives false without reading the empty
        // item.
        return containsItem(fromUri) && getItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.ItemStatus getItemStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getItemPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getItemTempPath(String fromUri) {
        // The path comes from the entry, so setItemPath must have been called for the temp file to
        // sit beside the final one; "/c/a.mp3" gives "/c/a.mp3.part".
        return getItemPath(fromUri) + ".part";
    }

    /** The address's last path segment, made safe, after a hash that tells addresses apart. */
    @Override
    public String createItemPath(String fromUri) {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash of the whole address comes first, so two addresses ending in the same file
        // name get different files unless their hashes collide.
        return new File(getCacheDirPath(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    /**
     * Gets or creates the entry; every setter adds a new address this way.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /** Writes the entries as AudioCacheSaver keeps them. */
    void write(DataOutput out) throws IOException {
        // Layout: the entry count, then per entry the address, status name, progress, path and
        // downloaded flag; writeUTF rejects null, so each entry needs its path set before the map
        // is written.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
        }
    }

    /** Reads the entries that write wrote. */
    static AudioCacheMap read(DataInput in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // Through entry, a repeated address in the data overwrites the earlier entry's fields
            // instead of adding a second.
            CacheItem item = map.entry(in.readUTF());
            try {
                // A status name this build doesn't know means the bytes aren't a cache that write
                // produced, so it is reported as an IOException.
                item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Not an audio cache", e);
            }
            item.progress = in.readInt();
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The entries go in the form write gives them. */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeToParcel can't throw checked exceptions, so an IOException from write, such as
        // writeUTF refusing a string over 65535 encoded bytes, is rethrown unchecked.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Sent as one byte array, which createFromParcel reads back whole.
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // Bytes that don't parse end the unparcelling with IllegalStateException.
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
