/*
 * Shows a fixed set of audio tracks in a list and plays them through a bound AudioService. The
 * activity mirrors the service's state in the play and pause buttons, the seek bar, the time
 * labels and the title. The playlist is either built in memory from resource arrays in onCreate,
 * or loaded and expanded by Audio297845_PlaylistManager. That manager returns its result through
 * the static setCurrentPlaylist/getCurrentPlaylist slot and a broadcast that
 * PlaylistManagerReceiver handles. Shuffle and repeat modes persist in named preferences and are
 * pushed into both the activity's playlist and the service's playlist. Service binding and the
 * three broadcast receivers are set up in onStart and released in onStop, and track context-menu
 * actions cover info, sounds, sharing and downloads.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

/**
 * The three interfaces are the entry points for user input. Button clicks from the inflated music
 * controls reach onClick. PlaylistAdapter, which refreshTrackList creates with this activity as an
 * argument, calls onTrackSelected for row taps and onCreateTrackContextMenu for long presses.
 */
public class Audio297845 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.TrackContextMenuListener  {
	private static final String TAG = "AudioActivity";
	/**
	 * Named preference file that holds only the shuffle and repeat modes, shared by every instance
	 * of this activity. The list index, player state and current track are kept apart, in the
	 * activity-private getPreferences(MODE_PRIVATE) file that savePreferences writes and
	 * refreshTrackList reads.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev710560.app779773." + TAG;
	private static final String LIST_INDEX_PREFERENCE = "listIndex";
	private static final String PLAYER_STATE_PREFERENCE = "playerState";
	private static final String CURRENT_TRACK_PREFERENCE = "currentTrack";
	private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";

    /**
     * Extras on intents sent to the audio service. playTrack and the play button put the playlist
     * position to start from under TRACK_INDEX_PARAM. PLAYER_TYPE_PARAM is sent as 0 from onStart
     * and onClick.
     */
    private static final String TRACK_INDEX_PARAM = "com.mivorio.dev710560.app779773.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_PARAM = "com.mivorio.dev710560.app779773.extra.PLAYER_TYPE";

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable queries it with the
     * "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so a pending or
     * visible track info dialog survives recreation with its text and scroll position.
     */
    private static final String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_STATE = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle keys for the refresh-animation and refresh-menu flags, the expandable flag and the
     * title text. They restore the toolbar state that would otherwise be recomputed before the
     * playlist manager reports back.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog.
     * GETTING_TRACK_INFO_DIALOG is the progress dialog shown while metadata is fetched, and
     * TRACK_INFO_DIALOG shows the result.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Permission request codes. The code is stored in pendingRequestCode too, so the same code
     * picks the ringtone type after the write-settings screen or the storage permission prompt
     * returns.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it before
     * continuing with the storage permission step.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Group ids for track context-menu entries. onCreateTrackContextMenu adds each entry with the
     * track position as its item id, so onContextItemSelected reads the position from getItemId
     * and the action from getGroupId.
     */
    private static final int RINGTONE_MENU_ID = 1;
    private static final int NOTIFICATION_SOUND_MENU_ID = 2;
    private static final int ALARM_SOUND_MENU_ID = 3;
    private static final int SHARE_MENU_ID = 4;
    private static final int TRACK_INFO_MENU_ID = 6;
    private static final int START_DOWNLOAD_MENU_ID = 11;
    private static final int QUEUE_DOWNLOAD_MENU_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_ID = 13;
    private static final int START_PLAYBACK_MENU_ID = 14;
    private static final int RESUME_PLAYBACK_MENU_ID = 15;
    private static final int PAUSE_PLAYBACK_MENU_ID = 16;
    private static final int STOP_PLAYBACK_MENU_ID = 17;
    private static final int RESET_PLAYBACK_MENU_ID = 18;
    private static final int DELETE_FILE_MENU_ID = 19;

    /**
     * Build-time switches copied into shareAllowed and shareInMenu. The first gates the per-track
     * share entry, and the second decides whether onCreateOptionsMenu pins the toolbar share
     * action or removes it.
     */
    private static final boolean SHOW_SHARE_IN_CONTEXT_MENU = true;
    private static final boolean SHOW_SHARE_IN_TOOLBAR = true;

    private static final int BANNER_ID = R.id.contentAdLayout;

    /**
     * Action names exchanged with AudioService. The start action is used to bind in onStart, and
     * the broadcasts are the ones AudioServiceReceiver listens for once registered there.
     */
    private static final String START_AUDIO_SERVICE_ACTION = "com.mivorio.dev710560.app779773.audio.action.START";
    private static final String AUDIO_SERVICE_STATE_CHANGED_BROADCAST = "com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED";
    private static final String AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED_BROADCAST = "com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String AUDIO_SERVICE_POSITION_CHANGED_BROADCAST = "com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED";
    private static final String AUDIO_SERVICE_TRACK_CHANGED_BROADCAST = "com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED";
    private static final String AUDIO_SERVICE_ERROR_BROADCAST = "com.mivorio.dev710560.app779773.broadcast.ERROR";
    private static final String AUDIO_SERVICE_STATE_EXTRA = "com.mivorio.dev710560.app779773.extra.STATE";
    private static final String AUDIO_SERVICE_SEEK_POSITION_EXTRA = "com.mivorio.dev710560.app779773.extra.SEEK_POSITION";
    private static final String AUDIO_SERVICE_NOW_PLAYING_TEXT_EXTRA = "com.mivorio.dev710560.app779773.extra.NOW_PLAYING_TEXT";
    private static final String AUDIO_SERVICE_ERROR_MESSAGE_EXTRA = "com.mivorio.dev710560.app779773.extra.ERROR_MESSAGE";

