/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a broadcast with the default category, and progress is recorded as a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so other components can
 * poll it through the static getters. A load keeps a stored playlist only if it is young enough,
 * an expand builds a new playlist from the current one plus string-array resources, and a save
 * writes a playlist to a file. The result lives in a static field that expand and save read.
 * Cancel requests are caught in onStartCommand and flag the store and expander that the worker
 * checks.
 */
package com.mivorio.dev710560.app779773;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio297837_PlaylistManager extends IntentService {
    /**
     * Preferences file in which setStatus stores the latest status name under STATUS_PREF and from
     * which getStatus reads it back.
     */
    private static final String SHARED_PREFS_NAME =
        "com.mivorio.dev710560.app779773.Audio297837.PlaylistManager";
    private static final String STATUS_PREF =
        "STATUS";

    /**
     * Default maximum playlist age for a load whose intent carries none: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms.
     */
    private static final long MILLIS_PER_DAY = 86400000L;

    /**
     * Intent actions handled by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String
        ACTION_LOAD_PLAYLIST = "com.mivorio.dev710560.app779773.Audio297837.PlaylistManager.action.LOAD";
    private static final String
        ACTION_EXPAND_PLAYLIST = "com.mivorio.dev710560.app779773.Audio297837.PlaylistManager.action.EXPAND";
    private static final String
        ACTION_SAVE_PLAYLIST = "com.mivorio.dev710560.app779773.Audio297837.PlaylistManager.action.SAVE";
    private static final String
        ACTION_CANCEL_PLAYLIST = "com.mivorio.dev710560.app779773.Audio297837.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent back; every error outcome uses ERROR_BROADCAST with the status name
     * in EXTRA_STATUS.
     */
    private static final String
        ERROR_BROADCAST = "com.mivorio.dev710560.app779773.Audio297837.PlaylistManager.broadcast.ERROR";
    private static final String
        LOADED_BROADCAST = "com.mivorio.dev710560.app779773.Audio297837.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String
        EXPANDED_BROADCAST = "com.mivorio.dev710560.app779773.Audio297837.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String
        SAVED_BROADCAST = "com.mivorio.dev710560.app779773.Audio297837.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String
        NOT_LOADED_BROADCAST = "com.mivorio.dev710560.app779773.Audio297837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extras shared by requests and broadcasts; FILENAME names the file to load or save in
     * requests and echoes it back in broadcasts.
     */
    private static final String
        EXTRA_FILENAME = "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME";
    private static final String
        EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID";
    private static final String
        EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID";
    private static final String
        EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String
        EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String
        EXTRA_STATUS = "com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS";
    /**
     * A value of zero or less turns the staleness check in loadPlaylist off, so any stored
     * playlist counts as fresh.
     */
    private static final String
        EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String
        EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String
        EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus
    status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand assigns this, and only to true, so after one cancel every later load or
     * expand handled by this instance reports cancellation.
     */
    private volatile boolean
    cancelled;
    /**
     * Replaced on each load and save so a cancel can flag the operation in progress.
     */
    private volatile Playlist.PlaylistStore
    playlistStore;
    private volatile Playlist.PlaylistExpander
    playlistExpander;
    /**
     * Static, so the playlist outlives this service instance and is what later expand and save
     * requests, and getCurrentPlaylist callers, see.
     */
    private static Playlist
    currentPlaylist;

    public Audio297837_PlaylistManager() {
        super("Audio297837_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A store that is reading or writing is flagged cancelled unless a save is under way, so a
     * save is left to finish when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        if( status != PlaylistStatus.SAVING &&
            playlistStore != null &&
            (playlistStore.isReading() || playlistStore.isWriting())
        ) {
            playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if( playlistExpander != null &&
            (playlistExpander.isRunning() || playlistExpander.isPending())
        ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a cancel reaches the
     * running store or expander at once instead of waiting behind the current request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                if( playlistStore != null) {
                    // flag the store as cancelled
                    playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if( playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if( ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLIS_PER_DAY);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if( filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns, so a playlist read just
                    // before a cancel is discarded and reported as CANCELLED_LOADING instead.
                    if(!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(LOADED_BROADCAST);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist changes only on a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(NOT_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist or a missing filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps this expand on one playlist even if setCurrentPlaylist runs
                // meanwhile on another thread.
                final Playlist playlist = currentPlaylist;
                if( playlist != null) {
                    final String playlistId = playlist.id;
                    // All four resource ids are needed by getStringArray below; an absent extra
                    // arrives as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename; a null filename passes this
                    // test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if(playlist != null) {
                            final Resources resources = getResources();
                            if( resources != null) {
                                // Stored in the field before expanding so onStartCommand or
                                // onDestroy can cancel it while expand runs.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if( playlistExpander != null) {
                                    final String[]
                                        files = resources.getStringArray(filesResId);
                                    final String[]
                                        titles = resources.getStringArray(titlesResId);
                                    final String[]
                                        descriptions = resources.getStringArray(descriptionsResId);
                                    final String[]
                                    trackTypes = resources.getStringArray(trackTypesResId);
                                    // Playlist-level metadata is copied from the source, so only
                                    // the track list comes from the resource arrays.
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.imageUrl = playlist.imageUrl;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.link = playlist.link;
                                    expandedPlaylist =
                                        playlistExpander.expand(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // A cancelled expander wins over any result, even a built playlist, and
                    // current playlist stays unchanged.
                    if( playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if( expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if( expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(EXPANDED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving comes after the EXPANDED broadcast, so receivers see that first
                        // and then SAVED or an error.
                        if( saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if(ACTION_CANCEL_PLAYLIST.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Every path that does not reach the success return falls through to the shared ERROR_SAVING
     * broadcast: a null playlist, a null or empty filename, or an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if( playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Published in the field so a cancel can flag the write; onDestroy leaves it alone
            // while status is SAVING.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if( playlistStore == null) { return;}
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(SAVED_BROADCAST);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra is read from the field at call time, so callers set the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if( filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if( playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Field first, then preferences; commit writes synchronously, which is acceptable here because
     * callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences
            prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString(STATUS_PREF, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns a playlist only when fresh, otherwise null, with the reason left in status. For
     * example, with maxAge 86,400,000 and a timestamp from 25 hours earlier, age is 90,000,000, so
     * the result is STALE and null. A timestamp later than now gives a negative age and is also
     * STALE. now is taken before loading, so time spent reading does not add to the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistStore = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if( playlistStore != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long playlistAge = now - playlistStore.timestamp;
                    if(maxAgeMillisecs > 0 &&
                        (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences
            prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if(prefs != null && prefs.contains(STATUS_PREF)) {
            final String statusName =prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
