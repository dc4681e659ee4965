/*
 * Loads, expands and saves a playlist on the IntentService worker thread, recording each step as a
 * PlaylistStatus kept in private SharedPreferences and reporting outcomes as broadcasts.
 * onHandleIntent dispatches the LOAD, EXPAND and SAVE actions, and LOAD and EXPAND publish their
 * result in the static currentPlaylist. EXPAND and SAVE read that playlist, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is handled in onStartCommand on the main thread, so
 * it can flag the running loader or expander while the worker is busy. Static helpers let other
 * components read the persisted status from any ContextWrapper.
 */
package com.mivorio.dev710560.app779773;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio297830_PlaylistManager extends IntentService {
    /**
     * Preferences file shared by setStatus and readStatus; both must name the same file for status
     * checks to see the writes.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app779773.Audio297830.PlaylistManager";

    private static final String STATUS = "STATUS";

    /**
     * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
     * main thread. UNKNOWN here is only in memory; the preferences keep whatever the last instance
     * wrote.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so the playlist outlives this service instance and is shared by every caller in the
     * process.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced for each load or save; the main thread reaches it from onStartCommand and onDestroy
     * to flag cancellation.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ever set to true, so once a CANCEL arrives, every later intent handled by this instance
     * sees it. A new service instance starts with false.
     */
    private volatile boolean cancelled;

    public Audio297830_PlaylistManager() {
        super("Audio297830_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // CANCEL is caught here rather than in onHandleIntent, because queued intents run one at a
        // time and a queued CANCEL would only be seen after the load or expansion it targets had
        // finished.
        if ( intent != null && "com.mivorio.dev710560.app779773.Audio297830.PlaylistManager.action.CANCEL".equals( intent.getAction()) ) {
            cancelled = true;
            if ( loader != null ) {
                loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
            if ( expander != null ) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued, but its branch in onHandleIntent does nothing.
        return super.onStartCommand( intent, flags, startId );
    }

    /**
     * Updates the in-memory status, then persists its name with commit, which writes
     * synchronously, so readStatus sees the new value once this returns.
     */
    private void	setStatus( PlaylistStatus status ) {
        this.status = status;

        // save in preferences
        SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( prefs != null ) {
            SharedPreferences.Editor e = prefs.edit();
            if ( e != null ) {
                e.putString( STATUS, status.name());
                e.commit();
            }
        }
    }

    /**
     * Sends the current status name with the error, so callers must set the failing status first,
     * as every caller here does.
     */
    private void broadcastError( String file, String id ) {
        Intent intent = new Intent();
        intent.setAction( "com.mivorio.dev710560.app779773.Audio297830.PlaylistManager.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS", status.name() );
        if ( file != null ) {
            intent.putExtra( "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", file );
        }
        if ( id != null ) {
            intent.putExtra( "com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID", id );
        }
        sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException
     * for a string that is not a constant name; setStatus only stores name() values.
     */
    static PlaylistStatus readStatus( ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( prefs != null && prefs.contains( STATUS )) {
            status = PlaylistStatus.valueOf( prefs.getString( STATUS, PlaylistStatus.UNKNOWN.name()) );
        }
        return status;
    }

    static boolean isExpanding( ContextWrapper context ) {
        return readStatus( context ) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, and isSaving below counts it as saving too.
     */
    static boolean isLoading( ContextWrapper context ) {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving( ContextWrapper context ) {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A save in progress is allowed to finish, while a pending or running load is cancelled. The
     * expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // If we're saving we don't cancel
        if ( status != PlaylistStatus.SAVING ) {
            if ( loader != null && ( loader.isPending() || loader.isRunning() )) {
                loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }
        if ( expander != null && ( expander.isPending() || expander.isRunning() )) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the stored playlist only when it is fresh enough, otherwise null with the reason
     * left in status. With the default maxAge of 86400000 ms, a timestamp 2 hours old gives age
     * 7200000 and FRESH, while one 25 hours old gives STALE and null.
     */
    private Playlist loadPlaylist( String file, long maxAge ) {
        Playlist p = null;
        loader = new Playlist.PlaylistStore();
        if ( loader != null ) {
            try {
                // Taken before the load, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.load( this, file );
                // A cancelled load leaves the status at LOADING and returns null; the caller
                // reports the cancellation.
                if ( loader.isCancelled() ) {
                    // nothing
                } else if ( loader.hasFailed() ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                } else {
                    long age = now - loader.timestamp;
                    // A maxAge of zero or less turns the age check off. A negative age, meaning a
                    // timestamp after now, counts as stale.
                    if ( maxAge <= 0L || ( age >= 0L && age <= maxAge )) {
                        p = loader.getPlaylist(this);
                        setStatus( PlaylistStatus.FRESH );
                    } else {
                        setStatus( PlaylistStatus.STALE );
                    }
                }
            } catch ( FileNotFoundException e ) {
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch (IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return p;
    }

    /**
     * A null playlist or a null or empty file name skips the write and ends in ERROR_SAVING.
     */
    private void savePlaylist( Playlist playlist, final String file ) {
        boolean success = false;
        if ( playlist != null && file != null && ! "".equals( file )) {
            setStatus( PlaylistStatus.SAVING );
            // Stored in loader so onStartCommand can reach it. onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistStore( playlist );
            if ( loader != null ) {
                try {
                    loader.save( this, file );
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if ( success ) {
            setStatus( PlaylistStatus.SAVED );

            Intent intent = new Intent();
            intent.setAction( "com.mivorio.dev710560.app779773.Audio297830.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            intent.putExtra( "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", file );
            sendBroadcast(intent);
        } else {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( file, null );
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app779773.Audio297830.PlaylistManager.action.LOAD".equals(action)) {
                Playlist p = null;
                setStatus( PlaylistStatus.LOADING );

                final String file = intent.getStringExtra( "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME" );
                // Defaults to one day in milliseconds.
                final long maxAge = intent.getLongExtra( "com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
                if ( file != null && ! "".equals( file) ) {
                    p = loadPlaylist( file, maxAge );

                    // All three cancel sources count. expander may be left over from an earlier
                    // EXPAND in this instance, so its flag also applies here.
                    if ( ! cancelled && ( loader == null || ! loader.isCancelled() ) && ( expander == null || ! expander.isCancelled() )) {
                        if ( p != null ) {
                            if ( p != null ) {
                                Intent i = new Intent();
                                i.setAction( "com.mivorio.dev710560.app779773.Audio297830.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                                i.addCategory( Intent.CATEGORY_DEFAULT );
                                // Published before the broadcast, so receivers can read it through
                                // getCurrentPlaylist.
                                currentPlaylist = p;
                                i.putExtra( "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", file );
                                sendBroadcast( i );
                            }
                        } else {
                            // A null result without cancellation means NOT_FOUND, STALE or
                            // ERROR_LOADING, which is sent as the status extra.
                            Intent i = new Intent();
                            i.setAction( "com.mivorio.dev710560.app779773.Audio297830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                            i.addCategory( Intent.CATEGORY_DEFAULT );
                            i.putExtra( "com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS", status.name() );
                            i.putExtra( "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", file );
                            sendBroadcast(i);
                        }
                    } else {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( file, null );
                    }
                } else {
                    // A missing or empty file name is treated as a load error.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( file, null );
                }
            } else if ("com.mivorio.dev710560.app779773.Audio297830.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist p = null;
                setStatus( PlaylistStatus.EXPANDING );

                // Taken as a local snapshot, so a concurrent setCurrentPlaylist does not change
                // the playlist being expanded.
                Playlist toExpand = currentPlaylist;
                if (toExpand != null) {
                    final String id = toExpand.id;
                    // Each id defaults to 0, which names no resource, so callers must supply all
                    // four arrays.
                    final int filesResId = intent.getIntExtra( "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID", 0 );
                    final int titlesResId = intent.getIntExtra( "com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    final int descriptionsResId = intent.getIntExtra( "com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    final int trackTypesResId = intent.getIntExtra( "com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                    final String file = intent.getStringExtra( "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME" );
                    // A null file passes the empty-string test, but savePlaylist then rejects it
                    // with ERROR_SAVING.
                    boolean save = ! "".equals( file ) && intent.getBooleanExtra( "com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

                    // Checked before any resources are read, so a CANCEL that arrived while this
                    // intent was queued aborts it straight away.
                    if ( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, toExpand.id );
                        return;
                    } else if (toExpand != null) {
                        Resources res = getResources();
                        if ( res != null) {
                            expander = new Playlist.PlaylistExpander( toExpand.id, toExpand.title );
                            if (expander != null) {
                                String[] files = res.getStringArray( filesResId );
                                String[] titles = res.getStringArray( titlesResId );
                                String[] descriptions = res.getStringArray( descriptionsResId );
                                String[] trackTypes = res.getStringArray( trackTypesResId );
                                // expand current
                                expander.mainUrl = toExpand.mainUrl;
                                expander.sectionItems = toExpand.sectionItems;
                                expander.sectionPath = toExpand.sectionPath;
                                expander.prefs = toExpand.prefs;
                                p = expander.expand( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }

                    // Was the expand cancelled?
                    if ( expander != null && expander.isCancelled()) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, id );
                    } else if (p != null) {
                        setStatus( PlaylistStatus.EXPANDED );
                        if ( p != null ) {
                            Intent i = new Intent();
                            i.setAction( "com.mivorio.dev710560.app779773.Audio297830.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                            i.addCategory( Intent.CATEGORY_DEFAULT );
                            // Replaces the shared playlist before the broadcast, so receivers see
                            // the expanded version.
                            currentPlaylist = p;
                            i.putExtra( "com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID", p.id );
                            sendBroadcast( i );
                        }
                        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, and sends a second broadcast.
                        if (save) {
                            savePlaylist( p, file );
                        }
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, id );
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            } else if ("com.mivorio.dev710560.app779773.Audio297830.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and reports
                // ERROR_SAVING if nothing has been loaded.
                setStatus( PlaylistStatus.SAVING );

                final String file = intent.getStringExtra( "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME" );
                savePlaylist(currentPlaylist, file);
            } else if ("com.mivorio.dev710560.app779773.Audio297830.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }

    }
}
