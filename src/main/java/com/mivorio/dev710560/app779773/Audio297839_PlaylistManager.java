package com.mivorio.dev710560.app779773;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is handled
 * in onStartCommand on the main thread so it can reach work that is already running. Every status
 * change is also written to shared preferences, so other components can read it with
 * getStoredStatus().
 */
public class Audio297839_PlaylistManager extends IntentService {
	
	/**
	 * Shared across the app. Only a successful load or expand replaces it, and SAVE always writes
	 * this playlist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread and read on the worker thread, hence volatile. Nothing resets it, so
	 * every later command handled by this service instance sees the cancel.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}
	
	/**
	 * These helpers read the persisted status, not the in-memory field, so they work without a
	 * running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = getStoredStatus(context);
	    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
	    return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = getStoredStatus(context);
	    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException
	 * for any string that is not a PlaylistStatus name, so only setStatus() should write this key.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev710560.app779773.Audio297839.PlaylistManager", ContextWrapper.MODE_PRIVATE);
	    if (pref != null && pref.contains("STATUS")) {
	        status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    return status;
	}
	
	// ----------------------------------------------------
	// onCreate(), onDestroy(), onStartCommand(), onHandleIntent()
	// ----------------------------------------------------
	
	public Audio297839_PlaylistManager() {
		super("Audio297839_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
	    // A running save is not marked cancelled, so it is allowed to finish writing.
	    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
	    }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// handle cancel command by simply "starting" the IntentService with it (might be cancelling something actually running)
			if (Audio297839_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
				    loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (expander != null) {
				    expander.cancel();
				}
				stopSelf();
			}
		}
	    // The CANCEL intent is still queued here, but onHandleIntent has no branch for it, so it
	    // does nothing there.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// handle load command
			if (Audio297839_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Set before the filename check, so an empty filename moves from LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				// grab the mandatory filename extra and optional max age extra (defaults to 24 hours)
				String filename = intent.getStringExtra(Audio297839_PlaylistManager.EXTRA_FILENAME);
	            long maxAge = intent.getLongExtra(Audio297839_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio297839_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				// if we got the filename and didn't cancel, try to load the playlist and send an appropriate result.
				if (filename != null && !"".equals(filename)) {
				    Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins even if a playlist was loaded. The expander may be left
					// over from an earlier EXPAND.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					    setStatus(PlaylistStatus.CANCELLED_LOADING);
					    broadcastError(filename, null);
					} else if (playlist != null) {
		                if (playlist != null) {
		                    // we've got the playlist loaded.
		                    Intent loadedIntent = new Intent();
		                    loadedIntent.setAction(Audio297839_PlaylistManager.BROADCAST_LOADED);
		                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // set the application scope current playlist reference
		                    Audio297839_PlaylistManager.setCurrentPlaylist(playlist);
		                    // extra containing the filename we were asked to load (even if just to let activity know was last requested)
		                    loadedIntent.putExtra(Audio297839_PlaylistManager.EXTRA_FILENAME, filename);
		                    sendBroadcast(loadedIntent);
		                }
					} else {
		                // send playlist not loaded result
		                Intent notLoadedIntent = new Intent();
		                // EXTRA_STATUS carries what loadPlaylist left: STALE, NOT_FOUND or
		                // ERROR_LOADING.
		                notLoadedIntent.setAction(Audio297839_PlaylistManager.BROADCAST_NOT_LOADED);
		                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // this is sent out when not loaded for whatever reason (e.g. not found, stale)
		                notLoadedIntent.putExtra(Audio297839_PlaylistManager.EXTRA_STATUS, this.status.name());
		                // extra containing the filename we were asked to load (even if just to let activity know was last requested)
		                notLoadedIntent.putExtra(Audio297839_PlaylistManager.EXTRA_FILENAME, filename);
		                sendBroadcast(notLoadedIntent);
					}
				} else {
				    // Reached for a null or empty filename.
				    setStatus(PlaylistStatus.ERROR_LOADING);
				    broadcastError(filename, null);
				}
			// handle expand command
			} else if (Audio297839_PlaylistManager.ACTION_EXPAND.equals(action)) {
			    setStatus(PlaylistStatus.EXPANDING);
			    // we are only capable of expanding the current playlist, so get the current playlist (if non null).
			    Playlist currentPlaylist = Audio297839_PlaylistManager.getCurrentPlaylist();
			    Playlist expandedPlaylist = null;
			    String expandedId = null;
			    if (currentPlaylist != null) {
    			    // The id is kept here so the cancel and error broadcasts below can name the
    			    // playlist.
    			    expandedId = currentPlaylist.id;
	                // get optional EXTRA_FILES_RES_ID
	                int filesResId = intent.getIntExtra(Audio297839_PlaylistManager.EXTRA_FILES_RES_ID, 0);
	                // get optional EXTRA_TITLES_RES_ID
	                int titlesResId = intent.getIntExtra(Audio297839_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
	                // get optional EXTRA_DESCRIPTIONS_RES_ID
	                int descriptionsResId = intent.getIntExtra(Audio297839_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
	                // get optional EXTRA_TRACK_TYPES_RES_ID
	                int trackTypesResId = intent.getIntExtra(Audio297839_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
	                // get optional EXTRA_FILENAME
	                String filename = intent.getStringExtra(Audio297839_PlaylistManager.EXTRA_FILENAME);
	                // get optional EXTRA_SAVE_AFTER_EXPANDING
	                boolean saveAfterExpand = (!("".equals(filename)) && intent.getBooleanExtra(Audio297839_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
	                // Checked before the expander is created, so a cancel received earlier skips
	                // the expansion.
	                if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
	                } else if (currentPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // we've got the resources for the expansion.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                // do the expansion.
                                String[] files = (res.getStringArray(filesResId));
                                String[] titles = (res.getStringArray(titlesResId));
                                String[] descriptions = (res.getStringArray(descriptionsResId));
                                String[] trackTypes = (res.getStringArray(trackTypesResId));
                                // copy the playlist's properties to the expander
                                expander.description = currentPlaylist.description;
                                expander.album = currentPlaylist.album;
                                expander.artist = currentPlaylist.artist;
                                expander.artworkUrl = currentPlaylist.artworkUrl;
                                // build the playlist out of the expanded tracks
                                expandedPlaylist = (expander.expand(files, titles, descriptions, trackTypes).build());
                            }
                        }
	                }
	                // Checked before the result, so a cancel during expand() reports
	                // CANCELLED_EXPANDING even when a playlist was built.
	                if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, expandedId);
	                } else if (expandedPlaylist != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // we've got the playlist expanded into tracks.
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(Audio297839_PlaylistManager.BROADCAST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // set the application scope current playlist reference
                            Audio297839_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            // extra containing the id of the playlist we expanded
                            expandedIntent.putExtra(Audio297839_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR. A null filename passes
                        // the earlier test and then ends in ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
	                } else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, expandedId);
	                }
			    } else {
			    // current playlist is null
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedId);
			    }
			// handle save command
			} else if (Audio297839_PlaylistManager.ACTION_SAVE.equals(action)) {
			    setStatus(PlaylistStatus.SAVING);
	            // we are only capable of saving the current playlist
	            // get EXTRA_FILENAME
	            String filename = intent.getStringExtra(Audio297839_PlaylistManager.EXTRA_FILENAME);
	            // Saves whatever playlist is current, with no id check. A null current playlist
	            // ends in ERROR_SAVING.
	            savePlaylist(Audio297839_PlaylistManager.getCurrentPlaylist(), filename);
			}
		}
	}

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is
     * fresh. Otherwise it returns null, with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader  != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                long nowTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                // check the age of the loaded file
                long age = (nowTime - loader.timestamp);
    			// maxAge <= 0 turns off the age check. A negative age (timestamp after now) counts
    			// as stale. Example: with the default 86,400,000 ms, a file written 25 hours ago
    			// has age 90,000,000 and is STALE.
    			if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
    				// load the tracks from the loaded file
                    playlist = loader.getPlaylist(this);
                    // set the scope status to fresh
                    setStatus(PlaylistStatus.FRESH);
    			} else {
                // set the scope status to stale
                setStatus(PlaylistStatus.STALE);
                }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // set the scope status to not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // set the scope status to error loading
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On a null playlist, a null or empty filename, or an IOException, this sets ERROR_SAVING and
     * broadcasts ERROR with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // only save the playlist if not null with a non-blank filename
        if (playlist != null && filename != null && !("".equals(filename))) {
            // show that we are saving a playlist
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader so CANCEL can reach this store. onDestroy skips it while status
            // is SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // show that the playlist was saved
                    setStatus(PlaylistStatus.SAVED);
                    // if we get here then no exceptions thrown on writing playlist so...
                    // send playlist saved result
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(Audio297839_PlaylistManager.BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // extra containing the filename the playlist was saved to
                    savedIntent.putExtra(Audio297839_PlaylistManager.EXTRA_FILENAME, filename);
                    sendBroadcast(savedIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
        
    /**
     * commit() writes synchronously, so getStoredStatus() sees the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        // set the in memory scope status
        this.status = status;
        // store the status so it can be read back with getStoredStatus()
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev710560.app779773.Audio297839.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor e = pref.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }
    
    /**
     * The filename and playlist id extras are added only when non-null. Load and save errors pass
     * the filename, and expand errors pass the id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(Audio297839_PlaylistManager.BROADCAST_ERROR);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // set scope status for use by activities only interested in scope status (even on first attempt)
        notLoadedIntent.putExtra(Audio297839_PlaylistManager.EXTRA_STATUS, this.status.name());
        // extra containing the filename we were asked to load (even if just to let activity know was last requested)
        if (filename != null) {
            notLoadedIntent.putExtra(Audio297839_PlaylistManager.EXTRA_FILENAME, filename);
        }
        // extra containing the id of the playlist we were asked to expand
        if (playlistId != null) {
            notLoadedIntent.putExtra(Audio297839_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(notLoadedIntent);
    }
	
	// actions, broadcasts and intent extras used by Audio297839_PlaylistManager
	public static final String ACTION_LOAD = "com.mivorio.dev710560.app779773.Audio297839.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev710560.app779773.Audio297839.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev710560.app779773.Audio297839.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app779773.Audio297839.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_LOADED = "com.mivorio.dev710560.app779773.Audio297839.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev710560.app779773.Audio297839.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_EXPANDED = "com.mivorio.dev710560.app779773.Audio297839.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_NOT_LOADED = "com.mivorio.dev710560.app779773.Audio297839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";    
    public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app779773.Audio297839.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS";
	
	// default maximum age in milliseconds of a loaded playlist - 24 hours
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
	
}
