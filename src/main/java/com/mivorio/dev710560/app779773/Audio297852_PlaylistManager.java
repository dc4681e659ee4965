/*
 * Loads, expands and saves a Playlist in the background as an IntentService, handling one queued
 * intent at a time and reporting each outcome by broadcast. onHandleIntent dispatches on the
 * action: LOAD reads a file through a PlaylistStore, EXPAND builds a new playlist from the current
 * one plus string-array resources, and SAVE writes the current playlist through a PlaylistStore.
 * The static currentPlaylist carries a playlist between these requests and out to other
 * components. Every state change goes through setStatus, which also stores it in SharedPreferences
 * so that getStatus and the static is... queries can read it from any ContextWrapper. CANCEL is
 * caught in onStartCommand, which flags the running store or expander.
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

public class Audio297852_PlaylistManager extends IntentService {

	/**
	 * store and expander are written on the worker thread and read from the main thread in
	 * onStartCommand and onDestroy, so they are volatile.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so later LOAD and EXPAND
	 * requests on the same instance also see it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance and lets EXPAND and SAVE act on what an
	 * earlier LOAD or EXPAND produced.
	 */
	private static Playlist currentPlaylist;

    public Audio297852_PlaylistManager() {
        super("Audio297852_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled. The reason is
     * recorded in status, except after a cancel, where status is left as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// Check if file is stale.
				long now = System.currentTimeMillis();
				// now is read before the load, so time spent reading the file does not count
				// toward the playlist's age.
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					// Check if playlist is too old
					long age = now - store.timestamp;
					// maxAgeMillis of 0 or less turns off the age check. A negative age means
					// timestamp lies after now, and that is also treated as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// With the default one-day limit of 86,400,000 ms, a file stamped
						// 90,000,000 ms before now gives an age above the limit and ends here.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.hasFailed()) {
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
	 * Reads the persisted status, so it works from any component without a service instance. With
	 * no saved value it returns UNKNOWN, and a stored name that is not a PlaylistStatus constant
	 * makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences(
				"com.mivorio.dev710560.app779773.Audio297852.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
		
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success it ends with SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
	    	store = new Playlist.PlaylistStore(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent newIntent = new Intent();
					newIntent.setAction("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager.broadcast.PLAYLIST_SAVED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(newIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException. The status is
		// set first because broadcastError copies the current status into its intent.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field and commits synchronously to SharedPreferences, so a getStatus call made
	 * right after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers get the status plus whichever of filename and playlist id is non-null. Callers
	 * must set the failing status before calling.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager.broadcast.ERROR");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			newIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			newIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(newIntent);
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted, so a partly written file is not left behind by
		// teardown. Only a load or save that is still reading or writing gets cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isReading() || store.isWriting()) {
					// Cancel load/save
					store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Intent newIntent;
			final String action = intent.getAction();
			Playlist playlist;
			// LOADING is stored first so that isLoadingOrExpanding reports true for the whole
			// read.
			if ("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");
				// The default of 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. Passing 0 or less
				// turns the age check off.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes precedence over any result, so a playlist read before the
					// cancel is discarded and not published.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							newIntent = new Intent();
							newIntent.setAction("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager.broadcast.PLAYLIST_LOADED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is made current before the broadcast, so a receiver
							// that calls getCurrentPlaylist already gets the new one.
							setCurrentPlaylist(playlist);
							newIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(newIntent);
						}
					} else {
						newIntent = new Intent();
						newIntent.setAction("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the reason loadPlaylist recorded, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						newIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS", status.name());
						newIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(newIntent);
					}
				}
			} else if ("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager.action.EXPAND".equals(action)) {
				// Expansion reads the current playlist, so a LOAD or an earlier EXPAND must have
				// set it first.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist inputPlaylist = getCurrentPlaylist();
				if (inputPlaylist != null) {
					String playlistId = inputPlaylist.id;
					
					// Resource ids of the string arrays describing the tracks.
					int filesResId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	
					// Save the expanded playlist
					final String filename = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, and savePlaylist then rejects
					// it and reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						playlist = null;
						return;
					} else {
						playlist = null;
						if (inputPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
			
								if (expander != null) {
									// A resource id left at its default of 0 is not a valid
									// resource, so getStringArray throws
									// Resources.NotFoundException.
									String[] oldFiles = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.artist = inputPlaylist.artist;
									expander.genre = inputPlaylist.genre;
									expander.album = inputPlaylist.album;
									expander.imageUrl = inputPlaylist.imageUrl;
									playlist = expander.expand(oldFiles, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// The expander's own cancel flag is checked after expand returns, so a cancel
					// during expansion wins over any playlist it built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {						
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							newIntent = new Intent();
							newIntent.setAction("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							newIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(newIntent);
						}
						if (save) {
							// Saving runs after EXPANDED has been broadcast, so the final stored
							// status is SAVED or ERROR_SAVING, not EXPANDED.
							savePlaylist(playlist, filename); 
						}
					} else {
						// Error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand.
				
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread as soon as the intent arrives, while
			// onHandleIntent would only reach CANCEL after the running work finished, so
			// cancelling must happen here.
			if ("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				
				if (this.store != null) {
					this.store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}
					
				stopSelf();
			}
		}
		// The CANCEL intent is still queued through super and later reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}	
}