    /**
     * Broadcast and extra names for SetRingtoneService. setSound sends the item, the playlist
     * folder and the RingtoneManager type, and SetRingtoneReceiver listens for the two outcome
     * broadcasts.
     */
    private static final String SET_RINGTONE_SERVICE_RINGTONE_SET_BROADCAST = "com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_SET";
    private static final String SET_RINGTONE_SERVICE_ERROR_BROADCAST = "com.mivorio.dev710560.app779773.SetRingtoneService.ERROR";
    private static final String SET_RINGTONE_AUDIO_ITEM_EXTRA = "com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_ITEM";
    private static final String SET_RINGTONE_AUDIO_FOLDER_EXTRA = "com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_FOLDER";
    private static final String SET_RINGTONE_RINGTONE_TYPE_EXTRA = "com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Requests to Audio297845_PlaylistManager and its replies. Each request is a startService
     * intent, and the reply is a broadcast handled by PlaylistManagerReceiver. The playlist object
     * travels through the manager's static current-playlist slot, not in the intent.
     */
    private static final String LOAD_PLAYLIST_ACTION = "com.mivorio.dev710560.app779773.Audio297845.PlaylistManager.action.LOAD";
    private static final String SAVE_PLAYLIST_ACTION = "com.mivorio.dev710560.app779773.Audio297845.PlaylistManager.action.SAVE";
    private static final String EXPAND_PLAYLIST_ACTION = "com.mivorio.dev710560.app779773.Audio297845.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev710560.app779773.Audio297845.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev710560.app779773.Audio297845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev710560.app779773.Audio297845.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev710560.app779773.Audio297845.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_BROADCAST = "com.mivorio.dev710560.app779773.Audio297845.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_FILENAME_EXTRA = "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MAX_AGE_EXTRA = "com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_FILES_RES_ID_EXTRA = "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_TITLES_RES_ID_EXTRA = "com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_STATUS_EXTRA = "com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS";

    /**
     * Used only when no AudioCacheService instance is held. The download or delete request then
     * goes to that service as an intent carrying the track URI and an autoplay flag.
     */
    private static final String START_DOWNLOAD_ACTION = "com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD";
    private static final String REMOVE_CACHED_FILE_ACTION = "com.mivorio.dev710560.app779773.AudioCache.action.DELETE";
    private static final String CACHE_FROM_URI_EXTRA = "com.mivorio.dev710560.app779773.extra.FROM_URI";
    private static final String CACHE_AUTOPLAY_EXTRA = "com.mivorio.dev710560.app779773.extra.AUTOPLAY";

    /**
     * PLAYLIST_FILENAME names the file the manager loads and saves, and PLAYLIST_ID becomes the
     * expander's path. PLAYLIST_MAX_AGE is 86,400,000 ms, which is 24 × 60 × 60 × 1000, or one
     * day. onCreate passes 0 instead while restoring track info.
     */
    private static final String PLAYLIST_FILENAME = "Audio297845_playlist.json";
    private static final String PLAYLIST_ID = "Audio297845/playlist_779773_710560_297845";
    private static final String CACHE_FILENAME = "Audio297845_cache.dat";
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    /**
     * Resource arrays that define the tracks. onCreate hands them to Playlist.isExpandable and
     * addTracks, and expandPlaylist sends their ids to the playlist manager.
     */
    private static final int TRACK_URIS = R.array.Audio297845_track_files;
    private static final int TRACK_LABELS = R.array.Audio297845_track_titles;
    private static final int TRACK_DESCRIPTIONS = R.array.Audio297845_track_descriptions;
    private static final int TRACK_TYPES = R.array.Audio297845_track_types;

    /**
     * Passed to DefaultLabels.getLabel to build share text when the listening text comes out
     * empty.
     */
    int labelIndex = -1;

	private CacheConnection cacheConnection;
	
	/**
	 * Pending sound-setting request across permission prompts; -1 in either field means nothing is
	 * pending. Both fields are set by the request methods and cleared on cancel, on denial, or
	 * once onRequestPermissionsResult has run.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Refreshed from PodcastPreferences every time onStart runs.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Cancelled and dropped in onStop so a background cache scan does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the refresh action stays in the options menu; true for expandable playlists and
     * carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    private Playlist playlist;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state, and the stop handling compares it with the no_track string.
     */
    private String statusText;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private SeekBar seekBar;

    /**
     * Reset to false in onCreate. When true, refreshTrackList or onServiceConnected starts track
     * 0, depending on which of the two has both a playlist and a service first, and then clears
     * the flag.
     */
    private boolean startPlaybackPending;

    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Texts shown by the track info dialog. onPrepareDialog hides a whole section, with its
     * heading and rule, when the matching string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoIcyDescription;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched; non-null from the context-menu request until the result
     * or an error clears it. It is saved as a Parcelable so a fetch interrupted by recreation is
     * restarted.
     */
    AudioItem trackInfoItem;
    /**
     * URI of the last live stream whose metadata request reported an error. isNewHtml compares
     * against it, so a repeat request for that stream skips the network and shows the item's own
     * text.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata task, if any. It is cancelled in onDestroy and when the progress dialog
     * is cancelled, and cleared by showTrackInfo and the error paths.
     */
    TrackInfoTask metadataTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so each method
	 * that uses it checks for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioCacheService audioCacheService;

