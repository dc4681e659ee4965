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
import android.graphics.Color;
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

public class Audio297842 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate, so the track info dialog,
     * the pending metadata lookup, the refresh spinner flags and the status line survive a
     * recreation such as a rotation. Renaming a key only breaks restore of bundles saved before
     * the change.
     */
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_POS = "TrackInfoScrollY";
    private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY
            = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";

    /**
     * App-private SharedPreferences file holding the shuffle and repeat modes as enum names;
     * getSavedShuffleMode and getSavedRepeatMode read them back through valueOf, so a stored
     * string must match a constant name exactly.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev710560.app779773.AudioActivity";
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Unlike the two keys above, this one lives in getPreferences, the file private to this
     * activity: savePlaybackState writes the first fully visible row and setupRecyclerView scrolls
     * back to it.
     */
    private static final String PKEY_LIST_INDEX = "listIndex";

    /**
     * Group ids for the track context menu. Each menu item's id is the playlist position, so
     * onContextItemSelected switches on the group and reads the row from getItemId. The first
     * three values are also reused as permission request codes, which lets
     * onRequestPermissionsResult tell which sound type was being set.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_FROM_BEGINNING = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHE_FILE = 19;

    /**
     * Ids of the two managed dialogs shown with showDialog: DIALOG_GET_TRACK_INFO is the spinner
     * that starts a metadata task in onPrepareDialog, and DIALOG_TRACK_INFO shows what the task
     * found.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * resumes the ringtone request stored in pendingRequestCode and pendingItemIndex.
     */
    private static final int REQUEST_CODE_GRANT_WRITE_SETTINGS = 50;

    private static boolean showMusicControls = true;
    /**
     * Static, so a single checker is shared by every instance of this activity; isParentReachable
     * hands it this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; almost every control path checks it for
     * null, because taps can arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description in the track info dialog. onSaveInstanceState
     * reads it from the live ScrollView, onPrepareDialog scrolls back to it, and
     * showTrackInfoDialog resets it to 0 for a new track.
     */
    int trackInfoScrollY;

    /**
     * Text sections of the track info dialog. showTrackInfoDialog or the metadata listeners fill
     * them, onPrepareDialog hides every section whose string is null or empty, and they are
     * carried through the saved instance state so a rotated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched and the task doing it. The context menu sets the item
     * before showing the spinner dialog; onPrepareDialog creates the task; cancelling the spinner,
     * onDestroy, cancelTrackInfoLookup or showTrackInfoDialog clear them.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingMetadataTask;
    /**
     * volatile makes a value written on any thread visible to the main thread, where
     * isDifferentFromLastHtml compares stream URIs against it; it is also saved and restored with
     * the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager to expand them; it decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as the service connects or the adapter is set
     * up; onCreate resets it to false.
     */
    private boolean needsRefresh;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Kept only while needRefreshAction is true. refreshPending records a spinner start requested
     * before the options menu existed, so onCreateOptionsMenu can start it once the item is there.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean needRefreshAction;
    /**
     * True from the moment the track info dialog is shown until its OK button or cancel fires;
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnection cacheHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 is passed as is to DefaultLabels.getLabel when a share text would otherwise be empty.
     */
    int defaultLabelRes = -1;
    /**
     * Context menu group and playlist row kept across the permission dialogs and system screens
     * that run between the menu tap and setItemAsSound. -1 means nothing is pending; every cancel,
     * denial or completion path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Only a starting value; onStart replaces it from PodcastPreferences on every start.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Tints for active and inactive controls, starting as white with 0xdf alpha;
     * applyToolbarColors replaces both once theme or toolbar colors are known.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is set before bindService is called, so a second onStart or playTrackAt does
     * not bind again while the first connection is still pending. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification and alarm entries twice: once when
     * onCreateTrackContextMenu adds them and again in onContextItemSelected before acting.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean shareAvailable = true;
    /**
     * Toggled by statusBlinker on every tick, so the current time alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Built during construction, which Android runs on the main thread, so every Runnable posted
     * to it touches views on the UI thread even when the caller is a background listener.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Runs when the bind from onStart or playTrackAt completes. It resolves the AudioService from
     * the binder, refreshes the seek bar, restarts blinking for a paused player, reconciles
     * playlists, and finally paints the shuffle and repeat buttons from the saved preferences.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service has to blink again here because onStop stopped the blinker when the
            // activity left the screen.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (statusBlinker != null) {
                    statusBlinker.start();
                }
            }

            // Reconciling playlists: a service with no list or an empty one receives this
            // activity's list without auto-start; a service list equal by isSameAs becomes the
            // activity's own object, and the adapter is pointed at it so both show the same
            // current index.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the lists differ, the service keeps playing its own list and this
                    // activity keeps its separate one, so isPlayingThisPlaylist stays false and
                    // the seek bar, play button and broadcasts treat this screen as idle.
                    boolean lists = playlist.isSameAs(serviceList);
                    if (lists) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Deferred start: a refresh asked for before the service was bound plays track 0
                // now and is consumed so it does not repeat on the next connection.
                if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }

            // The indicators follow the stored preferences rather than the service's own modes, so
            // the buttons show what the user chose last.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Resolves the cache service the same way as the playback service, through the
            // binder's serviceReference, and then asks it for this screen's cache data file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.requestCacheFile("Audio297842_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Losing the cache service also drops cacheHolder, so nothing keeps using a connection
            // that is gone.
            cacheHolder = null;
        }
    };
    /**
     * Each run flips the current time label between VISIBLE and INVISIBLE, producing the paused
     * blink. Every path that stops it also forces the label back to VISIBLE, otherwise it could
     * stay hidden after playback resumes or stops.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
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
     * Polls the service once per second while it is playing: it writes the position to the seek
     * bar and the time label, then re-posts itself on the seek bar. Once isPlaying is false it
     * stops posting, and updateSeekBar starts it again when playback is seen.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means there is no position yet; the bar receives -1,
                // which ProgressBar clamps to its minimum, and the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Lowercases the fixed prefix, producing "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Second step of setting a sound, once write settings are allowed. With storage permission
     * already granted it maps the request code to a RingtoneManager type and calls setItemAsSound
     * at once. Otherwise it either shows a rationale first or asks directly, and the answer
     * arrives in onRequestPermissionsResult with the same code. The pending fields are stored
     * first because the dialog listeners and the permission callback run later.
     */
    private void setOrRequestRingtone(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode, not the parameter, because the
                                        // click runs after the method has returned; the value is
                                        // the same unless another request replaced it in between.
                                        ActivityCompat.requestPermissions(Audio297842.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel and any other button abandon the request, so a
                                        // later permission result cannot act on a stale row.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes other than the three sound groups fall through without action, yet the pending
            // state is still cleared below.
            switch (requestCode) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read this screen's saved playlist JSON, passing the age
     * limit in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, which PlaylistManagerReceiver turns into a new playlist or into expandPlaylist.
     * Callers pass 86,400,000 (24 × 3600 × 1000) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.mivorio.dev710560.app779773.Audio297842.PlaylistManager.action.LOAD",
                null, this, Audio297842_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME",
                "Audio297842_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Final step of a track info lookup: it clears the pending task and item, then posts to the
     * main handler because the metadata listeners may call it from another thread. The posted code
     * removes the spinner, builds the dialog fields from the item and the optional stream
     * metadata, and shows DIALOG_TRACK_INFO.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
        pendingMetadataTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // empty() is compared by identity. Any other metadata object counts as real
                    // stream data.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        // Without stream metadata the dialog shows only the playlist title and no
                        // stream section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String sep = System.getProperty("line.separator");
                        // With a song title the dialog title is two lines apart, e.g. item "Radio
                        // One" and song "Blue" give "Radio One", an empty line, then "Blue".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + sep + sep
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream section lists, each on its own line, the online or offline
                        // state (any status other than 0 counts as online), current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, using the
                        // formatted string resources.
                        trackInfoShoutcast = (metadata.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + sep + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners)
                                + sep + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + sep + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + sep + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    // The tag fields are blanked, so onPrepareDialog hides the artist, album and
                    // year sections for this path while the description comes from the playlist
                    // item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new lookup starts with the description scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    // Steps of showTrackInfoDialog, for the track info listener and fallback
    // (Audio297842_TrackInfoListener, Audio297842_TrackInfoFallback).
    void cancelTrackInfoLookup() {
        // Only the references are dropped; a task that is still running is not cancelled here.
        pendingMetadataTask = null;
        pendingTrackItem = null;
    }

    void updateBottomStatus() {
        // A new track starts at the top of the info text.
        trackInfoScrollY = 0;
    }

    void showIdleMessage() {
        // removeDialog also discards the cached dialog, so the next showDialog builds it again
        // through onCreateDialog.
        removeDialog(DIALOG_GET_TRACK_INFO);
    }

    //--------------------------------------------------------------------------------------------
    //
    //  shuffle
    //
    //--------------------------------------------------------------------------------------------

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE only retints the current drawable; SEQUENTIAL and any other mode reset the
        // drawable and use the inactive tint.
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(
                        R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the one held by the service,
     * repaints the indicator, stores the mode and optionally shows a toast. Passing null or "" as
     * toastText skips the toast, as the options menu does.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist serviceList = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service list is shuffled only when its order differs from the activity's freshly
        // shuffled list. When both refer to the same object, hasSameOrder matches, so the list is
        // not shuffled a second time; with no activity playlist the service list is always
        // shuffled.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist != null) ? !serviceList.hasSameOrder(playlist)
                    : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so the next tap on the shuffle button, which reads
        // getSavedShuffleMode, already sees the new mode.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    //--------------------------------------------------------------------------------------------
    //
    //  repeat
    //
    //--------------------------------------------------------------------------------------------

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable
        // with the active tint, and OFF or any other value uses the inactive tint.
        ImageView repeatIndicator =
                (ImageView) findViewById(
                        R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode: the service gets the mode through its setter, the playlist
     * through its field, then the indicator, the stored preference and an optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside the dialog, which report neither
     * button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service is playing this activity's playlist; in every
     * other case, including another screen's list playing, play shows instead. The buttons are
     * looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean isThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isThisPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isThisPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False for a null URI. With lastBadHtml still null, any non-null URI counts as different, so
     * the stream metadata task runs.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Used on API 23 and later when Settings.System.canWrite is false. On OK it opens the system
     * screen to grant write settings; onActivityResult receives REQUEST_CODE_GRANT_WRITE_SETTINGS
     * and continues with the stored request code and row. Cancel or back clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings screen directly on this
                                // app's own entry rather than on a list of all apps.
                                writeSettingsIntent.setData(
                                        Uri.parse("package:com.mivorio.dev710560.app779773"));
                                startActivityForResult(writeSettingsIntent,
                                        REQUEST_CODE_GRANT_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Builds share text for a track. With a title, album, year and genre are added in brackets,
     * joined by ", " in that order and skipping empty ones; e.g. title "Intro", album "Live", no
     * year, genre "Jazz" gives "Intro (Live, Jazz)". A shareable URI is appended after a space.
     * Without a title the URI alone is used, or "" when there is none; the result always goes
     * through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                String album = item.album;
                String year = item.year;
                String genre = item.genre;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                boolean hasGenre = (genre != null) && (genre.length() > 0);
                if (hasAlbum || hasYear || hasGenre) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                        if (hasGenre) {
                            nowPlayingText += ", " + genre;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                        if (hasGenre) {
                            nowPlayingText += ", " + genre;
                        }
                    } else if (hasGenre) {
                        nowPlayingText += genre;
                    }
                    nowPlayingText += ")";
                }

                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                nowPlayingText = ((item.uri != null)
                        && (item.uri.length() > 0))
                        ? item.uri : "";
            }
        }

        return (getString(R.string.listening_to, nowPlayingText));
    }

    /**
     * Reuses a single Toast, so quick repeated taps on shuffle or repeat replace the shown text
     * instead of queuing many toasts. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the control tints and applies them to every control. Color.WHITE means no toolbar
     * color is known yet, so the primary text color of the toolbar_theme style becomes the active
     * color; any other value is used as is. The inactive color starts equal to the active one and
     * is replaced by the theme's secondary text color when the theme resolves.
     */
    private void applyToolbarColors(int iconColor) {
        if (iconColor == Color.WHITE) {
            int styleRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleRes != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, styleRes));
            }
        } else {
            activeColor = iconColor;
        }

        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint for their current mode.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks are made in order: external storage mounted, playlist present, index valid, item not
     * a live stream, and for ringtones a phone radio present; each failure shows its own long
     * toast. Only then does it hand the item, the playlist folder and the RingtoneManager type to
     * SetRingtoneService, which reports back with RINGTONE_SET or ERROR broadcasts.
     */
    private void setItemAsSound(int item, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(item)
                        ? playlist.getItem(item) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist cursor, hands the whole playlist to the service with auto-start off, and
     * sends a play intent carrying the row as TRACK_INDEX. If the adapter has no item for the row,
     * only the cursor moves. recyclerView must already be set, which onCreate guarantees.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    Audio297842.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Forgetting the cached title view makes the next updateSeekBar fill the title from
            // the service's now-playing text.
            trackTitleView = null;
            // A play before the first connection also binds, reusing the play intent, so
            // onServiceConnected later refreshes the controls; once bound, the seek bar is
            // refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException, so callers may only pass those three.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText keeps the shown title so it can be saved in the instance state and compared
     * against the no_track label by the service receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a full rebuild of the playlist in Audio297842_PlaylistManager. A fresh expander
     * carrying the path, the saved modes and this class name is registered as the manager's
     * current playlist; the tracks are passed as resource array ids for the manager to fill in,
     * and it saves the JSON afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev710560.app779773.Audio297842.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio297842_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(
                this);
        playlistBuilder.path = "Audio297842/playlist_779773_710560_297842";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio297842_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        playlistIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio297842_track_files);
        playlistIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio297842_track_titles);
        playlistIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio297842_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio297842_track_types);
        playlistIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME",
                "Audio297842_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(playlistIntent);
        startRefreshSpinner();
    }

    /**
     * The first call creates the adapter with this activity as its selection and context-menu
     * listener; later calls only swap in the current playlist so the adapter object and its scroll
     * state are reused. The saved first row is then scrolled into view.
     */
    private void setupRecyclerView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist,
                        R.layout.audio_list_row_audio297842));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(PKEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending refresh plays track 0 only when the service is stopped, or paused on a
            // different list; a service already playing is left alone. The flag is consumed either
            // way.
            if (needsRefresh && (playlist != null) && (audioService != null)) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    // Aligns the service's playlist position with the newly loaded playlist and hands it over.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Syncs the service to the new list: if the service already holds the activity's
                // current list object, the new list is handed over as is; if its list is some
                // other playlist, the method returns and the service keeps it. Otherwise the
                // current track position is carried into the new list.
                Playlist.checkState();
                if (!serviceList.isIdenticalTo(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while its item still equals the
                    // service's current item. Otherwise the item is looked up in the new list,
                    // first as an object and then by URI; e.g. a track at row 3 that moved to row
                    // 5 after expansion is found at 5. A miss leaves -1, which isValidIndex
                    // rejects, so the new list keeps its own index.
                    int trackIndex = serviceList.getCurrentIndex();
                    if ((trackIndex == -1)
                            || !AudioItem.areSame(
                            serviceList.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state, so its rows can show what
                // the player is doing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    //--------------------------------------------------------------------------------------------
    //
    //  preferences
    //
    //--------------------------------------------------------------------------------------------

    private Playlist.RepeatMode getSavedRepeatMode() {
        // Reads the stored repeat mode by name, defaulting to OFF. The fallbacks below run only if
        // getSharedPreferences returned null; then the playlist, the service and finally OFF are
        // tried in that order.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return (mode);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Same scheme as getSavedRepeatMode, with SEQUENTIAL as the stored default and the last
        // fallback.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (mode);
    }

    /**
     * Stores the first fully visible row, using 0 for NO_POSITION, for example when the list is
     * empty or nothing is fully visible, plus the playlist's player state name and current index.
     * It only runs once the layout manager exists; onPause and the refresh action call it.
     */
    private void savePlaybackState() {
        int firstIndex;

        if (layoutManager != null) {
            firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(PKEY_LIST_INDEX, firstIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a list that isSameAs this one, whatever its playback
        // state; a stopped service with this list still counts.
        return ((audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23, write settings is an install-time permission, so it is treated as
        // granted.
        return (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE, as on
        // Wi-Fi-only devices, returns false.
        return ((telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expands the refresh item's action view. Without a menu item yet, it only sets
     * refreshPending, which onCreateOptionsMenu and the saved instance state keep until the item
     * exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    //--------------------------------------------------------------------------------------------
    //
    //  seekbar
    //
    //--------------------------------------------------------------------------------------------

    private void updateSeekBar() {
        // Looks the bar up again on every call, because onStop sets seekBar to null. The bar is
        // enabled only while the service holds this playlist: max becomes the duration, progress,
        // time labels and title are filled in, and the one-second progressUpdater starts while
        // playing. Otherwise the bar is disabled and left as it is.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only fromUser changes seek, so setProgress calls from progressUpdater and the
                // broadcasts do not send the player back to where it already is. The label still
                // follows a drag even when the service holds another list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    //
    //  playlist manager
    //
    //--------------------------------------------------------------------------------------------

    private void savePlaylist() {
        // The playlist is published through the manager's static setter before the SAVE intent
        // starts, so the manager service finds the object to write; the result comes back as
        // PLAYLIST_SAVED.
        Intent playlistIntent = new Intent("com.mivorio.dev710560.app779773.Audio297842.PlaylistManager.action.SAVE",
                null, this, Audio297842_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME",
                "Audio297842_playlist.json");
        Audio297842_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    //--------------------------------------------------------------------------------------------

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when the device has telephony, matching the
            // refusal in setItemAsSound.
            if (canSetRingtone && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio297842_activity_title));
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static checker whether the parent screen can be reached, passing this
     * activity and the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //--------------------------------------------------------------------------------------------
    //
    //  Activity overrides
    //
    //--------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int activityRequestCode, int resultCode,
                                    Intent data) {
        // Coming back from the write-settings screen: if the permission is now granted, the stored
        // request continues with the storage permission step; if not, it is dropped. Other request
        // codes go straight to the superclass.
        if (activityRequestCode == REQUEST_CODE_GRANT_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    setOrRequestRingtone(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(activityRequestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatch for the control buttons. Play, pause and stop are sent to the service as intents
     * and need a bound service; previous and next go to the service only while it holds this
     * playlist, and otherwise move the activity's own cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands over this activity's list and starts at its current index,
                    // or 0 with no playlist, so it also takes the player away from any list from
                    // another screen.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            Audio297842.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            Audio297842.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio297842.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            Audio297842.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            Audio297842.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored preference rather than the playlist field, so it
                // flips whatever was chosen last, even before a playlist exists.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
                            R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                            R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step through the cycle OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the track context menu, with the row taken from the item id; an id of -1 goes to the
     * superclass. For the sound groups, when write settings is already granted the storage step
     * runs next; otherwise the write-settings screen comes first. On API 23 and later a full
     * ringtone chain is: write-settings screen, onActivityResult, setOrRequestRingtone, storage
     * permission, onRequestPermissionsResult, setItemAsSound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setOrRequestRingtone(CONTEXT_MENU_GROUP_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE,
                                    position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            setOrRequestRingtone(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND,
                                    position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND,
                                    position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            setOrRequestRingtone(CONTEXT_MENU_GROUP_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM_SOUND,
                                    position);
                        }
                    }
                    break;

                // Share sends plain text through ACTION_SEND, built by buildNowPlayingText,
                // falling back to the default label when the text comes back empty.
                case CONTEXT_MENU_GROUP_SHARE:
                    if (canShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(
                                            R.string.listening_to,
                                            DefaultLabels.getLabel(this, defaultLabelRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is parked in pendingTrackItem before showDialog, because
                            // onPrepareDialog reads it to choose and start the metadata task.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with FROM_URI and AUTOPLAY, which
                            // starts the cache service. The boolean flags differ from the
                            // download-only case below only in the last argument or AUTOPLAY.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent =
                                        new Intent(
                                                "com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev710560.app779773.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev710560.app779773.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback for this
                // group.
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_PLAY:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Play from beginning takes the same path as play: playTrackAt with the row.
                case CONTEXT_MENU_GROUP_PLAY_FROM_BEGINNING:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_GROUP_PAUSE:
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track; a long-press on any other row does nothing.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThis = playlist.isSameAs(
                                audioService.getPlaylist());
                        boolean isCurrent = isPlayingThis && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    Audio297842.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThis = playlist.isSameAs(
                                audioService.getPlaylist());
                        boolean isCurrent = isPlayingThis && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    Audio297842.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Reset clears the stored progress for the row's URI in the cache. For the current
                // track of this list it also seeks the player to 0, and the rows redraw whenever
                // something changed.
                case CONTEXT_MENU_GROUP_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        boolean isPlayingThis = playlist.isSameAs(
                                audioService.getPlaylist());
                        boolean isCurrent = isPlayingThis && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DELETE_CACHE_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteCacheFileIntent =
                                        new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                deleteCacheFileIntent.putExtra(
                                        "com.mivorio.dev710560.app779773.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteCacheFileIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result directly rather than through
                    // result.
                    return super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return (result);
    }

    /**
     * Sets up the screen: inflates the music controls, wires the buttons, creates the list,
     * restores saved dialog and refresh state, then picks where the playlist comes from. The order
     * matters: the recycler and layout manager must exist before setupRecyclerView, and the
     * buttons must be inflated before applyToolbarColors tints them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio297842_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton =
                (ImageButton) findViewById(
                        R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton =
                (ImageButton) findViewById(
                        R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; the view is used without a null check here and in
        // many later methods.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // true while a track info dialog is being restored
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            // The dialog is being restored either when a lookup was running, since
            // pendingTrackItem came back, or when the info dialog itself was open.
            restoringTrackInfo = (pendingTrackItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_POS, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(
                    EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        needsRefresh = false;

        // When the manager is idle: an expandable playlist is loaded from its saved JSON with a
        // one-day limit, or with 0 while a track info dialog is being shown or restored; any other
        // playlist is built at once from the four resource arrays with the saved modes. When the
        // manager is busy, its broadcast will bring the list, and only the spinner is restored.
        if (!Audio297842_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio297842_track_types,
                    R.array.Audio297842_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 3600 × 1000 = 86,400,000 fits in an int and is widened to the long age
                // limit.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 24
                        * 3600 * 1000 : 0;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(
                        this);
                playlistBuilder.path = "Audio297842/playlist_779773_710560_297842";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio297842_track_files,
                        R.array.Audio297842_track_titles,
                        R.array.Audio297842_track_descriptions,
                        R.array.Audio297842_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = getClass()
                        .getName();
                playlist = resourceBuilder.build();
                setupRecyclerView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio297842_track_types,
                        R.array.Audio297842_track_files);
                // Only a fresh start recomputes these flags; after a recreation the values from
                // the bundle are kept.
                needRefreshAction = playlistExpandable;
            }
            if (Audio297842_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Color.WHITE means no toolbar color is known yet, so the theme colors are used until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once and cached until removeDialog; onPrepareDialog fills them
        // on every show.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // trackInfoView is kept so onPrepareDialog can fill its sections and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both the OK button and a cancel clear the flag, so a
                                        // recreation after closing does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the running task with interruption and
                        // forgets the lookup; removeDialog discards the cached dialog so the next
                        // lookup builds a fresh one.
                        if (pendingMetadataTask != null) {
                            pendingMetadataTask.cancel(true);
                            pendingMetadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return (dialog);
    }

    /**
     * Share is always shown as an action with the share icon when shareAvailable is set. Refresh
     * is kept only when needRefreshAction is set; its item is stored for the spinner, and a
     * spinner start requested earlier runs now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAvailable) {
            MenuItem item = menu.findItem(
                    R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling with interruption stops a metadata task still running after the activity is
        // gone; the service reference is dropped as well.
        if (pendingMetadataTask != null) {
            pendingMetadataTask.cancel(true);
            pendingMetadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Items that do not set result fall through to the superclass, for example the shuffle
        // mode entries.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio297842.this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.share:
                String nowPlayingText = "";
                // The share text prefers what the service plays: its now-playing text unless it is
                // the no_track label, followed by the current item's shareable URI. Without a
                // service track it uses the playlist's current item, and when both are missing the
                // default label.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // With nothing to share, the default label for defaultLabelRes fills the text.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            DefaultLabels.getLabel(this, defaultLabelRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                result = true;
                break;

            case R.id.refresh:
                // The scroll position is stored before the list is rebuilt, so setupRecyclerView
                // can restore it once PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            default:
                break;
        }
        return (result || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Storing the scroll row and player state here keeps them even when the process is later
        // killed without onStop.
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Runs on every showDialog. For DIALOG_TRACK_INFO it copies the fields into the view, hiding
     * each section's heading, rule and text when its string is null or empty. For
     * DIALOG_GET_TRACK_INFO it starts the metadata task that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title still shows a placeholder, so the dialog never opens
                    // without a title.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the newly set description has
                            // been laid out; scrolling before that would have no content height to
                            // scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams fetch stream metadata from their URI unless the URI equals
                // lastBadHtml, in which case the info dialog opens at once with the empty metadata
                // marker and no stream section.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataTask.ResultListener listener = new Audio297842_StreamMetadataListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(listener);
                        pendingMetadataTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // Tags read from the asset or file fill artist, album and year.
                    TrackInfoListener listener = new Audio297842_TrackInfoListener(this, item);
                    // Assets are opened from the app's assets under the playlist folder; files are
                    // read by URI. Both tasks report to the same track info listener.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        pendingMetadataTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String assetPath = (folder != null && !"".equals(folder))
                                    ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingMetadataTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                // The failure handling is posted, so the spinner is removed after
                                // the current showDialog call has finished rather than while it is
                                // still preparing.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        Toast.makeText(Audio297842.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        pendingMetadataTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item, for example after a restore that lost it, the spinner is
                // closed and an error toast shown.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            showingTrackInfo = false;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            Toast.makeText(Audio297842.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(
                R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int resId = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleSubMenu.findItem(resId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(
                R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int resId;
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = repeatSubMenu.findItem(resId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * When returning to the screen with an expandable playlist, the manager's stored status
     * decides: EXPANDED starts a fresh expansion, SAVED reloads the JSON with the one-day limit,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio297842_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_POS, trackInfoScrollY);
            }
        }
        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        // Binds to the playback service unless a bind is done or pending, and registers three
        // receivers: player state, ringtone results and playlist manager results. onStop undoes
        // each of them, so they are active only while the screen is started.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev710560.app779773.audio.action.START", null,
                    Audio297842.this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
            // Binding creates the service if needed and connects it; it does not deliver this
            // intent to onStartCommand, so the START action here only selects the service to bind.
            bindService(playIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app779773.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app779773.Audio297842.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297842.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297842.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the connection completes on a first start; with no service the bar stays
        // disabled until onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when leaving the screen, unless the manager is already
        // saving or expanding it.
        if (playlistExpandable && !Audio297842_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackServiceConnection);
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
        // The cached views are forgotten so the next start looks them up again, as updateSeekBar
        // and setTrackTitle do.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected starts the blinking again when the service is still paused.
        statusBlinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshSpinner();
    }

    /**
     * A non-white swatch becomes the music controls background; the icon color always goes to
     * applyToolbarColors, where Color.WHITE falls back to the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int iconTextColor) {
        if (bodyColor != Color.WHITE) {
            toolbarColor = bodyColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(iconTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app779773.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED replace the activity's playlist with
     * the manager's current one, apply the saved modes, sync it into the service, rebuild the
     * adapter and repaint the indicators; LOADED also saves and refreshes the seek bar and
     * blinker, while EXPANDED stops the spinner. NOT_LOADED triggers an expansion, and an ERROR
     * with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app779773.Audio297842.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // list. It is true when the service holds no list or one equal to the old list,
                // and false when the service is not connected; only then is the new list forced
                // into the service.
                boolean sameList = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedList = Audio297842_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded list is written back at once, so the saved copy carries the modes
                    // just applied.
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app779773.Audio297842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app779773.Audio297842.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean sameList = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedList = Audio297842_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev710560.app779773.Audio297842.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev710560.app779773.Audio297842.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent.getStringExtra(
                        "com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the playback service's broadcasts, but only while the service holds this activity's
     * playlist; every broadcast is ignored otherwise. State changes update the buttons, seek bar
     * and blinker and then redraw all rows so their play state matches.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra(
                            "com.mivorio.dev710560.app779773.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state name, as another app may send, is ignored.
                    if (!AudioService.PlaybackState.isName(stateStr))
                        return;
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                            stateStr);
                    switch (state) {
                        case Stopped:
                            // Stopped resets the bar and time to zero, shows play, stops the blink
                            // with the time left visible, and blanks the title unless it already
                            // shows the no_track label.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(
                                        R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (statusBlinker != null) {
                                if (currentTimeView != null) {
                                    statusBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if ((statusText != null)
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Preparing already shows pause and the new track's title, and starts the
                        // bar at zero until Playing calls updateSeekBar.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (statusBlinker != null) {
                                if (currentTimeView != null) {
                                    statusBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (statusBlinker != null) {
                                if (currentTimeView != null) {
                                    statusBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Paused starts the blinking time label; every other state stops it and
                        // makes the label visible again.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (statusBlinker != null) {
                                statusBlinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position comes from the broadcast's SEEK_POSITION extra, default 0;
                    // without a cached seek bar the update is skipped.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.mivorio.dev710560.app779773.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.mivorio.dev710560.app779773.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track label. While the service is stopped and a
                    // real title is showing, the title is blanked instead, matching what the
                    // Stopped state does.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app779773.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                            "com.mivorio.dev710560.app779773.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that keeps the cache service's entries in line with the
     * files on disk and with the player. It returns Boolean.TRUE when any entry changed, and
     * onPostExecute then redraws the list. The loops check isCancelled on every row so onStop's
     * cancel ends them early.
     */
    final class CacheSyncTask extends
            AsyncTask<Object, Void, Object> {
        Audio297842 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null) {
                if (activity.cacheService != null) {
                    boolean keepFiles =
                            CachePreferences.isCachingEnabled();
                    boolean autoDownload =
                            CachePreferences.isAutoDownloadEnabled();

                    if (activity.audioService != null) {
                        boolean isPlayingThis = activity.playlist
                                .isSameAs(activity.audioService.getPlaylist());
                        // When the service plays another list, AudioItem.empty() stands in for the
                        // current item, so no row of this list is treated as current.
                        AudioItem currentItem = isPlayingThis
                                ? activity.audioService.getCurrentItem()
                                : AudioItem.empty();
                        int count = activity.playlist.size();
                        for (int i = 0; i < count && !isCancelled(); ++i) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String url = item.uri;
                                boolean isCurrent = item.isSameAs(currentItem);
                                if (activity.cacheService.contains(url)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(url);
                                    boolean isKeepFile = cacheItem.downloaded;
                                    // A downloaded flag is kept only when caching is enabled, the
                                    // URL is non-empty and the cached file exists; e.g. with
                                    // caching turned off every downloaded flag in this list is
                                    // cleared.
                                    boolean isValidKeepFile = isKeepFile
                                            && keepFiles
                                            && activity.cacheService != null
                                            && url != null
                                            && url.length() > 0
                                            && (new File(activity.cacheService.getPath(
                                                    url))
                                            .exists());
                                    if (isKeepFile && !isValidKeepFile) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }

                                    CacheItem.CacheItemState cacheItemState = cacheItem.state;
                                    // With auto-download on, queued entries that are downloadable
                                    // and not live streams are downloaded. Entries marked PLAYING
                                    // or STREAMING that are not the player's current track are set
                                    // back to STOPPED.
                                    if (autoDownload
                                            && (cacheItemState
                                            == CacheItem.CacheItemState.QUEUED)) {
                                        if (item.isDownloadable()
                                                && !item.type.isLiveStream()) {
                                            activity.cacheService.download(
                                                    item.uri, false, false);
                                        }
                                    } else if ((cacheItemState == CacheItem.CacheItemState.PLAYING)
                                            || (cacheItemState == CacheItem.CacheItemState.STREAMING)) {
                                        if (!isPlayingThis || !isCurrent) {
                                            activity.cacheService.setStatus(url,
                                                    CacheItem.CacheItemState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // The current track's entry is then set from the player: STREAMING
                                // or PLAYING while playing, PAUSED while paused; a stopped player
                                // leaves it unchanged.
                                if (isPlayingThis && isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(url,
                                                    CacheItem.CacheItemState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.cacheService.setStatus(url,
                                                    CacheItem.CacheItemState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheItemState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a playback service only the downloaded flags are checked;
                        // playback states are left as they are.
                        int count = activity.playlist.size();
                        for (int i = 0; i < count && !isCancelled(); ++i) {
                            AudioItem currentItem = activity.playlist.getItem(i);
                            if (currentItem != null) {
                                String url = currentItem.uri;
                                if (activity.cacheService.contains(url)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(url);
                                    boolean isKeepFile = cacheItem.downloaded;
                                    boolean isValidKeepFile = isKeepFile
                                            && keepFiles
                                            && activity.cacheService != null
                                            && url != null
                                            && url.length() > 0
                                            && (new File(activity.cacheService.getPath(
                                                    url))
                                            .exists());
                                    if (isKeepFile && !isValidKeepFile) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // Nothing is redrawn when the task was cancelled or found no change.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
