/*
 * Runs playlist work on a background queue: it loads a playlist from a file, expands the in-memory
 * playlist with track data from string-array resources, and saves it, reporting each outcome
 * through broadcasts. onHandleIntent handles one intent at a time on the worker thread. Each step
 * is stored as a PlaylistStatus in private shared preferences, so other components can poll it
 * through the static readStatus helpers. The current playlist sits in a static field shared by all
 * instances, so EXPAND and SAVE act on whatever LOAD, EXPAND or setLoadedPlaylist last stored.
 * CANCEL is caught in onStartCommand on the main thread and sets flags that the worker checks
 * around loading and expanding.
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

public class Audio297829_PlaylistManager extends IntentService
  {
  /**
   * A new store replaces this on every load and save. onStartCommand and onDestroy, running on the
   * main thread, mark it cancelled while the worker uses it, which is why these fields are
   * volatile.
   */
  private volatile Playlist.PlaylistStore   playlistStorage;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only by a CANCEL in onStartCommand and never reset here, so once set it cancels later LOAD
   * and EXPAND intents for the rest of this instance.
   */
  private volatile boolean                   cancelRequested;
  /**
   * Mirror of the last value passed to setStatus; the error and not-loaded broadcasts send its
   * name.
   */
  private volatile PlaylistStatus            status;
  /**
   * Static, so it outlives a single service instance within the process.
   */
  private static Playlist                    loadedPlaylist;

  public Audio297829_PlaylistManager()
    {
    super("Audio297829_PlaylistManager");
    // Only the in-memory field is set; preferences keep the last status that setStatus stored.
    status = PlaylistStatus.UNKNOWN;
    }

  static Playlist getLoadedPlaylist()
    {
    return loadedPlaylist;
    }

  /**
   * Returns a playlist only if the store loaded without cancel or failure and the data is young
   * enough. A cancel without failure leaves the status at LOADING and returns null, so the caller
   * must check for cancellation itself.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
    Playlist pl = null;
    playlistStorage = new Playlist.PlaylistStore();;
    if (playlistStorage != null)
      {
      try
        {
        // The time is taken before loading, so age is measured from the start of the load.
        long now = System.currentTimeMillis();
        playlistStorage.load(this, filename);
        if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed())
          {
          long age = now - playlistStorage.timestamp;
          // A limit of zero or less turns the age check off. With the one-day default of
          // 86,400,000 ms, a timestamp 90,000,000 ms old gives STALE and null; a timestamp in the
          // future gives a negative age and is also STALE.
          if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs))
            {
            pl = playlistStorage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            }
          else
            {
            setStatus(PlaylistStatus.STALE);
            }
          }
        else if (playlistStorage.hasFailed())
          {
          setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
      catch (FileNotFoundException ex)
        {
        setStatus(PlaylistStatus.NOT_FOUND);
        }
      catch (IOException ex)
        {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
    return pl;
    }

  static PlaylistStatus readStatus(ContextWrapper context)
    {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus constant
    // name.
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app779773.Audio297829.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS"))
      {
      String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
      }
    return status;
    }

  static void setLoadedPlaylist(Playlist pl)
    {
    loadedPlaylist = pl;
    }

  /**
   * A null or empty filename or a null playlist reports ERROR_SAVING with no playlist id. On
   * success it sends PLAYLIST_SAVED with the filename. An IOException falls through to the error
   * report at the end.
   */
  private void savePlaylist(Playlist pl, String filename)
    {
    if (pl == null || filename == null || "".equals(filename))
      {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
      }

    setStatus(PlaylistStatus.SAVING);
    playlistStorage = new Playlist.PlaylistStore(pl);
    if (playlistStorage == null)
      {
      return;
      }

    try
      {
      playlistStorage.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev710560.app779773.Audio297829.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(intent);
      // Returning here keeps the error report below from running after a successful save.
      return;
      }
    catch (IOException ex)
      {
      ex.printStackTrace();
      }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
    }

  /**
   * commit writes synchronously, so once this returns, readStatus in any component sees the new
   * value.
   */
  private void setStatus(PlaylistStatus status)
    {
    this.status = status;
    SharedPreferences sharedPrefs;
    sharedPrefs = this.getSharedPreferences("com.mivorio.dev710560.app779773.Audio297829.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPrefs == null)
      {
      return;
      }
    SharedPreferences.Editor editor = sharedPrefs.edit();
    if (editor == null)
      {
      return;
      }
    editor.putString("STATUS", status.name());
    editor.commit();
    }

  /**
   * Carries the current status name so receivers can tell the cause, for example
   * CANCELLED_EXPANDING versus ERROR_EXPANDING. The filename and id extras are added only when not
   * null.
   */
  private void broadcastError(String filename, String playlistId)
    {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev710560.app779773.Audio297829.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      {
      intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
    sendBroadcast(intent);
    }

  /**
   * These read the stored status, not the running service. A status is not cleared when the
   * service stops, so a LOAD whose work was cut short can still read as LOADING.
   */
  static boolean isExpanding(ContextWrapper context)
    {
    return readStatus(context) == PlaylistStatus.EXPANDING;
    }

  static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

  static boolean isSavingOrExpanding(ContextWrapper context)
    {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

  @Override
  public void onCreate()
    {
    super.onCreate();
    }

  /**
   * A store is left alone while status is SAVING, so a save in progress is not marked cancelled. A
   * pending or running load is cancelled. A pending or running expander is cancelled whatever the
   * status is.
   */
  @Override
  public void onDestroy()
    {
    if (status != PlaylistStatus.SAVING)
      {
      if (playlistStorage != null)
        {
        if (playlistStorage.isPending() || playlistStorage.isRunning())
          {
          playlistStorage.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
          }
        }
      }
    if (playlistExpander != null)
      {
      if (playlistExpander.isPending() || playlistExpander.isRunning())
        {
        playlistExpander.cancel();
        }
      }
    super.onDestroy();
    }

  @Override
  protected void onHandleIntent(Intent intent)
    {
    if (intent != null)
      {
      final String action = intent.getAction();
      if ("com.mivorio.dev710560.app779773.Audio297829.PlaylistManager.action.LOAD".equals(action))
        {
        setStatus(PlaylistStatus.LOADING);
        String inFilename = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");;
        // The default is one day in milliseconds.
        long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
        if (inFilename == null || "".equals(inFilename))
          {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(inFilename, null);
          return;
          }

        Playlist pl = loadPlaylist(inFilename, maxAgeMilliSecs);
        // Cancellation is checked before the result, so a playlist that finished loading just as
        // CANCEL arrived is dropped. An expander left over from an earlier EXPAND in this instance
        // is also checked.
        if (cancelRequested || playlistStorage != null   && playlistStorage.isCancelled() || playlistExpander != null   && playlistExpander.isCancelled() )
          {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(inFilename, null);
          }
        else if (pl != null)
          {
          if (pl != null)
            {
            Intent loadedBroadcast = new Intent();
            loadedBroadcast.setAction("com.mivorio.dev710560.app779773.Audio297829.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is set before the broadcast so receivers that call
            // getLoadedPlaylist get the new one. The stored status stays FRESH.
            loadedPlaylist = pl;
            loadedBroadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", inFilename);
            sendBroadcast(loadedBroadcast);
            }
          }
        else
          {
          Intent notLoadedBroadcast = new Intent();
          notLoadedBroadcast.setAction("com.mivorio.dev710560.app779773.Audio297829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // This is whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. A loader
          // that failed without throwing also gives ERROR_LOADING.
          notLoadedBroadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS", status.name());
          notLoadedBroadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", inFilename);
          sendBroadcast(notLoadedBroadcast);
          }
        }
      else if ("com.mivorio.dev710560.app779773.Audio297829.PlaylistManager.action.EXPAND".equals(action))
        {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist pl = loadedPlaylist;
        Playlist toSave = null;
        String playlistId = null;
        String filename = "";
        if (pl != null)
          {
          playlistId = pl.id;
          boolean saveAfterExpand = false;
          // Each resource id defaults to 0, and getStringArray throws Resources.NotFoundException
          // for that id, so callers must supply all four ids.
          int filesResId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");;
          // A null filename passes this test, so saving can still be requested and then fails in
          // savePlaylist with ERROR_SAVING. An empty filename turns saving off.
          if (!"".equals(filename))
            {
            saveAfterExpand = intent.getBooleanExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
          // This check happens before expansion starts; a CANCEL that arrives during expansion is
          // caught by the isCancelled check below.
          if (cancelRequested)
            {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, pl.id);
            return;
            }
          else if (pl != null)
            {
            Resources r = getResources();
            if (r != null)
              {
              playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
              if (playlistExpander != null)
                {
                String[] filenames = r.getStringArray(filesResId);
                String[] titles = r.getStringArray(titlesResId);
                String[] descriptions = r.getStringArray(descriptionsResId);
                String[] trackTypes = r.getStringArray(trackTypesResId);
                playlistExpander.description = pl.description;
                playlistExpander.author = pl.author;
                playlistExpander.category = pl.category;
                playlistExpander.notes = pl.notes;
                toSave = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                }
              }
            }
          // Cancellation wins over a result even if expand produced a playlist.
          if (playlistExpander != null && playlistExpander.isCancelled())
            {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            }
          else if (toSave != null)
            {
            setStatus(PlaylistStatus.EXPANDED);
            if (toSave != null)
              {
              Intent expandedBroadcast = new Intent();
              expandedBroadcast.setAction("com.mivorio.dev710560.app779773.Audio297829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the shared one before the broadcast and before any
              // save.
              loadedPlaylist = toSave;
              expandedBroadcast.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.PLAYLIST_ID", toSave.id);
              sendBroadcast(expandedBroadcast);
              }
            // The save comes after the EXPANDED broadcast, so the stored status moves from
            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpand)
              {
              savePlaylist(toSave, filename);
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
          // Reached when no playlist is loaded, so the error broadcast carries no playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          }
        }
      else if ("com.mivorio.dev710560.app779773.Audio297829.PlaylistManager.action.SAVE".equals(action))
        {
        // Saves the shared playlist as it stands. If none is loaded, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String outFilename = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME");;
        savePlaylist(loadedPlaylist, outFilename);
        }
        else if ("com.mivorio.dev710560.app779773.Audio297829.PlaylistManager.action.CANCEL".equals(action))
          {
          }
      }
    }

  /**
   * This runs on the main thread before the intent is queued, so CANCEL takes effect while earlier
   * work is still running instead of waiting its turn. The CANCEL intent is still passed to super,
   * which queues it for onHandleIntent, where that branch does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
    {
    if (intent != null)
      {
      final String action = intent.getAction();
      if ("com.mivorio.dev710560.app779773.Audio297829.PlaylistManager.action.CANCEL".equals(action))
        {
        cancelRequested = true;
        if (playlistStorage != null)
          {
          // The store is cancelled by setting its state directly, while the expander gets a
          // cancel() call.
          playlistStorage.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
          }
        if (playlistExpander != null)
          {
          playlistExpander.cancel();
          }
        stopSelf();
        }
      }
    return super.onStartCommand(intent, flags, startId);
    }
  }