	private boolean cacheBound;
	/**
	 * One Toast reused by showToast so repeated toggles update a single message.
	 */
	private Toast toast = null;

    /**
     * Tint for the controls (active) and for the shuffle and repeat indicators when their mode is
     * off (inactive). applyColors recomputes both from the theme or from the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

	/**
	 * serviceBinding is set as soon as bindService is called, so onStart does not bind a second
	 * time before the connection arrives. onServiceConnected sets serviceBound, and onStop clears
	 * both flags.
	 */
	private boolean serviceBound = false;
    private boolean serviceBinding = false;
	/**
	 * Gate both the context-menu entries for setting sounds and the matching branches in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = SHOW_SHARE_IN_CONTEXT_MENU;
    private boolean shareInMenu = SHOW_SHARE_IN_TOOLBAR;

    /**
     * Refresh item from the options menu, null while the menu has not been built or when the
     * action is removed. startProgressWhenReady remembers an animation request made before the
     * menu existed, and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * True when the track resources need the playlist manager. The playlist is then loaded or
     * expanded asynchronously, onStop saves it, and onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * Set when a configuration-change instance is being retained and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Cached lazily, because the controls come from a ViewStub inflated in onCreate.
     */
    private ImageButton playButton;
	private ImageButton pauseButton;

    protected RecyclerView trackList;
	
	private int toolbarColor;

