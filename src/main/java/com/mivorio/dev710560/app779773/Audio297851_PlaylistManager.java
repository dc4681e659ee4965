/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome by broadcast. Save and expand work on the
 * shared static current playlist, and a successful load or expand replaces it. Each step records a
 * status both in a volatile field and in private preferences, so other components can query it
 * through the static helpers with only a context. A cancel intent is handled on the main thread in
 * onStartCommand and flags the running loader or expander, which the worker then sees.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio297851_PlaylistManager extends IntentService {

	/**
	 * Mirrors the status setStatus last wrote; broadcastError and the not-loaded broadcast read
	 * it, so the status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; each keeps its last instance after the work finishes.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only ever set to true in this class, so once a cancel arrives, later load and expand
	 * requests handled by the same service instance report cancellation.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Static, so it is shared across service instances and with callers of the accessors; it is
	 * written from the worker thread.
	 */
	private static Playlist currentPlaylist;

	public Audio297851_PlaylistManager() {
		super("Audio297851_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand may end
	 * in a save; with status EXPANDING, all three queries return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// The status is also stored in the preferences so it can be read via getStatus().
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored string is not an enum constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from the field, so callers set the error status first and
		// receivers see the outcome, such as ERROR_SAVING.
		intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// A cancel is handled here, before the intent is queued, because onHandleIntent only
			// sees it after the current job ends; marking the live loader and expander lets the
			// running job notice now.
			if ("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true; 
				if (loader != null) { 
					loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, but onHandleIntent matches no action
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed; only a non-saving
		// loader is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// Action CANCEL is handled in onStartCommand.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager.action.LOAD".equals(action)) {
				handleActionLoad(intent);
			} else if ("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager.action.EXPAND".equals(action)) {
				handleActionExpand(intent);
			} else if ("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager.action.SAVE".equals(action)) {
				handleActionSave(intent);
			}
		}
	}

	/**
	 * Handle action Save in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionSave(Intent intent) {
		// savePlaylist sets SAVING again; setting it here first makes the status change before the
		// extra is read.
		setStatus(PlaylistStatus.SAVING);
		String filename = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");
		savePlaylist(currentPlaylist, filename);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no current playlist, ends as ERROR_SAVING, with the
		// filename extra left out when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a cancel or onDestroy arriving during the save can reach this
			// store.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent); 
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Handle action Expand in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionExpand(Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);
		Playlist expanded = null;
		// Taken once so a concurrent setCurrentPlaylist does not change which playlist is
		// expanded.
		Playlist playlist = currentPlaylist;
		if (playlist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		} else {
			String playlistID = playlist.id; 
			// Each resource id defaults to 0 when its extra is missing.
			int urlsId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");
			// An empty filename turns the save off whatever the flag says; a null filename passes
			// this test and later makes savePlaylist report ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			// Checked only once, before any work; a cancel arriving during expansion is seen
			// through expander.isCancelled afterwards.
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String [] files = resources.getStringArray(urlsId);
						String [] titles = resources.getStringArray(titlesId);
						String [] descriptions = resources.getStringArray(descriptionsId);
						String [] types = resources.getStringArray(typesId);

						// Carries the source playlist's metadata over to the expander, since it is
						// built only from the id and title.
						expander.creator = playlist.creator;
						expander.baseUrl = playlist.baseUrl;
						expander.annotation = playlist.annotation;
						expander.licenseUrl = playlist.licenseUrl;
						// expand returns a partial expander that still has to be built into the
						// playlist.
						Playlist.PlaylistExpander partial = expander.expand(files, titles, descriptions, types);
						expanded = partial.build();
					}
				}
			}
			
			// Cancellation wins over a null result, so a cancelled expansion reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
			} else if (expanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				if (expanded != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast is sent, so receivers calling
					// getCurrentPlaylist get the expanded playlist.
					currentPlaylist = expanded;
					broadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					sendBroadcast(broadcast); 
				}
				// Chained save moves the status from EXPANDED to SAVING, then SAVED or
				// ERROR_SAVING, with its own broadcast.
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			}	
		}
	}

	/**
	 * Handle action Load in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionLoad(Intent intent) {
 		setStatus(PlaylistStatus.LOADING);
 		String filename = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");

 		// Default maximum age of one day: 1000 × 60 × 60 × 24 = 86,400,000 ms, with the cast
 		// making the product long.
 		final long MILLISECS_PER_DAY = (long) 1000 * 60 * 60 * 24;
		long maxat = intent.getLongExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", MILLISECS_PER_DAY); 

		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		} else {
			Playlist playlist = loadPlaylist(filename, maxat);

			// Checked after loading, so a cancel outranks a loaded playlist; the expander may be
			// left from an earlier expand on this instance.
			if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			}
		}
	}

	/**
	 * Returns a playlist only when it ends FRESH; every other outcome returns null and leaves its
	 * reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxat) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) { 
			try {
				// Taken before the load, so time spent loading does not add to the age.
				long now = System.currentTimeMillis(); 
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) { 
					// With maxat 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
					// maxat and the result is STALE; a timestamp after now gives a negative age
					// and is also STALE.
					long age = now - loader.timestamp;
					// A non-positive maximum age accepts any stored playlist.
					if (maxat > 0 && (age < 0 || age > maxat)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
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
}
