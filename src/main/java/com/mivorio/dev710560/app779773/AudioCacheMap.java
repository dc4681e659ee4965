/*
 * Keeps a HashMap from source URI to CacheItem and serializes it two ways: to a data stream
 * through writeTo and readFrom, which AudioCacheSaver and AudioCacheLoader use for the cache file,
 * and to a Parcel so the map can travel as an Intent extra. Each setter reads the current entry
 * through getItem, builds a new CacheItem that changes one field, and puts it back under this
 * object's lock. Only setItem and setStatus tell the listener, and they do so after the lock is
 * released. Both serialized forms must read the fields back in the order they were written.
 */
package com.mivorio.dev710560.app779773;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The in-memory cache index: one CacheItem per source URI. Safe to use from several threads. The
 * listener is told about every status change; it is not parcelled or saved.
 */
public final class AudioCacheMap implements CacheConnection, Parcelable {

    /** Shared empty map. AudioCacheService swaps it for its own map before writing to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Guarded by this object's lock; readFrom and createFromParcel fill it without the lock only
     * because their new map is not yet shared with any other thread.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Volatile rather than guarded by the lock, so notifyStatus can read it outside the
     * synchronized blocks and still see the latest setListener.
     */
    private volatile CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The entry, or CacheItem.empty() for an unknown URI.
     */
    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The fallback lets isCached, getStatus and getPath read fields without a null check, and
        // lets each setter start a new entry from the empty item's values.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheItem.CacheItemState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getFileName(String uri) {
        String path = getPath(uri);
        // For example, a path ending in /cache/abc-song.mp3 gives abc-song.mp3, and an empty path
        // gives an empty name.
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * An app folder on external storage, so no Context is needed.
     */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(), "com.mivorio.dev710560.app779773/cache").getPath();
    }

    /**
     * A full file path in the cache directory, the same for the same URI. The name-based UUID keeps
     * URIs that end in the same file name apart.
     */
    @Override
    public String allocatePath(String uri) {
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + "-" + URLUtil.guessFileName(uri, null, null);
        return new File(getCacheDirPath(), name).getPath();
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        CacheItem item = getItem(uri);
        // Unlike setItem and setStatus, a progress change is not reported to the listener.
        items.put(uri, new CacheItem(item.state, item.downloaded, item.path, progress));
    }

    @Override
    public void setItem(String uri, int progress, CacheItem.CacheItemState status) {
        // A block rather than a synchronized method, so the read and the put stay atomic while the
        // notification below runs unlocked; getItem re-enters the same lock.
        synchronized (this) {
            CacheItem item = getItem(uri);
            items.put(uri, new CacheItem(status, item.downloaded, item.path, progress));
        }
        notifyStatus(uri, status);
    }

    /**
     * Adds an entry for an unknown URI.
     */
    @Override
    public void setStatus(String uri, CacheItem.CacheItemState status) {
        synchronized (this) {
            CacheItem item = getItem(uri);
            items.put(uri, new CacheItem(status, item.downloaded, item.path, item.progress));
        }
        notifyStatus(uri, status);
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        CacheItem item = getItem(uri);
        items.put(uri, new CacheItem(item.state, item.downloaded, path, item.progress));
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = getItem(uri);
        items.put(uri, new CacheItem(item.state, downloaded, item.path, item.progress));
    }

    /**
     * Called outside the lock, so the listener may call back into the map.
     */
    private void notifyStatus(String uri, CacheItem.CacheItemState status) {
        // Read once into a local, so a concurrent setListener(null) cannot slip between the check
        // and the call.
        CacheListener current = listener;
        if (current != null)
            current.onStatusChanged(uri, status);
    }

    /**
     * Writes every entry; readFrom reads them back.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // Layout: entry count, then for each entry the URI, state name, downloaded flag, path and
        // progress; writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less yields an empty map; an unknown state name makes valueOf throw
        // IllegalArgumentException rather than IOException.
        for (int count = in.readInt(); count > 0; count--) {
            String uri = in.readUTF();
            // Java evaluates arguments left to right, so these reads follow the order in which
            // writeTo wrote the fields.
            map.items.put(uri, new CacheItem(CacheItem.CacheItemState.valueOf(in.readUTF()), in.readBoolean(), in.readUTF(), in.readInt()));
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Same field order as writeTo, but the boolean goes as an int, 1 or 0.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.path);
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; count--) {
                String uri = source.readString();
                // Arguments are read left to right to match writeToParcel; any nonzero int counts
                // as downloaded.
                map.items.put(uri, new CacheItem(CacheItem.CacheItemState.valueOf(source.readString()),
                        source.readInt() != 0, source.readString(), source.readInt()));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
