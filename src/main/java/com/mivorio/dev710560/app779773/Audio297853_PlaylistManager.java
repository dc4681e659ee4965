/*
 * Runs playlist jobs one at a time on a worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist from four resource string arrays and can save it
 * afterwards, and SAVE writes the current playlist to a file. Results are shared through the
 * static current playlist, a status name kept in private SharedPreferences that the static readers
 * query, and broadcasts with the filename or playlist id. CANCEL is caught in onStartCommand on
 * the main thread, which sets volatile flags and cancels the active loader or expander while a job
 * may still be running.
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

/**
 * A {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio297853_PlaylistManager extends IntentService {

	/**
	 * Last status passed to setStatus, read by broadcastError and onDestroy; volatile because the
	 * worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never reset here, so once set it affects every later LOAD
	 * and EXPAND this instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save; onStartCommand and onDestroy cancel it by writing its state
	 * field.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static, so a playlist loaded or expanded here stays available to callers of
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    public Audio297853_PlaylistManager() {
        super("Audio297853_PlaylistManager");
    }
    
    /**
     * Returns null when the load is cancelled, fails, is stale or is missing, or on an I/O error.
     * Each case except cancel sets its own status; a failure gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, final long maxOffsetMillis) {
		// Worked example: now 1000, timestamp 400 gives cacheAge 600; with maxOffsetMillis 500
		// that is STALE and null is returned. A timestamp after now also counts as stale. A
		// maxOffsetMillis of zero or less skips the age check. The time is taken before load, so
		// reading time does not add to the age.
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistStore();
		try {
			if (playlistLoader != null) {
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancel leaves LOADING for the caller to turn into CANCELLED_LOADING; a
				// failed read gives ERROR_LOADING.
				if (playlistLoader.isCancelled()) {
					// cancelled - nothing to read
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long cacheAge = now - playlistLoader.timestamp;
					if (maxOffsetMillis > 0L &&
							(cacheAge < 0L || cacheAge > maxOffsetMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
    }
    
    /**
     * Status is stored by enum name; a stored string that names no PlaylistStatus makes valueOf
     * throw IllegalArgumentException. A missing key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
		final String STATUS_KEY = "STATUS";
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences savedStatus = ctx.getSharedPreferences("com.mivorio.dev710560.app779773.Audio297853.PlaylistManager", Context.MODE_PRIVATE);
		if (savedStatus != null && savedStatus.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(savedStatus.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
    
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus persistedStatus = readStatus(ctx);
		return persistedStatus == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * The three helpers read the persisted value rather than an instance field, so other
	 * components can call them without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus persistedStatus = readStatus(ctx);
		return persistedStatus == PlaylistStatus.LOADING || persistedStatus == PlaylistStatus.EXPANDING;
    }
    
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus persistedStatus = readStatus(ctx);
		return persistedStatus == PlaylistStatus.SAVING || persistedStatus == PlaylistStatus.EXPANDING;
    }
	
	static void setCurrentPlaylist(Playlist thePlaylist) {
		currentPlaylist = thePlaylist;
	}
	
	/**
	 * Null or empty input gives ERROR_SAVING plus an error broadcast whose filename extra is left
	 * out when filename is null. Success gives SAVED and a PLAYLIST_SAVED broadcast with the
	 * filename.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// While status is SAVING, onDestroy leaves this loader alone, so a save is not cancelled
		// by the service stopping.
		playlistLoader = new Playlist.PlaylistStore(p);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev710560.app779773.Audio297853.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
    
	/**
	 * Writes with commit, which is synchronous, so the stored value is on disk before the
	 * broadcast that usually follows, and a receiver calling readStatus sees the new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		final String STATUS_KEY = "STATUS";
		SharedPreferences savedStatus = getSharedPreferences("com.mivorio.dev710560.app779773.Audio297853.PlaylistManager", Context.MODE_PRIVATE);
		if (savedStatus != null) {
			SharedPreferences.Editor ed = savedStatus.edit();
			if (ed != null) {
				ed.putString(STATUS_KEY, newStatus.name());
				ed.commit();
			}
		}
	}
    
	/**
	 * Carries the current status name so receivers can tell why the job failed; filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app779773.Audio297853.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
		// Cancels a pending or running loader unless a save is in progress; the expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app779773.Audio297853.PlaylistManager.action.LOAD".equals(action)) {
        		// LOADING is persisted before the extras are checked, so isLoadingOrExpanding is
        		// true for the whole job.
        		setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");
        		final long maxOffset = intent.getLongExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS",
        				DEFAULT_MAX_OFFSET_MILLISECS);
        		if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		} else {
        			Playlist loadedPlaylist = loadPlaylist(filename, maxOffset);
        			// Checked after loading, so a cancel wins even if a playlist was read; the
        			// loaded result is then discarded and the current playlist stays unchanged.
        			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
        					(playlistExpander != null && playlistExpander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        			} else if (loadedPlaylist != null) {
        				if (loadedPlaylist != null) {
        					Intent loadResultIntent = new Intent();
        					loadResultIntent.setAction("com.mivorio.dev710560.app779773.Audio297853.PlaylistManager.broadcast.PLAYLIST_LOADED");
        					loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					// The current playlist is replaced before the broadcast goes out, so a
        					// receiver reading getCurrentPlaylist gets the new one.
        					setCurrentPlaylist(loadedPlaylist);
        					loadResultIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
        					sendBroadcast(loadResultIntent);
        				}
        			} else {
    					Intent loadResultIntent = new Intent();
    					loadResultIntent.setAction("com.mivorio.dev710560.app779773.Audio297853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    					loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
    					// ERROR_LOADING.
    					loadResultIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS", status.name());
    					loadResultIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
    					sendBroadcast(loadResultIntent);
        			}
        		}
            } else if ("com.mivorio.dev710560.app779773.Audio297853.PlaylistManager.action.EXPAND".equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		// EXPAND works on whatever playlist the last LOAD or EXPAND left in the static
        		// field.
        		Playlist takenPlaylist = getCurrentPlaylist(), expandedPlaylist = null;
        		String playlistId = null;
        		if (takenPlaylist != null) {
        			playlistId = takenPlaylist.id;
        			Playlist loadedPlaylist = null;
        			// Each resource id defaults to 0 when the extra is absent.
        			final int fileListResID = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID", 0);
        			final int nameListResID = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID", 0);
        			final int descListResID = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        			final int typeListResID = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        			final String saveFilename = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");
        			// An empty filename turns saving off. A null filename is not equal to "", so
        			// the boolean extra alone decides, and savePlaylist then reports ERROR_SAVING.
        			final boolean saveAfter = !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        			// A cancel that came before expansion started ends the job here with an error
        			// broadcast carrying the playlist id.
        			if (cancelled) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, takenPlaylist.id);
        				return;
        			} else if (takenPlaylist != null) {
        	    		Resources res = getResources();
        	    		if (res != null) {
        	        			playlistExpander = new Playlist.PlaylistExpander(takenPlaylist.id, takenPlaylist.title);
        	        			if (playlistExpander != null) {
        	        				final String[] filenames = res.getStringArray(fileListResID);
        	        				final String[] titles = res.getStringArray(nameListResID);
        	        				final String[] descriptions = res.getStringArray(descListResID);
        	        				final String[] fileTypes = res.getStringArray(typeListResID);
        	        				// Metadata is copied from the source playlist so the built
        	        				// result keeps its lastModified, source, description and
        	        				// flags; id and title go through the constructor.
        	        				playlistExpander.lastModified = takenPlaylist.lastModified;
        	        				playlistExpander.source = takenPlaylist.source;
        	        				playlistExpander.description = takenPlaylist.description;
        	        				playlistExpander.flags = takenPlaylist.flags;
        	        				loadedPlaylist = playlistExpander.expand(filenames, titles, descriptions, fileTypes).build();
        	        			}
        	        		}
        			}
        			// A cancel during expand wins over any built result, and the current playlist
        			// stays unchanged.
        			if (playlistExpander != null && playlistExpander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            		} else if (loadedPlaylist != null) {
            			setStatus(PlaylistStatus.EXPANDED);
            			if (loadedPlaylist != null) {
        					Intent loadResultIntent = new Intent();
        					loadResultIntent.setAction("com.mivorio.dev710560.app779773.Audio297853.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        					loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					setCurrentPlaylist(loadedPlaylist);
        					loadResultIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
        					sendBroadcast(loadResultIntent);
            			}
            			expandedPlaylist = loadedPlaylist;
            			// Saving comes after the EXPANDED broadcast, so status then moves on
            			// through SAVING to SAVED or ERROR_SAVING.
            			if (expandedPlaylist != null && saveAfter) {
            				savePlaylist(expandedPlaylist, saveFilename);
            			}
            		} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistId);
            		}
        		} else {
        			// With no current playlist the error broadcast has no playlist id, since
        			// playlistId is still null.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
        		}
            } else if ("com.mivorio.dev710560.app779773.Audio297853.PlaylistManager.action.SAVE".equals(action)) {
        		// Saves whatever getCurrentPlaylist returns; a null playlist is reported by
        		// savePlaylist as ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
    			final String filename = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");
        		savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.mivorio.dev710560.app779773.Audio297853.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread when the intent arrives, before it is queued, so CANCEL can
		// reach a job that onHandleIntent is still running.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app779773.Audio297853.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancellation of any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		
		// The superclass queues every intent, CANCEL included; onHandleIntent does nothing with
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Default maximum playlist age for LOAD: 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one
	 * day.
	 */
	static final long DEFAULT_MAX_OFFSET_MILLISECS = 86400000L;
}
