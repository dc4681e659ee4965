/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a stored
 * playlist and checks its age, EXPAND builds a fuller playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records its
 * PlaylistStatus both in a volatile field and in shared preferences, so the static helpers can
 * report progress to other components. A loaded or expanded playlist becomes the static current
 * playlist that later EXPAND and SAVE intents read, and every outcome goes out as a broadcast with
 * the default category. A CANCEL intent takes effect in onStartCommand, outside the worker queue,
 * by flagging the active store and expander.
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

public class Audio297845_PlaylistManager extends IntentService {
	
	/**
	 * Shared across the process through the static accessors. LOAD and EXPAND replace it only on
	 * success, and EXPAND and SAVE read it, so a SAVE handled before any playlist was set finds it
	 * null and ends in ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistStore loader;
	/**
	 * Set by a CANCEL intent and never reset in this class, so every later LOAD or EXPAND handled
	 * by this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	
	public Audio297845_PlaylistManager() {
		super("Audio297845_PlaylistManager");
	}
	
	/**
	 * Reads the status last written by setStatus from the same preferences file, so it works
	 * without the service running; with no stored value it answers UNKNOWN. valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev710560.app779773.Audio297845.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.mivorio.dev710560.app779773.Audio297845.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				// Sets the store's state field directly; the load path then checks isCancelled()
				// on this same store.
				loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// stop the store unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		// The expander is cancelled only while pending or running, whatever the current status is.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app779773.Audio297845.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms (24 hours) when the extra is absent; loadPlaylist treats
				// zero or a negative value as no age limit.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty file name fails at once; the error broadcast then carries no
				// file name for null and an empty one for "".
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel flags overrides whatever status loadPlaylist set,
					// even FRESH, and no playlist is published.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The broadcast carries the status (STALE, NOT_FOUND or ERROR_LOADING) so
						// receivers can tell why nothing loaded.
						if (playlist == null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev710560.app779773.Audio297845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						} else {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev710560.app779773.Audio297845.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Only a successful, uncancelled load replaces the shared
								// playlist; the broadcast carries just the file name, so receivers
								// fetch the playlist through getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						}
					}
				}
			} else if ("com.mivorio.dev710560.app779773.Audio297845.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands a snapshot of the shared playlist, so a concurrent setCurrentPlaylist
				// does not change what is expanded.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing, so the caller has
					// to supply all four.
					final int filesResId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");
					// A save follows only when the flag is set and the name is not empty; a null
					// name still passes here, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			    	Playlist expandedPlaylist = null;
			    	// A cancel that arrived before this point skips the expansion and leaves the
			    	// current playlist untouched.
			    	if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlist.id);
			    		return;
			    	} else if (playlist != null) {
		    			Resources resources = getResources();
		    			if (resources != null) {
		    				// The expander is kept in the field before it runs, so onStartCommand
		    				// and onDestroy can cancel it mid-run from the main thread.
		    				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		    				if (expander != null) {
		    					final String[] files = resources.getStringArray(filesResId);
		    					final String[] titles = resources.getStringArray(titlesResId);
		    					final String[] descriptions = resources.getStringArray(descriptionsResId);
		    					final String[] trackTypes = resources.getStringArray(trackTypesResId);
		    					expander.description = playlist.description;
		    					expander.imageUrl = playlist.imageUrl;
		    					expander.author = playlist.author;
		    					expander.link = playlist.link;
		    					// The built playlist carries over the description, image URL,
		    					// author and link copied from the source just above.
		    					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		    				}
		    			}
			    	}
					// The expander's cancel flag wins over a built result, so a playlist finished
					// as a cancel arrived is discarded and the current playlist stays unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev710560.app779773.Audio297845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast is sent, so
							// receivers calling getCurrentPlaylist see the expanded one; the
							// broadcast carries only its id.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpand) {
							// Runs in the same worker call, so the status moves from EXPANDED
							// through SAVING to SAVED or ERROR_SAVING, and a save or error
							// broadcast follows PLAYLIST_EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev710560.app779773.Audio297845.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is handled, not when it was
				// sent.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev710560.app779773.Audio297845.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Puts a new store in the shared field so a cancel can reach it, loads the file, then judges
	 * freshness by comparing the store's timestamp with the time taken before the read. Example:
	 * with maxAge 86400000, a timestamp 90000000 ms old gives STALE and null, while one 3600000 ms
	 * old gives FRESH and the playlist. A timestamp in the future gives a negative age, which also
	 * counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
		    	// A cancelled read returns null and leaves the status at LOADING; a failed one gives
		    	// ERROR_LOADING.
		    	if (!(loader.isCancelled() || loader.hasFailed())) {
		    		long age = now - loader.timestamp;
		    		if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
		    			setStatus(PlaylistStatus.STALE);
		    		} else {
		    			playlist = loader.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    		}
		    	} else if (loader.hasFailed()) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
			} catch (FileNotFoundException e) {
				// This catch has to stay ahead of the IOException one, since FileNotFoundException
				// is its subclass and Java rejects an unreachable catch.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }
	
	

	/**
	 * Checks the input, then writes through a new store kept in the shared field, so onDestroy
	 * sees the write in progress. The status is SAVING while writing and SAVED or ERROR_SAVING
	 * afterwards, and each outcome ends in a broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev710560.app779773.Audio297845.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates both the in-memory field and the preferences read by getStoredStatus. commit()
	 * writes synchronously, so a status read right after this call already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app779773.Audio297845.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name so receivers can tell which kind of failure occurred; the file
	 * name and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev710560.app779773.Audio297845.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
}
