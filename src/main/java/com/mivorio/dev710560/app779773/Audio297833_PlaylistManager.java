/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast intent. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so the static query methods can read progress from any
 * context. Error broadcasts carry whichever status was set just before them. A loaded or expanded
 * playlist is kept in a static field that EXPAND and SAVE later read, so LOAD (or
 * setCurrentPlaylist) has to come first. CANCEL is caught in onStartCommand on the main thread,
 * which sets flags that the worker checks after loading or expanding.
 */
package com.mivorio.dev710560.app779773;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio297833_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each request and each service instance; LOAD and EXPAND replace it,
	 * while EXPAND and SAVE read it.
	 */
	private static Playlist	currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy reach these from the main thread while the
	 * worker thread creates and runs them; marking them cancelled is how a running job is stopped.
	 */
	private volatile Playlist.PlaylistStore		playlistStore;
	private volatile Playlist.PlaylistExpander	playlistExpander;
	
	/**
	 * Set only by a CANCEL intent and never cleared, so any LOAD or EXPAND this instance handles
	 * afterwards ends as cancelled.
	 */
	private volatile boolean		cancelled;
	
	/**
	 * Mirrors the value setStatus last persisted; broadcastError and the not-loaded broadcast put
	 * its name in their STATUS extra.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	
	public Audio297833_PlaylistManager()
	{
		super("Audio297833_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the store loads without failing and is fresh enough; otherwise
	 * it returns null with the reason left in status. On cancellation the caller turns the LOADING
	 * status into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filepath, long maxAgeMillisecs)
	{
		Playlist	dplPlaylist	= null;
		
		playlistStore	= new Playlist.PlaylistStore();
		if (playlistStore == null)
			return null;	// No point in continuing without a store item
		
		try
		{
			// Taken before the load so that time spent reading the file does not count toward the
			// playlist's age.
			long currentSysTime	= System.currentTimeMillis(); // Get system time upfront

			playlistStore.load(this, filepath);
			
			// If the load is cancelled, null is returned and the status stays LOADING; an empty
			// store gives ERROR_LOADING.
			if (!playlistStore.isCancelled())
			{
				// Not cancelled while loading
				if (!playlistStore.hasFailed())
				{
					// There is a playlist - is it up to date?
					long age	= currentSysTime - playlistStore.timestamp;
					// With the default limit of 86,400,000 ms, a store stamped 25 hours earlier
					// has an age of 90,000,000, so it is STALE and null is returned. A timestamp
					// in the future gives a negative age, which also counts as stale. A limit of
					// zero or less skips the check.
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						// It's out-of-date
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						dplPlaylist	= playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return dplPlaylist;
	}

	/**
	 * Reads what setStatus persisted, using the same preferences file and key, and falls back to
	 * UNKNOWN when nothing is stored yet. valueOf works because setStatus always writes an enum
	 * constant's name.
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper any)
	{
		PlaylistStatus	status	= PlaylistStatus.UNKNOWN;
		
		SharedPreferences	prefs	= any.getSharedPreferences("com.mivorio.dev710560.app779773.Audio297833.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status	= PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}
	
	static void setCurrentPlaylist(Playlist current)
	{
		currentPlaylist	= current;
	}
	
	/**
	 * Used both by SAVE and by EXPAND when saving after expansion. A null playlist or a null or
	 * empty filename gives ERROR_SAVING and an error broadcast without any write; success
	 * broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		// Setting SAVING before the write stops onDestroy from cancelling this store partway
		// through.
		this.setStatus(PlaylistStatus.SAVING);

		playlistStore	= new Playlist.PlaylistStore(playlist);
		if (playlistStore == null) {
			return;
		}
		
		try
		{
			playlistStore.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			
			Intent	intent	= new Intent();
			intent.setAction("com.mivorio.dev710560.app779773.Audio297833.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
			this.sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously on the worker thread, so the stored status is already updated
	 * before any broadcast that follows it is sent.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status	= status;

		SharedPreferences prefs	= this.getSharedPreferences("com.mivorio.dev710560.app779773.Audio297833.PlaylistManager", MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor	editor	= prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS",  status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field at call time, so every caller sets the failure
	 * status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent	intent	= new Intent();
		intent.setAction("com.mivorio.dev710560.app779773.Audio297833.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
			
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			
		this.sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper any)
	{
		return (readStoredStatus(any) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Answers from the persisted status, so it needs no reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper any)
	{
		PlaylistStatus	status	= readStoredStatus(any);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper any)
	{
		PlaylistStatus	status	= readStoredStatus(any);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Pending or running loads and expansions are cancelled, but a store is left alone while
	 * status is SAVING so that a save in progress can finish.
	 */
	@Override
	public void onDestroy()
	{
		// Stop the store unless it is saving
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning()))
			this.playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;

		// Stop expanding
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
			this.playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action	= intent.getAction();

			String preFilename = "";
			
			if ("com.mivorio.dev710560.app779773.Audio297833.PlaylistManager.action.LOAD".equals(action)) // Load a playlist
			{
				setStatus(PlaylistStatus.LOADING);
				final String filepath	= intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");
				// Age of playlist (milliseconds).  Defaults to 24 hours if not supplied in intent
				final long	maxAgeMillisecs	= intent.getLongExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				// A missing or empty filename skips loading and reports ERROR_LOADING, passing the
				// null or empty path on as the filename.
				boolean noFilepathToLoad = (filepath == null || "".equals(filepath));
				if (!noFilepathToLoad)
				{
					Playlist playlist	= loadPlaylist(filepath, maxAgeMillisecs);
					// Cancellation is checked only after loadPlaylist returns, using any of three
					// flags, so a cancelled request becomes CANCELLED_LOADING even if a playlist
					// came back.
					if (!this.cancelled && (this.playlistStore == null || !this.playlistStore.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled()))
					{
						// Not cancelled
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent	intentResults	= new Intent();
								intentResults.setAction("com.mivorio.dev710560.app779773.Audio297833.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intentResults.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Save for later
								Audio297833_PlaylistManager.currentPlaylist	= playlist;
								
								intentResults.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filepath);
								this.sendBroadcast(intentResults);
							}
						}
						else
						{
							// STATUS is NOT_FOUND, STALE or ERROR_LOADING.
							Intent	intentResults	= new Intent();
							intentResults.setAction("com.mivorio.dev710560.app779773.Audio297833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intentResults.addCategory(Intent.CATEGORY_DEFAULT);
							intentResults.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS", status.name());
							intentResults.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filepath);
							this.sendBroadcast(intentResults);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filepath, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filepath, null);
				}
			}
			else if ("com.mivorio.dev710560.app779773.Audio297833.PlaylistManager.action.EXPAND".equals(action))		// Expand the current in-memory playlist
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist	playlist	= Audio297833_PlaylistManager.currentPlaylist;
				if (playlist != null)
				{
					final String playlistId					= playlist.id;
					// A missing extra leaves the resource id at 0.
					final int		filesResourceId			= intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID", 0);
					final int		titlesResourceId		= intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int		descriptionsResourceId	= intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int		trackTypesResourceId	= intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFilename				= intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");
					// Saving happens only when the flag is set and the filename is not "". A null
					// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding		= (!"".equals(saveFilename) ? intent.getBooleanExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false);

					Playlist expandedPlaylist	= null;
					
					// If the user has requested to cancel, do not take any action, including expanding
					// the playlist
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources	= this.getResources();
						if (resources != null)
						{
							// The expander is stored in the field before it runs, so a CANCEL
							// arriving in onStartCommand can reach it.
							playlistExpander	= new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (playlistExpander != null)
							{
								final String[] files	= resources.getStringArray(filesResourceId);
								final String[] titles	= resources.getStringArray(titlesResourceId);
								final String[] descriptions	= resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes	= resources.getStringArray(trackTypesResourceId);
								playlistExpander.author	= playlist.author;
								playlistExpander.copyright	= playlist.copyright;
								playlistExpander.description	= playlist.description;
								playlistExpander.imageUrl	= playlist.imageUrl;
								expandedPlaylist	= playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if(expandedPlaylist != null)
						{
							Intent	intentResults	= new Intent();
							intentResults.setAction("com.mivorio.dev710560.app779773.Audio297833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentResults.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Overwrite current playlist stored in memory with this expanded version
							Audio297833_PlaylistManager.currentPlaylist		= expandedPlaylist;
							
							intentResults.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.sendBroadcast(intentResults);
							
							// The save runs after the EXPANDED broadcast is sent, and its SAVED or
							// ERROR_SAVING status then replaces EXPANDED.
							if (saveAfterExpanding)
								this.savePlaylist(expandedPlaylist, saveFilename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no playlist in memory there is nothing to expand; the error broadcast
					// carries neither a filename nor an id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev710560.app779773.Audio297833.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again unless its input is invalid, in which case
				// ERROR_SAVING replaces this status.
				this.setStatus(PlaylistStatus.SAVING);
				preFilename = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");
				this.savePlaylist(Audio297833_PlaylistManager.currentPlaylist, preFilename);
			}
			else if ("com.mivorio.dev710560.app779773.Audio297833.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}		
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect at once
	 * instead of waiting behind the job in progress. The CANCEL intent is still passed on and
	 * queued, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "com.mivorio.dev710560.app779773.Audio297833.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			this.cancelled	= true;
			if (this.playlistStore != null)
				this.playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			if (this.playlistExpander != null)
				this.playlistExpander.cancel();
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
