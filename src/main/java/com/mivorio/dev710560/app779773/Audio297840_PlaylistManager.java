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
 * An {@link IntentService} subclass for loading, expanding and saving playlists 
 * in a background thread.
 */
public class Audio297840_PlaylistManager extends IntentService {
	
	/** 
	 * The current playlist 
	 */
	private static Playlist currentPlaylist;

	/** 
	 * The status of the service 
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** 
	 * The {@link PlaylistStore} that the service is currently using to load or save a playlist
	 */
	private volatile Playlist.PlaylistStore playlistLoader;

	/** 
	 * The {@link PlaylistExpander} that the service is currently using to expand a playlist
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Flag indicating whether the current service action has been cancelled. 
	 */
	private volatile boolean cancelled;
	
	/**
	 * Loads the playlist from the specified file
	 * 
	 * @param playlistId
	 * 		the file name of the playlist to load
	 * @param maxAge
	 * 		the maximum age of the saved playlist in milliseconds
	 * 
	 * @return the loaded {@link Playlist} or <code>null</code> if it was not loaded
	 */
	private Playlist loadPlaylist(String playlistId, long maxAge) {
		Playlist loadedPlaylist = null;
		
		// Each load gets a new store, so a CANCEL or onDestroy on the main thread marks this
		// request's store; the field is volatile because those run off the worker thread.
		this.playlistLoader = new Playlist.PlaylistStore();
		if (this.playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, playlistId);
				// A cancelled load sets no status here, so LOADING stays stored and null is
				// returned; a failed load sets ERROR_LOADING.
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					long duration = now - this.playlistLoader.timestamp;
					// A maxAge of zero or less turns the age check off. A timestamp in the future
					// (negative duration) also counts as stale. Example: with maxAge 86400000, a
					// playlist saved 90000000 ms ago is STALE and not returned.
					if (maxAge > 0 && (duration < 0 || duration > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = this.playlistLoader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				} else if (!this.playlistLoader.isCancelled()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file gets NOT_FOUND, kept apart from ERROR_LOADING for other read
				// failures.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Gets the status of the playlist service
	 * 
	 * @param context
	 * 		a {@link ContextWrapper} for obtaining shared preferences 
	 * 		containing the service status
	 * 
	 * @return the {@link PlaylistStatus} for the playlist service
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The file name and the "STATUS" key must match those written in setStatus.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev710560.app779773.Audio297840.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", 
							PlaylistStatus.UNKNOWN.name()));						
		}
		
