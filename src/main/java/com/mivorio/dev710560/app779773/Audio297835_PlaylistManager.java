/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast whose action names the result. A load reads a stored
 * playlist through Playlist.PlaylistStore and keeps it only if it is young enough. An expand
 * builds a fuller playlist from four string-array resources with Playlist.PlaylistExpander, and a
 * save writes the shared playlist back through the store. Load and expand results go into a static
 * field that save and expand read, so a load or setCurrentPlaylist must come first. Each step
 * records its PlaylistStatus in a field and in shared preferences, so the static status checks
 * work without a running instance, and a cancel intent acts at once on the calling thread rather
 * than waiting in the queue.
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
 * An {@link IntentService} subclass for handling asynchronous playlist requests
 * (load, expand, save) on a separate handler thread.
 */
public class Audio297835_PlaylistManager extends IntentService
{
  static final String ACTION_BROADCAST_PREFIX = "com.mivorio.dev710560.app779773.Audio297835.PlaylistManager.broadcast";
  static final String PACKAGE_NAME = "com.mivorio.dev710560.app779773.Audio297835";
  /**
   * Shared-preferences file holding the last status under PREFS_STATUS; setStatus writes it and
   * getStatus reads it.
   */
  static final String PREFS_NAME = PACKAGE_NAME + '.' + "PlaylistManager";
  private static final String PREFS_STATUS = "STATUS";

  // Playlist status 
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  // Playlist data
  private static Playlist currentPlaylist;

  public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + ".ERROR";
  public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
  public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_LOADED";
  public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_SAVED";
  public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";

  public static final String ACTION_LOAD = PACKAGE_NAME + "." + "PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = PACKAGE_NAME + "." + "PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = PACKAGE_NAME + "." + "PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = PACKAGE_NAME + "." + "PlaylistManager.action.CANCEL";
  
