/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent's action. A loaded or expanded playlist is kept in a static field that
 * other code reads, and EXPAND and SAVE work on whatever that field holds. Each step writes a
 * status to SharedPreferences, so other components can poll it through the static helpers, and
 * each outcome is reported by broadcast. CANCEL is caught in onStartCommand on the main thread, so
 * it can mark the running loader or expander while the worker is still busy.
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

public class Audio297847_PlaylistManager extends IntentService {
	
	// Fields --------------------------------------------------------------
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	 * the worker thread replaces it.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast send its name, and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a CANCEL in onStartCommand and checked by LOAD and EXPAND on the worker thread.
	 */
	private volatile boolean cancelled;
	
	
	// Constructors ------------------------------------------------------
	
	public Audio297847_PlaylistManager() {
		super("Audio297847_PlaylistManager");
	}
	
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio297847_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * Gives UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences(
				"com.mivorio.dev710560.app779773.Audio297847.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			retVal = PlaylistStatus.valueOf(statusName);
		}
		
		return retVal;
	}
	
	/**
	 * commit writes the preference synchronously on the worker thread before the caller goes on to
	 * broadcast, so a receiver that calls getStatus sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev710560.app779773.Audio297847.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * True only while the stored status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		boolean retVal = false;
		
		PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING) {
			retVal = true;
		}
		
		return retVal;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		boolean retVal = false;
		
		PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING) {
			retVal = true;
		}
		
		return retVal;
	}
	
	/**
	 * Returns the playlist only when the store loaded without cancel or failure and is fresh
	 * enough. For example, with maxAgeMillis 86400000 and a stored timestamp 90000000 ms before
	 * now, age > maxAgeMillis, so the status becomes STALE and null is returned; a negative age
	 * (timestamp in the future) is also STALE, and maxAgeMillis <= 0 turns the age check off.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		Playlist retVal = null;
		
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// Taken before the load, so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// On cancel the status stays LOADING, on a store error it becomes ERROR_LOADING,
				// and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						
					} else {
						retVal = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return retVal;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the store and falls through to
	 * ERROR_SAVING with an error broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saveErrorOccurred = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader reference, so a later CANCEL marks this save store; onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(
							"com.mivorio.dev710560.app779773.Audio297847.PlaylistManager"
							+ ".broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
							"com.mivorio.dev710560.app779773.PlaylistManager"
							+ ".extra.FILENAME",
							filename);
					sendBroadcast(intent);
					
				} catch (IOException e) {
					e.printStackTrace();
					
					saveErrorOccurred = true;
				}
			}
		}
		
		if (saveErrorOccurred || playlist == null
				|| filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The STATUS extra is read from the status field, so callers call setStatus before this.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app779773.Audio297847"
				+ ".PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.mivorio.dev710560.app779773.PlaylistManager"
				+ ".extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra(
					"com.mivorio.dev710560.app779773.PlaylistManager"
					+ ".extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.mivorio.dev710560.app779773.PlaylistManager"
					+ ".extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(intent);
	}

	// Lifecycle Events --------------------------------------------------
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// On destroy, a pending or running loader is marked cancelled unless a save is in
		// progress, and a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * IntentService calls this on one worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (("com.mivorio.dev710560.app779773.Audio297847.PlaylistManager"
					+ ".action.LOAD").equals(action)) {				
				Playlist playlist = null;
				
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(
						"com.mivorio.dev710560.app779773.PlaylistManager"
						+ ".extra.FILENAME");
				// Defaults to 86400000 ms, that is 24 hours, when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(
						"com.mivorio.dev710560.app779773.PlaylistManager"
						+ ".extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
				
					// Cancellation counts when the CANCEL flag is set or the loader or expander
					// reports itself cancelled, which overrides any loaded result.
					if (cancelled
							|| ((loader != null && loader.isCancelled())
									|| (expander != null && expander.isCancelled()))) {
						// Cancelled by user
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else {				
						// A null result without cancel covers STALE, NOT_FOUND and ERROR_LOADING,
						// and also a cancel that left the status LOADING; the STATUS extra tells
						// receivers which one.
						if (playlist != null) {
							// Notify any listening activities that the load is
							// complete.
							Intent completeIntent = new Intent();
							completeIntent.setAction(
									"com.mivorio.dev710560.app779773.Audio297847.PlaylistManager"
									+ ".broadcast.PLAYLIST_LOADED");
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so receivers that call
							// getLoadedPlaylist see the new playlist.
							Audio297847_PlaylistManager.loadedPlaylist = playlist;
							completeIntent.putExtra(
									"com.mivorio.dev710560.app779773.PlaylistManager"
									+ ".extra.FILENAME",
			        			   	filename);
							sendBroadcast(completeIntent);
							
						} else {
							Intent completeIntent = new Intent();
							completeIntent.setAction(
									"com.mivorio.dev710560.app779773.Audio297847.PlaylistManager"
									+ ".broadcast.PLAYLIST_NOT_LOADED");
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							completeIntent.putExtra(
									"com.mivorio.dev710560.app779773.PlaylistManager"
									+ ".extra.STATUS",
				                    status.name());
							completeIntent.putExtra(
									"com.mivorio.dev710560.app779773.PlaylistManager"
									+ ".extra.FILENAME",
									filename);
							sendBroadcast(completeIntent);
						}
					}
				}
				
			} else if (("com.mivorio.dev710560.app779773.Audio297847.PlaylistManager"
					+ ".action.EXPAND").equals(action)) {				
				Resources resources;
				String[] audioFileUris;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist simplePlaylist = Audio297847_PlaylistManager
						.loadedPlaylist;
				String simplePlaylistId = null;
				Playlist expandedPlaylist = null;
				
				// EXPAND works only on a playlist left by an earlier LOAD or EXPAND; without one
				// it reports ERROR_EXPANDING with no playlist id.
				if (simplePlaylist != null) {
					simplePlaylistId = simplePlaylist.id;
					
					// Each id must name a string-array resource; a missing extra leaves 0, for
					// which getStringArray throws Resources.NotFoundException.
					int artResId = intent.getIntExtra(
							"com.mivorio.dev710560.app779773.PlaylistManager"
							+ ".extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.mivorio.dev710560.app779773.PlaylistManager"
							+ ".extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev710560.app779773.PlaylistManager"
							+ ".extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev710560.app779773.PlaylistManager"
							+ ".extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra(
							"com.mivorio.dev710560.app779773.PlaylistManager"
							+ ".extra.FILENAME");
					
					boolean save = false;
					// Only a non-empty filename enables saving; a null filename passes this check,
					// and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(
								"com.mivorio.dev710560.app779773.PlaylistManager"
								+ ".extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, simplePlaylist.id);
					} else {
						if (simplePlaylist != null) {
							resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(
										simplePlaylist.id, simplePlaylist.title);
								if (expander != null) {
									audioFileUris = resources.getStringArray(
											artResId);
									titles = resources.getStringArray(
											titlesResId);
									descriptions = resources.getStringArray(
											descriptionsResId);
									trackTypes = resources.getStringArray(
											trackTypesResId);
									
									// Copy from simplePlaylist to expander
									expander.description = simplePlaylist.description;
									expander.artwork = simplePlaylist.artwork;
									expander.author = simplePlaylist.author;
									expander.properties = simplePlaylist.properties;
									
									expandedPlaylist = expander.expand(
											audioFileUris, titles,
											descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					
					// The expander's own cancel flag, set by onStartCommand or onDestroy, wins
					// over a built result.
					if ((expander != null && expander.isCancelled())) {
						// Cancelled by user
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, simplePlaylistId);
						
					} else if (expandedPlaylist != null) {
						// Expanding completed successfully
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							// Notify any listening activities that the expand
							// operation is complete.
							Intent completeIntent = new Intent();
							completeIntent.setAction(
									"com.mivorio.dev710560.app779773.Audio297847.PlaylistManager"
									+ ".broadcast.PLAYLIST_EXPANDED");
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the simple one before the broadcast,
							// so later SAVE or EXPAND intents use it.
							Audio297847_PlaylistManager.loadedPlaylist =
									expandedPlaylist;
							
							completeIntent.putExtra(
					        		"com.mivorio.dev710560.app779773.PlaylistManager"
									+ ".extra.PLAYLIST_ID",
									expandedPlaylist.id);
							sendBroadcast(completeIntent);
						}
						
						// Saving comes after the expanded broadcast, so the status moves from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
						
					} else if (!cancelled) {
						// Reached when no playlist was built and the CANCEL flag is clear; when
						// the flag is set, CANCELLED_EXPANDING was already reported above, so no
						// second error is sent.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, simplePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (("com.mivorio.dev710560.app779773.Audio297847.PlaylistManager"
					+ ".action.SAVE").equals(action)) {				
				// Saves whatever loadedPlaylist holds now; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(
						"com.mivorio.dev710560.app779773.PlaylistManager"
						+ ".extra.FILENAME");
				savePlaylist(loadedPlaylist, filename);
				
			} else if (("com.mivorio.dev710560.app779773.Audio297847.PlaylistManager"
					+ ".action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Runs on the main thread for every start request before the intent is queued, so CANCEL
	 * reaches the loader and expander while the worker is still inside onHandleIntent. The CANCEL
	 * intent is still passed to super, and onHandleIntent does nothing for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (("com.mivorio.dev710560.app779773.Audio297847.PlaylistManager"
					+ ".action.CANCEL").equals(action)) {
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
		
		return super.onStartCommand(intent, flags, startId);
	}
}
