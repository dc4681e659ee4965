/*
 * Runs playlist work in a background IntentService: LOAD, EXPAND and SAVE intents are handled one
 * at a time on the worker thread, while CANCEL is caught earlier in onStartCommand so it can reach
 * work that is already running. LOAD reads a stored playlist through a PlaylistStore and checks
 * its age. EXPAND rebuilds the current playlist from four string-array resources with a
 * PlaylistExpander. SAVE writes the current playlist, and EXPAND can also save right after it
 * finishes. Results land in the static currentPlaylist, each outcome is announced by broadcast,
 * and every status change is also committed to private SharedPreferences so other components can
 * query it through readStatus.
 */
package com.mivorio.dev710560.app779773;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio297842_PlaylistManager extends IntentService {
	
    /**
     * Volatile because onHandleIntent creates and uses it on the worker thread, while
     * onStartCommand and onDestroy cancel it from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Replaced on every loadPlaylist and savePlaylist call, and marked CANCELLED from the main
     * thread by a CANCEL intent or by onDestroy.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * In-memory copy of the status that setStatus also persists; broadcasts report this value, not
     * the stored one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never reset here, so any later LOAD or EXPAND handled by the same
     * service instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Shared with callers through the static accessors; EXPAND and SAVE read it, and only a
     * successful LOAD or EXPAND, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Reads the persisted status, so callers need no reference to a running service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet. Otherwise it maps the stored name back
     * with valueOf, which throws IllegalArgumentException for a name that is not a PlaylistStatus
     * constant. The preferences name must match the one setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app779773" + "." + "Audio297842" + "." + "PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
			String name = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
    }
    
    public Audio297842_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio297842_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
       	// A save in progress is left to finish; only a pending or running load store is flagged
       	// CANCELLED.
       	if (status != PlaylistStatus.SAVING) {
       		if ((store != null) && ((store.isPending() || store.isRunning()))) {
       			// stop an unfinished load
           		store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
           	}
       	}
    	// A pending or running expansion is cancelled whatever the status.
    	if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Handled here on the main thread because onHandleIntent processes intents in order and
    	// would only see CANCEL after the current job ends. The flag and the two cancel calls let
    	// the running job notice. super.onStartCommand still queues the intent, and it later
    	// reaches the empty CANCEL branch.
    	if ((intent != null) && com.mivorio.dev710560.app779773.Audio297842_PlaylistManager.INTENT_ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (store != null) {
           		store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
           	}
    		if (expander != null) {
        		expander.cancel();
        	}
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    private void setStatus(PlaylistStatus status) {
    	// The field is set first so broadcasts built right afterwards carry the new status. commit
    	// then writes synchronously, so readStatus elsewhere sees the change before the next step
    	// runs.
    	this.status = status;
    	SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app779773" + "." + "Audio297842" + "." + "PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent or an unrecognised action does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {   
            	setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist;
                // The value is in milliseconds despite the variable name: 86400000 ms is 24 hours,
                // and loadPlaylist compares it with a millisecond age.
                long maxAgeSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); //DEFAULT is 24 HOURS
                // A null or empty filename is rejected before any store is created.
                if ((filename == null) || ("".equals(filename))) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeSecs);
                    // Any of the three cancel signals overrides the load result, even when a
                    // playlist was read, and the outcome becomes CANCELLED_LOADING.
                    if (((!cancelled) && ((store == null) || (!store.isCancelled())) && ((expander == null) || (!expander.isCancelled())) )) {
                        // Null here means loadPlaylist left the status at STALE, NOT_FOUND or
                        // ERROR_LOADING. That status is sent in the broadcast so receivers can
                        // tell these cases apart.
                        if (playlist == null) {
                        	Intent broadcastIntent = new Intent();
                	        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                	        sendBroadcast(broadcastIntent);
                        } else {
                        	if (playlist != null) {
    		                    Intent broadcastIntent = new Intent();
    		                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
    		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		                    // Assigned before the broadcast so receivers calling
    		                    // getCurrentPlaylist get the new playlist. The status stays FRESH
    		                    // from loadPlaylist.
    		                    currentPlaylist = playlist;
    		                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    		                    sendBroadcast(broadcastIntent);
    		                }
                        }
                    } else {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    }
                }
                
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                String playlistId = null;
                // Works on a snapshot, so a setCurrentPlaylist call during expansion does not
                // change which playlist is expanded.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                    Resources resources;
                    String[] files, titles, descriptions, trackTypes;
                    boolean saveAfterExpanding = false;
                    // Each resource id is 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename blocks the save flag. A null filename still reads it,
                    // and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                    	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	}
                  // A cancel that arrived before this point skips expansion entirely.
                  if (cancelled) {
                    	playlist = null;
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, originalPlaylist.id);
                    } else if ((originalPlaylist != null) && ((resources = getResources()) != null))  {           
                        // Built from the original id and title; the copied description, image URL,
                        // author and link carry the original metadata over.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = originalPlaylist.description;
                            expander.imageUrl = originalPlaylist.imageUrl;
                            expander.author = originalPlaylist.author;
                            expander.link = originalPlaylist.link;
                            // Runs on the worker thread. A cancel from onStartCommand is detected
                            // afterwards through expander.isCancelled().
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                           playlist = null;
                        }
                    } else {
                    	playlist = null;
                    } 
                    // The checks run in a fixed order: an early cancel that was already reported,
                    // then a cancel during expansion, then success, then failure. A cancelled
                    // expander is reported as cancelled even if build returned a playlist.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    	// cancellation was already reported above
                    } else if (((expander != null) && (expander.isCancelled()))) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                	} else if (playlist != null) {
                    	setStatus(PlaylistStatus.EXPANDED);
		                if (playlist != null) {
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Replaced before the broadcast so receivers see the expanded
		                    // playlist. The save comes afterwards, moving the status on from
		                    // EXPANDED to SAVED or ERROR_SAVING.
		                    currentPlaylist = playlist;
		                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    sendBroadcast(broadcastIntent);
		                }
		                if (saveAfterExpanding) {
		                	savePlaylist(playlist, filename);
		                }
		           } else {
		                	setStatus(PlaylistStatus.ERROR_EXPANDING);
		                	broadcastError(null, playlistId);
		        }
                } else {
                	// With no current playlist, the error carries neither a filename nor a
                	// playlist id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if (INTENT_ACTION_SAVE.equals(action)) {
    			// Set before savePlaylist runs its checks, so readStatus reports SAVING even if
    			// those checks then fail.
    			setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (com.mivorio.dev710560.app779773.Audio297842_PlaylistManager.INTENT_ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }
    
    
	/**
	 * Returns a playlist only when it loaded, was not cancelled or failed, and is young enough.
	 * Otherwise it returns null and leaves the status at STALE, NOT_FOUND or ERROR_LOADING, or
	 * still LOADING after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Each load gets a fresh store, and that instance is the one CANCEL and onDestroy mark as
        // cancelled.
        store = new Playlist.PlaylistStore();
        if (store != null) {
	        try {
	        	// The time is taken before the load, so load time is not counted in the age.
	        	long now = System.currentTimeMillis();
	            store.load(this, filename);
	            // A cancel without a failure leaves the status at LOADING; onHandleIntent then
	            // reports CANCELLED_LOADING.
	            if ((store.isCancelled()) || (store.hasFailed())) {
	            	if (store.hasFailed()) {
	            		setStatus(PlaylistStatus.ERROR_LOADING);
	            	}
	            } else {
	            	long age = (now - store.timestamp);
	            	// A limit of 0 or less disables the check, and a negative age (timestamp in
	            	// the future) counts as stale. Example: with the 24-hour default, a timestamp
	            	// 25 hours old gives an age of 90000000, which exceeds 86400000, so the result
	            	// is STALE and null.
	            	if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
	            		setStatus(PlaylistStatus.STALE);
	            	} else {
	            		playlist = store.getPlaylist(this);
	            		setStatus(PlaylistStatus.FRESH);
	            	}
	            }
	        } catch (FileNotFoundException fileEx) {
	            // FileNotFoundException is a subclass of IOException, so its catch must come first
	            // for a missing file to be reported as NOT_FOUND instead of ERROR_LOADING.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ioEx) {
	            ioEx.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once, without creating a store.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
	        // Replacing the field points CANCEL at this save store; onDestroy leaves it alone
	        // while the status is SAVING.
	        store = new Playlist.PlaylistStore(playlist);
	        if (store != null) {
	            try {
	                store.save(this, filename);
	                // SAVED is set before the broadcast, so receivers that check readStatus see
	                // the finished state.
	                setStatus(PlaylistStatus.SAVED);
	                Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                sendBroadcast(broadcastIntent);
	            } catch (IOException ioEx) {
	            	ioEx.printStackTrace();
	            	setStatus(PlaylistStatus.ERROR_SAVING);
	            	broadcastError(filename, null);
	            }
	        }
		}
	}
	
	/**
	 * Every error broadcast carries the current status name, which identifies the failure. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
	}
    
  
  /**
   * Actions this service accepts; CANCEL is also intercepted in onStartCommand before it is
   * queued.
   */
  public static final String INTENT_ACTION_SAVE = "com.mivorio.dev710560.app779773" + "." + "Audio297842" + "." + "PlaylistManager" + "." + "action" + "." + "SAVE";
  public static final String INTENT_ACTION_LOAD = "com.mivorio.dev710560.app779773" + "." + "Audio297842" + "." + "PlaylistManager" + "." + "action" + "." + "LOAD";
  public static final String INTENT_ACTION_EXPAND = "com.mivorio.dev710560.app779773" + "." + "Audio297842" + "." + "PlaylistManager" + "." + "action" + "." + "EXPAND";
  public static final String INTENT_ACTION_CANCEL = "com.mivorio.dev710560.app779773" + "." + "Audio297842" + "." + "PlaylistManager" + "." + "action" + "." + "CANCEL";
 
	  	/**
	  	 * Keys for request and broadcast extras. Unlike the action names, their prefix has no
	  	 * Audio297842 segment.
	  	 */
	  	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app779773" + "." + "PlaylistManager" + "." + "extra" + "." + "STATUS";
	  	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app779773" + "." + "PlaylistManager" + "." + "extra" + "." + "FILES_RES_ID";
	    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app779773" + "." + "PlaylistManager" + "." + "extra" + "." + "TITLES_RES_ID";
	    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app779773" + "." + "PlaylistManager" + "." + "extra" + "." + "DESCRIPTIONS_RES_ID";
	    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app779773" + "." + "PlaylistManager" + "." + "extra" + "." + "TRACK_TYPES_RES_ID";
	    public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app779773" + "." + "PlaylistManager" + "." + "extra" + "." + "FILENAME";
	    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app779773" + "." + "PlaylistManager" + "." + "extra" + "." + "MAX_AGE_MILLISECS";
	    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app779773" + "." + "PlaylistManager" + "." + "extra" + "." + "PLAYLIST_ID";
	    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app779773" + "." + "PlaylistManager" + "." + "extra" + "." + "SAVE_AFTER_EXPANDING";
	    /**
	     * Broadcast actions, each sent with CATEGORY_DEFAULT. ERROR and PLAYLIST_NOT_LOADED also
	     * carry EXTRA_STATUS.
	     */
	    public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev710560.app779773" + "." + "Audio297842" + "." + "PlaylistManager" + "." + "broadcast" + "." + "ERROR";
	    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app779773" + "." + "Audio297842" + "." + "PlaylistManager" + "." + "broadcast" + "." + "PLAYLIST_NOT_LOADED";
	    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev710560.app779773" + "." + "Audio297842" + "." + "PlaylistManager" + "." + "broadcast" + "." + "PLAYLIST_LOADED";
	    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app779773" + "." + "Audio297842" + "." + "PlaylistManager" + "." + "broadcast" + "." + "PLAYLIST_EXPANDED";
	    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev710560.app779773" + "." + "Audio297842" + "." + "PlaylistManager" + "." + "broadcast" + "." + "PLAYLIST_SAVED";
}
