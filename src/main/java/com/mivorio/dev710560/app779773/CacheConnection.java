package com.mivorio.dev710560.app779773;

/**
 * A string-keyed cache. setItem and setProgress differ only in whether a CacheItemState is stored
 * along with the value.
 */
public interface CacheConnection {
    void setListener(CacheListener listener);

    boolean contains(String key);

    boolean isCached(String key);

    CacheItem.CacheItemState getStatus(String key);

    String getPath(String key);

    String getFileName(String key);

    String allocatePath(String key);

    void setStatus(String key, CacheItem.CacheItemState state);

    void setPath(String key, String value);

    void setItem(String key, int value, CacheItem.CacheItemState state);

    void setProgress(String key, int value);

    void setDownloaded(String key, boolean value);

    CacheItem getItem(String key);

    String getCacheDirPath();

    /**
     * Receives the key and its new state. Registered through setListener.
     */
    interface CacheListener {
        void onStatusChanged(String key, CacheItem.CacheItemState state);
    }
}