    /**
     * Current phase of the paused-time blink, flipped on every blink tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;

    /**
     * Connection shared by the onStart bind and the playTrack bind. When it connects, it
     * reconciles which playlist the service holds, refreshes the seek bar and buttons, restarts
     * the pause blink and the mode indicators, and starts any pending playback.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is the service's ServiceBinder, and the service instance is taken from
            // its serviceReference.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;
            // updateSeekBar ran in onStart before the service existed and disabled the bar, so it
            // runs again now that position and duration can be read.
            updateSeekBar();
            isLoggingEnabled();
            // onStop stopped the blink timer. When the service is still paused on return, the
            // blink has to start again here.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this activity's playlist. A
                // service already playing something else keeps it, unless isSameAs matches below.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // startIndex is reset every time a playlist is handed to the service, so
                    // retries from an earlier playlist do not carry over.
                    audioService.startIndex = 0;
                    // isCacheEnabled() always returns false in this class, so the service's auto-start
                    // is switched off here.
                    audioService.setAutoStart(isCacheEnabled());
                }
                else {
                    // Adopt the service's playlist when it is the same playlist.
                    boolean isSamePlaylist = playlist.isSameAs(p);
                    // When both describe the same playlist, the activity switches to the service's
                    // object so both share one instance, and the list adapter is pointed at it as
                    // well.
                    if (isSamePlaylist) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackList.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(p);
                        }
                    }
                }
                isCacheEnabled();
                // Handles the case where the playlist became ready before the service connected,
                // so refreshTrackList could not start playback itself.
                if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // The indicators are repainted from the persisted modes once the service's playlist is
            // settled.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

    /**
     * On connection, asks the cache service to use CACHE_FILENAME. A disconnect clears cacheBound
     * and cacheConnection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.requestCacheFile(CACHE_FILENAME);
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheConnection = null;
            isCacheEnabled();
        }
    };

    /**
     * A value of -1 means no swatch color was given. The active color is then read from the
     * toolbar theme, and stays at its current value when the theme attribute resolves to 0. For
     * example, onCreate calls applyColors(-1), and onToolbarSwatchReady later passes the swatch's
     * color, which replaces it. The inactive color starts equal to the active one and is replaced
     * by the theme's secondary text color when a toolbar theme exists.
     */
    private void applyColors(int activeColor) {
        if (activeColor == -1) {
            int baseThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If no base theme ID, the manifest specifies a non-Theme_AppCompat theme and we must use the specified activeColor.
            if (baseThemeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, baseThemeId));
            }
        }
        else {
            this.activeColor = activeColor;
        }
        inactiveColor = this.activeColor;

        // Looked up again because the first lookup only happens in the -1 branch.
        int baseThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (baseThemeId != 0) {
            Context baseThemeColor = ThemeUtils.getThemedContext(this, baseThemeId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(baseThemeColor, this.activeColor);
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start in the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator then switch one to the active tint when its mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    private static boolean isProgressEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isTitleUpdateEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Blinks the current-time label while playback is paused. The Paused state and
     * onServiceConnected start the timer. Playing, Preparing, Stopped and onStop stop it, and each
     * stop is followed by forcing the label visible so it is not left hidden mid-blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The view takes the state the flag held before the flip, so consecutive ticks
                // alternate between visible and invisible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position and reposts itself every 1000 ms while the
     * service reports playing. The chain ends when playback stops, or when onStop has nulled
     * seekBar. For example, a position of 65,000 ms sets the progress to 65000 and the label to
     * TimeFormatter's text for it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar == null) {
                isLoggingEnabled();
                return;
            }

            int i = audioService.getCurrentPosition();
            // The service reports -1 when it has no position; the label then resets to 0:00.
            if (i != -1) {
                seekBar.setProgress(i);
                setCurrentTime(formatTime(i));
            }
            else {
                seekBar.setProgress(i);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                // Repeat update every second while playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds share text for one track. For example, title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)", followed by a space and the URI when hasShareableUri is true.
     * A track with no title uses its URI alone. The result is always passed through the
     * listening_to format string, so a null item yields that format with an empty argument.
     */
    private String getListeningText(AudioItem trackItem) {
        String listeningText = "";

        if (trackItem != null) {
            if (trackItem.title != null && trackItem.title.length() > 0) {
                listeningText = trackItem.title;

                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    listeningText += " (";
                    if (haveArtist) {
                        listeningText += artist;
                        if (haveAlbum) {
                            listeningText += ", " + album;
                        }
                        if (haveYear) {
                            listeningText += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        listeningText += album;
                        if (haveYear) {
                            listeningText += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                }
                // The URI is appended only in the titled branch; an untitled track already shows
                // the URI as its whole text.
                if (trackItem.hasShareableUri()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += trackItem.uri;
                }
            }
            else if (trackItem.uri != null && trackItem.uri.length() > 0) {
                listeningText = trackItem.uri;
            }
        }
        return getString(R.string.listening_to, listeningText);
    }
	
	/**
	 * Each of these label setters looks its view up lazily and skips the update while the view is
	 * missing, for example before the controls stub is inflated.
	 */
	private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
	}

	private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
	}

	/**
	 * statusText is recorded before the view check, so the text survives into onSaveInstanceState
	 * even when no title view exists.
	 */
	private void setTrackTitle(String title) {
        statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {	
			titleView.setText(title);
		}
	}

    /**
     * Attaches an adapter the first time and otherwise swaps the playlist into the existing one.
     * It then scrolls to the list index that savePreferences stored. It also starts a pending
     * playback: track 0 plays when the service is stopped, or paused on a different playlist. A
     * paused service on this same playlist, or one that is playing, is left alone, and the pending
     * flag is cleared in every case.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio297845));
            }
            else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackList.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt(LIST_INDEX_PREFERENCE, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (startPlaybackPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                }
                else if (audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Playing only counts when the service also holds this activity's playlist. For example, while
     * another screen's playlist plays, this screen shows the play button and hides pause.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the stored mode name, defaulting to OFF. Enum valueOf throws IllegalArgumentException
     * for a stored name that is not a constant. The fallbacks to the playlist, the service and OFF
     * are reached only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            String modeString = preferences.getString(REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and to the local playlist, repaints the indicator and
     * persists the name with a synchronous commit, so getRepeatMode reads it back at once. A null
     * or empty toast text shows nothing, which the options-menu path relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK shows the repeat-one icon in the
     * active tint, and ALL_TRACKS shows the repeat icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup as getRepeatMode, defaulting to SEQUENTIAL. The playlist and service fallbacks
     * apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            String modeString = preferences.getString(PLAYLIST_MODE_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Shuffles the activity's playlist when turning shuffle on. The service's playlist gets the
     * mode too, but is shuffled only when hasSameOrder reports its order differs from the
     * activity's; with no activity playlist it is always shuffled. The mode is then persisted like
     * the repeat mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSamePlaylist = playlist != null ? p.hasSameOrder(playlist) : false;
                if (!isSamePlaylist) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever icon is already set. The other cases reset
     * to the shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
				case SHUFFLE:
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
				default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
			}
		}
	}

    // Returns true if the audio service holds this activity's playlist.
    private boolean isServicePlayingPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            isPlaying = playlist.isSameAs(p);
        }
        return isPlaying;
    }

    /**
     * If the menu is not built yet, the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu starts the animation once refreshItem exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asynchronous. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * receiver reacts to either. maxPlaylistAge is the age limit in milliseconds sent with the
     * request.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, this, Audio297845_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_MAX_AGE_EXTRA, maxPlaylistAge);
        startService(intent);
    }

    /**
     * The playlist must be placed in the manager's static slot before startService, because the
     * intent carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(SAVE_PLAYLIST_ACTION, null, this, Audio297845_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        Audio297845_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist with no tracks that carries the path, modes and owner class, and places it
     * in the manager's static slot. It then sends the four resource-array ids so the manager can
     * fill the tracks, asks it to save afterwards, and starts the refresh animation. The reply is
     * PLAYLIST_EXPANDED or PLAYLIST_ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(EXPAND_PLAYLIST_ACTION, null, getApplicationContext(), Audio297845_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio297845_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(PLAYLIST_FILES_RES_ID_EXTRA, TRACK_URIS);
        intent.putExtra(PLAYLIST_TITLES_RES_ID_EXTRA, TRACK_LABELS);
        intent.putExtra(PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA, TRACK_DESCRIPTIONS);
        intent.putExtra(PLAYLIST_TRACK_TYPES_RES_ID_EXTRA, TRACK_TYPES);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA, true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Marks the index as current even if nothing can be played. Playback starts only when the
     * adapter has an item at that position and the service is connected. For example, tapping row
     * 3 sends the play action with 3 under TRACK_INDEX_PARAM after the activity's playlist has
     * been handed to the service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        int trackIndex = index;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Playback started from this activity runs with the service's auto-start off.
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX_PARAM, trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar take its titleView ==
            // null branch and refresh the title from the service's now-playing text.
            titleView = null;
            // Bind to the service if needed; otherwise refresh the seek bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    // Keeps the service's current track when the activity's playlist is replaced.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Try to locate the same track as the currently playing track.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            trackIndex = newPlaylist.indexOf(activeItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(activeItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist copies the service's playback state, so savePreferences later
                // records the real state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * First step of setting a sound when the system write-settings permission is missing. The
     * request is remembered, and OK opens the settings page for this package. onActivityResult
     * then continues with requestWriteAndSetSound. Cancel, the negative button or Back clears the
     * pending request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app779773"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Second step: needs WRITE_EXTERNAL_STORAGE. If granted, the sound is set at once and the
     * pending request cleared. If a rationale is due, a dialog explains first and then requests
     * with the stored code. Otherwise the permission is requested directly, and
     * onRequestPermissionsResult finishes with pendingTrackIndex.
     */
    private void requestWriteAndSetSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] REQUESTED_PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(Audio297845.this, REQUESTED_PERMISSIONS, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, onClickListener, onCancelListener);
            }
            else {
                String[] REQUESTED_PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, REQUESTED_PERMISSIONS, requestCode);
            }
        }
        else {
            // The request code selects the RingtoneManager type; an unknown code sets nothing but
            // still clears the pending request.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_PERMISSION_REQUEST_CODE:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(R.string.cancel, onClickListener)
            // Cancel listener is called if the user presses the Back button instead of one
            // of the dialog's buttons.
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist must exist, the index must
     * be valid, and the item must not be a live stream. Only then is the work passed to
     * SetRingtoneService. Each failed check shows its own long toast, and results come back as
     * broadcasts to SetRingtoneReceiver.
     */
    private void setSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(ringtoneType)), Toast.LENGTH_LONG)
                .show();
            return;
        }

        if (playlist != null) {
            boolean validPosition = playlist.isValidIndex(trackIndex);
            AudioItem item = validPosition ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(ringtoneType)), Toast.LENGTH_LONG)
                        .show();
                }
                else {
                    // Only the ringtone type needs telephony. For example, on a device with phone
                    // type NONE, a notification or alarm sound is still set, while a ringtone
                    // request shows the Wi-Fi toast.
                    boolean allowSetRingtone = isPhoneAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE;
                    if (!allowSetRingtone) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(SET_RINGTONE_AUDIO_ITEM_EXTRA, item);
                        intent.putExtra(SET_RINGTONE_AUDIO_FOLDER_EXTRA, playlist.folder);
                        intent.putExtra(SET_RINGTONE_RINGTONE_TYPE_EXTRA, ringtoneType);
                        startService(intent);
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Defaults to available when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as
     * no phone.
     */
    private boolean isPhoneAvailable() {
        boolean isAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            isAvailable = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isAvailable;
    }

    /**
     * Throws for any type other than the three RingtoneManager constants. Its callers in setSound
     * pass only those values.
     */
    private String getSoundName(int ringtoneType) {
        String soundName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundName;
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so writing is assumed allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A null URI is never new, so onPrepareDialog shows the item's own text without a network
     * fetch. A URI that equals the last failed one is not new either.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called from the stream metadata callback; the work is posted to the handler so the dialogs
     * are changed from its thread. The title gets the stream's song title after a blank line, and
     * the ICY text lists status, current and unique listeners, peak, maximum and bitrate, one per
     * line. Artist, album and year are blanked so those sections stay hidden, and the scroll
     * resets to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // Metadata counts as empty when it is null or the same reference that
                    // StreamMetadata.empty() returns; only the item's title is shown then.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        StringBuilder builder = new StringBuilder();
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online and zero as offline.
                        builder.append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));
                        trackInfoIcyDescription = builder.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoIcyDescription = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Steps of showTrackInfo, for the track info listener and fallback
    // (Audio297845_TrackInfoListener, Audio297845_TrackInfoFallback).
    void clearTrackInfo() {
        metadataTask = null;
        trackInfoItem = null;
    }

    void updateTrackInfo() {
        // A new track starts at the top of the info text.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        removeDialog(GETTING_TRACK_INFO_DIALOG);
    }
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio297845_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);	
	}

    /**
     * Cancels a running metadata task with interruption and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Undoes onStart in the same groups: the service binding and the three receivers registered
     * there. It also saves an expandable playlist, cancels the cache scan, drops cached views,
     * stops the blink and the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so a second write is
        // not queued on top of it.
        if (playlistExpandable && !Audio297845_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Detach our existing connection.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        // With seekBar null, the next progressUpdater run returns early and the one-second chain
        // stops until updateSeekBar restarts it.
        seekBar = null;
        // onServiceConnected starts the blinking again when the service is still paused.
        blinkTimer.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        stopRefreshAnimation();
    }

    /**
     * Binds to the audio service unless a bind is done or in flight, and registers each receiver
     * once. It then updates the seek bar, which stays disabled until onServiceConnected runs.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // If we're not bound to the service, bind to it here.
            serviceBinding = true;
            Intent intent = new Intent(START_AUDIO_SERVICE_ACTION, null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE_PARAM, 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_SERVICE_STATE_CHANGED_BROADCAST);
            filter.addAction(AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED_BROADCAST);
            filter.addAction(AUDIO_SERVICE_POSITION_CHANGED_BROADCAST);
            filter.addAction(AUDIO_SERVICE_TRACK_CHANGED_BROADCAST);
            filter.addAction(AUDIO_SERVICE_ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SET_RINGTONE_SERVICE_RINGTONE_SET_BROADCAST);
            filter.addAction(SET_RINGTONE_SERVICE_ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_BROADCAST);
            filter.addAction(PLAYLIST_NOT_LOADED_BROADCAST);
            filter.addAction(PLAYLIST_SAVED_BROADCAST);
            filter.addAction(PLAYLIST_EXPANDED_BROADCAST);
            filter.addAction(PLAYLIST_ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Broadcasts are ignored unless the service holds this activity's playlist, so playback owned
     * by another screen leaves this one unchanged. State changes drive the buttons, seek bar,
     * blink and title, and then refresh the list so rows reflect the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isServicePlayingPlaylist = isServicePlayingPlaylist();
            if (!isServicePlayingPlaylist) {
                return;
            }

            if (AUDIO_SERVICE_STATE_CHANGED_BROADCAST.equals(action)) {
                String stateString = intent.getStringExtra(AUDIO_SERVICE_STATE_EXTRA);
                intent.getIntExtra(PLAYER_TYPE_PARAM, 0);
                // A missing or unknown state name, as another app may send, is ignored.
                if (!AudioService.PlaybackState.isName(stateString))
                    return;
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // updateSeekBar re-reads duration and position and posts progressUpdater
                    // again, since the chain had stopped while not playing.
                    case Playing:
                        isProgressEnabled();
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // While a track is preparing, the buttons already show pause and the position
                    // resets to zero, so old progress is not shown for the new track.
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
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar is fetched here if it is not cached, so the reset to zero
                        // applies even before updateSeekBar has run.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clear the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (AUDIO_SERVICE_POSITION_CHANGED_BROADCAST.equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(AUDIO_SERVICE_SEEK_POSITION_EXTRA, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                }
                else {
                    isLoggingEnabled();
                }
            }
            else if (AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED_BROADCAST.equals(action)) {
                isTitleUpdateEnabled();
                String nowPlayingText = intent.getStringExtra(AUDIO_SERVICE_NOW_PLAYING_TEXT_EXTRA);
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // Clear the title unless it already shows the no-track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (AUDIO_SERVICE_TRACK_CHANGED_BROADCAST.equals(action)) {
            }
            else if (AUDIO_SERVICE_ERROR_BROADCAST.equals(action)) {
                String errorMessage = intent.getStringExtra(AUDIO_SERVICE_ERROR_MESSAGE_EXTRA);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives both outcome broadcasts of SetRingtoneService; neither branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SET_RINGTONE_SERVICE_RINGTONE_SET_BROADCAST.equals(action)) {
            }
            else if (SET_RINGTONE_SERVICE_ERROR_BROADCAST.equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Handles the playlist manager's replies. Loaded and expanded playlists replace the activity's
     * playlist, take the persisted modes, are reconciled with the service and shown in the list. A
     * playlist that could not be loaded is rebuilt with expandPlaylist. An expansion error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED_BROADCAST.equals(action)) {
                // Computed before the playlist is replaced, because afterwards isSameAs would
                // compare the service against the new playlist; a service with no playlist also
                // counts.
                boolean isServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio297845_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The persisted modes override whatever the loaded file carried, keeping the
                    // indicators and the playlist in agreement.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back through the manager, now carrying the modes
                    // applied above.
                    savePlaylistFile();

                    if (isServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isProgressEnabled();
                    updateSeekBar();
                    isLoggingEnabled();
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    isCacheEnabled();
                }
            }
            else if (PLAYLIST_NOT_LOADED_BROADCAST.equals(action)) {
                // Falls back to building the playlist from the resource arrays.
                expandPlaylist();
            }
            else if (PLAYLIST_SAVED_BROADCAST.equals(action)) {
            }
            else if (PLAYLIST_EXPANDED_BROADCAST.equals(action)) {
                // Same sequence as the loaded case, except no save is requested here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean isServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio297845_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheEnabled();
                }
                stopRefreshAnimation();
            }
            else if (PLAYLIST_ERROR_BROADCAST.equals(action)) {
                String statusString = intent.getStringExtra(PLAYLIST_STATUS_EXTRA);
                if (statusString != null) {
                    // Enum valueOf throws for a status name that PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background reconciliation of cache records with the playlist and the service. The activity
     * field has to be set before execute, since there is no constructor. The scan can mark missing
     * files as not downloaded, start queued downloads, reset stale playing or streaming states and
     * set the active track's state. onPostExecute refreshes the list only when something changed
     * and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio297845 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepDownloads = CachePreferences.isCachingEnabled();
                boolean queueDownloads = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isServicePlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands as the
                    // active item, so isSameAs is called on a real object.
                    AudioItem activeItem = isServicePlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isActiveItem = item.isSameAs(activeItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Starting from the caching preference means that with caching
                                    // disabled, every downloaded record is marked not downloaded
                                    // without checking the disk. With caching enabled, only
                                    // records whose file is missing are marked.
                                    boolean fileExists = keepDownloads;
                                    if (fileExists && activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                        String filename = activity.audioCacheService.getPath(uri);
                                        fileExists = new File(filename).exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheItemState cacheStatus = cacheItem.state;
                                if (queueDownloads && cacheStatus == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (cacheStatus == CacheItem.CacheItemState.PLAYING || cacheStatus == CacheItem.CacheItemState.STREAMING) {
                                    // A record left in PLAYING or STREAMING is set to STOPPED
                                    // unless it is the service's current item in this playlist.
                                    // For example, the previous track's record after a skip is
                                    // reset this way.
                                    if (!isServicePlayingPlaylist || !isActiveItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The active item gets STREAMING or PLAYING according to isStreaming,
                            // or PAUSED. A stopped service leaves its record unchanged.
                            if (isServicePlayingPlaylist && isActiveItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file-existence check runs, since there is no
                    // playback state to copy.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = keepDownloads;
                                    if (fileExists && activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                        String filename = activity.audioCacheService.getPath(uri);
                                        fileExists = new File(filename).exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object changedObject) {
            boolean changed = ((Boolean)changedObject).booleanValue();
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Returns "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String getEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Dispatches the music-control buttons. Play hands the activity's playlist to the service and
     * starts at its current index, or 0 without a playlist. Pause and stop send the service's
     * actions. Previous and next go through the service only while it holds this playlist.
     * Otherwise they just move the activity's current index and redraw the list without playing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(TRACK_INDEX_PARAM, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(PLAYER_TYPE_PARAM, 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            }
        }
        else if (viewId == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and shows a toast for the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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

    /**
     * Pins share as a toolbar action with its icon, or removes it. The refresh item is kept only
     * when needRefreshAction is set, and an animation requested before the menu existed is started
     * here. The base class's three-argument variant makes the final decision.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The item id is the track position and the group id is the action. An id of -1 skips handling
     * entirely, and an unknown group falls through to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            handled = true;
            switch (item.getGroupId()) {
                // The three sound entries share one flow: without write-settings access, the
                // system screen is requested first; with it, the flow continues to the storage
                // permission and setSound.
                case RINGTONE_MENU_ID :
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestWriteAndSetSound(RINGTONE_PERMISSION_REQUEST_CODE, trackIndex);
                        }
                        else {
                            requestWriteSettingsAndSet(RINGTONE_PERMISSION_REQUEST_CODE, trackIndex);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_MENU_ID :
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestWriteAndSetSound(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, trackIndex);
                        }
                        else {
                            requestWriteSettingsAndSet(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, trackIndex);
                        }
                    }
                    break;
                case ALARM_SOUND_MENU_ID :
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestWriteAndSetSound(ALARM_SOUND_PERMISSION_REQUEST_CODE, trackIndex);
                        }
                        else {
                            requestWriteSettingsAndSet(ALARM_SOUND_PERMISSION_REQUEST_CODE, trackIndex);
                        }
                    }
                    break;
                // Builds plain-text share content for the chosen track. A missing item or playlist
                // shows a toast and starts no chooser.
                case SHARE_MENU_ID :
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                String extra = getListeningText(trackItem);
                                if (extra.length() == 0) {
                                    extra = getString(R.string.listening_to, DefaultLabels.getLabel(this, labelIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, extra);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the actual fetch.
                case TRACK_INFO_MENU_ID:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            ai.type.isLiveStream();
                            trackInfoItem = ai;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Downloads only downloadable, non-live items. A held cache service is called
                // directly; otherwise an intent asks AudioCacheService to download with autoplay
                // set to true.
                case START_DOWNLOAD_MENU_ID :
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent(START_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(CACHE_FROM_URI_EXTRA, ai.uri);
                                intent.putExtra(CACHE_AUTOPLAY_EXTRA, true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as the start entry but with autoplay off, so the file is only fetched.
                case QUEUE_DOWNLOAD_MENU_ID :
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent(START_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(CACHE_FROM_URI_EXTRA, ai.uri);
                                intent.putExtra(CACHE_AUTOPLAY_EXTRA, false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_MENU_ID :
                    if (playlist != null && audioCacheService != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            audioCacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                case START_PLAYBACK_MENU_ID :
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case RESUME_PLAYBACK_MENU_ID :
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the service's current track in this same playlist;
                // any other row's entry does nothing.
                case PAUSE_PLAYBACK_MENU_ID :
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case STOP_PLAYBACK_MENU_ID :
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // On the current track of this playlist, the service seeks to 0 and the cached
                // progress is reset. On another track, only the cached progress is reset, which
                // needs the cache service. The list is redrawn whenever something was reset.
                case RESET_PLAYBACK_MENU_ID :
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the held cache service, or by intent when none
                // is held.
                case DELETE_FILE_MENU_ID :
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(ai.uri);
                            }
                            else {
                                Intent intent = new Intent(REMOVE_CACHED_FILE_ACTION, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(CACHE_FROM_URI_EXTRA, ai.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default :
                    handled = false;
                    break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Continues the sound request with the track index stored before the prompt; the first result
     * must be a grant. The pending request is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles the toolbar items. Refresh saves the list position and expands the playlist again.
     * The shuffle entries return unhandled after applying, so the base class also sees them. The
     * repeat entries act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                this.savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Prefers the service's now-playing title and shareable URI when it has a track.
            // Otherwise it uses the playlist's current item, and when nothing applies, the default
            // label in the listening_to text.
            case R.id.share:
                StringBuilder builder = new StringBuilder();
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    String noTrackText = getString(R.string.no_track);
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(noTrackText)) {
                        builder.append(getString(R.string.listening_to, trackTitle));
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.hasShareableUri()) {
                        if (builder.length() > 0) {
                            builder.append(" ");
                        }
                        builder.append(ai.uri);
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem ai = playlist.getCurrentItem();
                        builder.append(getListeningText(ai));
                    }
                }
                String extra = builder.toString();
                if (extra.length() == 0) {
                    extra = getString(R.string.listening_to, DefaultLabels.getLabel(this, labelIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extra);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
	
    /**
     * Inflates the control stub, wires the buttons and list, and restores saved dialog and toolbar
     * state. It then gets a playlist: expandable resources are loaded through the manager, plain
     * ones are built in memory, and a manager that is already busy is left to report back through
     * the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio297845_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps the id from its own XML instead of taking the
            // stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedLayout = viewStub.inflate();
            if (inflatedLayout == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE);
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);
            // Restoration counts as showing track info when a fetch was pending or the info dialog
            // was open.
            showTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoIcyDescription = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        startPlaybackPending = false;

        // When the manager is idle, the playlist source is decided now. When it is still loading
        // or expanding from before recreation, its broadcast delivers the playlist later, and only
        // the refresh animation is restored.
        if (!Audio297845_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES, TRACK_URIS);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Skip the age check while track info is being restored.
                long maxPlaylistAge = showTrackInfo ? 0L : PLAYLIST_MAX_AGE;
                loadPlaylist(maxPlaylistAge);
            }
            else {
                // Non-expandable tracks are built straight from the four resource arrays with the
                // persisted modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_ID;
                expander = expander.addTracks(this, TRACK_URIS, TRACK_LABELS, TRACK_DESCRIPTIONS, TRACK_TYPES);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }
        else {
            // On a fresh start the flags are recomputed from the resources; after recreation they
            // already came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES, TRACK_URIS);
                needRefreshAction = playlistExpandable;
            }
            if (Audio297845_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(BANNER_ID));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyColors(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Persists the list position, player state and current index each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The track info scroll offset is read from the live dialog view at save time. Without a
     * visible dialog, the scroll key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_STATE, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_STATE, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoIcyDescription);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                item = repeatMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Return from the system write-settings screen; resultCode is not used. Access is checked
     * again, and when it is granted with a complete pending request, the flow continues to the
     * storage permission step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestWriteAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Builds the two managed dialogs. The info dialog clears showingTrackInfo on OK or on cancel.
     * The progress dialog's cancel stops a running metadata task and removes the dialog, so the
     * next showDialog builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                .create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                trackInfoItem = null;
                                Audio297845.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        }
                    }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills each section from the stored strings and restores the scroll
     * offset. For the progress dialog, starts the fetch that fits the item: live streams query
     * stream metadata, assets and files have their tags read. A null item just removes the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View label;
                View rule;
                TextView content;
            
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                content = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoAlbum);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                content = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoYear);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                content = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoIcyDescription != null && trackInfoIcyDescription.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoIcyDescription);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                content = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoDescription);
                        content.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the dialog has laid out its
                            // text; scrolling before layout would have no content height to scroll
                            // through.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                boolean isLiveStream = audioItem.type.isLiveStream();
                if (isLiveStream) {
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;

                        MetadataTask.ResultListener callback = new MetadataTask.ResultListener() {

                            @Override
                            public void onMetadata(StreamMetadata streamMetadata) {
                                showTrackInfo(audioItem, streamMetadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Remembering the failing URI makes the next request for this
                                // stream go straight to showTrackInfo with empty metadata.
                                lastBadHtml = audioItem.uri;
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };

                        MetadataTask streamMetadataTask = new MetadataTask(callback);
                        metadataTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
                else {
                    trackInfoItem = audioItem;
                    // Tags read from the asset or file fill artist, album and year.
                    TrackInfoListener callback = new Audio297845_TrackInfoListener(this, audioItem);
                    boolean isAsset = audioItem.isAsset();
                    if (isAsset) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                        metadataTask = assetMetadataTask;
                        try {
                            // Asset names are relative to the playlist folder. For example, folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3", while a null or empty
                            // folder opens the URI as is.
                            String trackFileName = audioItem.uri;
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                trackFileName = path + "/" + trackFileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(trackFileName);
                            assetMetadataTask.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
                        metadataTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    // Called when the user selects a track in the list.
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back. Track info
     * is offered only when the item exists, and the ringtone entry additionally requires
     * telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(TRACK_INFO_MENU_ID, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(RINGTONE_MENU_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_SOUND_MENU_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_SOUND_MENU_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(SHARE_MENU_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A toolbar color of -1 leaves the control bar's background unchanged. The active color is
     * always forwarded, and applyColors treats -1 as a request to derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int activeColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(activeColor);
    }

    /**
     * Restarting an expandable playlist acts on the manager's stored status: EXPANDED expands
     * again, SAVED reloads with the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio297845_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    /**
     * The view is looked up on every call because onStop clears the cached seek bar. The bar is
     * disabled unless the service holds this playlist. Otherwise its maximum becomes the duration
     * in milliseconds, so a 180,000 ms track gives max 180000, and the labels show the position
     * and total, using 0:00 when the service reports -1. The one-second progress updates are
     * scheduled when playing, and the buttons follow.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;
        if (audioService == null || !isServicePlayingPlaylist()) {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            if (titleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int i = audioService.getCurrentPosition();

            if (i != -1) {
                seekBar.setProgress(i);
                setCurrentTime(TimeFormatter.format(i));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            i = audioService.getDuration();
            if (i != -1) {
                setTotalTime(TimeFormatter.format(i));
            } else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Without a track only the bar resets; the time labels keep their previous text.
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist.
                        // The label follows the thumb in either case.
                        if (!fromUser || audioService == null)
                            return;

                        if (isServicePlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(formatTime(progress));
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, so
     * refreshTrackList can scroll back to it. With a playlist, it also stores the playlist's
     * player state name and current index.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREFERENCE, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREFERENCE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREFERENCE, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the existing one. Null or empty
     * messages are ignored.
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
}
