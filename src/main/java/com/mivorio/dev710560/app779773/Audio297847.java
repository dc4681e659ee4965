/*
 * Runs one audio playlist screen: it builds or loads the playlist, binds to AudioService, and
 * mirrors the service's playback in the controls, seek bar and list. An expandable playlist is
 * loaded, expanded and saved as a JSON file by Audio297847_PlaylistManager, whose results come
 * back as broadcasts to PlaylistManagerReceiver; any other list is built straight from resource
 * arrays. AudioServiceReceiver handles playback broadcasts and acts only while the service plays
 * this screen's own list. A track-info lookup starts by setting pendingTrackItem and showing the
 * progress dialog; onPrepareDialog launches the task, and for streams applyMetadata fills the
 * trackInfo* fields and shows the info dialog.
 */
package com.mivorio.dev710560.app779773;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Audio screen 297847: plays its playlist through AudioService. Track info shows the tags of an
 * asset or file, or the SHOUTcast status of a live stream, through
 * Audio297847_StreamMetadataListener to Audio297847_TrackInfoError.
 */
public class Audio297847
  extends MivorioActivity
  implements android.view.View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.TrackContextMenuListener
{
  /**
   * Created in onCreate without a null check on the view; the receivers, onItemSelected and the
   * prev/next handlers read its adapter, so they depend on onCreate having run first.
   */
  protected RecyclerView recyclerView;
  /**
   * Also used by savePlaybackState to find the first fully visible row and by restoreListAdapter
   * to scroll back to it.
   */
  protected LinearLayoutManager layoutManager;

  /**
   * Adapter callback for a tapped row; a negative position is dropped, so only real rows reach
   * onItemSelected and the service.
   */
  @Override
  public final void onTrackSelected(int position) {
    if (position >= 0) {
      onItemSelected(position);
    }
  }

  /**
   * Builds the per-row context menu. Track info is offered only when the row has an item, while
   * share is offered for any valid index, with a generic header when the item is missing. An
   * invalid index or a missing playlist leaves the menu empty.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The item id is the track index, which onContextItemSelected reads back.
      menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * The group id carries the action, because the item id is already taken by the track index;
   * onContextItemSelected switches on these two values.
   */
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;

  /**
   * Managed dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog;
   * package-visible so the listener classes can use them.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Index passed to DefaultLabels.getLabel when a share text would otherwise be empty; it is not
   * assigned anywhere else in this class.
   */
  int fallbackIndex = -1;

  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Created lazily by showToast and reused for each message, so a new message replaces the text of
   * the same toast.
   */
  private Toast toast = null;

  /**
   * Initial tint for themeColor and accentColor, used until applyToolbarColors resolves colors
   * from the theme or a swatch.
   */
  static final int DEFAULT_THEME_COLOR = 0xDFFFFFFF;

  /**
   * Tint for the play, pause, prev and next icons, the time and title texts, and an active shuffle
   * or repeat indicator.
   */
  private int themeColor = DEFAULT_THEME_COLOR;
  /**
   * Tint for an inactive shuffle or repeat indicator; derived from themeColor through
   * ThemeUtils.getSecondaryTextColor when a toolbar theme resolves.
   */
  private int accentColor = DEFAULT_THEME_COLOR;
  /**
   * Background color for the music controls, stored only when onToolbarSwatchReady receives a
   * swatch other than -1.
   */
  private int toolbarSwatch;

  /**
   * Last text passed to setTrackTitle; saved across recreation, and compared with the no_track
   * string to decide whether a stopped player blanks the title.
   */
  private String statusText;
  /**
   * Set in onServiceConnected; cleared by onStop after unbinding and by onServiceDisconnected.
   */
  private boolean serviceBound = false;
  /**
   * Set while a bindService call is outstanding so onStart and onItemSelected do not bind twice;
   * onStop clears it together with serviceBound.
   */
  private boolean serviceBinding = false;
  /**
   * Stays null until the first connection and is nulled again in onDestroy, so playback paths
   * check it before use.
   */
  private AudioService audioService;

  /**
   * Non-null exactly while registered: onStart registers it and onStop unregisters it and nulls
   * the field.
   */
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Visibility to apply to the current time on the next blinkTimer tick; each tick flips it.
   */
  private boolean blinkOn = false;
  /**
   * Handler bound to the thread that creates the activity; applyMetadata and onPrepareDialog post
   * dialog and field work to it.
   */
  private final Handler handler = new Handler();

  /**
   * Content view of the most recently built info dialog; onCreateDialog replaces it each time the
   * dialog is created.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog, read from the live view in onSaveInstanceState and reapplied
   * after layout; updateTrackViews resets it to 0 for a new track.
   */
  int trackInfoScrollY;
  /**
   * These strings are what the info dialog shows; each is saved in the bundle, and a null or empty
   * value hides its section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  /**
   * The stream block (SHOUTcast status and listeners), shown in the dialog's shoutcast section.
   */
  String trackInfoComment;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; saved as a parcelable so a recreated activity can restart
   * the lookup when the progress dialog is prepared again.
   */
  AudioItem pendingTrackItem;
  /**
   * Running lookup, kept so a cancelled progress dialog and onDestroy can cancel it with
   * interruption.
   */
  TrackInfoTask trackInfoTask;
  /**
   * The stream URL whose status lookup last failed (Audio297847_StreamMetadataListener); it is not
   * asked again.
   */
  volatile String lastBadHtml;

  /**
   * Whether the resource arrays describe an expandable list; it chooses between manager loading
   * and direct building, and gates the manager calls in onStop and onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Read by restoreListAdapter and onServiceConnected to start track 0 once; onCreate sets it to
   * false and it is not saved in the bundle.
   */
  private boolean pendingRefresh;
  /**
   * Non-null exactly while registered, like playlistReceiver.
   */
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Refresh action from the options menu, or null before the menu exists or when the refresh item
   * was removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made while refreshMenuItem was null, so onCreateOptionsMenu can show
   * it once the item exists.
   */
  private boolean progressPending;
  /**
   * Whether the options menu keeps its refresh item; set for expandable lists and saved across
   * recreation.
   */
  private boolean refreshAction;
  /**
   * True while the track-info dialog shows; a closed dialog is not restored after recreation.
   */
  boolean trackInfoReady;
  /**
   * List shown in the recycler; it can be replaced by a loaded or expanded list or by the
   * service's instance, and the adapter is updated each time.
   */
  private Playlist playlist;

  /**
   * Controls are cached lazily; onStop nulls seekBar and trackTitleView so they are looked up
   * again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Builds share text for an item. A titled item gets its artist, album and year in brackets,
   * comma separated, then its URI if shareable: title Song, artist A, no album, year 1999 gives
   * Song (A, 1999). An untitled item uses only its URI, and a null item an empty string; either
   * way the result is formatted into the listening_to string.
   */
  private String describeTrack(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      nowPlaying = item.title;
      if (nowPlaying == null || nowPlaying.length() <= 0) {
        nowPlaying = item.uri;
        if (nowPlaying == null || nowPlaying.length() <= 0) {
          nowPlaying = "";
        }
      } else {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;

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

        // This applies only to titled items; an untitled item already shows its URI as its whole
        // text.
        if (item.hasShareableUri()) {
          if (nowPlaying.length() > 0) {
            nowPlaying = nowPlaying + " ";
          }
          nowPlaying = nowPlaying + item.uri;
        }
      }
    }

    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Asks the manager service to load the saved JSON playlist, passing the file name and
   * maxAgeMilliSecs as extras; the outcome is handled by PlaylistManagerReceiver as
   * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
   */
  private void loadPlaylist(long maxAgeMilliSecs) {
    Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297847.PlaylistManager.action.LOAD", null,
        this, Audio297847_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297847_playlist.json");
    intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio297847_activity_title);

    // The controls stub is inflated in place; if inflation yields no view the stub is hidden
    // instead.
    ViewStub playerControls = (ViewStub)findViewById(R.id.music_controls);
    if (playerControls != null) {
      playerControls.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id given in its own layout rather than taking one
      // from the stub.
      playerControls.setInflatedId(View.NO_ID);
      View v = playerControls.inflate();
      if (v == null) {
        playerControls.setVisibility(View.GONE);
      }
    }

    // Each button is looked up only when not cached, and all clicks go to onClick, which switches
    // on the view id.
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

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // True when a lookup was running at save time; together with trackInfoReady it forces a
    // maximum age of 0 on the playlist load below.
    boolean fetchingTrackInfo = false;
    if (savedInstanceState != null) {
      trackInfoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      fetchingTrackInfo = (pendingTrackItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoComment = savedInstanceState.getString("TrackInfoComment");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // The saved status text is shown at once, so the title is visible before the service
      // connects.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // pendingRefresh is not restored from the bundle; every creation starts with it false.
    pendingRefresh = false;

    // While the playlist manager is idle, an expandable list is loaded from its saved JSON file,
    // and any other list is built directly from the resource arrays.
    if (!Audio297847_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
                                   R.array.Audio297847_track_types,
                                   R.array.Audio297847_track_files);
      if (playlistExpandable) {
        // The list itself arrives later through PlaylistManagerReceiver; refreshAction keeps the
        // refresh item in the menu.
        refreshAction = true;
        // One day's maximum age, or 0 when a track-info dialog is being restored or fetched.
        loadPlaylist(trackInfoReady || fetchingTrackInfo ? 0L : 86400000L);
      } else {
        // Direct build: tracks come from the files, titles, descriptions and types arrays, with
        // the stored shuffle and repeat choices, and the adapter is attached at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio297847/playlist_779773_710560_297847";
        Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                   R.array.Audio297847_track_files,
                   R.array.Audio297847_track_titles,
                   R.array.Audio297847_track_descriptions,
                   R.array.Audio297847_track_types);
        tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracksExpander.shuffleMode = getShuffleMode();
        tracksExpander.repeatMode = getRepeatMode();
        tracksExpander.ownerClassName = getClass().getName();
        playlist = tracksExpander.build();
        restoreListAdapter();
      }
    } else {
      // With saved state, refreshAction and playlistExpandable were already restored above.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio297847_track_types, R.array.Audio297847_track_files);
        refreshAction = playlistExpandable;
      }
      // The spinner only appears once the options menu exists; see progressPending.
      if (Audio297847_PlaylistManager.isExpanding(this)) {
        showRefreshIndicator();
      }
    }

    // Hardware volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // -1 asks applyToolbarColors to take its colors from the toolbar theme until
    // onToolbarSwatchReady supplies a dominant color.
    applyToolbarColors(-1);
  }

  /**
   * Recomputes the tints and applies them to the controls. A value of -1 means the primary text
   * color of R.attr.toolbar_theme; any other value, such as a dominant color from
   * onToolbarSwatchReady, is used as is. Since -1 is also the ARGB int for opaque white, a
   * dominant color of exactly 0xFFFFFFFF takes the theme path. If the theme attribute does not
   * resolve, the previous themeColor stays.
   */
  private void applyToolbarColors(int themeColor) {
    if (themeColor == -1) {
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        this.themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
      }
    } else {
      this.themeColor = themeColor;
    }

    // accentColor falls back to themeColor when no toolbar theme resolves.
    accentColor = this.themeColor;

    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), this.themeColor);
    }

    int[] themedIcons = {R.id.play, R.id.pause, R.id.prev, R.id.next};
    for (int id : themedIcons) {
      ImageView iconView = (ImageView)findViewById(id);
      if (iconView != null) {
        iconView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }
    }
    int[] accentIcons = {R.id.indicator_shuffle, R.id.indicator_repeat};
    for (int id : accentIcons) {
      ImageView iconView = (ImageView)findViewById(id);
      if (iconView != null) {
        iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
    }
    int[] texts = {R.id.track_title, R.id.time_current, R.id.time_total};
    for (int id : texts) {
      TextView textView = (TextView)findViewById(id);
      if (textView != null) {
        textView.setTextColor(this.themeColor);
      }
    }
  }

  // Shows one section of the track-info dialog; its heading, divider and text are hidden together
  // when the value is null or empty.
  private void showSection(int headingId, int lineId, int textId, String value) {
    int visibility = (value == null || value.length() <= 0) ? View.GONE : View.VISIBLE;
    View heading = trackInfoView.findViewById(headingId);
    if (heading != null) {
      heading.setVisibility(visibility);
    }
    View line = trackInfoView.findViewById(lineId);
    if (line != null) {
      line.setVisibility(visibility);
    }
    TextView tv = (TextView)trackInfoView.findViewById(textId);
    if (tv != null) {
      // Text is written only for a visible section, so a hidden section keeps whatever it held
      // before.
      if (visibility == View.VISIBLE) {
        tv.setText(value);
      }
      tv.setVisibility(visibility);
    }
  }

  /**
   * Runs from onPrepareDialog before each show of the info dialog; nothing is filled unless
   * trackInfoReady is set and trackInfoView exists.
   */
  private void onTrackInfoDialogShown(Dialog dialog) {
    // Fills the track-info dialog from the trackInfo* fields.
    if (trackInfoReady) {
      if (trackInfoView != null) {
        TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            tv.setText(trackInfoTitle);
          } else {
            tv.setText(getString(R.string.track_has_no_title));
          }
        }

        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoComment);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        // The saved offset is reapplied only when a description is shown; otherwise the dialog
        // keeps its default scroll position.
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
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

  /**
   * True for a non-null URL other than the one stored in lastBadHtml; a null URL counts as not
   * new, so a stream without a URI gets empty metadata at once.
   */
  private boolean isNewHtml(String html) {
    return (html != null && !html.equals(lastBadHtml));
  }

  // Steps of applyMetadata, shared with the track info listener and fallback
  // (Audio297847_TrackInfoListener, Audio297847_TrackInfoFallback).

  /**
   * Clears the finished lookup's fields, so a later cancel or a saved state does not act on it.
   */
  static void clearTrackFields(Audio297847 activity) {
    activity.trackInfoTask = null;
    activity.pendingTrackItem = null;
  }

  /**
   * The scroll position is reset so a new track opens at the top.
   */
  static void updateTrackViews(Audio297847 activity) {
    activity.trackInfoScrollY = 0;
  }

  /**
   * removeDialog drops the managed progress dialog, so the next lookup builds a fresh one through
   * onCreateDialog.
   */
  static void prepareTrackDialog(Audio297847 activity) {
    activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
  }

  /**
   * Builds a managed dialog the first time its id is shown; the framework keeps it until
   * removeDialog, and onPrepareDialog runs before each show.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case DIALOG_TRACK_INFO:
        // The view is kept in a field so onTrackInfoDialogShown and onSaveInstanceState can reach
        // it. The button and a cancel clear trackInfoReady.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                trackInfoReady = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                trackInfoReady = false;
              }
            })
            .create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling the progress dialog cancels the lookup and removes the dialog.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Only a running lookup is cancelled; clearing pendingTrackItem as well keeps
            // onSaveInstanceState from storing it and a recreation from restarting the lookup.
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
      // The lookup starts here rather than in showDialog, so it also runs when the system
      // re-creates the dialog. pendingTrackItem must be set before showDialog.
      final AudioItem trackItem = pendingTrackItem;
      if (trackItem != null) {
        if (trackItem.type.isLiveStream()) {
          // A live stream is fetched again only when its URI is not the one that last failed.
          // Otherwise the dialog opens at once with empty metadata.
          if (isNewHtml(trackItem.uri)) {
            // The listener gets the item so the result can be paired with its title and
            // description.
            MetadataTask metadataTask = new MetadataTask(new Audio297847_StreamMetadataListener(this, trackItem));
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[]{trackItem.uri});
          } else {
            // applyMetadata runs here synchronously, but its dialog work is posted, so the info
            // dialog appears only after this preparation returns.
            applyMetadata(this, trackItem, StreamMetadata.empty());
          }
        } else {
          TrackInfoListener infoCallback = new Audio297847_TrackInfoListener(this, trackItem);
          // An asset needs a file descriptor opened here; any other non-stream item passes its URI
          // to FileMetadataTask.
          if (trackItem.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(infoCallback);
            trackInfoTask = assetTask;
            try {
              String name = trackItem.uri;
              // Asset names are relative to the playlist folder when one is set: folder music and
              // URI a.mp3 open music/a.mp3.
              String assetsFolder = playlist != null ? playlist.folder : null;
              if (assetsFolder != null && !"".equals(assetsFolder)) {
                name = assetsFolder + "/" + name;
              }
              AssetFileDescriptor afd = getAssets().openFd(name);
              assetTask.execute(new AssetFileDescriptor[]{afd});
            } catch (IOException e) {
              e.printStackTrace();
              // The dialog then shows the item's own title and description.
              trackInfoTask = null;
              pendingTrackItem = null;
              // The fallback is posted to run after this preparation returns, and the fields are
              // cleared first so a cancel finds no task.
              handler.post(new Audio297847_TrackInfoFallback(this, trackItem));
            }
          } else {
            FileMetadataTask fileTask = new FileMetadataTask(infoCallback);
            trackInfoTask = fileTask;
            fileTask.execute(new String[]{trackItem.uri});
          }
        }
      } else {
        // With no pending item there is nothing to look up, so Audio297847_TrackInfoError is
        // posted instead.
        handler.post(new Audio297847_TrackInfoError(this));
      }
    }
  }

  /**
   * Null or empty messages are ignored; the single toast is created with blank text and then given
   * each message.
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
    // as set up in onCreateTrackContextMenu. An id of -1 goes to super.
    int index = item.getItemId();
    boolean processed;

    if (index != -1) {
      switch (item.getGroupId()) {
        case MENU_GROUP_SHARE:
          Intent intent = null;
          if (playlist != null) {
            AudioItem sourceItem = playlist.getItem(index);
            if (sourceItem != null) {
              String nowPlaying = describeTrack(sourceItem);
              if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, DefaultLabels.getLabel(this, fallbackIndex));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
          break;
        case MENU_GROUP_TRACK_INFO:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
              pendingTrackItem = trackItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        default:
          // Unknown groups return super's answer directly instead of marking the item processed.
          return super.onContextItemSelected(item);
      }
      processed = true;
    } else {
      processed = super.onContextItemSelected(item);
    }

    return processed;
  }

  /**
   * Shows the result of a stream's status lookup (Audio297847_StreamMetadataListener). This may be
   * called from a task callback, so the dialog and field work is posted to the main-thread handler.
   */
  static void applyMetadata(final Audio297847 activity, final AudioItem track, final StreamMetadata metadata) {
    // The task fields are cleared on the calling thread at once, before the posted UI work runs.
    clearTrackFields(activity);
    activity.handler.post(new Runnable() {
      @Override
      public final void run() {
        prepareTrackDialog(activity);
        // Null metadata, or the object StreamMetadata.empty() returns (compared by reference),
        // leads to the else branch: the station title alone and an empty stream block.
        if (metadata != null && metadata != StreamMetadata.empty()) {
          String nl = System.getProperty("line.separator");
          if (metadata.getSongTitle().length() > 0) {
            // A current song goes under the station title after a blank line: station Radio and
            // song Tune give Radio, two line separators, then Tune.
            activity.trackInfoTitle = track.title + nl + nl + metadata.getSongTitle();
          } else {
            activity.trackInfoTitle = track.title;
          }

          String status;
          // Any nonzero status counts as online.
          if (metadata.status != 0) {
            status = activity.getString(R.string.metadata_status_online);
          } else {
            status = activity.getString(R.string.metadata_status_offline);
          }
          // Five lines: status, current and unique listeners, peak listeners, maximum listeners
          // and bitrate, each formatted from its string resource.
          activity.trackInfoComment = status + nl +
                               activity.getString(R.string.metadata_current_listeners,
                                         Integer.valueOf(metadata.currentListeners),
                                         Integer.valueOf(metadata.uniqueListeners)) + nl +
                               activity.getString(R.string.metadata_peak_listeners,
                                         Integer.valueOf(metadata.peakListeners)) + nl +
                               activity.getString(R.string.metadata_max_listeners,
                                         Integer.valueOf(metadata.maxListeners)) + nl +
                               activity.getString(R.string.metadata_bitrate,
                                         Integer.valueOf(metadata.bitrate));
        } else {
          activity.trackInfoTitle = track.title;
          activity.trackInfoComment = "";
        }

        // Artist, album and year are always blanked here, so those sections stay hidden.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        // The description comes from the playlist item, not from the stream.
        activity.trackInfoDescription = track.description;
        updateTrackViews(activity);
        // trackInfoReady must be set before showDialog, because onTrackInfoDialogShown fills
        // nothing while it is false.
        activity.trackInfoReady = true;
        activity.showDialog(DIALOG_TRACK_INFO);
      }
    });
  }

  /**
   * Stores the first fully visible row, using 0 when no row is fully visible (the call then
   * returns -1), plus the list's player state and current index, in this activity's private
   * preferences; commit writes synchronously before returning.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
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
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Makes index current, then, if the service is connected, hands it this list and sends a play
   * intent for that track. Without a service only the list's current index changes. trackTitleView
   * is nulled so the next updateSeekBar looks the view up again and rewrites the title from the
   * service.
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
        // If not yet bound, binding with the same intent leads to onServiceConnected, which
        // refreshes the seek bar; otherwise the bar is refreshed now.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * Mirrors the service's playback broadcasts in the controls. Each broadcast is dropped unless
   * the service is playing this screen's list, so playback started elsewhere does not move these
   * controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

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
          // Preparing resets the progress to 0:00, shows the pause button and stops any pause
          // blink with the time left visible.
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
          // Stopped resets the progress and blanks the title unless it already reads no_track.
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
          // Paused shows the play button and starts blinking the current time.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          default:
            break;
        }

        // Rows are redrawn after any state change so the list reflects the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position goes to the seek bar and the formatted time; a missing extra counts as 0.
          int newPosition = intent.getIntExtra("com.mivorio.dev710560.app779773.extra.SEEK_POSITION", 0);
          seekBar.setProgress(newPosition);
          setCurrentTimeText(TimeFormatter.format(newPosition));
        }
      } else if ("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track; when the service is stopped, a new text is replaced by a
        // blank title unless the title currently reads no_track.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.mivorio.dev710560.app779773.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.ERROR_MESSAGE");
        // A broadcast without a message leaves the title unchanged.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the service's playlist in line with a newly loaded or expanded one.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Does nothing until the service is connected; when the service holds no list, the new list is
    // simply handed over without remapping.
    if (audioService != null && newPlaylist != null) {
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null) {
        Playlist.checkState();
        // The index is remapped only when the service's list is not identical to the activity's
        // list. Callers assign the new list to the playlist field before calling.
        if (!oldPlaylist.isIdenticalTo(playlist)) {
          // A service list that is a different list altogether is returned from untouched, without
          // handing over the new list.
          if (!oldPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int currentIndex = oldPlaylist.getCurrentIndex();
          // The old index is trusted only if it still points at the item the service reports as
          // current. Otherwise the item is looked up in the new list by identity, then by URI.
          if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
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
          // An index that cannot be placed, -1 included, leaves the new list's own current index.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The new list takes the service's playback state so its rows show it.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Handles the manager's results: a loaded or expanded list replaces playlist and is pushed to
   * the adapter and the service, a failed load triggers an expansion, and an expand error stops
   * the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean canSync = true;

      if ("com.mivorio.dev710560.app779773.Audio297847.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // canSync compares the service's list with the list shown before loading, so it is
        // computed before the playlist field is replaced.
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          canSync = false;
        }

        // The stored shuffle and repeat choices override the modes the loaded file carried.
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio297847_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;

          syncServicePlaylist(playlist);
          restoreListAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A loaded list is written back at once, with the stored shuffle and repeat modes
          // applied.
          savePlaylist();

          // canSync is false whenever audioService is null, so the service is non-null inside this
          // block.
          if (canSync) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          // The seek bar is refreshed against the new list, since isPlaylistActive may now answer
          // differently.
          updateSeekBar();
          // A paused service restarts the blinking time display, because the views were rebuilt.
          if (audioService != null && isPlaylistActive()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }

      } else if ("com.mivorio.dev710560.app779773.Audio297847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the list is rebuilt from resources and expanded; the spinner
        // starts there.
        expandPlaylist();

      } else if ("com.mivorio.dev710560.app779773.Audio297847.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as a loaded list but without a save, because expandPlaylist asked the
        // manager to save after expanding.
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          canSync = false;
        }

        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio297847_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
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
        // The spinner is hidden even when the manager returned no playlist.
        hideRefreshIndicator();

      } else if ("com.mivorio.dev710560.app779773.Audio297847.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Only ERROR_EXPANDING has a visible effect: it stops the spinner started by
          // expandPlaylist.
          if (PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
            hideRefreshIndicator();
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
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio297847_activity_title);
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
    // A swatch of -1 leaves the controls background unchanged, but the colors are still reapplied
    // from dominantColor.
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

  /**
   * Key names must match the ones read in onCreate. pendingTrackItem is written only when set, so
   * a restored null means no lookup was running.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", trackInfoReady);
    // The scroll offset is read from the live view only while the info dialog is open.
    if (trackInfoReady && trackInfoView != null) {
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
    outState.putString("TrackInfoComment", trackInfoComment);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Makes exactly one of play and pause visible: pause while playing, play otherwise.
   */
  private void updatePlayPauseButtons(boolean playing) {
    // Buttons show the playing state only for this activity's own list.
    playing &= isPlaylistActive();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * True only when the service is connected and holds a list isSameAs this screen's list; the
   * receivers, seek bar and buttons gate service-driven updates on it.
   */
  private boolean isPlaylistActive() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Syncs the seek bar, times, title and buttons with the service. The bar is looked up on each
   * call because onStop nulls it, and it is disabled unless the service plays this list. With a
   * track loaded the maximum becomes the duration, and a position or duration of -1 shows 0:00.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistActive()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // A null trackTitleView means the title should be refreshed from the service;
          // onItemSelected and onStop null it for that.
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
            // While playing, the updater reposts itself every 1000 ms.
            seekBar.postDelayed(seekBarUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A user drag seeks the service only while it plays this list, but the time text follows
        // the thumb either way.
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
    super.onStart();

    // Bind to the audio service, starting it if needed.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev710560.app779773.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null; onStop unregisters it and nulls
    // the field.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev710560.app779773.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      registerReceiver(audioServiceReceiver, filter);
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app779773.Audio297847.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev710560.app779773.Audio297847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev710560.app779773.Audio297847.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev710560.app779773.Audio297847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev710560.app779773.Audio297847.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      registerReceiver(playlistReceiver, filter);
    }

    // Refreshes the bar in case the service is already bound; a new bind refreshes again in
    // onServiceConnected.
    updateSeekBar();
  }

  /**
   * Attaches the adapter on the first call and later only swaps its list, then scrolls to the row
   * saved as listIndex by savePlaybackState, or 0 when none was saved.
   */
  private void restoreListAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this,
                                                    this,
                                                    this,
                                                    playlist,
                                                    R.layout.audio_list_row_audio297847));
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

      // A pending refresh starts track 0 when the service is stopped, or paused on another list;
      // the flag is then cleared so it fires only once.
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
  protected void onPause() {
    super.onPause();
    // Saves the scroll row and player state on every pause.
    savePlaybackState();
  }

  @Override
  protected void onStop() {
    // Undoes onStart: saves an expandable list unless the manager is saving or expanding, unbinds,
    // unregisters both receivers and nulls the cached views. The blink is stopped with the time
    // left visible, and the spinner is collapsed.
    super.onStop();

    if (playlistExpandable && !Audio297847_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    if (blinkTimer != null) {
      blinkTimer.stop();
      if (currentTimeView != null) {
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }

    hideRefreshIndicator();
  }

  @Override
  protected void onDestroy() {
    // A running lookup is cancelled and the pending item cleared; audioService is dropped with the
    // activity.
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
    // For an expandable list the manager's status decides: EXPANDED triggers a new expansion,
    // SAVED reloads the file with a one-day maximum age, and any other status does nothing.
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio297847_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * The playlist must become the manager's loaded playlist before the save intent is sent,
   * because the save reads the list from there.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297847.PlaylistManager.action.SAVE", null,
        this, Audio297847_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297847_playlist.json");
    Audio297847_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Takes the service from the binder, refreshes the bar and starts the blink if paused. If the
   * service holds a non-empty list isSameAs this one, the screen adopts that instance so both
   * share position and state; if its list is null or empty, this list is handed over; a different
   * non-empty list is left playing.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      serviceBound = true;

      updateSeekBar();
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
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
      serviceBound = false;
    }
  };

  /**
   * Refreshes the bar and time once a second while playing by reposting itself; it stops once
   * playback stops, the service is gone or onStop has nulled seekBar.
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
            seekBar.postDelayed(Audio297847.this.seekBarUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Expands the refresh action view as a spinner, or, before the menu exists, defers the request
   * through progressPending.
   */
  private void showRefreshIndicator() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  /**
   * Collapses the spinner if shown and drops any deferred request.
   */
  private void hideRefreshIndicator() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }

  private void expandPlaylist() {
    // The rebuilt list is set as the manager's loaded list before the expand intent is sent. The
    // resource ids tell the manager where to take the tracks from, and the list is saved once
    // expanded.
    Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297847.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio297847_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio297847/playlist_779773_710560_297847";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio297847_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio297847_track_files);
    intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio297847_track_titles);
    intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio297847_track_descriptions);
    intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio297847_track_types);
    intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297847_playlist.json");
    intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    // Sent before the spinner shows; a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it
    // again.
    startService(intent);

    showRefreshIndicator();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        // Play hands this list to the service and plays its current index, or index 0 when there
        // is no list.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
          startService(intent);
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
        // With the service on another list, prev and next only move this list's selection and
        // redraw the rows.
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
        switch (getRepeatMode()) {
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

  /**
   * The refresh item stays only when refreshAction is set, and a spinner requested earlier is
   * shown now through progressPending; otherwise the item is removed and refreshMenuItem nulled so
   * the indicator methods skip the menu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    MenuItem shareItem = menu.findItem(R.id.share);
    if (shareItem != null) {
      shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      shareItem.setIcon(R.drawable.ic_share_black_24dp);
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

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * is prepared.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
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
        int checkedId;
        switch (getRepeatMode()) {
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
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The scroll row is saved first so the rebuilt list can scroll back to it.
        savePlaybackState();
        expandPlaylist();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        // Repeat choices need a list; without one they fall through to super.
        handled = playlist != null;
        if (handled) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;
      case R.id.repeat_mode_off:
        handled = playlist != null;
        if (handled) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;
      case R.id.repeat_mode_single:
        handled = playlist != null;
        if (handled) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;
      case R.id.share:
        onShareOptionsItemSelected();
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // Shuffle items apply the mode but leave handled false, so super.onOptionsItemSelected
        // also receives them.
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

  /**
   * Share text comes from the service's now-playing text plus a shareable URI when a track is
   * loaded, else from the list's current item through describeTrack, else from the fallback label.
   * Text Song with URI u gives listening_to formatted with Song, then a space and u.
   */
  private void onShareOptionsItemSelected() {
    String nowPlaying = "";
    if (audioService != null && audioService.hasTrack()) {
      String serviceText = audioService.getNowPlayingText();
      if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track))) {
        nowPlaying = getString(R.string.listening_to, serviceText);
      }

      AudioItem audioItem = audioService.getCurrentItem();
      if (audioItem != null && audioItem.hasShareableUri()) {
        if (nowPlaying.length() > 0) {
          nowPlaying += " ";
        }
        nowPlaying += audioItem.uri;
      }
    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
      nowPlaying = describeTrack(playlist.getCurrentItem());
    }

    if (nowPlaying.length() == 0) {
      nowPlaying = getString(R.string.listening_to, DefaultLabels.getLabel(this, fallbackIndex));
    }

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
    startActivity(intent);
  }

  /**
   * statusText keeps the last title for onSaveInstanceState and the receivers' no_track checks;
   * the view is looked up on demand.
   */
  private void setTrackTitle(String title) {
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
      // blinkOn holds the visibility for this tick and is then flipped, so successive ticks
      // alternate.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Active shuffle tints the current image with themeColor; inactive resets the image and tints it
   * with accentColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      } else {
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Applies a shuffle mode to this list and to the service's list, updates the icon, stores the
   * mode under PLAYLIST_MODE and shows the toast if one is given.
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
        // The service list is reshuffled only when its order differs from this freshly shuffled
        // list, or when there is no local list.
        if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    // This named preferences file, unlike the per-activity getPreferences file used for the list
    // row, holds the modes read back by getShuffleMode and getRepeatMode.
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

  /**
   * ONE_TRACK and ALL_TRACKS each use their own icon in themeColor; OFF uses the all-tracks icon
   * in accentColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (mode) {
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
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
   * Pushes the repeat mode to the service and this list, refreshes the indicator and stores the
   * mode under REPEAT_MODE.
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
   * The stored PLAYLIST_MODE name wins, with SEQUENTIAL as its default; the list, the service and
   * then SEQUENTIAL are used only when no preferences object is returned.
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
      } else if (audioService != null) {
        playlistMode = audioService.getShuffleMode();
      } else {
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playlistMode;
  }

  /**
   * The stored REPEAT_MODE name wins, with OFF as its default; the list, the service and then OFF
   * are used only when no preferences object is returned.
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
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
}