  private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app779773" + "." + "PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS = "com.mivorio.dev710560.app779773" + "." + "PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app779773" + "." + "PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app779773" + "." + "PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app779773" + "." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app779773" + "." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app779773" + "." + "PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Package-visible, unlike the other extras; a value of 0 or less accepts a stored playlist of
   * any age, and an absent extra means one day.
   */
  static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app779773" + "." + "PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app779773" + "." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // One day
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  /**
   * Kept in volatile fields so onStartCommand and onDestroy, which run on the main thread, can
   * cancel the worker thread's store or expander.
   */
  private volatile Playlist.PlaylistStore playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Nothing here clears this flag, so once a cancel arrives every later load or expand handled by
   * this instance is reported as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Reads the persisted status, so any component with a context can call it; EXPANDING counts as
   * loading here and also as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  static PlaylistStatus getStatus(ContextWrapper context)
  {
    // Stays UNKNOWN when nothing is stored yet; PlaylistStatus.valueOf throws
    // IllegalArgumentException if the stored text is not a constant name.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if(prefs != null) 
    {
      if(prefs.contains(PREFS_STATUS))
      {
        status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
      currentPlaylist = playlist;
  }

  /**
   * @see IntentService
   */
  public Audio297835_PlaylistManager() 
  {
    super("Audio297835_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // Stop a running load unless a save is in progress
    if(status != PlaylistStatus.SAVING)
    {
      // While status is SAVING the store is left alone, so a write already under way is not marked
      // cancelled; the expander below is cancelled in any status.
      if(playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
        playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
    }

    if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
      playlistExpander.cancel();

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs before the intent is queued, so a cancel reaches a long load or expand instead of
    // waiting behind it; the cancel intent is still passed to super and ignored later by
    // onHandleIntent.
    if(intent != null) 
    {
      final String cancel = ACTION_CANCEL;
      String action = intent.getAction();
      if (cancel.equals(action)) 
      {
        cancelled = true;
        if(playlistLoader != null)
        {
          playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if(playlistExpander != null)
        {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) 
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) 
      {
        Playlist playlist;
        // LOADING is persisted before the filename check, so isLoading is true for the whole
        // request until an outcome status replaces it.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Example: a playlist saved 7,200,000 ms (two hours) ago is within the default 86,400,000
        // ms and loads as FRESH.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

        if(filename == null || "".equals(filename))
        {        
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);           
        }
        else
        {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // The result is discarded as CANCELLED_LOADING if the flag, the store or a leftover
          // expander reports cancellation.
          if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()) )
          {
            if(playlist != null)
            {
              Intent broadcastIntent;
              if(playlist != null)
              {
                  broadcastIntent = new Intent();
                  broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Only a fresh load replaces the shared playlist, and status remains FRESH as
                  // set by loadPlaylist.
                  currentPlaylist = playlist;
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  sendBroadcast(broadcastIntent);
              }
            }
            else 
            {
              // status here gives the reason set by loadPlaylist: STALE, NOT_FOUND or
              // ERROR_LOADING.
              Intent broadcastIntent;
              // Broadcast not-loaded message
              broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);          
          }
        }
      } 
      else if (ACTION_EXPAND.equals(action)) 
      {
        // EXPANDING is persisted first, so isLoading, isSaving and isExpanding all return true
        // until the outcome is set.
        setStatus(PlaylistStatus.EXPANDING);        
        String playlistId = null;
        Playlist playlist = null;
        int filesResId = 0, titlesArrayResId = 0, descriptionsArrayResId = 0, typesArrayResId = 0;
        String filename = null;
        boolean savePlaylistAfterExpanding = false;

        // Local snapshot of the static field, so every read below sees the same playlist even if
        // setCurrentPlaylist runs on another thread meanwhile.
        Playlist currentPlaylist = Audio297835_PlaylistManager.currentPlaylist;
        if(currentPlaylist != null)
        {
          playlistId = currentPlaylist.id;
          // A missing resource id stays 0, which is never a valid resource, so getStringArray
          // below throws Resources.NotFoundException.
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          typesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // With the save flag set but no filename extra, filename stays null, the save is still
          // attempted and savePlaylist reports ERROR_SAVING.
          if("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
            filename = null;
          else
            savePlaylistAfterExpanding = true;

          if(cancelled)
          {
            playlist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          }
          else if(currentPlaylist != null)
          {
            Resources resources = getResources();
            if(resources != null)
            {
              // Stored in the field before expanding so a cancel can reach it; it takes the
              // current id and title, and the other metadata is copied below.
              playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
              if(playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId), 
                         titles = resources.getStringArray(titlesArrayResId),
                         descriptions = resources.getStringArray(descriptionsArrayResId),
                         types = resources.getStringArray(typesArrayResId);

                Playlist.PlaylistExpander expander = playlistExpander;
                expander.album = currentPlaylist.album;
                expander.genre = currentPlaylist.genre;
                expander.artist = currentPlaylist.artist;
                expander.artworkUrl = currentPlaylist.artworkUrl;
                playlist = expander.expand(files, titles, descriptions, types).build();
              }
            }  
          }

          // Only the expander is checked here; a cancel arriving during expansion reaches it
          // through playlistExpander.cancel.
          if (playlistExpander != null && playlistExpander.isCancelled()) 
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } 
          else if (playlist != null) 
          {
            // EXPANDED is set and broadcast before the optional save, which then moves status on
            // to SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);

            Intent broadcastIntent;
            if(playlist != null)
            {
                broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                Audio297835_PlaylistManager.currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                sendBroadcast(broadcastIntent);

                if(savePlaylistAfterExpanding)
                    savePlaylist(playlist, filename);
            }
          } 
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // No shared playlist means nothing to expand, so neither a load nor setCurrentPlaylist
          // came first.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } 
      else if (ACTION_SAVE.equals(action)) 
      {
        setStatus(PlaylistStatus.SAVING);        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // Saves whatever playlist is shared at this moment; a null playlist or an empty filename
        // ends as ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) 
      {
        // Handled in onStartCommand()
      }
    }
  }

  private void savePlaylist(Playlist playlistToSave, String filename)
  {
    Intent broadcastIntent;
    // A null playlist, a null or empty filename, or an IOException from the store all fall through
    // to ERROR_SAVING below.
    if(playlistToSave != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // Reuses the playlistLoader field, so cancel can mark a save in progress, while onDestroy
      // skips it while status is SAVING.
      playlistLoader = new Playlist.PlaylistStore(playlistToSave);
      if(playlistLoader == null)
        return;
      try
      {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // Broadcast saved message
        broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
        // Returning here keeps a successful save from reaching the error status below.
        return; // Success
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    // Not successful if we get here
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Sets the instance field and commits synchronously to shared preferences, so getStatus
   * elsewhere sees the new value before any broadcast that follows.
   */
  private void setStatus(PlaylistStatus status)
  {
      this.status = status;
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
      if(prefs != null)
      {
          SharedPreferences.Editor prefsEditor = prefs.edit();
          if(prefsEditor != null)
          {
              prefsEditor.putString(PREFS_STATUS, status.name());
              prefsEditor.commit();
          }
      }
  }

  private void broadcastError(String filename, String playlistId)
  {
    // Broadcast error message
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reads this.status, so callers set the failure status first; filename and playlist id are
    // added only when non-null, so receivers must allow either to be absent.
    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    if(filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if(playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    sendBroadcast(broadcastIntent);
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist loadedPlaylist = null;

    // A new store per load, kept in the field so a cancel can mark it.
    playlistLoader = new Playlist.PlaylistStore();
    if(playlistLoader != null)
    {
      try 
      {
        // Taken before the read, so time spent loading does not add to the measured age.
        long currentTime = System.currentTimeMillis();
        playlistLoader.load(this, filename);

        // A cancelled load returns null and leaves status at LOADING; a failed one gives
        // ERROR_LOADING.
        if(playlistLoader.isCancelled())
        {
          // Nothing loaded
          ;
        }
        else if(playlistLoader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        else
        {
          long timeSaved = playlistLoader.timestamp;
          // Example: with maxAge 86,400,000 a playlist saved 90,000,000 ms ago is STALE and null
          // is returned; a timestamp later than now gives a negative age, which is STALE unless
          // maxAge is 0 or less.
          long timeSinceSaved = currentTime - timeSaved;
          // Always return a loaded playlist if maxAge is 0 or less
          if(maxAgeMillis <=0 || (timeSinceSaved >= 0 && timeSinceSaved <= maxAgeMillis))  
          {
            // The playlist is fetched from the store only once its age is accepted.
            loadedPlaylist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
      } 
      catch (FileNotFoundException e) 
      {
        // May not exist yet
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) 
      {
        // FileNotFoundException, a subclass of IOException, is caught first above, so a missing
        // file becomes NOT_FOUND rather than ERROR_LOADING.
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return loadedPlaylist;
  }

}
