/*
 * Runs playlist loading, expansion and saving on the service's worker thread, keeps the result in
 * a process-wide static playlist, and reports each outcome by broadcast. onHandleIntent dispatches
 * on the action: LOAD reads a file through a PlaylistStore, EXPAND builds a new playlist from the
 * current one plus four string-array resources through a PlaylistExpander, and SAVE writes the
 * current playlist back to a file. Progress is stored both in a volatile field, which the
 * broadcasts read, and in shared preferences, so the static isLoading, isExpanding and isSaving
 * checks work from any context. CANCEL is intercepted in onStartCommand on the main thread, so it
 * can stop a running loader or expander.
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

public class Audio297848_PlaylistManager extends IntentService {
	
	/**
	 * Preferences file that holds the status as an enum name under the key below.
	 */
	static final String PREFS_NAME = "com.mivorio.dev710560.app779773.Audio297848.PlaylistManager";
	static final String PREFS_STATUS = "STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app779773.Audio297848.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app779773.Audio297848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app779773.Audio297848.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app779773.Audio297848.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app779773.Audio297848.PlaylistManager.broadcast.ERROR";

	// general
    public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME";
    /**
     * Carries the name of the status recorded when the broadcast was sent.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS";

    //load playlist from file
    public static final String ACTION_LOAD = "com.mivorio.dev710560.app779773.Audio297848.PlaylistManager.action.LOAD";
    /**
     * A missing extra defaults to one day (86400000 ms); a value of zero or less turns the age
     * check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS";

    //expand current playlist from resource_id set
    public static final String ACTION_EXPAND = "com.mivorio.dev710560.app779773.Audio297848.PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Sent with EXPANDED and with error broadcasts so receivers can tell which playlist was
     * involved.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID";
    
    //save current playlist to specified file
    public static final String ACTION_SAVE = "com.mivorio.dev710560.app779773.Audio297848.PlaylistManager.action.SAVE";
    
    
    /**
     * Acted on in onStartCommand; the queued copy does nothing in onHandleIntent.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev710560.app779773.Audio297848.PlaylistManager.action.CANCEL";
    
    public Audio297848_PlaylistManager() {
        super("Audio297848_PlaylistManager");
    }
    
    /**
     * Static so that it outlives each service instance within the process; only a successful load
     * or expand replaces it, and expand and save both read it.
     */
    static private Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving below, since an expand can end in a save.
	 */
	static boolean isLoading(ContextWrapper context){
		PlaylistStatus pls = readStatus(context);
		return pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context){
		PlaylistStatus pls = readStatus(context);
		return pls == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context){
		PlaylistStatus pls = readStatus(context);
		return pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns null on cancel, loader error, stale data or a missing file. Each case except cancel
	 * also records a status, ERROR_LOADING for a loader error. A max age of zero or less skips
	 * the age check.
	 */
	private Playlist loadPlaylist(String filePath, long max_age_msec){
		Playlist playlist = null;
		try {
			loader = new Playlist.PlaylistStore();
			if (loader != null) {
				// Taken before the load, so the time the load itself takes is not added to the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filePath);
				if (loader.isCancelled())
					return null;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// With now at 10,000 and a timestamp of 9,000, the age is 1,000 and is stale for a
				// max age of 500; a timestamp later than now gives a negative age, which is also
				// stale.
				long filmAge = now - loader.timestamp;
				if (max_age_msec > 0 
						&& (filmAge < 0L || filmAge > max_age_msec)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				return playlist;
			}
		}
		catch (FileNotFoundException e) { 
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) { 
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist p){
		currentPlaylist = p;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains(PREFS_STATUS)){
			String statusName = preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * A null playlist, a null or empty path, or an IOException all end in ERROR_SAVING and an
	 * error broadcast carrying the path; only success sends SAVED.
	 */
	private void savePlaylist(Playlist p, String filePath) {
		if(p != null && filePath != null && !"".equals(filePath)){
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(p);
			if (loader != null) {
				try {
					loader.save(this, filePath);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filePath);
					sendBroadcast(i);
					return;
				}
				catch (IOException e) { 
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
	}
	
	/**
	 * Mirrors the last status set, so broadcasts can report it without reading preferences again.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private void setStatus(PlaylistStatus newStatus){
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null){
				editor.putString(PREFS_STATUS, newStatus.name());
				// commit writes synchronously, so the stored status is visible to readStatus
				// before the broadcast that follows it goes out.
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name is always included; the filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filePath, String playlistId){
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(filePath != null)
			i.putExtra(EXTRA_FILENAME, filePath);
		if(playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
	}
	
	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
	 * hence volatile; once set, it stays true for this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;

	@Override
	public void onCreate() {
		super.onCreate();

	}
	@Override
	public void onDestroy() {
		// An in-progress save is left to finish; only loading is cancelled here.
		if(status != PlaylistStatus.SAVING
				&& loader != null){
			if(loader.isPending() || loader.isRunning()){
				loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
		}
		if(expander != null){
			if(expander.isPending() || expander.isRunning()){
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				final long max_age_msec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);//one day by default
				if(filePath != null && !"".equals(filePath)){
					playlist = loadPlaylist(filePath, max_age_msec);
					// The cancellation check runs before the result check, so a cancelled load is
					// reported as CANCELLED_LOADING through the error broadcast rather than as
					// NOT_LOADED.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					}
					else if (playlist != null) {
						Intent i = new Intent();
						i.setAction(Audio297848_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(Audio297848_PlaylistManager.EXTRA_FILENAME, filePath);
						sendBroadcast(i);
					}
					else {
						// The status extra tells receivers why the load failed, such as STALE or
						// NOT_FOUND.
						Intent i = new Intent();
						i.setAction(Audio297848_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(Audio297848_PlaylistManager.EXTRA_STATUS, status.name());
						i.putExtra(Audio297848_PlaylistManager.EXTRA_FILENAME, filePath);
						sendBroadcast(i);
					}
				}
				else {
					// A null or empty filename is treated as a load error without touching the
					// store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the current playlist; with none, it reports ERROR_EXPANDING
				// and no id.
				Playlist pl = getCurrentPlaylist();
				String playlist_id = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				String filePath = "";
				if(pl != null){
					playlist_id = pl.id;
		            filesResId = intent.getIntExtra(Audio297848_PlaylistManager.EXTRA_FILES_RES_ID, 0);
		            titlesResId = intent.getIntExtra(Audio297848_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
		            descriptionsResId = intent.getIntExtra(Audio297848_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
		            trackTypesResId = intent.getIntExtra(Audio297848_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
		            filePath = intent.getStringExtra(Audio297848_PlaylistManager.EXTRA_FILENAME);
		            // A null filename passes the empty-string test, so with the flag set,
		            // savePlaylist receives null and reports ERROR_SAVING.
		            saveAfterExpanding = !"".equals(filePath) && intent.getBooleanExtra(Audio297848_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
		            if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
		            else if (pl != null) {
		                Resources r = getResources();
		                if (r != null) {
		                    // A fresh expander for each request, seeded with the current
		                    // playlist's id and title; its credentials are copied from that
		                    // playlist below.
		                    expander = new Playlist.PlaylistExpander(pl.id, pl.title);
		                    if (expander != null) {
		                        String[] files = r.getStringArray(filesResId);
		                        String[] titles = r.getStringArray(titlesResId);
		                        String[] descriptions = r.getStringArray(descriptionsResId);
		                        String[] trackTypes = r.getStringArray(trackTypesResId);
		                        // Reads the volatile field once, so every step below works on the
		                        // same expander.
		                        Playlist.PlaylistExpander currentExpander = expander;
		                        currentExpander.userAgent = pl.userAgent;
		                        currentExpander.authKey = pl.authKey;
		                        currentExpander.authSecret = pl.authSecret;
		                        currentExpander.accessToken = pl.accessToken;
		                        // Produces a new playlist object; the current one is left
		                        // untouched until success below.
		                        playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
		                    }
		                }
		            }
		            // Cancellation wins over a result, so a cancelled expansion never replaces the
		            // current playlist.
		            if(expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
		            else if (playlist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		    			Intent i = new Intent();
			            i.setAction(Audio297848_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			            i.addCategory(Intent.CATEGORY_DEFAULT);
			            currentPlaylist = playlist;
			            i.putExtra(Audio297848_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			            sendBroadcast(i);
			            // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
			            // first and then SAVED or an error.
			            if(saveAfterExpanding){
			            	savePlaylist(playlist, filePath);
			            }
		            }
		            else {
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, playlist_id);
		            }
				}
				else {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, null);
		        }
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid; this earlier call also
				// marks the null-playlist path before it turns into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist p = getCurrentPlaylist();
				String filePath = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filePath);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}

	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the work it is meant to stop.
		if(intent != null){
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null){
					loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if(expander != null){
					expander.cancel();
				}
				// Asks the service to stop after the work now in progress returns; the flag and
				// the cancelled loader or expander make that work end early.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
