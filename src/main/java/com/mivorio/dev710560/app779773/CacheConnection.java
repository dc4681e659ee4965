package com.mivorio.dev710560.app779773;

/**
 * A string-keyed cache. The two putInt overloads differ only in whether a CacheItemState is stored
 * along with the value.
 */
public interface CacheConnection {
    void setStateListener(StateListener listener);

    boolean contains(String key);

    boolean isExpired(String key);

    CacheItem.CacheItemState getState(String key);

    String getValue(String key);

    String getLabel(String key);

    String getUrl(String key);

    void setState(String key, CacheItem.CacheItemState state);

    void putString(String key, String value);

    void putInt(String key, int value, CacheItem.CacheItemState state);

    void putInt(String key, int value);

    void putBoolean(String key, boolean value);

    CacheItem getItem(String key);

    String getName();

    /**
     * Receives the key and its new state. Registered through setStateListener.
     */
    interface StateListener {
        void onStateChanged(String key, CacheItem.CacheItemState state);
    }
}
