/*
 * Runs playlist work in the background, one request at a time, and reports each outcome by
 * broadcast. onHandleIntent switches on the intent action: LOAD reads a file through a
 * PlaylistStore and checks its age, EXPAND builds a fuller playlist from four string-array
 * resources through a PlaylistExpander, and SAVE writes the current playlist to a file. Results go
 * into a static current playlist that callers reach through getCurrentPlaylist and
 * setCurrentPlaylist. Every step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can poll it. CANCEL is handled in onStartCommand, before
 * queueing, so it can flag work that is already running.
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

public class Audio297857_PlaylistManager extends IntentService
{
	/**
	 * Actions that callers put on intents they start this service with. The broadcast actions
	 * below report results, and each of those carries CATEGORY_DEFAULT.
	 */
	static final String ACTION_BASE = "com.mivorio.dev710560.app779773.Audio297857.PlaylistManager.action.";
	static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	static final String BROADCAST_BASE = "com.mivorio.dev710560.app779773.Audio297857.PlaylistManager.broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	/**
	 * SharedPreferences file in which PREF_STATUS holds the name of the last PlaylistStatus;
	 * setStatus writes it and readStatus parses it.
	 */
	static final String PREF_NAME = "com.mivorio.dev710560.app779773.Audio297857.PlaylistManager";

	static final String PREF_STATUS = "STATUS";

	static final String EXTRA_BASE = "com.mivorio.dev710560.app779773.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

	/**
	 * Default age limit when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS: 24*60*60*1000 =
	 * 86,400,000 ms, one day. The int product fits without overflow.
	 */
	static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistStore m_store;
	private volatile Playlist.PlaylistExpander m_expander;
	private volatile boolean m_cancelled;
	/**
	 * Static, so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist m_currentPlaylist;
	/**
	 * In-memory copy of the last status; broadcastError and the LOAD failure broadcast read it.
	 */
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
	
	public Audio297857_PlaylistManager()
	{
		// The name given to super names the worker thread.
		super("Audio297857_PlaylistManager");
	}
	
	
	// Returns the current playlist.
	static Playlist getCurrentPlaylist() 
	{
		return m_currentPlaylist;
	}
	
	
	
	/**
	 * Returns the playlist only if the load was neither cancelled nor failed and the file is
	 * within maxAgeMilliseconds; otherwise returns null. Status becomes STALE, NOT_FOUND or
	 * ERROR_LOADING (also for a store that reports failure), or is left unchanged when the store
	 * reports cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) 
	{
		Playlist playlist = null;		
		// A fresh store for each load keeps no state from an earlier load or save, and the cancel
		// paths reach it through m_store.
		m_store = new Playlist.PlaylistStore();
		
		
		if( m_store != null )
		{
			try 
			{
				// Time is taken before the load, so age is measured from when the request started.
				long currentTime = System.currentTimeMillis();
				m_store.load(this,
					   filename);

				if( m_store.isCancelled() == false && m_store.hasFailed() == false )
				{			
					// Example: a file stamped two days earlier gives 172,800,000 ms, above the
					// 86,400,000 default, so the status is STALE. A timestamp in the future gives
					// a negative age, which is also STALE.
					long playlistAge = currentTime - m_store.timestamp;
					
					// A limit of zero or less turns the age check off.
					if( maxAgeMilliseconds <= 0 || 
						( playlistAge >= 0 && playlistAge <= maxAgeMilliseconds ) )
					{
						// Get the playlist data 
						playlist = m_store.getPlaylist(this );
						setStatus( PlaylistStatus.FRESH );
					}
					else
					{			
						// Playlist was found, but is out of date 
						setStatus( PlaylistStatus.STALE );
					}
				}
				else if( m_store.hasFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			} 
			catch (FileNotFoundException e) 
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			} 
			catch (IOException e) 
			{				
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			} 
		}
		
		return playlist;
	}
	
	
	
	
	// Returns the last status set by setStatus().  
	static PlaylistStatus readStatus(
							ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		
		// Reads the same file that setStatus writes, so it gives the status from any component. It
		// returns UNKNOWN if no status was ever stored.
		SharedPreferences sharedPref = ctxWrapper.getSharedPreferences(
				PREF_NAME,
				Context.MODE_PRIVATE);
		
		if( sharedPref != null )
		{
			if( sharedPref.contains(PREF_STATUS) )
				status = PlaylistStatus.valueOf( sharedPref.getString( PREF_STATUS, status.name() ) ); 
		}
		return status;
	}

	
	
	/**
	 * Lets callers install the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist( Playlist playlist ) 
	{
		m_currentPlaylist = playlist;	
	}
	
	

	private void savePlaylist(Playlist playlist,
								String filename) 
	{		
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if( playlist != null &&
			filename != null	 &&
			"".equals( filename ) == false )
		{			
			// SAVING is set before the write so onDestroy leaves the store alone while the file is
			// being written.
			setStatus( PlaylistStatus.SAVING);
	
			m_store = new Playlist.PlaylistStore(playlist);
	
			if( m_store != null )
			{			
				try 
				{
					m_store.save(this, filename);
					
					setStatus( PlaylistStatus.SAVED );
					
					// Send broadcast 
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
							EXTRA_FILENAME,
							filename);
					sendBroadcast(intent);
	
					
					// Returning here skips the shared error path below.
					return;
				} 
				catch (IOException e) 
				{			
					e.printStackTrace();
				} 
			}
		}

		// Something went wrong...
		setStatus( PlaylistStatus.ERROR_SAVING );
		
		broadcastError(filename,
				null);
	}

	
	
	
	/**
	 * The status is set before each broadcast, and every receiver or poller relies on that order.
	 */
	private void setStatus( PlaylistStatus status )
	{
		// Save the status internally, and in SharedPreferences
		m_status = status;
		
		SharedPreferences sharedPref = getSharedPreferences(
				PREF_NAME,
				Context.MODE_PRIVATE);
		
		if( sharedPref != null )
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			
			if( editor != null )
			{
				editor.putString( PREF_STATUS, status.name() );
				// commit() writes synchronously, so a readStatus call made after this returns sees
				// the new value. Blocking is acceptable because this runs on the worker thread.
				editor.commit();
			}
		}
	}



	/**
	 * EXTRA_STATUS comes from m_status, so callers set the status first. The filename and the
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(
							String filename, 
							String playlistId )
	{
			Intent intent = new Intent();
			intent.setAction( BROADCAST_ERROR );
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(
					EXTRA_STATUS,
					m_status.name());
			
			if( filename != null )
				intent.putExtra(
						EXTRA_FILENAME,
						filename);
			
			if( playlistId != null )
				intent.putExtra(
						EXTRA_PLAYLIST_ID,
						playlistId);
			sendBroadcast(intent);
	}	
	
	
	
	
	/**
	 * These checks read the persisted status, so their answer reflects the last setStatus call,
	 * not this instance's field.
	 */
	static boolean isExpanding(
			ContextWrapper ctxWrapper)
	{
		return readStatus( ctxWrapper ) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(
			ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus( ctxWrapper );

		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}
	

	static boolean isSavingOrExpanding(
			ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus( ctxWrapper );

		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}
	




	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}




	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// If we are currently saving, then we don't want to cancel as we
		// could damage the saved file.  If we are currently expanding, 
		// however, it is OK to cancel as we can just try again later
		//
		
		if( m_status != PlaylistStatus.SAVING )
		{
			// A load is cancelled by setting the store's state directly. The loop inside load is
			// left to notice the new state.
			if( m_store != null )
			{
				if( m_store.isPending() || m_store.isRunning() )
				{
					m_store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
			}
		}

		// The expander is cancelled whatever the status, because an expand can be retried.
		if( m_expander != null )
		{
			if( m_expander.isPending() || m_expander.isRunning() )
			{
				m_expander.cancel();
			}
				
		}
		
		super.onDestroy();
	}



	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one queued intent at a time in the order they arrived.
		if( intent != null)
		{
			final String action = intent.getAction();

			// Handle request to load new playlist 
			//
			if( ACTION_LOAD.equals( action) )
			{
				Playlist playlist = null;
				// LOADING is set first, so isLoadingOrExpanding is true for the whole read.
				setStatus( PlaylistStatus.LOADING);			

				String filename = intent.getStringExtra(
							EXTRA_FILENAME);

				long maxAgeMilliSeconds = intent.getLongExtra(
												EXTRA_MAX_AGE_MILLISECS,
												MAX_AGE_MILLISECS);

				if( filename != null		&&
					 "".equals( filename )		== false )
				{								
					playlist = loadPlaylist(filename,
											maxAgeMilliSeconds);
				
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist came back. An expander cancelled by an
					// earlier request also counts here.
					if( m_cancelled ||
						(m_store != null && m_store.isCancelled()) ||
						(m_expander != null && m_expander.isCancelled()))
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING);					
						broadcastError(filename,
										null);
					}
					else if( playlist != null  )
					{
						if( playlist != null)
					 	{								
							// Send broadcast
							Intent successIntent = new Intent();
							successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist changes only on success, and the status stays
							// FRESH as loadPlaylist set it.
							m_currentPlaylist = playlist;
							successIntent.putExtra(
									EXTRA_FILENAME,
									filename);
							sendBroadcast( successIntent );
					 	}
					}
					else
					{
						// Failed to load the playlist, so send a broadcast
						Intent failureIntent = new Intent();
						// The status already set by loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING) tells receivers why the load failed.
						failureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
						failureIntent.putExtra(
								EXTRA_STATUS ,
								m_status.name());
						failureIntent.putExtra(
								EXTRA_FILENAME,
								filename);					
						sendBroadcast( failureIntent );					
					}
				}
				else
				{
					// No file name was given
					setStatus( PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,
									null);
				}
			}
			else if( ACTION_EXPAND.equals( action))
			{
				setStatus( PlaylistStatus.EXPANDING);			

				Playlist playlist;
				String playlistId = null;
				
				// Expanding starts from the static current playlist, so a LOAD or a
				// setCurrentPlaylist call must come first.
				playlist = m_currentPlaylist;
				
				if( playlist != null )
				{
					playlistId = playlist.id;

					// Each missing id stays 0, and getStringArray(0) throws
					// Resources.NotFoundException, so all four ids must be supplied.
					int filesResId = intent.getIntExtra(
								EXTRA_FILES_RES_ID,
								0);

					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID,
							0);

					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,
							0);

					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
							0);

					String filename = intent.getStringExtra(
							EXTRA_FILENAME);

					// "".equals(null) is false, so a null filename with the flag set still gives
					// true. savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = 
							"".equals( filename ) == false &&
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false);

					if( m_cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						playlist = null;
						return;
					}
					else if( playlist != null )
					{
						Resources res = getResources();
						
						if( res != null)
						{
							// The expander gets the id and the title; the remaining metadata is
							// copied onto it before expand is called.
							m_expander = new Playlist.PlaylistExpander(
									playlist.id,
										playlist.title);				

							if( m_expander != null )
							{
								String files[] = res
											.getStringArray(filesResId);
								String titles[] = res
											.getStringArray(titlesResId);
								String descriptions[] = res
										.getStringArray(descriptionsResId);
								String trackTypes[] = res
										.getStringArray(trackTypesResId);
								
								
								m_expander.description = playlist.description;
								m_expander.imageUrl = playlist.imageUrl;
								m_expander.author = playlist.author;
								m_expander.link = playlist.link;
								// The four arrays are passed in a fixed order: files, titles,
								// descriptions, track types. build() returns a new Playlist that
								// replaces the local reference.
								playlist = m_expander.expand(
												   files, 
												   titles,
												   descriptions,
												   trackTypes).build();
							}
						}
						else
						{
							playlist = null;
						}
					}

					// A cancel that arrives through onStartCommand during expand takes precedence
					// over any result.
					if 	( m_expander != null && m_expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING);					
						broadcastError(null, 
								playlistId);
					}				
					else if( playlist != null  )
					{
						setStatus( PlaylistStatus.EXPANDED);			

						if( playlist != null)
					 	{
							// Send Broadcast
							Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the expanded version.
							m_currentPlaylist = playlist;
							expandedBroadcast.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id);					
							sendBroadcast( expandedBroadcast );

							// The save runs after the broadcast, so the status goes EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							if( saveAfterExpanding )
							{					 
								savePlaylist(
										playlist,
										filename);
							}
					 	}
					}
					else
					{
						// Failed to expand the playlist, so send a broadcast
						setStatus( PlaylistStatus.ERROR_EXPANDING);			
						broadcastError(null, 
								playlistId);
					}
				}
				else
				{
					// There is no playlist to expand
					setStatus( PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,
							null);
				}
			}
			else if( ACTION_SAVE.equals( action) )
			{
				// A null current playlist ends in ERROR_SAVING inside savePlaylist.
				setStatus( PlaylistStatus.SAVING);	
				savePlaylist(
						m_currentPlaylist,
						intent.getStringExtra(
								EXTRA_FILENAME) );					
				
			}
			else if( ACTION_CANCEL.equals( action) )
			{
				// handled by onStartCommand
			}					
	        else
	        {
	        	// Unknown command
	        }
		}	        
    }
	
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work the worker
	 * thread is already doing.
	 */
	@Override
	public int onStartCommand(Intent intent, 
							  int flags, 
							  int startId)
	{
		final String action;
		
		if( intent != null )
			action = intent.getAction();
		else
			action = null;
		
		if( action != null &&
			ACTION_CANCEL.equals( action) )
		{
            // The flag is never cleared, so it stays true for the life of this instance.
            m_cancelled = true;
	
            if( m_store != null )
            {
    			m_store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
			
			if( m_expander != null)
				m_expander.cancel();			

			// stopSelf() ends the service, which then runs onDestroy.
			stopSelf();
		}
		
		// Queues the intent, including CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, 
									flags, 
									startId);
	}
}
