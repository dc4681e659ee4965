package com.mivorio.dev710560.app779773;

import android.os.Environment;

/**
 * Settings of the offline cache. The app has no screen to change them, so the two cache flags are
 * fixed: downloaded files are kept, and nothing is downloaded unless asked for.
 */
public final class CachePreferences {

    /**
     * True when external storage, which holds the cache directory, is mounted for reading and
     * writing.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether a downloaded item stays marked downloaded while its file exists.
     */
    public static boolean isCachingEnabled() {
        return true;
    }

    /**
     * Whether QUEUED items are downloaded without being asked for.
     */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
