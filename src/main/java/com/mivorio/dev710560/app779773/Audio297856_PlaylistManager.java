/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcasting an intent. Progress is kept both in a volatile field
 * and in a shared-preferences entry, so other components can query it through the static
 * isLoading, isSaving and isExpanding helpers without binding. A static field holds the current
 * playlist: a successful load or expand replaces it, and a save writes it out. Cancel requests are
 * handled in onStartCommand on the main thread, which marks the in-flight store or expander
 * cancelled while the worker is still busy.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio297856_PlaylistManager extends IntentService {
	// Intent actions
	public static final String ACTION_LOAD = "com.mivorio.dev710560.app779773.Audio297856.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev710560.app779773.Audio297856.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app779773.Audio297856.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivorio.dev710560.app779773.Audio297856.PlaylistManager.action.SAVE";

	// Intent broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app779773.Audio297856.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app779773.Audio297856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app779773.Audio297856.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app779773.Audio297856.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app779773.Audio297856.PlaylistManager.broadcast.ERROR";

	// Intent Parameters
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Shared preferences
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev710560.app779773.Audio297856.PlaylistManager";
	/**
	 * The status is stored as the enum constant's name, and readStatus turns it back into a
	 * PlaylistStatus with valueOf.
	 */
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Mirrors the last value passed to setStatus. Broadcasts take the status name from this field
	 * rather than from preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the store used by the latest load or save and is replaced on each call, so a cancel
	 * reaches only that store.
	 */
	private volatile Playlist.PlaylistStore storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives service instances and is shared with callers of getPlaylist
	 * and setPlaylist without synchronization.
	 */
	private static Playlist currentPlaylist;

	public Audio297856_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super("Audio297856_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving also counts it, because an expand may end in
	 * a save.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus stat = readStatus(ctx);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus stat = readStatus(ctx);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus stat = readStatus(ctx);
		return (stat == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads preferences rather than the field, so it works from any context even when no service
	 * instance exists. An absent key gives UNKNOWN. A stored string that matches no PlaylistStatus
	 * constant would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, 0);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(PREFS_STATUS)) {
				result = PlaylistStatus.valueOf(sharedPrefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			// Handled here because the worker thread may be busy with a running request. Queued
			// behind that request, a cancel would only take effect after the request had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// After stopping, onDestroy also cancels any pending or running store or expander.
				stopSelf();
			}
		}
		// The cancel intent is still passed on, so it is queued and later reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int filesId, titlesId, descsId, tracktypesId;
		String action;
		boolean saveAfterExpanding;
		Playlist playlist;
		Playlist sourcePlaylist;
		Intent playlistIntent;
		Resources resources;
		String[] playlistFiles = null,
				playlistTitles = null,
				playlistDescs = null,
				playlistTrackTypes = null;
		String eventFile;
		String playlistId;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				long maxAge;
				eventFile = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age of 86400000 ms is one day. A value of zero or less turns
				// off the staleness check in loadPlaylist.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty file name fails at once with ERROR_LOADING, and when the name
				// was null the error broadcast carries no filename extra.
				if (eventFile == null || "".equals(eventFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(eventFile, null);
				} else {
					playlist = loadPlaylist(eventFile, maxAge);
					// Checks the flag and both worker objects, since a cancel may have arrived
					// while the load was running.
					if (cancelled
							|| (storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(eventFile, null);
					} else if (playlist != null) {
						if (playlist != null) {
							playlistIntent = new Intent();
							playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers that call getPlaylist see the
							// new playlist.
							currentPlaylist = playlist;
							playlistIntent.putExtra(EXTRA_FILENAME, eventFile);
							sendBroadcast(playlistIntent);
						}
					} else {
						// The status that loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING, goes out with this broadcast so receivers can tell why
						// nothing was loaded.
						playlistIntent = new Intent();
						playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistIntent.putExtra(EXTRA_STATUS, status.name());
						playlistIntent.putExtra(EXTRA_FILENAME, eventFile);
						sendBroadcast(playlistIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from whatever playlist currentPlaylist already holds, normally
				// one set by an earlier load.
				sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// A missing resource extra gives 0, and getStringArray would reject that ID
					// with Resources.NotFoundException.
					filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					tracktypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					eventFile = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(eventFile)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion began skips the work entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
						return;
					} else {
						playlist = null;
						if (sourcePlaylist != null) {
							resources = getResources();
							if (resources != null) {
								// Kept in the field so that onStartCommand and onDestroy can
								// cancel it. It copies the source metadata, and build turns the
								// expanded arrays into the new playlist.
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									expander.description = sourcePlaylist.description;
									expander.image = sourcePlaylist.image;
									expander.author = sourcePlaylist.author;
									expander.website = sourcePlaylist.website;
									playlistFiles = resources.getStringArray(filesId);
									playlistTitles = resources.getStringArray(titlesId);
									playlistDescs = resources.getStringArray(descsId);
									playlistTrackTypes = resources.getStringArray(tracktypesId);
									playlist = expander.expand(playlistFiles, playlistTitles, playlistDescs, playlistTrackTypes).build();
								}
							}
						}
					}
					// A cancellation during expansion takes precedence over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							playlistIntent = new Intent();
							playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source playlist in the shared
							// static field.
							currentPlaylist = playlist;
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(playlistIntent);
						}
						// The save runs on the same worker thread after the expanded broadcast, so
						// receivers get EXPANDED first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, eventFile);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				eventFile = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds. A null playlist or an empty name ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, eventFile);
			} else if (ACTION_CANCEL.equals(action)) {
				// Done by onStartCommand ()
			}
		}
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the store is left alone. Otherwise a pending or running store
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING
				&& storage != null
				&& (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns null unless the stored playlist is FRESH. A failed load sets ERROR_LOADING; a
	 * cancelled load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistStore();
		if (storage != null) {
			try {
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long playlistAgeMillis = now - storage.timestamp;
					// Example: with maxAge 86400000 and a store written 90000000 ms ago, the age
					// exceeds the limit, so the status is STALE and null is returned. A negative
					// age, from a timestamp in the future, also counts as stale.
					if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (storage.hasFailed()) {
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

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Any other input, or an IOException from save, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing storage means onDestroy's SAVING check applies to this store.
			storage = new Playlist.PlaylistStore(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(playlistSavedIntent);
				// Returning here skips the error tail below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		SharedPreferences sharedPrefs;
		SharedPreferences.Editor editor;

		// The field is updated first, so a broadcastError called right afterwards reports the new
		// status.
		status = newStatus;
		sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
		if (sharedPrefs != null) {
			editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				// commit blocks until the value is written, which is acceptable on the worker
				// thread where setStatus is called.
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist ID extras are added only when non-null, so receivers must allow
	 * for either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}
}
