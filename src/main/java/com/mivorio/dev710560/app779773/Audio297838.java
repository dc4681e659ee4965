/*
 * Runs a screen that lists audio tracks in a RecyclerView above a player control strip, and plays
 * them through a bound AudioService that it drives with start intents. The playlist is built in
 * one of two ways: straight from resource arrays, or through Audio297838_PlaylistManager, which
 * loads, expands and saves a JSON file and replies with broadcasts that PlaylistManagerReceiver
 * handles. The playback UI follows AudioServiceReceiver broadcasts. Each row's context menu routes
 * to sound setting (behind two permission steps), sharing, a track info dialog filled by
 * background metadata tasks, and download cache actions. Shuffle and repeat modes are stored in
 * shared preferences and pushed to both the activity's playlist and the service's playlist.
 * onStart binds and registers receivers, and onStop undoes both.
 */
package com.mivorio.dev710560.app779773;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio297838
  extends MivorioActivity
  implements android.view.View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.TrackContextMenuListener
{
  /**
   * Shows one row per track through the PlaylistAdapter that restoreListAdapter installs. Many
   * paths call notifyDataSetChanged on its adapter to redraw row states after playback or cache
   * changes.
   */
  protected RecyclerView recyclerView;
  /**
   * savePlaybackState reads the first fully visible row from this manager, and restoreListAdapter
   * scrolls back to that row.
   */
  protected android.support.v7.widget.LinearLayoutManager layoutManager;

  @Override
  public final void onTrackSelected(int position) {
    // A negative position is ignored. Any other position takes the same path as the Play context
    // menu action.
    if (position >= 0) {
      onItemSelected(position);
      getEventAction();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateTrackContextMenu(android.view.ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Group ids for the row context menu. They must stay distinct because onContextItemSelected
   * switches on them. That method also handles groups 11 to 19, which cover download and playback
   * actions.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_QUEUE_DOWNLOAD = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_RESUME = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_RESTART = 18;
  private static final int MENU_GROUP_REMOVE_DOWNLOAD = 19;

  /**
   * Ids for managed dialogs. showDialog creates a dialog once through onCreateDialog and runs
   * onPrepareDialog each time it is shown, until removeDialog discards it.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  
  // Request codes used while asking for the storage permission.
  private static final int REQUEST_RINGTONE = 1;
  /**
   * These codes also serve as pendingPermissionCode values and as runtime permission request
   * codes. onRequestPermissionsResult and applySoundWithPermission both switch on them to pick the
   * sound type.
   */
  private static final int REQUEST_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_ALARM_SOUND = 3;
  /**
   * Request code for the system write-settings screen opened with startActivityForResult;
   * onActivityResult matches it.
   */
  private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 0x0032;
  
  /**
   * Index handed to DefaultLabels.getLabel when share text comes out empty. The shown code never
   * changes it from -1.
   */
  int fallbackIndex = -1;

  /**
   * Keeps the request code and track index across the rationale dialog, the permission prompt and
   * the settings screen. A value of -1 means nothing is pending, and every exit path resets both
   * values together. pendingRingtoneType holds a track index, not a sound type. Neither value is
   * written to saved instance state.
   */
  private int pendingPermissionCode = -1;
  private int pendingRingtoneType = -1;
  
  private static boolean initialized = true;
  /**
   * Static, so every instance of this screen shares one checker. isParentReachable queries it.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Reloaded from PodcastPreferences on every onStart.
   */
  private PlaybackMode playerType = PlaybackMode.STREAM;  
  private Toast toast = null;

  static final int DEFAULT_THEME_COLOR = 0xDFFFFFFF;

  /**
   * themeColor tints the main controls and any shuffle or repeat indicator that is switched on.
   * accentColor tints those indicators when they are off. Both start at DEFAULT_THEME_COLOR until
   * applyToolbarColors runs.
   */
  private int themeColor = DEFAULT_THEME_COLOR;
  private int accentColor = DEFAULT_THEME_COLOR;
  private int toolbarSwatch;
  
  /**
   * Last text passed to setTrackTitle. It is saved with instance state, and the Stopped handling
   * compares it with the no-track message to decide whether to blank the title.
   */
  private String statusText;
  /**
   * serviceBinding is set before bindService and serviceBound on connection, so onStart never
   * binds twice. onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every playback
   * action checks it for null, because none of them can reach the service before binding
   * completes.
   */
  private AudioService audioService;
  
  /**
   * Set by cacheServiceConnection. While it is null, download and delete actions fall back to
   * start intents aimed at AudioCacheService.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;
  
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareVisible = true;
  
  /**
   * The receivers below are created and registered in onStart only while null. onStop unregisters
   * them and sets them back to null so the next onStart registers them again.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask cacheTask;

  /**
   * The blink runnable flips this on each tick. It starts false, so the first tick hides the
   * current time.
   */
  private boolean blinkOn = false;
  /**
   * Created while the activity is constructed on the main thread, so posted runnables run on the
   * UI thread. This lets showTrackInfo and the dialog code touch views from task callbacks.
   */
  private final Handler handler = new Handler();
    
  private int lastRotation = -1;

  /**
   * The track info dialog inflates this view in onCreateDialog and onTrackInfoDialogShown fills
   * it. The string fields below hold the dialog's content and are saved and restored, so the
   * dialog shows the same data after recreation. trackInfoScrollY is reapplied after layout.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched, or null. A non-null value restored in onCreate counts as an
   * unfinished fetch and forces a fresh playlist load. trackInfoTask is the running metadata task,
   * kept so it can be cancelled.
   */
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;
  /**
   * Restored from saved state and compared with a live stream's URI by isNewHtml. A match skips
   * the metadata fetch and shows the dialog with empty metadata.
   */
  volatile String lastHtml;
  
  /**
   * True when the playlist comes through the manager service rather than being built in place. It
   * decides whether onStop saves and whether onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next restoreListAdapter or service connection starts playback at index 0 and
   * then clears the flag. onCreate sets it false.
   */
  private boolean pendingRefresh;
  private boolean retainingInstance;
  private AudioServiceReceiver audioServiceReceiver;
  private MenuItem refreshMenuItem;
  /**
   * progressPending records a refresh spinner requested before the options menu existed.
   * refreshAction decides whether the refresh menu item is kept at all. Both are saved with
   * instance state.
   */
  private boolean progressPending;
  private boolean refreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheConnection pendingCacheLoader;

  /**
   * Views looked up lazily with findViewById and cached. onStop clears seekBar and trackTitleView
   * so they are found again. A null trackTitleView also makes updateSeekBar refresh the title from
   * the service.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  
  /**
   * Builds share text for one track and wraps it in the listening_to string. For example, title
   * "Song", artist "A", no album and year "2001" give "Song (A, 2001)". If the item has a
   * shareable URI, a space and the URI follow. A null item formats an empty string.
   */
  private String describeTrack(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      nowPlaying = item.title;
      // An empty title falls back to the URI alone. Metadata and the appended share URI are then
      // skipped, so the URI is never added twice.
      if (nowPlaying == null || nowPlaying.length() <= 0) {
        nowPlaying = item.uri;
        if (nowPlaying != null && nowPlaying.length() > 0) {
          nowPlaying = item.uri;
        } else {
          nowPlaying = "";
        }
      } else {
        String artist = item.artist;
        String album = item.album;          
        String year = item.year;
        
        boolean haveArtist;
        if (artist != null && artist.length() > 0) {
          haveArtist = true;
        } else {
          haveArtist = false;
        }
        
        boolean haveAlbum;
        if (album != null && album.length() > 0) {
          haveAlbum = true;
        } else {
          haveAlbum = false;
        }
        
        boolean haveYear;
        if (year != null && year.length() > 0) {
          haveYear = true;
        } else {
          haveYear = false;
        }
        
        // Non-empty parts are joined with ", " in the fixed order artist, album, year. The
        // parentheses are added only when at least one part exists; album "B" alone gives " (B)".
        if (haveArtist || haveAlbum || haveYear) {
          String metadata = " (";

          if (haveArtist) {
            metadata = metadata + artist;
            if (haveAlbum) {
              metadata = metadata + ", " + album;
            }
            if (haveYear) {
              metadata = metadata + ", " + year;
            }
          } else if (haveAlbum) {
            metadata = metadata + album;
            if (haveYear) {
              metadata = metadata + ", " + year;
            }
          } else if (haveYear) {
            metadata = metadata + year;
          }
          metadata = metadata + ")";
          
          nowPlaying = nowPlaying + metadata;
        }
        
        if (item.hasShareableUri()) {
          // The separating space is added only when text already precedes the URI.
          if (nowPlaying.length() > 0) {
            nowPlaying = nowPlaying + " ";
          }
          nowPlaying = nowPlaying + item.uri;
        }
      }
    }
    
    return getString(R.string.listening_to, nowPlaying);
  }
  
  private static final int SOUND_TYPE_RINGTONE = 1;
  private static final int SOUND_TYPE_NOTIFICATION = 2;
  private static final int SOUND_TYPE_ALARM = 4;

  /**
   * Stores the pending pair before anything else, because the rationale dialog and
   * onRequestPermissionsResult read it later. Without storage permission, it either explains first
   * or asks directly, and the outcome arrives in onRequestPermissionsResult. With permission, it
   * maps the request code to a sound type, for example REQUEST_ALARM_SOUND (3) to SOUND_TYPE_ALARM
   * (4), applies the sound now and clears the pair.
   */
  private void applySoundWithPermission(int requestCode, int trackIndex) {
    pendingPermissionCode = requestCode;
    pendingRingtoneType = trackIndex;
    
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              // Positive reuses pendingPermissionCode as the request code so the result maps back
              // to a sound type. Every other button clears the pair so a stale index is never
              // applied later.
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio297838.this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      pendingPermissionCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingPermissionCode = -1;
                  pendingRingtoneType = -1;
                  break;
                default:
                  pendingPermissionCode = -1;
                  pendingRingtoneType = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              // Dismissing with back or outside the dialog also drops the pending request.
              pendingPermissionCode = -1;
              pendingRingtoneType = -1;
            }
          });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      switch (requestCode) {
        case REQUEST_RINGTONE:
          setSoundFromItem(trackIndex, SOUND_TYPE_RINGTONE);
          break;
        case REQUEST_NOTIFICATION_SOUND:
          setSoundFromItem(trackIndex, SOUND_TYPE_NOTIFICATION);
          break;
        case REQUEST_ALARM_SOUND:
          setSoundFromItem(trackIndex, SOUND_TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionCode = -1;
      pendingRingtoneType = -1;
    }
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    // An empty grantResults array, as for an interrupted request, counts as denied. The track
    // index comes from pendingRingtoneType. After recreation that field is -1, because it is not
    // saved, so setSoundFromItem then reports the item as unavailable.
    switch (requestCode) {
      case REQUEST_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromItem(pendingRingtoneType, SOUND_TYPE_RINGTONE);
        }
        break;
      case REQUEST_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromItem(pendingRingtoneType, SOUND_TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromItem(pendingRingtoneType, SOUND_TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break; 
    }
    
    // Cleared for every code, including those passed to super, so each request is handled at most
    // once.
    pendingPermissionCode = -1;
    pendingRingtoneType = -1;
  }
  
  /**
   * Asks the manager service to load the playlist JSON file and passes the maximum age as an
   * extra. The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
   * expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMilliSecs) {
    Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297838.PlaylistManager.action.LOAD", null,
        this, Audio297838_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297838_playlist.json");
    intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio297838_activity_title);
    
    // The stub is inflated once. With NO_ID as the inflated id, the inflated root keeps the id
    // from its own layout. If inflation yields nothing, the stub is hidden.
    ViewStub playerControls = (ViewStub)findViewById(R.id.music_controls);
    if (playerControls != null) {
      playerControls.setLayoutResource(R.layout.music_controls);
      playerControls.setInflatedId(View.NO_ID);
      View v = playerControls.inflate();
      if (v == null) {
        playerControls.setVisibility(View.GONE);
      }
    }
    
    // Play and pause are kept in fields because updatePlayPauseButtons toggles their visibility.
    // The other buttons only need this activity as their click listener, and onClick tells them
    // apart by id.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }
    
    // Rows have fixed size, so adapter changes do not trigger a full relayout of the RecyclerView.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // True when saved state held a pending track item. Together with showingTrackInfo it forces a
    // playlist load with maximum age 0.
    boolean fetchingTrackInfo = false;
    if (savedInstanceState != null) {
      // These keys must match the ones onSaveInstanceState writes.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      fetchingTrackInfo = (pendingTrackItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The control strip shows the restored title at once, before the service reconnects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    pendingRefresh = false;
    
    // When the manager is idle, an expandable playlist is loaded from file and the refresh action
    // is shown; otherwise the playlist is built here from the resource arrays and the adapter is
    // attached at once. When the manager is busy, no new request is made, and the result arrives
    // as a broadcast once onStart registers the receiver.
    if (!Audio297838_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
                                   R.array.Audio297838_track_types,
                                   R.array.Audio297838_track_files);
      if (playlistExpandable) {
        refreshAction = true;
        // A maximum age of 0 is used while a track info dialog is open or loading. Otherwise the
        // age is 86400000 ms, which is one day.
        loadPlaylist(showingTrackInfo || fetchingTrackInfo ? 0L : 86400000L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio297838/playlist_779773_710560_297838";
        Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                   R.array.Audio297838_track_files,
                   R.array.Audio297838_track_titles,
                   R.array.Audio297838_track_descriptions,
                   R.array.Audio297838_track_types);
        // Shuffle and repeat modes come from shared preferences, so the built list matches the
        // indicators.
        tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracksExpander.shuffleMode = getShuffleMode();
        tracksExpander.repeatMode = getRepeatMode();
        tracksExpander.ownerClassName = getClass().getName();
        playlist = tracksExpander.build();
        restoreListAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        // Recreated while loading or expanding, the refresh action might be present.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio297838_track_types, R.array.Audio297838_track_files);
        refreshAction = playlistExpandable;
      }
      // If the options menu does not exist yet, showRefreshIndicator only sets progressPending,
      // and onCreateOptionsMenu shows the spinner later.
      if (Audio297838_PlaylistManager.isExpanding(this)) {
        showRefreshIndicator();
      }
    }
    
    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    
    // -1 asks applyToolbarColors to derive the color from the toolbar theme.
    applyToolbarColors(-1);
  }

  private void applyToolbarColors(int themeColor) {
    // -1 is the sentinel for "use the toolbar theme's primary text color". As an int, -1 is also
    // opaque white, so a dominant color of opaque white takes this path. If the theme attribute
    // does not resolve (0), themeColor keeps its previous value.
    if (themeColor == -1) {
      // Get the dominant color used by the current toolbar theme.
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        this.themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
      }
    } else {
      this.themeColor = themeColor;
    }
    
    accentColor = this.themeColor;
    
    // The accent is the theme's secondary text color, derived from themeColor. Without a
    // resolvable theme it equals themeColor.
    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), this.themeColor);
    }
    
    ImageView iconView = (ImageView)findViewById(R.id.play);
    if (iconView != null) {
      iconView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    iconView = (ImageView)findViewById(R.id.pause);
    if (iconView != null) {
      iconView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.themeColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.themeColor);
    }

    iconView = (ImageView)findViewById(R.id.prev);
    if (iconView != null) {
      iconView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    iconView = (ImageView)findViewById(R.id.next);
    if (iconView != null) {
      iconView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat start in the accent color. updateShuffleIndicator and
    // updateRepeatIndicator later recolor them by mode.
    iconView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (iconView != null) {
      iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    iconView = (ImageView)findViewById(R.id.indicator_repeat);
    if (iconView != null) {
      iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(this.themeColor);
    }
  }

  /**
   * Runs from onPrepareDialog only while showingTrackInfo is set. A missing title shows the
   * track_has_no_title string. Each of artist, album, year, trackInfoShoutcast and description
   * hides its heading, divider line and text together when empty, and shows all three otherwise.
   */
  private void onTrackInfoDialogShown(Dialog dialog) {
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        TextView tv;
        
        tv = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            tv.setText(trackInfoTitle);
          } else {
            String noTitle = getString(R.string.track_has_no_title);
            tv.setText(noTitle);
          }
        }
        
        View heading;
        View line;
        
        heading = trackInfoView.findViewById(R.id.artist_heading);
        line = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        }
        
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        }
        
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        }
        
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);
            // Scroll restoration happens only inside the description branch, because the other
            // sections have no scroll position to restore. The value is either restored from state
            // or 0, as showTrackInfo sets it.
            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
              // Scroll once the layout pass has run.
              sv.post(new Runnable() {
                @Override
                public final void run() {
                  sv.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    }
  }

  /**
   * Null is never new. Any other string counts as new when it differs from lastHtml, so with
   * nothing restored every non-null URI counts as new.
   */
  private boolean isNewHtml(String html) {
    return (html != null && !html.equals(lastHtml));
  }

  // Steps of showTrackInfo, for the track info listener and fallback (TrackInfoLoadedListener,
  // FallbackTrackInfoTask).
  void clearTrackInfo() {
    trackInfoTask = null;
    pendingTrackItem = null;
  }

  void updateTrackInfoViews() {
    // The scroll position is reset so a new track opens at the top.
    trackInfoScrollY = 0;
  }

  /**
   * Discards the cached progress dialog so the next showDialog builds it again and reruns
   * onPrepareDialog.
   */
  void prepareTrackInfoDialog() {
    removeDialog(DIALOG_GETTING_TRACK_INFO);
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    // The track info dialog's OK button and cancel both clear showingTrackInfo.
    // onSaveInstanceState stores that flag and onCreate reads it back.
    Dialog dialog;
    
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {                  
              @Override
              public final void onClick(DialogInterface dialog, int which) {                    
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {                  
              @Override
              public final void onCancel(DialogInterface dialog) {                    
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling interrupts the running metadata task, clears the fetch state and removes the
        // dialog, so the next request starts a fresh fetch.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    
    return dialog;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      onTrackInfoDialogShown(dialog);
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      final AudioItem trackItem = pendingTrackItem;
      if (trackItem != null) {
        if (trackItem.type.isLiveStream()) {
          if (isNewHtml(trackItem.uri)) {
            pendingTrackItem = trackItem;
            MetadataTask.ResultListener metadataCallback = new MetadataResultListener(this, trackItem);
            
            MetadataTask metadataTask = new MetadataTask(metadataCallback);
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[]{trackItem.uri});
          } else {
            showTrackInfo(trackItem, StreamMetadata.empty());
          }
        } else {
          pendingTrackItem = trackItem;
          TrackInfoListener infoCallback =
            new TrackInfoLoadedListener(this, trackItem);
          if (trackItem.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(infoCallback);
            trackInfoTask = assetTask;
            try {
              String name = trackItem.uri;
              String assetsFolder = playlist != null ? playlist.folder : null;
              // The asset path gets the playlist folder as a prefix: folder "music" and URI
              // "a.mp3" open "music/a.mp3". A null or empty folder uses the URI as it is.
              if (assetsFolder != null && !"".equals(assetsFolder)) {
                name = assetsFolder + "/" + name;
              }
              AssetFileDescriptor afd = getAssets().openFd(name);
              assetTask.execute(new AssetFileDescriptor[]{afd});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackInfo(trackItem, StreamMetadata.empty());
                  }
                });
              }
            }
          } else {
            FileMetadataTask fileTask = new FileMetadataTask(infoCallback);
            trackInfoTask = fileTask;
            fileTask.execute(new String[]{trackItem.uri});
          }
        }    
      } else {
        // With no pending item, for example a restored dialog without one, the progress dialog is
        // removed on the next loop pass instead of spinning.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
      }   
    }
  }
  
  private String getSoundTypeName(int soundType) {
    String soundName;
    
    // Only the three SOUND_TYPE constants are accepted; any other value throws
    // IllegalArgumentException.
    switch (soundType) {
      case SOUND_TYPE_RINGTONE:
        soundName = getString(R.string.ringtone);
        break;
      case SOUND_TYPE_NOTIFICATION:
        soundName = getString(R.string.notification_sound);
        break;
      case SOUND_TYPE_ALARM:
        soundName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    
    return soundName;
  }

  /**
   * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
   * live stream, and telephony for a ringtone. Each failed check shows a long toast. When all
   * pass, SetRingtoneService receives the item, the playlist folder and the sound type.
   */
  private void setSoundFromItem(int trackIndex, int soundType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && soundType == SOUND_TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
          Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    // Process the incoming message.
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      if (!"com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev710560.app779773.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Stores the pending pair, then explains why write-settings access is needed. On the positive
   * button it opens the system screen for this package. The result returns to onActivityResult,
   * which reruns applySoundWithPermission with the stored pair.
   */
  private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
    pendingPermissionCode = requestCode;
    pendingRingtoneType = trackIndex;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.mivorio.dev710560.app779773"));
              startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              pendingPermissionCode = -1;
              pendingRingtoneType = -1;
              break;
            default:
              pendingPermissionCode = -1;
              pendingRingtoneType = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          pendingPermissionCode = -1;
          pendingRingtoneType = -1;
        }
      });
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    // One click listener serves both buttons and tells them apart by the which argument. The
    // cancel listener covers back presses and touches outside the dialog.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Reuses a single Toast, so quickly repeated mode changes replace its text instead of queuing
   * new toasts. A null or empty message shows nothing.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Context menu items carry the track index as their item id and the action as their group id,
    // as set up in onCreateTrackContextMenu. An id of -1 is not one of those items and goes to super.
    int index = item.getItemId();
    boolean processed;
    
    // Every recognised group reports the item as handled, even when a flag or a null check skips
    // the action.
    if (index != -1) {
      switch (item.getGroupId()) {
        case MENU_GROUP_RINGTONE:
          // Two permission steps apply in order: write-settings access first, then storage
          // permission inside applySoundWithPermission.
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              applySoundWithPermission(REQUEST_RINGTONE, index);
            } else {
              requestWriteSettingsPermission(REQUEST_RINGTONE, index);
            }
          }
          break;
        case MENU_GROUP_NOTIFICATION:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              applySoundWithPermission(REQUEST_NOTIFICATION_SOUND, index);
            } else {
              requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, index);
            }
          }
          break;
        case MENU_GROUP_ALARM:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              applySoundWithPermission(REQUEST_ALARM_SOUND, index);
            } else {
              requestWriteSettingsPermission(REQUEST_ALARM_SOUND, index);
            }
          }
          break;
        case MENU_GROUP_SHARE:
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem sourceItem = playlist.getItem(index);
              if (sourceItem != null) {
                String nowPlaying = describeTrack(sourceItem);
                // Falls back to a label from DefaultLabels when the description comes out empty.
                if (nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.listening_to, DefaultLabels.getLabel(this, fallbackIndex));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
              } else {
                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG);
                toast.show();
              }
            } else {
              Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG);
              toast.show();
            }
            
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case MENU_GROUP_TRACK_INFO:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
              // The fetch itself starts in onPrepareDialog, which reads this field when the
              // progress dialog is shown.
              pendingTrackItem = trackItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        case MENU_GROUP_QUEUE_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            // Only downloadable tracks that are not live streams are queued. This group passes
            // true as the third argument, or true for the AUTOPLAY extra, while
            // MENU_GROUP_DOWNLOAD passes false for both.
            boolean canDownload = (audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream();
            if (canDownload) {
              if (cacheService != null) {
                String uri = audioItem.uri;
                cacheService.download(uri, false, true);
              } else {
                Intent intent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", true);
                startService(intent);
              }
              getEventAction();
              getActivityTitleForAnalytics();
            }
          }
          break;
        case MENU_GROUP_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            boolean canDownload = (audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream();
            if (canDownload) { 
              if (cacheService != null) {
                String uri = audioItem.uri;
                cacheService.download(uri, false, false);
              } else {
                Intent intent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case MENU_GROUP_CANCEL_DOWNLOAD:
          // Cancelling needs a bound cache service and has no intent fallback.
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case MENU_GROUP_PLAY:
          onItemSelected(index);
          getEventAction();
          getActivityTitleForAnalytics();
          break;
        case MENU_GROUP_RESUME:
          onItemSelected(index);
          getEventAction();
          getActivityTitleForAnalytics();
          break;
        case MENU_GROUP_PAUSE:
          // Pause and stop act only when the row is the current track of the playlist the service
          // is playing. Auto start is turned off first.
          if (audioService != null && playlist != null
              && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        case MENU_GROUP_STOP:
          if (audioService != null && playlist != null
              && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        case MENU_GROUP_RESTART:
          if (audioService != null && playlist != null) {
            boolean refresh;
            // For the current track of the active playlist, this seeks to 0 and resets the cached
            // progress. For any other track it resets only the cached progress, which needs the
            // cache service. Rows are redrawn only when something changed.
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(index), 0);
              }
              refresh = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(index), 0);
              refresh = true;
            } else {
              refresh = false;
            }
            
            if (refresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case MENU_GROUP_REMOVE_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              // A bound cache service deletes the file directly, and the break skips the intent.
              // Otherwise a DELETE intent carries the URI.
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.uri);
                break;
              }
              Intent intent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      processed = true;
    } else {
      processed = super.onContextItemSelected(item);
    }
    
    return processed;
  }

  void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
    // Clears the fetch state at once, and posts the view and dialog work to the UI thread.
    // Metadata identical by reference to StreamMetadata.empty() counts as none. Artist, album and
    // year are blanked, because only the title, description and trackInfoShoutcast block are
    // filled here.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          if (metadata != null && metadata != StreamMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            // A song title is placed below the track title after a blank line. For example, "Radio
            // X" with song "Tune" becomes "Radio X", an empty line, then "Tune".
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = track.title + nl + nl + metadata.getSongTitle();
            } else {
              trackInfoTitle = track.title;
            }
            
            String status;
            // A non-zero status shows online. The lines after it list current and unique
            // listeners, peak, maximum and bitrate, separated by the system line separator.
            if (metadata.status != 0) {
              status = getString(R.string.metadata_status_online);
            } else {
              status = getString(R.string.metadata_status_offline);
            }
            trackInfoShoutcast = status + nl +
                                 getString(R.string.metadata_current_listeners,
                                           Integer.valueOf(metadata.currentListeners),
                                           Integer.valueOf(metadata.uniqueListeners)) + nl +
                                 getString(R.string.metadata_peak_listeners,
                                           Integer.valueOf(metadata.peakListeners)) + nl +
                                 getString(R.string.metadata_max_listeners,
                                           Integer.valueOf(metadata.maxListeners)) + nl +
                                 getString(R.string.metadata_bitrate,
                                           Integer.valueOf(metadata.bitrate));
          } else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
          }
          
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = track.description;
          trackInfoScrollY = 0;
          // Setting the flag before showDialog lets onPrepareDialog fill the dialog through
          // onTrackInfoDialogShown.
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(track.uri);
        }
      });
    }
  }
  
  private void savePlaybackState() {
    if (layoutManager != null) {
      // -1 means no row is fully visible, and 0 is stored instead. For example, a list scrolled so
      // row 7 is the first fully shown stores 7.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            // Writes the player state name and current track along with the scroll row. commit
            // writes synchronously, which matters because onPause calls this.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Sets the current index on the activity's playlist, then looks the item up through the adapter,
   * so the adapter must already be attached. Without a connected service nothing plays. With one,
   * the service gets this playlist with auto start off and a play intent carrying TRACK_INDEX. The
   * title view is cleared so updateSeekBar reloads the now-playing text.
   */
  private void onItemSelected(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", index);
        startService(intent);
        trackTitleView = null;
        // Binds with the play intent when not yet bound. Otherwise the seek bar is refreshed at
        // once.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }
  
  public class AudioServiceReceiver extends BroadcastReceiver {
    // Process the incoming message.
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      // Broadcasts are ignored unless the service is playing this screen's playlist. Playback of
      // another list therefore leaves this UI unchanged.
      if (!isPlaylistActive()) {
        return;
      }
      
      if ("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.STATE");
        // A missing or unknown state name, as another app may send, is ignored.
        if (!AudioService.PlaybackState.isName(stateString))
          return;
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          // Preparing shows the service's now-playing text and the pause button, stops blinking
          // and resets the position to 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // Stopped blanks any track title but keeps the no-track message.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // Paused starts the blink timer, so the current time flashes until playback resumes or
            // stops.
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          default:
            break;
        }
        
        // Rows redraw after every state change so their playing marks follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra counts as 0. Nothing updates while the seek bar is not
          // cached.
          int newPosition = intent.getIntExtra("com.mivorio.dev710560.app779773.extra.SEEK_POSITION", 0);
          seekBar.setProgress(newPosition);
          setCurrentTimeText(TimeFormatter.format(newPosition));
        }
      } else if ("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no-track message. While the service is stopped, any other text is
        // replaced by "" unless the title already shows the no-track message, matching the Stopped
        // case.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                nowPlayingText = ""; 
              }
            }
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED".equals(action)) {
        
      } else if ("com.mivorio.dev710560.app779773.broadcast.ERROR".equals(action)) {
        // A null error message leaves the title unchanged.
        String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
    
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
    
  }

  // Brings the service's playlist in line with a newly loaded or expanded one.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // With no service or no new playlist, nothing happens. When the service holds no playlist it
    // just receives the new one. Otherwise a list that is not identical to the activity's list and
    // not the same as the new list makes the service keep its own. The callers assign playlist
    // before calling, so that first comparison is against the new list.
    if (audioService != null && newPlaylist != null) {
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null) {
        Playlist.checkState();
        if (!oldPlaylist.isIdenticalTo(playlist)) {
          if (!oldPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int currentIndex = oldPlaylist.getCurrentIndex();
          // The old index is kept when it still points at the playing item. Otherwise the new list
          // is searched, first by item and then by URI. For example, old index -1 and playing URI
          // "b.mp3" found at 5 set the new current index to 5.
          if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            // The old index doesn't match up with the currently playing item.
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The new list takes over the service's playback state, so rows and buttons show what is
        // really playing.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    
    // Process the incoming message.
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean canSync = true;
          
      if ("com.mivorio.dev710560.app779773.Audio297838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // canSync is decided against the playlist held before the replacement below. It is false
        // without a service or when the service plays a different list.
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          canSync = false;
        }
        
        // Modes are read from preferences before the swap, so the file's own modes are overridden
        // with the user's choice.
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        Playlist currentPlaylist = Audio297838_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          
          syncServicePlaylist(playlist);
          restoreListAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          
          // When canSync is true, the service gets the new list even if syncServicePlaylist
          // returned early.
          if (canSync) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          
          updateSeekBar();
          // A loaded list that the service is pausing restarts the blinking current time.
          if (audioService != null && isPlaylistActive()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
        
      } else if ("com.mivorio.dev710560.app779773.Audio297838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A list that could not be loaded is rebuilt from the resource arrays.
        expandPlaylist();
        
      } else if ("com.mivorio.dev710560.app779773.Audio297838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          canSync = false;
        }

        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        Playlist currentPlaylist = Audio297838_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          
          syncServicePlaylist(playlist);
          restoreListAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          
          if (canSync) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshIndicator();
        
      } else if ("com.mivorio.dev710560.app779773.Audio297838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        
      } else if ("com.mivorio.dev710560.app779773.Audio297838.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Response to failed call to expand playlist.
        String status = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS");
        // The status extra must be a PlaylistStatus name, because valueOf needs one. Only
        // ERROR_EXPANDING changes the UI, by stopping the spinner.
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshIndicator();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes); 
  }

  @Override
  protected boolean isParentReachable() {
    // Asks the shared static checker using the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio297838_activity_title); 
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int dominantColor) {
    // -1 means no swatch; the control strip keeps its background, but colors are still reapplied
    // from the dominant color.
    if (swatch != -1) {
      toolbarSwatch = swatch;
      
      final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);   
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarSwatch);
      }
    }
    
    applyToolbarColors(dominantColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  private static String getEventAction() {
    // Always returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the info dialog is showing.
    // Otherwise no offset is written, and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint() {
    
  }
  
  private void updatePlayPauseButtons(boolean playing) {
    // Playing is forced false unless this screen's playlist is active, so playback of another list
    // shows the play button. Exactly one of play and pause is visible.
    playing &= isPlaylistActive();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  private boolean isPlaylistActive() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Always looks the seek bar up again, and enables it only while this playlist is active. Max and
   * total time come from the duration, and -1 shows 0:00. A position of -1 shows 0 and 0:00. While
   * playing, seekBarUpdater is scheduled one second later. The listener seeks only on user
   * changes, and only while the playlist is still active.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistActive()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(seekBarUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlaylistActive()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }
  
  @Override
  protected void onStart() {
    // bindService runs asynchronously. The updateSeekBar call at the end of this method usually
    // finds no service and disables the bar until onServiceConnected refreshes it.
    super.onStart();
    
    playerType = PodcastPreferences.getPlayerType(this);
    
    // Bind to the audio service, starting it if needed.
    if (!serviceBound && !serviceBinding) {
      // The START action carries PLAYER_TYPE 0. BIND_AUTO_CREATE creates the service if it is not
      // running.
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev710560.app779773.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    
    // Each receiver is registered only when its field is null, so repeated onStart calls do not
    // register it twice.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev710560.app779773.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev710560.app779773.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app779773.Audio297838.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev710560.app779773.Audio297838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev710560.app779773.Audio297838.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev710560.app779773.Audio297838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev710560.app779773.Audio297838.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    
    updateSeekBar();
  }

  /**
   * The first call creates the adapter with this activity as the selection and context menu
   * listener. Later calls only swap its playlist. The list then scrolls to the saved row, 0 if
   * none was saved. A pending refresh starts index 0 when the service is stopped, or paused on
   * another playlist.
   */
  private void restoreListAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this,
                                                    this,
                                                    this,
                                                    playlist,
                                                    R.layout.audio_list_row_audio297838));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        int index = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      
      if (pendingRefresh && playlist != null && audioService != null) {
        boolean canSync = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || ((audioService.isPaused() && !canSync))) {
          onItemSelected(0);
        }
        pendingRefresh = false;
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the scroll row and playback position whenever the screen leaves the foreground.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onStop() {
    super.onStop();
    
    // An expandable list is saved unless the manager is already saving or expanding, since a
    // second save could overlap that work.
    if (playlistExpandable && !Audio297838_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    
    // Unbinding comes before unregistering, and both flags are cleared so onStart binds again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    
    trackTitleView = null;
    seekBar = null;
    // onServiceConnected starts the blinking again when the service is still paused.
    blinkTimer.stop();
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE);
    }
    
    hideRefreshIndicator();
  }

  /**
   * Cancels any running metadata fetch so its callback does not reach a finished screen.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists react. An EXPANDED status rebuilds the list from resources, and
    // SAVED reloads the file with a one-day maximum age. Any other status leaves the list alone.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio297838_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when the framework retains a non-configuration instance; onPause clears it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The grant is checked with canWriteSettings, not through resultCode. A request resumes only
    // when both pending values are set.
    if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionCode != -1 && pendingRingtoneType != -1) {
          applySoundWithPermission(pendingPermissionCode, pendingRingtoneType);
        }
      } else {
        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Publishes the activity's playlist as the manager's current playlist before sending SAVE, so
   * the service has a list to write. Completion arrives as PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297838.PlaylistManager.action.SAVE", null,
        this, Audio297838_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297838_playlist.json");
    Audio297838_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
 
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
        IBinder binder) {
      
      // The service comes from the reference held by ServiceBinder, so this binder must be a
      // ServiceBinder.
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      serviceBound = true;

      updateSeekBar();
      // Reconnecting to a paused service restarts the blink that onStop stopped.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // When both describe the same list, the activity adopts the service's instance, so index
          // and order changes are shared. When the service has no list or an empty one, it gets
          // the activity's list with auto start off.
          if (playlist.isSameAs(servicePlaylist)) {
            // Use the playlist instance the service is already playing from.
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        if (pendingRefresh) {
          onItemSelected(0);
          pendingRefresh = false;
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is cleared, so onStart will not rebind while serviceBinding stays set.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // Asks the cache service to use this screen's own cache file.
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheBound = true;
      cacheService.requestCacheFile("Audio297838_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      pendingCacheLoader = null;
    }
  };

  /**
   * Reschedules itself every 1000 ms through the seek bar while the service reports playing. It
   * stops once playback stops or onStop has cleared seekBar. A position of -1 is set as progress,
   * which the bar clamps to its minimum.
   */
  private final Runnable seekBarUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Audio297838.this.seekBarUpdater, 1000L);
          }
        }
      }
    }
  };

  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    // Without a TelephonyManager the device is treated as a phone. PHONE_TYPE_NONE disallows
    // ringtones.
    if (tm == null) {
      return true;
    } else {
      return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
  }

  private boolean canWriteSettings() {
    boolean canWrite;
    // Before API 23, write-settings access is granted at install time, so no check is needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }

    return canWrite;
  }

  /**
   * Expands the refresh item's action view as the spinner. Without the item, progressPending
   * defers the spinner until onCreateOptionsMenu runs.
   */
  private void showRefreshIndicator() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    } else {
      // Shown once the options menu has been created.
      progressPending = true;
    }
  }

  private void hideRefreshIndicator() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // Cleared even without a menu item, so a deferred spinner is not shown later.
    progressPending = false;
  }

  /**
   * Sets the manager's current playlist to an expander built with this screen's path and modes,
   * then sends the resource array ids as extras. SAVE_AFTER_EXPANDING asks the manager to write
   * the file afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and either hides the
   * spinner shown here.
   */
  private void expandPlaylist() {
    Intent intent;
    intent = new Intent("com.mivorio.dev710560.app779773.Audio297838.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio297838_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio297838/playlist_779773_710560_297838";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio297838_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio297838_track_files);
    intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio297838_track_titles);
    intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio297838_track_descriptions);
    intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio297838_track_types);
    intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297838_playlist.json");
    intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshIndicator();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Plays the playlist's current index, or 0 without a playlist. The service also gets
          // this playlist first.
          intent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventAction();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When the service plays this playlist, it moves the track. Otherwise only the local
        // selection moves and the rows redraw.
        if (isPlaylistActive()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlaylistActive()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Each press cycles the repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS, then back to
        // OFF.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // Shares always show as a toolbar action. The refresh item is kept only when refreshAction is
    // set, and a deferred spinner is applied now that the item exists.
    if (shareVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (refreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshIndicator();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs each time the menu opens, and checks the radio items that match the stored shuffle and
    // repeat modes.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int checkedId;
        switch (mode) {
          case OFF:
            checkedId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            checkedId = R.id.repeat_mode_off;
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // This item always just shows the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        onRefreshOptionsItemSelected();
        handled = true;
        break;
      // Repeat items need a playlist. Without one they report unhandled and go to super.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
        onShareOptionsItemSelected(item);
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        // Shuffle items apply the mode but still report unhandled, so super also sees them.
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  private void onRefreshOptionsItemSelected() {
    // Saves the scroll position before the list is rebuilt from the resource arrays.
    savePlaybackState();
    expandPlaylist();
    getEventAction();
    getActivityTitleForAnalytics();
  }

  private void onShareOptionsItemSelected(MenuItem item) {
    String nowPlaying = "";
    // Prefers the service's now-playing text, except the no-track message, plus the current item's
    // shareable URI. Without a service track it describes the playlist's current item. An empty
    // result falls back to the DefaultLabels text.
    if (audioService != null && audioService.hasTrack()) {
      String serviceText = audioService.getNowPlayingText();
      if (serviceText != null && serviceText.length() > 0) {
        if (!serviceText.equals(getString(R.string.no_track))) {
          nowPlaying = getString(R.string.listening_to, serviceText);
        } else {
          nowPlaying = "";
        }
      }
      
      AudioItem audioItem = audioService.getCurrentItem();
      if (audioItem != null) {
        if (audioItem.hasShareableUri()) {
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          nowPlaying += audioItem.uri;
        }
      }
      
    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
      AudioItem audioItem = playlist.getCurrentItem();
      nowPlaying = describeTrack(audioItem);
    }
    
    if (nowPlaying.length() == 0) {
      nowPlaying = getString(R.string.listening_to, DefaultLabels.getLabel(this, fallbackIndex));
    }
    
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
    startActivity(intent);
  }

  private void setTrackTitle(String title) {
    // statusText is stored even when the view is missing, so saved state and the Stopped check see
    // the latest value.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }
  
  // Toggles the visibility of the current time while paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Alternates the current time between visible and invisible on each tick. Nothing happens
      // until the view has been looked up.
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      // SHUFFLE is tinted with themeColor to show that it is on, and keeps its current image.
      // Every other mode resets the shuffle icon with the accent tint.
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the activity's list and to the service's list. The service's list is
   * shuffled only when hasSameOrder reports that its order differs from the activity's freshly
   * shuffled list, or when there is no activity list. The mode is stored under PLAYLIST_MODE,
   * where getShuffleMode reads it. A null toast, as menu items pass, shows nothing.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
          servicePlaylist.shuffle();
        }
      }
    }
    
    updateShuffleIndicator(mode);
    
    SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", MODE_PRIVATE);
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }
  
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      // ONE_TRACK uses the repeat-one icon, and ALL_TRACKS the plain repeat icon, both in
      // themeColor. OFF and any other value use the plain icon in the accent color.
      switch (mode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  
  /**
   * Applies the mode to the service, then to the activity's list and the indicator, and stores it
   * under REPEAT_MODE for getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    
    SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", MODE_PRIVATE);
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }
  
  /**
   * Preferences win whenever available, with SEQUENTIAL as the default. The playlist, then the
   * service, then SEQUENTIAL are consulted only when no preferences object is returned. A stored
   * name that is not a ShuffleMode constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode playlistMode = null;
    SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", MODE_PRIVATE);
    if (sharedPrefs != null) {
      playlistMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE",
                                                                        Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          playlistMode = audioService.getShuffleMode();
        } else {
          playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return playlistMode; 
  }
  
  /**
   * Same order as getShuffleMode, with OFF as the default. The stored name must be a RepeatMode
   * constant.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", MODE_PRIVATE);
    if (sharedPrefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE",
                                                                     Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else {
        if (audioService != null) {
          repeatMode = audioService.getRepeatMode();
        } else {
          repeatMode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return repeatMode;
  }

  // True when a cached copy of the given URI exists on disk.
  private boolean isCachedFileAvailable(String uri) {
    return cacheService != null && uri != null && uri.length() > 0
        && new File(cacheService.getPath(uri)).exists();
  }

  /**
   * Reconciles the cache records with the playlist and playback state off the UI thread. The
   * activity field must be set before execute. It returns whether rows need a redraw, and
   * onPostExecute redraws unless the task was cancelled. The loops check isCancelled on every
   * entry, so the cancel in onStop ends the pass early.
   */
  final class CacheSyncTask extends AsyncTask {
    
    Audio297838 activity;

    @Override
    protected final Object doInBackground(Object... args) {
      boolean refreshUi;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean autoCache = CachePreferences.isCachingEnabled();
        boolean autoQueue = CachePreferences.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the playlist is inactive, every item is compared with AudioItem.empty(), so no
          // row counts as selected.
          AudioItem playing = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int entryCount = activity.playlist.size();
          refreshUi = false;
          for (int i = 0; i < entryCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isSelected = item.isSameAs(playing);
              if (activity.cacheService.contains(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // Drop the cached flag when the cached file can no longer be used.
                if (cacheItem.downloaded && !(autoCache && activity.isCachedFileAvailable(uri))) {
                  activity.cacheService.setDownloaded(uri, false);
                  refreshUi = true;
                }
                CacheItem.CacheItemState state = cacheItem.state;
                // With auto download on, queued downloadable tracks that are not live streams
                // start downloading. Otherwise, rows marked playing or streaming that are not the
                // active selection become STOPPED.
                if (autoQueue && state == CacheItem.CacheItemState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri, false, false);
                  }
                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                    && (!active || !isSelected)) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                  refreshUi = true;
                }
              }
              // The selected track of the active playlist gets STREAMING or PLAYING while playing,
              // and PAUSED while paused.
              if (active && isSelected) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                    refreshUi = true;
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                    refreshUi = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                  refreshUi = true;
                }
              }
            }
          }
        } else {
          // Without a service, only downloaded flags are checked, using the same rule as above.
          int entryCount = activity.playlist.size();
          refreshUi = false;
          for (int i = 0; i < entryCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                  && !(autoCache && activity.isCachedFileAvailable(uri))) {
                activity.cacheService.setDownloaded(uri, false);
                refreshUi = true;
              }
            }
          }
        }
      } else {
        refreshUi = false;
      }
      
      return new Boolean(refreshUi);
    }
    
    @Override
    protected final void onPostExecute(Object result) {
      Boolean refresh = (Boolean)result;
      
      if (!isCancelled() && refresh) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
    
    @Override
    protected final void onCancelled() {

    }  
  }
}
