/*
 * Loads, expands and saves a single shared playlist on the IntentService worker thread, reporting
 * each outcome through broadcasts. Every status change is stored both in a field and in private
 * shared preferences, so other components can poll it with readStatus and the is* helpers. Results
 * go into the static currentPlaylist. EXPAND and SAVE operate on that static, so they act on
 * whatever the last LOAD, EXPAND or setCurrentPlaylist left there. CANCEL is handled in
 * onStartCommand on the main thread, before queuing, by flagging the loader or expander the worker
 * is currently using.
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

public class Audio297827_PlaylistManager extends IntentService
{
  /**
   * Static so the playlist outlives this service instance, which IntentService stops once its
   * queue is empty.
   */
  private static Playlist  currentPlaylist;
  /**
   * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
   * read and cancel them from the main thread.
   */
  private volatile Playlist.PlaylistStore    playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set by CANCEL and never cleared in this class, so it holds for the rest of this instance's
   * life.
   */
  private volatile boolean                   cancelRequested;
  /**
   * In-memory copy that broadcastError and the not-loaded broadcast read, so setStatus must run
   * before they do.
   */
  private volatile PlaylistStatus            status          = PlaylistStatus.UNKNOWN;
  
  public Audio297827_PlaylistManager()
  {
    super("Audio297827_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * A null playlist, or a null or empty filename, yields ERROR_SAVING and an error broadcast.
   * Otherwise the store writes the file and PLAYLIST_SAVED carries the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Stored in the field so a CANCEL arriving mid-write can reach this store.
    playlistLoader = new Playlist.PlaylistStore(playlist);
    if (playlistLoader == null)
    {
      return;
    }
    try
    {
      playlistLoader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(intent);
      return;
    }
    catch (IOException iOException)
    {
      iOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * commit() writes synchronously, so any readStatus call made after this returns sees the new
   * value.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    status = playlistStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Returns UNKNOWN when no status has ever been written; otherwise it parses the constant name
   * written by setStatus.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
      status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", status.name()));
    return status;
  }
  
  /**
   * The filename and playlist id extras are added only when non-null, so receivers must allow
   * either to be absent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(intent);
  }
  
  /**
   * Returns the playlist only when the read succeeded and is young enough. For example, with a
   * one-day limit (86,400,000 ms), a store timestamp two days old gives a diff of 172,800,000,
   * which marks it STALE. A timestamp in the future also counts as stale, and timeoutMillis of 0
   * or less turns the age check off.
   */
  private Playlist loadPlaylist(String filename, long timeoutMillis)
  {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistStore();
    if(playlistLoader != null ) {
    	try
	    {
	      // Captured before the load so that time spent reading does not add to the measured age.
	      long currentTime = System.currentTimeMillis();
	      playlistLoader.load(this, filename);
	      // A cancelled read returns null without changing status, which stays at the caller's
	      // LOADING. A failed read returns null with ERROR_LOADING.
	      if (playlistLoader.isCancelled())
	        playlist = null;
	      else if (playlistLoader.hasFailed()) {
	        playlist = null;
	        setStatus(PlaylistStatus.ERROR_LOADING);
	      }
	      else {
	    	  long diff = currentTime - playlistLoader.timestamp;
	    	  if( timeoutMillis > 0L && ( ( diff < 0L ) || ( diff > timeoutMillis ) )) {
	    		  playlist = null;
	    		  setStatus(PlaylistStatus.STALE);
	    	  } else {
	    	      playlist = playlistLoader.getPlaylist(this);
	    	      setStatus(PlaylistStatus.FRESH);	    
	    	  }     
	      }
	    }
	    catch (FileNotFoundException fileNotFoundException)
	    {
	      playlist = null;
	      setStatus(PlaylistStatus.NOT_FOUND);
	    }
	    catch (IOException iOException)
	    {
	      playlist = null;
	      iOException.printStackTrace();
	      setStatus(PlaylistStatus.ERROR_LOADING);
	    }
    }
    return playlist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return ( Audio297827_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING );
  }
  
  /**
   * EXPANDING counts as loading here and also as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return ( playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING );
  }
  
  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return ( playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING );
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // Interrupts an active read or write unless the status is SAVING, so a save in progress is
    // left to finish. The expander is cancelled whenever it is pending or running.
    if (status != PlaylistStatus.SAVING)
    {
      if ( (playlistLoader != null) && (playlistLoader.isReading() || playlistLoader.isWriting()))
        playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
    }
    if ( (playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
      playlistExpander.cancel();
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");
        // Maximum age defaults to one day, 86,400,000 ms.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000 * 60 * 60 * 24 * 1));
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is tested first because a cancelled read returns null with the status
          // still LOADING; this turns it into CANCELLED_LOADING.
          if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              // The static is set before the broadcast goes out, so receivers calling
              // getCurrentPlaylist see the new playlist.
              Audio297827_PlaylistManager.currentPlaylist = playlist;
              broadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcast);
            }
          }
          else
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // The status sent is STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
          }
        }
      }
      else if ("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          int filesResId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID", 0);
          int trackDescriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");
          // Saving needs both the flag and a non-empty name. A missing (null) filename still
          // passes through here, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist expandedPlaylist = null;
          if (!cancelRequested)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (playlistExpander != null)
              {
                String[] filesList = resources.getStringArray(filesResId);
                String[] titlesList = resources.getStringArray(titlesResId);
                String[] descriptionList = resources.getStringArray(trackDescriptionsResId);
                String[] typesList = resources.getStringArray(trackTypesResId);
                playlistExpander.creator = playlist.creator;
                playlistExpander.info = playlist.info;
                playlistExpander.annotation = playlist.annotation;
                playlistExpander.image = playlist.image;
                // Builds the full playlist from four parallel string-array resources, keeping the
                // current playlist's id, title and metadata.
                expandedPlaylist = playlistExpander.expand(filesList, titlesList, descriptionList, typesList).build();
              }
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          }
          // Checked after expansion so that a CANCEL arriving during expand outranks a result that
          // was built anyway.
          if (playlistExpander != null && playlistExpander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(broadcast);
            }
            // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and then
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          }
          else if (!cancelRequested)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the static holds; if it is null, the result is ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager.action.CANCEL".equals(action))
      {
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
    // while the worker is busy. The CANCEL intent is still queued afterwards, and onHandleIntent
    // does nothing with it.
    if ((intent != null) && ("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelRequested = true;
      if (playlistLoader != null)
        playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
      if (playlistExpander != null)
        playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
