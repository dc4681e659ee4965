package com.mivorio.dev710560.app779773;

/**
 * One entry of the audio cache, keyed by its source URI. Entries are immutable; the cache replaces
 * an entry when any of its values changes.
 */
public final class CacheItem {

    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem(CacheItemState.NONE, false, "", 0);

    public final CacheItemState state;
    /** True while the file at path holds the finished download. */
    public final boolean downloaded;
    /** Full path of the cached file, or "" before one is allocated. */
    public final String path;
    /** Bookmark (resume position). */
    public final int progress;

    CacheItem(CacheItemState state, boolean downloaded, String path, int progress) {
        this.state = state;
        this.downloaded = downloaded;
        this.path = path;
        this.progress = progress;
    }

    /**
     * The entry of a URI the cache does not know.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
