/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a broadcast. A load reads a file through a PlaylistStore and keeps
 * the result only if its timestamp is within a maximum age. An expand rebuilds the current
 * playlist from four string-array resources with a PlaylistExpander, and can then save it. A save
 * writes the current playlist to a file. Results go into a static current playlist, and every step
 * records its status both in a field and in a private preferences file. Cancel requests are acted
 * on in onStartCommand, on the main thread, where they flag the store or expander that is running.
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
 * Handles loading, expanding and saving of a playlist via intents.
 */
public class Audio297831_PlaylistManager extends IntentService
{
	// preferences file and keys
	static final String PREFS_FILE = "com.mivorio.dev710560.app779773.Audio297831.PlaylistManager";
	/**
	 * Holds the name of a PlaylistStatus constant, which readStatus parses back with valueOf.
	 */
	static final String STATUS_PREF = "STATUS";
	
	// action constants
	static final String ACTION_LOAD              = "com.mivorio.dev710560.app779773.Audio297831.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE              = "com.mivorio.dev710560.app779773.Audio297831.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND            = "com.mivorio.dev710560.app779773.Audio297831.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL            = "com.mivorio.dev710560.app779773.Audio297831.PlaylistManager.action.CANCEL";
	
	// other required constants
	static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev710560.app779773.Audio297831.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app779773.Audio297831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev710560.app779773.Audio297831.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev710560.app779773.Audio297831.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR               = "com.mivorio.dev710560.app779773.Audio297831.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME           = "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID       = "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID      = "com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID= "com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_STATUS             = "com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID        = "com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_MAX_AGE_MILLISECS  = "com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING="com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in int arithmetic before it is widened to long.
	 */
	static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000; // 24 hours in milliseconds
	
	/**
	 * Static, so it outlives each service instance. Expand and save read it; only a successful
	 * load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Volatile because onDestroy and broadcastError can read it on a different thread from the
	 * worker that writes it.
	 */
	private volatile
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Each operation replaces these, so onStartCommand and onDestroy can reach the store or
	 * expander of the latest operation.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing in this class sets this back to false, so once it is set, later load and expand
	 * intents handled by the same instance report cancellation.
	 */
	private volatile boolean cancelRequested;
	
	public Audio297831_PlaylistManager() {
		super("Audio297831_PlaylistManager");
	}
	
	/**
	 * Loads a playlist from a file if it is considered fresh
	 * 
	 * @return the playlist loaded from the file, if fresh; otherwise null
	 */
	private Playlist loadFromFile(String filename, long maxAge) {
		Playlist playlist = null;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The time is taken before loading, so the time spent reading the file is not
				// added to the age.
				long time = System.currentTimeMillis();
				store.load(this, filename);
				// If the store was cancelled without failing, no status is set here and the
				// caller's LOADING remains.
				if (!store.isCancelled() && !store.hasFailed()) {
					long age = time - store.timestamp;
					// A maxAge of zero or less turns the freshness check off. For example, a
					// timestamp 2 hours old with the default age is fresh; with maxAge 3,600,000
					// it is STALE and null is returned. A timestamp in the future gives a negative
					// age, which counts as stale.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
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
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			
		}
		
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				
				// The return keeps a successful save from falling through to the error path below.
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first, and commit writes synchronously, so the static readers see the new
	 * status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(STATUS_PREF, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Sends whatever status is current, so callers set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The store is not cancelled while SAVING, so a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && store != null && (store.isReading() || store.isWriting())) {
			// a store operation is running, cancel it
			store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// an expander operation is running, cancel it
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the
		// operation that is already running instead of waiting behind it.
		if (intent != null) { 
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stop the service since all operations have been cancelled
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day; a value of zero or less disables the age check in
				// loadFromFile.
				long maxAge = intent.getLongExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE);
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadFromFile(filename, maxAge);
					
					// Cancellation is checked before the result, so a playlist read despite a
					// cancel is dropped and does not replace the current one.
					if (cancelRequested || (store != null && store.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadFromFile recorded, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// A missing extra gives 0, which is not a valid resource ID and makes
					// getStringArray throw, so each of the four extras must name a string-array
					// resource.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename that is not empty.
					boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist newPlaylist = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts with the old id and title, and the four modes
							// are copied next so the expanded playlist keeps them.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title); 
							if (expander != null) {
								String[] 
								files = resources.getStringArray(filesResId), 
								titles = resources.getStringArray(titlesResId),
								descriptions = resources.getStringArray(descriptionsResId),
								trackTypes = resources.getStringArray(trackTypesResId);
								expander.sortOrder = playlist.sortOrder;
								expander.shuffleMode = playlist.shuffleMode;
								expander.groupMode = playlist.groupMode;
								expander.repeatMode = playlist.repeatMode;
								// The arrays are passed in this order: files, titles,
								// descriptions, track types.
								newPlaylist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					
					// Cancellation is checked before the result, so a cancelled expand never
					// replaces the current playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers that read it get the new one.
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (doSave) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else  if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; with no current playlist it ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel requests are handled in onStartCommand()
			}
		}
	}
}
