/*
 * Keeps one mutable CacheItem per URI in a HashMap and answers every AudioCache query from it.
 * Reads of an untracked URI return defaults without adding an entry, while every setter creates
 * the entry first. Only status changes reach the listener. The map travels as a Parcelable entry
 * by entry, and its items map is the object the saver and loader serialize.
 */
package com.music.dj.hamida;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// The audio cache: entries by URI
public class AudioCacheMap implements AudioCache, Parcelable {

    // the cache of a service not created yet
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    // read a map back from a Parcel
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            // Fields are read in exactly the order writeToParcel writes them: the count, then for
            // each entry the URI, status name, path, progress and availability; changing one side
            // alone misreads every later entry.
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = map.track(in.readString());
                // valueOf throws IllegalArgumentException for a name that no constant has.
                item.status = CacheStatus.valueOf(in.readString());
                item.path = in.readString();
                item.progress = in.readInt();
                item.available = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    // serialized whole by AudioCacheSaver
    final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Neither parcelled nor serialized, so a map rebuilt from a Parcel or a file starts with no
     * listener.
     */
    private AudioCacheListener listener;

    // Return the entry of the URI, tracking it from now on
    private CacheItem track(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        // An untracked URI gets a new empty entry on each call, and it is never stored, so writing
        // to it changes nothing in the cache.
        return item != null ? item : CacheItem.empty();
    }

    // The app's own folder on external storage, as it needs no Context
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.music.dj.hamida/cache/audio").getPath();
    }

    @Override
    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isInCache(String uri) {
        return getItem(uri).available;
    }

    @Override
    public CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).path;
    }

    // A name derived from the whole URI, so distinct URIs get distinct files
    @Override
    public String getCachedName(String uri) {
        // nameUUIDFromBytes is deterministic, so the same URI always maps to the same 36-character
        // name across runs.
        return UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Override
    public String getTempPath(String uri) {
        return new File(getCacheDirectory(), getCachedName(uri)).getPath();
    }

    @Override
    public void setStatus(String uri, CacheStatus status) {
        // The entry is updated before the listener is told, so a listener that calls getStatus
        // already sees the new value.
        track(uri).status = status;
        if (listener != null) {
            listener.onStatusChange(uri, status);
        }
    }

    @Override
    public void setPath(String uri, String path) {
        // Unlike setStatus, changes to path, progress and availability notify nobody.
        track(uri).path = path;
    }

    @Override
    public void setProgress(String uri, int progress) {
        track(uri).progress = progress;
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheStatus status) {
        // Progress is written first so that the listener, told inside setStatus, already sees the
        // new progress.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public void setAvailable(String uri, boolean available) {
        track(uri).available = available;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Write every entry: URI, status, path, progress and availability
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The size goes first so CREATOR knows how many entries to read; an empty map writes only
        // 0.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.status.name());
            out.writeString(item.path);
            out.writeInt(item.progress);
            // Availability travels as an int, 1 for true, and CREATOR reads any nonzero value as
            // true.
            out.writeInt(item.available ? 1 : 0);
        }
    }
}
