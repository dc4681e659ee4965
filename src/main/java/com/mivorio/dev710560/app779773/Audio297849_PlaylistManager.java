/*
 * An IntentService that loads, expands and saves playlists on its worker thread, keeping the
 * result in a static current playlist that other code reads through getCurrentPlaylist. LOAD,
 * EXPAND and SAVE intents are handled one at a time in onHandleIntent, while CANCEL is caught in
 * onStartCommand on the main thread so it can mark a running store or expander as cancelled. Each
 * step records its status in a field and in private shared preferences, which the static getStatus
 * helpers read back. Results go out as broadcasts carrying a filename, playlist id or status name,
 * and EXPAND works on the playlist a successful LOAD set.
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

public class Audio297849_PlaylistManager extends IntentService {

	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it
	 * through setStatus.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Shared by every instance and replaced only on a successful LOAD or EXPAND, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}	
	static void setCurrentPlaylist(Playlist pl){
		currentPlaylist = pl;
	}

	public Audio297849_PlaylistManager() {
		super("Audio297849_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public void onDestroy() {
		// the store is not cancelled while saving
		if (status != PlaylistStatus.SAVING){
			// Only a store that is still reading or writing is marked cancelled, since a finished
			// store has nothing left to stop.
			if (store != null){
				if (store.isReading() || store.isWriting()){
					store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null){
			if (expander.isPending() || expander.isRunning()){
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is acted on here because an IntentService queues intents behind the one being
			// handled, so onHandleIntent would see it only after the work it should stop.
			if ("com.mivorio.dev710560.app779773.Audio297849.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (store != null) store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The intent is still passed on and queued, which is why onHandleIntent keeps an empty
		// CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Audio297849_PlaylistManager plm = this;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app779773.Audio297849.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");
				// Without the extra, a stored playlist may be up to 86400000 ms, that is 24 hours,
				// old.
				long maxage = intent.getLongExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null filename produces an error broadcast with no FILENAME extra, while an
				// empty one is sent as an empty extra.
				if (filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Afterwards the status is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still
					// LOADING if the store was cancelled.
					Playlist pl = loadPlaylist(filename, maxage);
					// stop if cancelled while loading
					if (cancelled || (store != null && store.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (pl != null) {
							// notify receivers of playlist loading completion, success
							if (pl != null) {
								Intent bdcst = new Intent();
								bdcst.setAction("com.mivorio.dev710560.app779773.Audio297849.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bdcst.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast, so receivers can
								// fetch it with getCurrentPlaylist.
								currentPlaylist = pl;
								bdcst.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
								// send
								sendBroadcast(bdcst);
							}
						} else {
							// notify receivers of playlist loading completion, failure
							Intent bdcst = new Intent();
							bdcst.setAction("com.mivorio.dev710560.app779773.Audio297849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bdcst.addCategory(Intent.CATEGORY_DEFAULT);
							// The receiver gets the reason as a status name, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							bdcst.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS", status.name());
							bdcst.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bdcst);
						}
					}
				}
			} else if ("com.mivorio.dev710560.app779773.Audio297849.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = currentPlaylist;
				String plid = null;
				if (pl != null){
					plid = pl.id;
					// The four array ids default to 0 when absent, so callers must pass all of
					// them for getStringArray to find the arrays.
					final int flres = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID", 0);
					final int ttres = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID", 0); 
					final int desres = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); 
					final int ttlres = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); 
					final String filename = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean resave = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// stop if cancelled while expanding, set null playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						pl = null;
						return;
					} else if (pl != null){				
						// start the expander if resources are available
						Resources resources = plm.getResources();
						if (resources != null){
							// The constructor takes the id and title, and the remaining playlist
							// fields are copied below.
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (expander != null){
								// load resources and expand
								String[] files = resources.getStringArray(flres);
								String[] titles = resources.getStringArray(ttres);
								String[] details = resources.getStringArray(desres);
								String[] ttypes = resources.getStringArray(ttlres);								
								
								// copy playlist properties to the expander
								expander.creator = pl.creator;
								expander.info = pl.info;
								expander.annotation = pl.annotation;
								expander.image = pl.image;
								// create expanded playlist
								pl = expander
										.expand(files, titles, details, ttypes)
										.build();
							} else {
								pl = null;
							}
						} else {
							pl = null;
						}
					}
					// expander cancelled while expanding
					if (expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
					} else {
						// expansion successful
						if (pl != null){
							setStatus(PlaylistStatus.EXPANDED);
							if (pl != null) {
								Intent bdcst = new Intent();
								bdcst.setAction("com.mivorio.dev710560.app779773.Audio297849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								bdcst.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = pl;
								bdcst.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID", pl.id);
								// send
								sendBroadcast(bdcst);
							}
							// Saving follows the expanded broadcast, so the status moves on from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if (resave){
								savePlaylist(pl, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, plid);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev710560.app779773.Audio297849.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");
				// If no playlist has been loaded or expanded, savePlaylist receives null and
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev710560.app779773.Audio297849.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}	
	}

	/**
	 * Returns a playlist only when the store reads the file without cancellation or failure and
	 * the stored timestamp is within maxAgeMS of the load time, otherwise null with the reason
	 * left in status. The store goes into the field first so CANCEL and onDestroy can reach it.
	 * For example, with maxAgeMS 86400000 and a timestamp 90000000 ms before loadtime, diff
	 * exceeds the limit and the result is STALE; a maxAgeMS of 0 or less skips the age test.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMS) {
		Playlist pl = null;
		long loadtime = 0l;
		final Context context = this;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// Taken before load, so the time spent reading does not add to the measured age.
				loadtime = System.currentTimeMillis();
				store.load(this, filename);
				// stop if cancelled or failed
				if (!(store.isCancelled() || store.hasFailed())){
					long diff = (loadtime - store.timestamp);
					// older than maxAgeMS, or stored in the future, counts as stale
					if (maxAgeMS > 0 && (diff < 0 || diff > maxAgeMS)) { 
						setStatus(PlaylistStatus.STALE);
					} else {			
						pl = store.getPlaylist(context);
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
		return pl;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename and otherwise reports ERROR_SAVING at
	 * once. A new store wraps the playlist and replaces the field, so onDestroy sees SAVING and
	 * leaves this store running.
	 */
	private void savePlaylist(final Playlist playlist, 
			final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (store != null){
				try {
					
					store.save(this, filename);					
					setStatus(PlaylistStatus.SAVED);
					Intent bdcst = new Intent();
					bdcst.setAction("com.mivorio.dev710560.app779773.Audio297849.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bdcst.addCategory(Intent.CATEGORY_DEFAULT);
					bdcst.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bdcst);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the field for this instance and persists the name for callers that only have a
	 * Context.
	 */
	private void setStatus(PlaylistStatus s){
		status = s;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app779773.Audio297849.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// method returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String plid){
		Intent bdcst = new Intent();
		bdcst.setAction("com.mivorio.dev710560.app779773.Audio297849.PlaylistManager.broadcast.ERROR");
		bdcst.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, such as CANCELLED_LOADING or ERROR_SAVING, as the
		// reason for the error.
		bdcst.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS", status.name());
		if (filename != null){
			bdcst.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
		}
		if (plid != null){
			bdcst.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID", plid);
		}
		// send
		sendBroadcast(bdcst);		
	}
	
	/**
	 * Reads the persisted status name and returns UNKNOWN when none has been written yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cxw){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cxw.getSharedPreferences("com.mivorio.dev710560.app779773.Audio297849.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")){
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
		}
		return result;
	}
	
	static boolean isExpanding(final ContextWrapper cxw){
		return (getStatus(cxw) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * An expand in progress also counts as loading.
	 */
	static boolean isLoading(final ContextWrapper cxw){
		PlaylistStatus status = getStatus(cxw);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper cxw){
		PlaylistStatus status = getStatus(cxw);
		// An expand in progress also counts as saving.
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

}
