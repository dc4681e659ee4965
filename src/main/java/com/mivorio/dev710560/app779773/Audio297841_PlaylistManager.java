/*
 * An IntentService that loads, expands and saves a playlist on a worker thread and reports each
 * outcome through broadcasts. onHandleIntent dispatches on the action: LOAD reads a stored
 * playlist through Playlist.PlaylistStore and checks its age, EXPAND builds a larger playlist from
 * resource string arrays with Playlist.PlaylistExpander, and SAVE writes the current playlist. A
 * loaded or expanded playlist is kept in a static field shared with the rest of the app. The
 * progress status is held in memory and mirrored to shared preferences, so the static is* queries
 * can read it without the service. CANCEL is acted on in onStartCommand, which flags the active
 * store and expander.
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

public class Audio297841_PlaylistManager extends IntentService {
	/**
	 * Shared-preferences file and key under which the status enum name is persisted.
	 */
	static private final String MY_PREFS = "com.mivorio.dev710560.app779773.Audio297841.PlaylistManager";
	static private final String MY_PREF_STATUS = "STATUS";
	static private final String PLAYLIST_ACTION_PACKAGE = "com.mivorio.dev710560.app779773.Audio297841.PlaylistManager.action";
	static private final String PLAYLIST_EXTRA_PACKAGE = "com.mivorio.dev710560.app779773.PlaylistManager.extra";
	static private final String PLAYLIST_BROADCAST_PACKAGE = "com.mivorio.dev710560.app779773.Audio297841.PlaylistManager.broadcast";
	/**
	 * Public action, extra and broadcast names are the package prefixes above plus a suffix, so
	 * senders and receivers must use these constants to match.
	 */
	static public final String ACTION_LOAD = PLAYLIST_ACTION_PACKAGE + ".LOAD";
	static public final String ACTION_EXPAND = PLAYLIST_ACTION_PACKAGE + ".EXPAND";
	static public final String ACTION_SAVE = PLAYLIST_ACTION_PACKAGE + ".SAVE";
	static public final String ACTION_CANCEL = PLAYLIST_ACTION_PACKAGE + ".CANCEL";
	static public final String EXTRA_FILENAME = PLAYLIST_EXTRA_PACKAGE + ".FILENAME";
	static public final String EXTRA_PLAYLIST_ID = PLAYLIST_EXTRA_PACKAGE + ".PLAYLIST_ID";
	/**
	 * LOAD defaults this to one day (1000 * 60 * 60 * 24 = 86,400,000 ms), and a value of zero or
	 * less turns the age check off.
	 */
	static public final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_EXTRA_PACKAGE + ".MAX_AGE_MILLISECS";
	static public final String EXTRA_FILES_RES_ID = PLAYLIST_EXTRA_PACKAGE + ".FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = PLAYLIST_EXTRA_PACKAGE + ".TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_EXTRA_PACKAGE + ".DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_EXTRA_PACKAGE + ".TRACK_TYPES_RES_ID";
	static public final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_EXTRA_PACKAGE + ".SAVE_AFTER_EXPANDING";
	static public final String EXTRA_STATUS = PLAYLIST_EXTRA_PACKAGE + ".STATUS";
	/**
	 * Every broadcast carries CATEGORY_DEFAULT. LOADED and SAVED carry the filename, EXPANDED
	 * carries the playlist id, and NOT_LOADED and ERROR carry the status name plus whatever
	 * filename or id is known.
	 */
	static public final String RECEIVER_PLAYLIST_LOADED =
			PLAYLIST_BROADCAST_PACKAGE + ".PLAYLIST_LOADED";
	static public final String RECEIVER_PLAYLIST_NOT_LOADED =
			PLAYLIST_BROADCAST_PACKAGE + ".PLAYLIST_NOT_LOADED";
	static public final String RECEIVER_PLAYLIST_EXPANDED =
			PLAYLIST_BROADCAST_PACKAGE + ".PLAYLIST_EXPANDED";
	static public final String RECEIVER_PLAYLIST_SAVED =
			PLAYLIST_BROADCAST_PACKAGE + ".PLAYLIST_SAVED";
	static public final String RECEIVER_ERROR =
			PLAYLIST_BROADCAST_PACKAGE + ".ERROR";
	/**
	 * Static, so it outlives this service instance; it is replaced by setCurrentPlaylist and by a
	 * successful load or expand.
	 */
	static private Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistStore playlistFile = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set by CANCEL and checked at the LOAD and EXPAND decision points.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Last status set; NOT_LOADED and ERROR broadcasts report it.
	 */
	private volatile PlaylistStatus status =
			PlaylistStatus.UNKNOWN;

	public Audio297841_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio297841_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the load is stale, missing, cancelled or failed. A failed load sets
	 * ERROR_LOADING; a cancelled load leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		playlistFile = new Playlist.PlaylistStore();
		if (playlistFile != null) {
			try {
				// The time is taken before load, so time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();

				playlistFile.load(this, filename);

				boolean wasCancelled = playlistFile.isCancelled();
				boolean failed = playlistFile.hasFailed();
				// A cancelled load returns null without touching the status; the caller then sees
				// the cancellation and reports CANCELLED_LOADING.
				if (wasCancelled) {
					pl = null;
				} else if (failed) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// With maxAge 86,400,000 and a file saved 100,000,000 ms ago, elapsed exceeds
					// maxAge and the result is STALE and null; a timestamp in the future gives a
					// negative elapsed and is also STALE.
					long elapsed = now - playlistFile.timestamp;
					if ((maxAge > 0)
							&& ((elapsed < 0) || (elapsed > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh, uncancelled, successful load builds a Playlist.
						pl = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	static PlaylistStatus readStatus(
			ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet; a stored string that is not a
		// constant name makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context
				.getSharedPreferences(MY_PREFS,
						Context.MODE_PRIVATE);
		if ((preferences != null)
				&& preferences.contains(MY_PREF_STATUS)) {
			result = PlaylistStatus.valueOf(
					preferences.getString(MY_PREF_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist,
			String filename) {
		// A null playlist, or a null or empty filename, skips saving and falls through to
		// ERROR_SAVING and an error broadcast, as does an IOException.
		if ((playlist != null) && (filename != null)
				&& (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistStore(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(RECEIVER_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(intent);
					// Returning here skips the error reporting below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// The status is also persisted so other components can query it.
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(MY_PREFS,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(MY_PREF_STATUS, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(RECEIVER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is the one the caller has just set, so receivers learn which step failed.
		intent.putExtra(EXTRA_STATUS,
				status.name());
		if ((filename != null)) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if ((playlistId != null)) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		// In these checks EXPANDING counts as expanding, loading and saving alike.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status =
				readStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status =
				readStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService handles one intent at a time in arrival order, so queued LOAD, EXPAND and
		// SAVE requests run one after another.
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24L);
				Playlist pl = null;
				// A null or empty filename is reported as ERROR_LOADING without trying to load.
				if ((filename != null)
						&& (!"".equals(filename))) {
					pl = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation from the flag, the store or the expander overrides whatever status
				// loadPlaylist set.
				if ((cancelled)
						|| ((playlistFile != null) && (playlistFile.isCancelled()))
						|| ((playlistExpander != null) && (playlistExpander
.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (pl != null) {
					if (pl != null) {
						Intent loadedIntent = new Intent();
						loadedIntent
								.setAction(RECEIVER_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on success; stale, missing or
						// failed loads leave the previous one in place.
						currentPlaylist = pl;
						loadedIntent.putExtra(
								EXTRA_FILENAME, filename);
						this.sendBroadcast(loadedIntent);
					}
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent
							.setAction(RECEIVER_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
					notLoadedIntent.putExtra(EXTRA_STATUS,
							status.name());
					notLoadedIntent.putExtra(
							EXTRA_FILENAME, filename);
					this.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion needs an existing current playlist; without one it reports
				// ERROR_EXPANDING with no id.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					Playlist newPlaylist = null;
					String oldId = oldPlaylist.id;
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving happens only when the flag is true and the filename is not empty; a
					// true flag with no filename still tries to save, and savePlaylist then
					// reports ERROR_SAVING.
					if (("".equals(filename))
							|| (!intent
									.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING,
											false))) {
						saveAfterExpanding = false;
					} else {
						saveAfterExpanding = true;
					}
					if (cancelled) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the old playlist's id and title and copies
							// its metadata, then expand combines the four resource arrays into the
							// new playlist.
							playlistExpander = new Playlist.PlaylistExpander(
									oldPlaylist.id, oldPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								playlistExpander.creator =
										oldPlaylist.creator;
								playlistExpander.info =
										oldPlaylist.info;
								playlistExpander.annotation =
										oldPlaylist.annotation;
								playlistExpander.image =
										oldPlaylist.image;
								newPlaylist = playlistExpander.expand(
										files, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					// Checked after expansion because cancel() can be called from the main thread
					// while expand is running.
					if (((playlistExpander != null) && (playlistExpander
.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent
									.setAction(RECEIVER_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist is stored before the broadcast, so receivers
							// calling getCurrentPlaylist see it.
							currentPlaylist = newPlaylist;
							expandedIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							this.sendBroadcast(expandedIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// A null current playlist or missing filename ends as ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, before the intent is queued, so CANCEL takes
		// effect while an earlier intent is still being handled; the CANCEL intent still reaches
		// onHandleIntent, where it does nothing.
		if ((intent != null)
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels any pending or running
			// expander.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A pending or running store is cancelled on destroy unless the status is SAVING, in which
		// case it is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile != null
						&& (playlistFile.isPending() || playlistFile.isRunning())) {
					playlistFile.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if ((playlistExpander.isPending() || playlistExpander.isRunning())) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
}