		return status;		
	}
	
	/** 
	 * Gets the current playlist as a {@link Playlist} object
	 * 
	 * @return the {@link Playlist} object representing the playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// Null until a load or expand succeeds or a caller sets it.
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist
	 * 
	 * @param playlist
	 * 		the {@link Playlist} to set as the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The worker thread also replaces this after a successful load or expand.
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the specified Playlist with the specified name
	 * 
	 * @param playlist
	 * 		the {@link Playlist} to save
	 * @param fileName
	 * 		the name of the file to save to
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty file name skips the save and goes straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && fileName != null && (!"".equals(fileName))) {
			this.setStatus(PlaylistStatus.SAVING);
			
			this.playlistLoader = new Playlist.PlaylistStore(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			
			try {
				this.playlistLoader.save(this, fileName);
				// SAVED is stored before the broadcast, so receivers that call getStatus see it.
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev710560.app779773.Audio297840.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", 
						fileName);
				this.sendBroadcast(broadcastIntent);								
				
				// Only an IOException from save falls through to the error path below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
		return;
	}
	
	/**
	 * Sets the current status and puts the status in a shared preferences
	 * object for access from front-end components
	 * 
	 * @param status
	 * 		the {@link PlaylistStatus} to set
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it for the STATUS extra.
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev710560.app779773.Audio297840.PlaylistManager", Context.MODE_PRIVATE); 
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", this.status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}		
	}
	
	/**
	 * Broadcasts an error
	 * 
	 * @param fileName the playlist file name
	 * 
	 * @param playlistId the playlist id
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev710560.app779773.Audio297840.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status last set, so callers must set the status before calling this.
		broadcastIntent.putExtra(
				"com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS", 
				status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * Checks whether a playlist is being expanded in the background
	 * 
	 * @param context
	 * 		a {@link ContextWrapper} for obtaining shared preferences 
	 * 		containing the service status
	 * 
	 * @return <code>true</code> if the playlist is being expanded; <code>false</code> otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;
		
		PlaylistStatus playlistStatus = getStatus(context);
		isExpanding = (playlistStatus == PlaylistStatus.EXPANDING);
		
		return isExpanding;		
	}
	
	/**
	 * Checks whether a playlist is being expanded or loaded
	 * in the background
	 * 
	 * @param context
	 * 		a {@link ContextWrapper} for obtaining shared preferences 
	 * 		containing the service status
	 * 
	 * @return <code>true</code> if the playlist is being expanded or loaded; <code>false</code> otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean isLoadingOrExpanding = false;
		
		PlaylistStatus playlistStatus = getStatus(context);
		isLoadingOrExpanding = ((playlistStatus == PlaylistStatus.LOADING) || 
								(playlistStatus == PlaylistStatus.EXPANDING));
		
		return isLoadingOrExpanding;		
	}
	
	/**
	 * Checks whether a playlist is being expanded or saved
	 * in the background
	 * 
	 * @param context
	 * 		a {@link ContextWrapper} for obtaining shared preferences 
	 * 		containing the service status
	 * 
	 * @return <code>true</code> if the playlist is being expanded or saved; <code>false</code> otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean isSavingOrExpanding = false;
		
		PlaylistStatus playlistStatus = getStatus(context);
		isSavingOrExpanding = ((playlistStatus == PlaylistStatus.SAVING) || 
								(playlistStatus == PlaylistStatus.EXPANDING));
		
		return isSavingOrExpanding;		
	}
	
	/**
	 * Creates the service with a named worker thread.
	 */
	public Audio297840_PlaylistManager() {
		// IntentService runs queued intents one at a time on this worker thread, so LOAD, EXPAND
		// and SAVE never overlap.
		super("Audio297840_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left to finish; only a pending or running load is marked
		// cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && 
				(this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
			this.playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED; 			
		}
		if ((this.playlistExpander != null) && 
			(this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();			
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app779773.Audio297840.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the name is checked, so isLoadingOrExpanding is true
				// for the whole request.
				this.setStatus(PlaylistStatus.LOADING);
	            final String fileName = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");
	            // Without the extra, the maximum age is 86400000 ms, i.e. 24 hours.
	            final long maxAge = intent.getLongExtra(
	            		"com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", 
	            		86400000L);
	            if (fileName != null && (!"".equals(fileName))) {
	            	Playlist loadedPlaylist = this.loadPlaylist(fileName, maxAge);
	            	// A cancel from the flag, the loader or the expander wins over a loaded
	            	// playlist, which is then dropped.
	            	if (cancelled || 
	            		(this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
	            		(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
	            		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		this.broadcastError(fileName, null);
	            	} else {
	            		if (loadedPlaylist != null) {
	            			if (loadedPlaylist != null) {
	            				Intent broadcastIntent = new Intent();
	            				broadcastIntent.setAction("com.mivorio.dev710560.app779773.Audio297840.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            				// The current playlist is replaced only by a load that succeeded
	            				// and was not cancelled.
	            				currentPlaylist = loadedPlaylist;
	            				broadcastIntent.putExtra(
	            						"com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", 
	            						fileName);
	            				this.sendBroadcast(broadcastIntent);								
	            			}
	            		} else {
	            			// A null result covers STALE, NOT_FOUND and ERROR_LOADING (also a load
	            			// that failed without throwing); the STATUS extra tells them apart.
	            			Intent broadcastIntent = new Intent();
	            			broadcastIntent.setAction("com.mivorio.dev710560.app779773.Audio297840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			broadcastIntent.putExtra(
	            					"com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS", 
	            					status.name());
	            			broadcastIntent.putExtra(
	            					"com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", 
	            					fileName);
	            			this.sendBroadcast(broadcastIntent);								
	            		}
	            	}
	            } else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
	            }
			} else if ("com.mivorio.dev710560.app779773.Audio297840.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = null;
				// The static field is read once, so one playlist is used throughout the expansion
				// even if it is replaced meanwhile.
				final Playlist origPlaylist = currentPlaylist;
				if (origPlaylist != null) {
					final String origPlaylistId = origPlaylist.id;
					// Missing resource-id extras default to 0, and getStringArray throws
					// Resources.NotFoundException for 0.
					final int filesArrayId = 
							intent.getIntExtra(
									"com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID", 
									0);
					final int titlesArrayId = 
						intent.getIntExtra(
								"com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID", 
								0);
					final int descriptionsArrayId = 
						intent.getIntExtra(
								"com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
								0);
					final int trackTypesArrayId = 
						intent.getIntExtra(
								"com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
								0);
					final String fileName = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");
					// A null file name passes this test; if SAVE_AFTER_EXPANDING is true,
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(fileName));
					saveAfterExpanding = saveAfterExpanding
							&& intent.getBooleanExtra(
									"com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
									false);
					
					// A CANCEL that arrived before expansion started stops it here.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							this.playlistExpander = 
								new Playlist.PlaylistExpander(
										origPlaylist.id, origPlaylist.title);
							if (this.playlistExpander != null) {
								String[] fileLocs = 
										res.getStringArray(filesArrayId);						
								String[] titles = 
										res.getStringArray(titlesArrayId);
								String[] descriptions = 
									res.getStringArray(descriptionsArrayId);
								String[] trackTypeStrings = 
									res.getStringArray(trackTypesArrayId);
								// A local copy, so every step below uses the same expander
								// instance.
								Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
								playlistExpander.description = origPlaylist.description;
								playlistExpander.category =  origPlaylist.category;
								playlistExpander.author =  origPlaylist.author;
								playlistExpander.language = origPlaylist.language;
								loadedPlaylist = playlistExpander
									.expand(fileLocs, titles, descriptions, trackTypeStrings)
									.build();
							}
						}
					}
					// A cancel during expand is reported even if expand returned a playlist.
					if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		this.broadcastError(null, origPlaylistId);
					} else {
						if (loadedPlaylist != null) {
							// EXPANDED is stored and broadcast before any save, so status then
							// moves to SAVING and to SAVED or ERROR_SAVING.
							this.setStatus(PlaylistStatus.EXPANDED);
							
		            		if (loadedPlaylist != null) {
		            			Intent broadcastIntent = new Intent();
		            			broadcastIntent.setAction("com.mivorio.dev710560.app779773.Audio297840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            			currentPlaylist = loadedPlaylist;
		            			broadcastIntent.putExtra(
		            					"com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID", 
		            					loadedPlaylist.id);
		            			this.sendBroadcast(broadcastIntent);								
		            		}
		            		
		            		if (saveAfterExpanding) {
		            			this.savePlaylist(loadedPlaylist, fileName);
		            		}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, origPlaylistId);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.mivorio.dev710560.app779773.Audio297840.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever current playlist exists when this runs; a null one gives
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(
						currentPlaylist, 
						intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev710560.app779773.Audio297840.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread when CANCEL arrives, so it can interrupt work
			// onHandleIntent is still doing for an earlier intent.
			if ("com.mivorio.dev710560.app779773.Audio297840.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;					
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();									
				}
				// The service is stopped, so onDestroy runs and cancels any pending or running
				// loader or expander.
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
