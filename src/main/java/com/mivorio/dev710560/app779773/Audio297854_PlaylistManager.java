/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the rest of the app through broadcasts. A LOAD reads a stored
 * playlist and rejects it if it is older than a maximum age. An EXPAND builds a new playlist from
 * the current one plus four string-array resources, and can save the result. A SAVE writes the
 * current playlist to a file. The playlist last loaded or expanded is kept in a static field that
 * other components share, and each status change is held in a volatile field and also persisted to
 * SharedPreferences so the static helpers can read it from any context.
 */
package com.mivorio.dev710560.app779773;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio297854_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. It is replaced only by a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The volatile fields are written by the worker thread in onHandleIntent and read by
     * onStartCommand and onDestroy on the main thread. status mirrors the persisted value and is
     * what broadcastError reports.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and checked after a load and before an expand. Nothing in this class sets it
     * back to false.
     */
    private volatile boolean cancelled = false;
    /**
     * These hold the most recent store and expander so that a cancel from the main thread can
     * reach the one in progress. Each is null until the first load, save or expand.
     */
    private volatile Playlist.PlaylistStore fileLoader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio297854_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio297854_PlaylistManager");

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
     * intent is still in onHandleIntent rather than waiting behind it. The CANCEL intent is still
     * passed to super and queued, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app779773.Audio297854.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is set first so that onHandleIntent sees it even when no loader or
                // expander has been created yet.
                cancelled = true;

                if (null != fileLoader) {
                    fileLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels any pending or running work.
                stopSelf();
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // A save is not cancelled here, so a file write in progress is left to finish. Only a
        // pending or running load is flagged.
        if (status != PlaylistStatus.SAVING && (null != fileLoader) && (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }

        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            Playlist newPlaylist = null;
            Intent broadcast = null;

            if ("com.mivorio.dev710560.app779773.Audio297854.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is one day.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty filename gives ERROR_LOADING. The error broadcast carries no
                // filename extra when the filename is null.
                if ((null == filename) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after the load returns, and any of the three cancel signals overrides
                // the result. A playlist read just before a CANCEL is therefore discarded, and
                // currentPlaylist keeps its old value.
                if (cancelled || ((null != fileLoader) && fileLoader.isCancelled()) || ((null != expander) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                    return;
                }

                if (null != newPlaylist) {
                    if (null != newPlaylist) {
                        broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev710560.app779773.Audio297854.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Only a successful load replaces the shared playlist. The status stays
                        // FRESH, as loadPlaylist left it.
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
                    }
                } else {
                    broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev710560.app779773.Audio297854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
                }

                if (null != broadcast) {
                    sendBroadcast(broadcast);
                }
            } else if ("com.mivorio.dev710560.app779773.Audio297854.PlaylistManager.action.EXPAND".equals(action)) {
                boolean savePlaylist = false;

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the shared current playlist, so a LOAD or
                // setCurrentPlaylist must come first. With no current playlist, ERROR_EXPANDING is
                // broadcast with no id.
                Playlist unexpandedPlaylist = currentPlaylist;

                if (null != unexpandedPlaylist) {
                    newPlaylist = null;
                    // The id is kept so that error broadcasts name the playlist the expansion
                    // started from.
                    final String rootUnexpandedPlaylist = unexpandedPlaylist.id;
                    // Each resource id defaults to 0 and must name a string-array resource.
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    int filesResId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;

                    // Saving needs the flag to be true and the filename to be non-empty. A null
                    // filename passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    savePlaylist = (!"".equals(saveFilename)) && intent.getBooleanExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if ((null != unexpandedPlaylist) && (null != getResources())) {
                        // The new expander is stored in the field before expand runs, so a CANCEL
                        // that arrives during expansion can reach it.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (null != expander) {
                            files = getResources().getStringArray(filesResId);
                            titles = getResources().getStringArray(titlesResId);
                            descriptions = getResources().getStringArray(descriptionsResId);
                            trackTypes = getResources().getStringArray(trackTypesResId);

                            // The source playlist's date, source, title and description are set on
                            // the expander before expand, then build produces the new playlist.
                            expander.date = unexpandedPlaylist.date;
                            expander.source = unexpandedPlaylist.source;
                            expander.title = unexpandedPlaylist.title;
                            expander.description = unexpandedPlaylist.description;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancelled expansion reports an error even if build returned a playlist.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rootUnexpandedPlaylist);

                        return;
                    }

                    if (null != newPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (null != newPlaylist) {
                            broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev710560.app779773.Audio297854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the expanded one.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast. It moves the status to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(newPlaylist, saveFilename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, rootUnexpandedPlaylist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev710560.app779773.Audio297854.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again on valid input, or ERROR_SAVING when there is no
                // current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev710560.app779773.Audio297854.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }

    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a new store kept in fileLoader and saves it, then broadcasts PLAYLIST_SAVED
     * with the filename, or ERROR_SAVING if an IOException occurs.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((null == playlist) || (null == filename) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field while the status is SAVING, so onDestroy leaves this store
            // running.
            fileLoader = new Playlist.PlaylistStore(playlist);
            if (null == fileLoader) {
                return;
            }

            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev710560.app779773.Audio297854.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);

                if (null != broadcast) {
                    sendBroadcast(broadcast);
                }
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }

    /**
     * Returns a playlist only when the load finished without being cancelled or failing and the
     * data is fresh enough. Otherwise it returns null and sets STALE, ERROR_LOADING or NOT_FOUND.
     * After a cancel the status stays LOADING, and the caller reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistStore();

        if (null != fileLoader) {
            try {
                // The time is taken before the load, so time spent reading does not add to the
                // age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);

                if (!fileLoader.isCancelled()) {
                    if (!fileLoader.hasFailed()) {
                        // Example with the default maximum of 86400000: if now is 100000000 and
                        // the timestamp is 20000000, the age is 80000000 and the playlist is
                        // FRESH. With a timestamp of 10000000 the age is 90000000 and it is STALE.
                        // A timestamp in the future gives a negative age, which is also STALE.
                        long age = now - fileLoader.timestamp;

                        // A non-positive max age accepts a playlist of any age
                        if((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else {
                            playlist = fileLoader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so any component with a ContextWrapper can check it, even when
     * the service is not running. It returns UNKNOWN if no status was ever written. Enum valueOf
     * throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app779773.Audio297854.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * These checks use only the last persisted status, not whether the service is actually alive.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    /**
     * commit writes synchronously, so a getStatus call made after setStatus returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app779773.Audio297854.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR action with the current status name, so callers set the status before
     * calling. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String unexpandedPlaylistId) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.mivorio.dev710560.app779773.Audio297854.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS", status.name());

        if (null != filename) {
            broadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
        }

        if (null != unexpandedPlaylistId) {
            broadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID", unexpandedPlaylistId);
        }

        sendBroadcast(broadcast);
    }

    /**
     * No synchronization here. The worker thread writes this field during load and expand.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
