/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and keeps the result in
 * the static currentPlaylist that other code reads and writes through the static accessors. Each
 * step records its status with setStatus, both in a field and in SharedPreferences, so the static
 * readStatus helpers can check progress from any context. Outcomes are announced as broadcasts
 * whose extras use the same PREFIX keys as the incoming intents. CANCEL intents are caught in
 * onStartCommand on the main thread, where they set the cancelled flag and cancel the running
 * store or expander; onHandleIntent checks these after loading and around expanding. An EXPAND can
 * chain into savePlaylist once the expanded playlist has been broadcast.
 */
package com.mivorio.dev710560.app779773;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev710560.app779773.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app779773.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio297838_PlaylistManager extends IntentService {
    /**
     * Key prefix for extras, used both to read incoming intent extras and to write broadcast
     * extras.
     */
    private static final String PREFIX = "com.mivorio.dev710560.app779773.PlaylistManager.extra.";
    
    /**
     * Name of the private preferences file; PREF_STATUS in it holds a PlaylistStatus constant
     * name.
     */
    private static final String PREFS_PREFIX = "com.mivorio.dev710560.app779773.Audio297838.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Actions are this prefix plus ".action.LOAD", ".action.EXPAND", ".action.SAVE" or
     * ".action.CANCEL".
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev710560.app779773.Audio297838.PlaylistManager";
    
    private static final String BROADCAST_PREFIX = "com.mivorio.dev710560.app779773.Audio297838.PlaylistManager";

    /**
     * Static, so it outlives a single service instance; replaced only after a successful LOAD or
     * EXPAND, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Written in onStartCommand on the main thread and read on the worker thread, hence volatile;
     * it is only ever set to true.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must come first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store for the current load or save; onStartCommand and onDestroy cancel it by setting its
     * state directly.
     */
    private volatile PlaylistStore playlistFile;
    private volatile PlaylistExpander expander;

    public Audio297838_PlaylistManager() {
        super("Audio297838_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the read is cancelled or fails, when the file is missing, on an I/O error,
     * or when the file is too old. A read that fails without an exception sets ERROR_LOADING; after
     * a cancel, the status set by the caller (LOADING) is left as it is.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new PlaylistStore();

        if (playlistFile != null) {
            try {
                // The time is taken before the read, so the age is measured from when loading
                // began.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
            
                if (playlistFile.isCancelled()) {
                    // Cancelled: nothing is loaded
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - playlistFile.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off. With the default
                    // 86400000, a timestamp 90000000 ms old gives STALE, and a timestamp in the
                    // future gives a negative age, which is also STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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
     * Reads only the persisted value, so it works without a running service; it returns UNKNOWN
     * when nothing has been stored yet. valueOf throws IllegalArgumentException if the stored
     * string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PREFIX, 0);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Sets SAVING, writes the playlist through a new PlaylistStore, then sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename. An IOException sets ERROR_SAVING and broadcasts ERROR
     * instead.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            // Nothing to save (or no filename) - so set the appropriate status and broadcast an error
            setStatus(PlaylistStatus.ERROR_SAVING);
            // With a null filename, broadcastError leaves the FILENAME extra out.
            broadcastError(fileName, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);

        playlistFile = new PlaylistStore(playlist);
        if (playlistFile == null) return;

        try {
            playlistFile.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PREFIX + ".broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(PREFIX + "FILENAME", fileName);
            sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is updated before the preference write, so a broadcast sent right after carries
     * the new status. commit() writes synchronously, so readStatus in another context sees the
     * value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(PREFS_PREFIX, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast, whose STATUS extra is the current status field. Every caller sets
     * the status just before calling this, so the extra names the specific failure. Null filename
     * or id extras are omitted.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PREFIX + ".broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "STATUS", status.name());
        if (fileName != null) broadcast.putExtra(PREFIX + "FILENAME", fileName);
        if (playlistId != null) broadcast.putExtra(PREFIX + "PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }

    /**
     * These helpers read the persisted status, which keeps its last value after the service has
     * stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)); 
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)); 
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stop a running playlistFile unless it is saving, and stop a running expander
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) 
            && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = PlaylistStore.LoaderState.CANCELLED;
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD: sets LOADING, loads with the age limit, and then broadcasts PLAYLIST_LOADED,
            // PLAYLIST_NOT_LOADED or, if cancelled, ERROR.
            if ((ACTION_PREFIX + ".action.LOAD").equals(action)) {
                // Try to load the specified file into current playlist (replacing)
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(PREFIX + "FILENAME");
                // Default maximum age is one day
                final long maxAgeMillis = intent.getLongExtra(PREFIX + "MAX_AGE_MILLISECS", 86400000L);

                if (fileName == null || "".equals(fileName)) {
                    // Nothing to load (or no filename) - so set the appropriate status and broadcast an error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist loaded = loadPlaylist(fileName, maxAgeMillis);

                // Check again - in case it has been stopped, and then set the appropriate status
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else {
                    if (loaded != null) {
                        // Broadcast that the playlist was loaded
                        if (loaded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PREFIX + ".broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is replaced only here, and the status stays FRESH from
                            // loadPlaylist.
                            currentPlaylist = loaded;
                            broadcast.putExtra(PREFIX + "FILENAME", fileName);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Loaded is null, and we didn't stop - the status was set while loading
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is NOT_FOUND, STALE or ERROR_LOADING.
                        broadcast.putExtra(PREFIX + "STATUS", status.name());
                        broadcast.putExtra(PREFIX + "FILENAME", fileName);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ((ACTION_PREFIX + ".action.EXPAND").equals(action)) {
                // Expand the current playlist using the resource arrays given in the extras
                setStatus(PlaylistStatus.EXPANDING);

                // Takes one copy of the static field so the null check and the expansion both use
                // the same playlist.
                final Playlist current = currentPlaylist;
                if (current == null) {
                    // Nothing to expand - so set the appropriate status and broadcast an error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = current.id;
                
                // An extra that is absent gives 0, which is passed on unchanged to getStringArray.
                final int filesResId = intent.getIntExtra(PREFIX + "FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(PREFIX + "TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(PREFIX + "DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(PREFIX + "TRACK_TYPES_RES_ID", 0);

                final String fileName = intent.getStringExtra(PREFIX + "FILENAME");
                // A null filename still gives true when SAVE_AFTER_EXPANDING is set; savePlaylist
                // then reports ERROR_SAVING. An empty filename disables the save.
                final boolean save = ((!"".equals(fileName)) && intent.getBooleanExtra(PREFIX + "SAVE_AFTER_EXPANDING", false));

                // Check here - in case it has been stopped, and then set the appropriate status
                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else {
                    if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander gets the id and title here and the other metadata
                            // below, then the four resource arrays in order; build() produces the
                            // new playlist.
                            expander = new PlaylistExpander(current.id, current.title);
                            if (expander != null) {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);
                                expander.description = current.description;
                                expander.artwork = current.artwork;
                                expander.author = current.author;
                                expander.link = current.link;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                
                // Check again - in case it has been stopped during expansion
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
        
                        // Broadcast that the playlist was expanded
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(PREFIX + "PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcast);
                        }
                        
                        // The save runs only after currentPlaylist has been replaced and
                        // PLAYLIST_EXPANDED has been sent.
                        if (save) savePlaylist(expanded, fileName);
                    } else {
                        // expanded is null, and we didn't stop - the expansion failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ((ACTION_PREFIX + ".action.SAVE").equals(action)) {
                // Save the current playlist to the given file
                setStatus(PlaylistStatus.SAVING);

                // savePlaylist sets SAVING again; a null current playlist or missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(PREFIX + "FILENAME"));
            } else if ((ACTION_PREFIX + ".action.CANCEL").equals(action)) {
                // This is handled in onStartCommand()
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes effect
     * while the worker is still busy. The intent is still passed to super, so it also reaches
     * onHandleIntent, where it does nothing. stopSelf() leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here rather than in the worker queue
        if (intent != null) {
            if ((ACTION_PREFIX + ".action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                
                if (playlistFile != null) {
                    playlistFile.state = PlaylistStore.LoaderState.CANCELLED;
                }
                
                if (expander != null)  {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
