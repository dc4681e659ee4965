/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast. onHandleIntent dispatches on the intent action.
 * Cancel intents are acted on in onStartCommand on the main thread so that they can reach work
 * already running. The static currentPlaylist is shared state: expand and save read it, and a
 * successful load or expand replaces it. Every step records a PlaylistStatus in SharedPreferences,
 * so other components can poll progress through the static query helpers, and an expand can chain
 * straight into a save.
 */
package com.mivorio.dev710560.app779773;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio297846_PlaylistManager extends IntentService {
	/**
	 * Name of the SharedPreferences file that holds only the persisted status, under KEY_STATUS.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev710560.app779773.Audio297846.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_EXPAND = "com.mivorio.dev710560.app779773.Audio297846.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev710560.app779773.Audio297846.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app779773.Audio297846.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app779773.Audio297846.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app779773.Audio297846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app779773.Audio297846.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app779773.Audio297846.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app779773.Audio297846.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCS_RES_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Default maximum age of a saved playlist: one day
	private static final long LOAD_PAYLOAD_MAX_AGE = 86400000L;

	// The playlist most recently loaded or expanded by this service.
	private static Playlist currentPlaylist;

	// Used for cancelling operations - i.e. loading or expanding a playlist.
	private volatile Playlist.PlaylistStore playlistLoader;
	/**
	 * Assigned on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// Cancellation flag
	private volatile boolean cancelled;
	
	// Status of the current operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio297846_PlaylistManager() {
		super("Audio297846_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works when no service
	 * instance exists. It returns UNKNOWN when the key is absent. Enum valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, 0);
		if (sp != null) {
			if (sp.contains(KEY_STATUS)) {
				retStatus = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return retStatus;
	}
	
	/**
	 * commit() writes synchronously, so a receiver of the broadcast that follows sees the new
	 * status through getStatus.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		
		// Persist the status too...
		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, 0);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(KEY_STATUS, s.name());
				e.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus s = getStatus(cw);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus s = getStatus(cw);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Runs on the main thread while onHandleIntent may be busy on the worker thread, which is how
	 * a cancel reaches a load or expand in progress. The cancel intent is still passed to super,
	 * so it is also queued and later ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (Audio297846_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The loader is not cancelled while status is SAVING, so only a load is aborted here. An
	 * expander that is running or pending is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Make sure any loading is completely aborted
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) { // If running or waiting
					playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) { // If running or waiting
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_EXPAND.equals(action)) {
				// Expanding a playlist. Will save if instructed to after successfully expanding.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistCopy = null;
				// Snapshot of the shared playlist, so a concurrent setCurrentPlaylist cannot
				// change the expansion target partway through.
				final Playlist expandeePlaylist = currentPlaylist;
				if (expandeePlaylist != null) {
					final String expandeeUUID = expandeePlaylist.id;
					// Obtain the IDs of the string array resources to expand from
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResID = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
					final int tracktypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Should we save?
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checks a cancel that arrived before expansion started, so no resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandeePlaylist.id);
						return;
					} else {
						if (expandeePlaylist != null) {
							final Resources r = getResources();
							if (r != null) {
								playlistExpander = new Playlist.PlaylistExpander(expandeePlaylist.id, expandeePlaylist.title);
								if (playlistExpander != null) {
									// Load the resource arrays
									final String[] files = r.getStringArray(filesResID);
									final String[] titles = r.getStringArray(titlesResID);
									final String[] descs = r.getStringArray(descsResID);
									final String[] tracktypes = r.getStringArray(tracktypesResID);

									// Carry the playlist's settings over and expand it
									final Playlist.PlaylistExpander expander = playlistExpander;
									expander.shuffleMode = expandeePlaylist.shuffleMode;
									expander.repeatMode = expandeePlaylist.repeatMode;
									expander.currentTrack = expandeePlaylist.currentTrack;
									expander.trackPosition = expandeePlaylist.trackPosition;
									// The expander copies the ID, title and playback settings,
									// adds tracks from the four parallel arrays, and builds a new
									// Playlist.
									playlistCopy = expander.expand(files, titles, descs, tracktypes).build();
								}
							}
						}
					}
						
					// Cancellation takes precedence over a built result, so a playlist completed
					// just as the cancel arrived is discarded.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) { // Expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandeeUUID);
					} else {
						if (playlistCopy != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Post EXPANDED broadcast
							if (playlistCopy != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist see the expanded version.
								currentPlaylist = playlistCopy;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistCopy.id);
			 					sendBroadcast(broadcastIntent);
							}

							// Save?
							if (save) {
								// Saving follows the EXPANDED broadcast, so listeners get EXPANDED
								// and then SAVED or ERROR with the same filename.
								savePlaylist(playlistCopy, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, expandeeUUID);
						}
					}
				} else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev710560.app779773.Audio297846.PlaylistManager.action.LOAD".equals(action)) {
				// Loading a playlist
				Playlist playlistCopy = null;
				setStatus(PlaylistStatus.LOADING);
				// This key string matches EXTRA_FILENAME.
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");
				// A value of 0 or below turns off the staleness check in loadPlaylist.
				final long maxAgeInMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LOAD_PAYLOAD_MAX_AGE);
				if ((filename == null) || "".equals(filename)) {
					// No playlist filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlistCopy = loadPlaylist(filename, maxAgeInMsecs);
					// Also checks the expander, so a cancel aimed at an earlier expand in this
					// instance also marks this load as cancelled.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) { // Load was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Post ERROR broadcast
						broadcastError(filename, null);
					} else {
						if (playlistCopy != null) {
							// Load succeeded, broadcast
							if (playlistCopy != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlistCopy;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				 				sendBroadcast(broadcastIntent);
							}
						} else {
							// Broadcast not loaded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saving a playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. A null playlist or filename becomes
				// ERROR_SAVING inside savePlaylist.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Assigns the store to playlistLoader, so onDestroy sees it; because status is SAVING,
	 * onDestroy leaves the store alone and the write is not aborted.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if ((p == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Broadcast save fail
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistStore(p);
			if (playlistLoader == null) {
				return;
			}
			
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast SAVED
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				// Broadcast ERROR
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Callers set status first, because its name is sent as EXTRA_STATUS. The filename and
	 * playlist ID are added only when known, so receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String expandee) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (expandee != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandee);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the stored playlist only when it loaded without failure or cancellation and is
	 * fresh. Otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMSecs) {
		Playlist loadedPlaylist = null;

		playlistLoader = new Playlist.PlaylistStore();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so time spent reading the file does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// The playlist payload has loaded successfully and has not been cancelled
					final long age = now - playlistLoader.timestamp;
					// For example, with maxAge 86400000 and a timestamp 1000 ms before now, the
					// age is 1000 and the playlist is fresh. A timestamp in the future gives a
					// negative age and is stale. A maxAge of 0 skips the check.
					if ((maxAgeInMSecs > 0) && ((age < 0) || (age > maxAgeInMSecs))) { // Payload is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
}
