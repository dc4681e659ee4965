/*
 * Shows a fixed list of audio tracks, drives a bound playback service from that list and a control
 * bar, and offers per-track actions such as sharing, metadata lookup, caching and setting a track
 * as a ringtone, notification or alarm sound. onCreate either builds the playlist at once from
 * resource arrays or, when the playlist is expandable, asks a playlist-manager service to load a
 * saved copy. Results from that service arrive as broadcasts to PlaylistManagerReceiver, which
 * swaps in the new playlist and hands it to the player. onStart binds the player and registers
 * three receivers, and onStop unbinds the player when it is bound and unregisters all three
 * receivers, so code that uses the service must cope with audioService being null. Shuffle and
 * repeat modes live in a shared preferences file and are read again on every use. Playback
 * broadcasts keep the seek bar, time labels and play/pause buttons in step with the service.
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
 * Implements the click listener for the control bar and the adapter's two callbacks, so the
 * adapter reports row taps to onTrackSelected and builds row context menus through
 * onCreateTrackContextMenu.
 */
public class Audio297829 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * Static, so all instances share one checker; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Dialog ids for showDialog: onPrepareDialog fills DIALOG_TRACK_INFO from the trackInfo fields
     * and uses DIALOG_GETTING_TRACK_INFO to start the metadata lookup for trackInfoItem.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Passed to DefaultLabels.getLabel to name what is being listened to when a share has no track
     * text of its own.
     */
    int shareNameId = -1;

    /**
     * A pending request is a pair: the menu group code (1 ringtone, 2 notification, 3 alarm) in
     * pendingPermissionRequest and the list position of the track in pendingPermissionType; both
     * are -1 when nothing is pending and are reset after each result, refusal or cancel.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone request.
     */
    private static final int RESULT_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Key in the activity's own preferences (getPreferences) for the first fully visible row,
     * written by savePlaybackState and read by refreshTrackList to restore the scroll position.
     */
    private static final String LISTINDEX_PREF = "listIndex";

    /**
     * Replaced in every onStart with the player type read from PodcastPreferences.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;

    /**
     * Keys in the shared "AudioActivity" preferences file; the values are enum names, turned back
     * into modes with valueOf in getRepeatMode and getPlaylistMode.
     */
    private static final String REPEATMODE_PREF = "REPEAT_MODE";
    private static final String PLAYLISTMODE_PREF = "PLAYLIST_MODE";

    /**
     * Keys for the instance-state bundle; onSaveInstanceState writes and onCreate reads them, so
     * the two sides must use the same strings.
     */
    private static final String STATE_STARTPROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Key under which savePlaybackState stores the playlist's player state name, next to the key
     * "currentTrack" for its current index.
     */
    private static final String PLAYER_STATE_PREF = "playerState";

    /**
     * Created on first use by showToast and reused afterwards, so each new message replaces the
     * text of the same toast object.
     */
    private Toast toast = null;

    /**
     * Last text put in the title view; saved across recreation and compared with the no_track
     * string to decide whether a stop should blank the title.
     */
    private String statusText;
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection; audioCacheService stays assigned after a disconnect, so
     * callers test audioCacheService itself.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so a pending check does not touch the list after the
     * activity stops.
     */
    private CacheCheckTask cacheCheckTask;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Starting tints for the controls; applyThemeColors replaces both from the toolbar theme
     * during onCreate and again when a toolbar swatch arrives.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    private int toolbarColor;

    /**
     * serviceBound is true between onServiceConnected and unbinding; serviceBinding is set before
     * bindService so a second onStart does not bind again while the first bind is still
     * outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gates for the per-track actions: each one decides both whether onCreateTrackContextMenu adds
     * the entry and whether onContextItemSelected acts on it.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Read in onCreateOptionsMenu: true pins the share action to the toolbar, false removes it
     * from the menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * True from the moment the info dialog is shown until its OK button or cancel; saved across
     * recreation so the dialog's content can be restored.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and applied when
     * onPrepareDialog refills the dialog; reset to 0 for each new lookup.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by the info dialog; they are all written into the saved state so a recreated
     * dialog shows the same values without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose metadata is being fetched; non-null means a lookup is pending, and onCreate then
     * passes a max age of 0 to loadPlaylist.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it, and each
     * completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against track uris by isNewBadHtml and kept across recreation; volatile so every
     * thread reads its latest value.
     */
    volatile String lastBadHtml;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * it decides whether the refresh action, onRestart reload and onStop save happen.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or track-list refresh starts playback at track 0 and
     * then clears the flag; onCreate clears it on every creation.
     */
    private boolean pendingExpand;

    /**
     * Toolbar refresh item, null whenever the menu has no refresh action; the spinner methods
     * expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was asked for while refreshMenuItem did not exist yet, so
     * onCreateOptionsMenu can start it later; it is also saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Visibility the blink tick applies to the time label next, flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it is tied to the main looper; background callbacks post
     * dialog and view work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;

    private CacheConnection pendingLoader;

    /**
     * On connection adopts the service's playlist when it matches ours, or hands ours to the
     * service, then syncs the seek bar, blinker and mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service through serviceReference; the cast assumes the player
            // service returns a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // Runs only when the activity already has a playlist, which is not yet the case while
            // the playlist manager is still loading one.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Taking the service's own object means the activity and service work on one
                    // Playlist instance, so the list shows the service's current track and state.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks, so it receives the activity's playlist without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A playlist that finished loading before the service connected asked for track 0
                // to start; it is started now that the service exists.
                if (pendingExpand) {
                    playTrack(0);
                    pendingExpand = false;
                }
            }
            // Icons follow the stored preferences, not the service's playlist, so both sides show
            // the modes chosen last.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService is left assigned here; later null checks still pass until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * Keeps a reference to the cache service once connected and asks it for the cache file named
     * after this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // File name passed to the cache service; a different name would select a different
            // cache file.
            audioCacheService.requestCacheFile("Audio297829_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible, so a paused track's
     * time blinks; it is started on pause and stopped on prepare, play and stop.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying means the first tick, with blinkVisible false, hides the
                // label.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time label, then posts itself again after
     * 1000 ms while the service is playing; the loop ends once playback stops or onStop nulls
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 means the service has none, so the label shows 0:00 instead of
                // a formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Back from the system write-settings screen: if writing is now allowed, the saved group and
     * track go on to the storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_WRITE_SETTINGS_PERMISSION) {
            // canWriteSettings is checked again because the result code of the settings screen
            // does not say whether the user granted the permission.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // A null view cannot be matched against any control id.
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always gives the activity's playlist to the service first, so pressing play
                // switches the service over from any other playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // The play intent names the track by the playlist's current index, or 0 when there
                // is no playlist.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next steer the service only when it is playing this playlist; otherwise
            // they just move the local cursor and redraw the list, without starting playback.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio297829.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio297829.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes; applyPlaylistMode reorders, stores and
            // announces the change.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        this.getString(R.string.audio_shuffle_is_on));
            } else {
                applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
            // toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF,
                            this.getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Track menus are built with the item id set to the list position and the group id set to
        // the action, so both are read back here.
        boolean handled = false;
        int position = item.getItemId();
        // An id of -1 is not a track position and goes to the base class; an unknown group also
        // does, returning before handled is set.
        if (position != -1) {
            int groupId = item.getGroupId();
            // Handled groups: 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 13 download
            // or cancel, 14 and 15 play, 16 and 17 pause or stop, 18 resets the saved progress and
            // 19 deletes the cached file.
            switch (groupId) {
                case 1:
                    // Ringtone
                    if (ringtoneAllowed) {
                        // The sound chain is write-settings access first, then storage permission,
                        // then setAsSound; each step stores the group and position so the next
                        // step can resume it from a callback.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    // Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4: {
                    // Share
                    Intent intent = null;
                    // The intent stays null, and no chooser starts, when sharing is off, there is
                    // no playlist or the item is missing.
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(position);
                            if (ai != null) {
                                String nowPlaying = buildNowPlayingText(ai);
                                // Falls back to the default label when the built text is empty.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            DefaultLabels.getLabel(this, shareNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(Audio297829.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio297829.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
                case 6: {
                    // Get track info
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            ai.type.isLiveStream();
                            // Only the item is recorded here; showing the progress dialog calls
                            // onPrepareDialog, which starts the lookup for trackInfoItem.
                            trackInfoItem = ai;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
                case 11: {
                    // Download and play track
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        // Downloads are limited to downloadable items that are not live streams;
                        // the third argument of download mirrors the AUTOPLAY extra, true here and
                        // false in group 12.
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            // A bound cache service is called directly; without it the same
                            // request is sent as an intent that starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri, false, true);
                            } else {
                                Intent download = new Intent(
                                        "com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", ai.uri);
                                download.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", true);
                                startService(download);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
                case 12: {
                    // Download file
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri, false, false);
                            } else {
                                Intent download = new Intent(
                                        "com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", ai.uri);
                                download.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                }
                break;
                case 13: {
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            audioCacheService.cancelDownload(ai.uri);
                        }
                    }
                }
                break;
                case 14: {
                    // Play now
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case 15: {
                    // Play this file
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case 16: {
                    // Pause this track
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service is playing this playlist and
                        // the chosen row is its current track; any other row does nothing.
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                case 17: {
                    // Stop this track
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                case 18: {
                    // Reset bookmark
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the row now playing, the service seeks to 0 and the stored progress
                        // is cleared; for any other row only the stored progress is cleared, and
                        // only when the cache service is bound.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            // Reset progress for a track that is not playing
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        // The list is redrawn only after a reset actually happened, so rows show
                        // the cleared progress.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 19: {
                    // Delete cached file
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            if (audioCacheService != null) {
                                // Same direct-call or intent split as downloads; the intent
                                // carries only the uri to delete.
                                audioCacheService.deleteCachedFile(ai.uri);
                            } else {
                                Intent delete = new Intent(
                                        "com.mivorio.dev710560.app779773.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", ai.uri);
                                startService(delete);
                            }
                        }
                    }
                }
                break;
                // Returning straight away skips the handled flag below, so the base class alone
                // decides for unknown groups.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio297829_activity_title);

        // The control bar is inflated from a stub; when inflating returns null the stub is hidden
        // so no empty space stays.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not cached yet, and each gets this activity as its
        // click listener.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize(true) tells RecyclerView that adapter changes do not change its own
        // size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hasTrackInfo = false;
        // Restores the info dialog's content, the pending lookup, the title text and the refresh
        // flags written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key strings must match those in onSaveInstanceState, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Only a true value is copied, so a spinner asked for before recreation is started
            // once the menu item exists.
            boolean startRefresh = savedInstanceState.getBoolean(STATE_STARTPROGRESS, false);
            if (startRefresh) {
                refreshAnimating = startRefresh;
            }

            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        // Cleared on every creation, so recreating the activity never starts playback by itself.
        pendingExpand = false;

        // When the playlist manager is idle this decides the source of the playlist: expandable
        // lists are loaded through the manager, others are built here from resource arrays.
        if (!Audio297829_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio297829_track_types, R.array.Audio297829_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms; it drops to 0 when a track-info lookup was
                // pending or its dialog was open.
                long maxAge = 24 * 60 * 60 * 1000; // 1 day
                if (showingTrackInfo || hasTrackInfo) {
                    maxAge = 0;
                }
                // The loaded playlist arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                // broadcast; until then playlist stays null.
                loadPlaylist(maxAge);
            } else {
                // Builds the playlist at once from four parallel resource arrays of files, titles,
                // descriptions and types, using the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio297829/playlist_779773_710560_297829";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio297829_track_files,
                        R.array.Audio297829_track_titles,
                        R.array.Audio297829_track_descriptions, R.array.Audio297829_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = Audio297829.this.getClass().getName();
                // The list shows right away because no manager round trip is needed.
                playlist = loaded.build();

                refreshTrackList();
            }
        } else {
            // The manager is busy: a fresh start works out the flags again, a recreated one keeps
            // its saved flags, and the spinner starts while an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio297829_track_types, R.array.Audio297829_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio297829_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // getDefaultDisplay may return null, in which case lastRotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the accent from the toolbar theme rather than from a
        // given text color.
        applyThemeColors(-1);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so a later recreation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The cancel listener stops the running lookup and removes the dialog so the next
                // showDialog builds a fresh one; it acts only while trackInfoTask is set.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A lookup that already finished has cleared trackInfoTask, so cancelling
                        // then leaves the dialog to its normal removal.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Showing share pins the action to the toolbar with a share icon; otherwise the item is
        // taken out of the menu.
        if (shareMenuVisible) {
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

        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Extra arguments go to a base-class overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the blink timer and cancels any lookup, so no callbacks reach a destroyed
        // activity.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // handled records whether this switch consumed the item; anything not consumed goes to the
        // base class.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // With a track in the service, the text is "listening to" plus the track name,
                // unless that name is empty or the no_track text, followed by the uri when the
                // item has a shareable one.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }

                    // The uri is appended with a separating space only when there is text before
                    // it.
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null) {
                        if (ai.hasShareableUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += ai.uri;
                        }
                    }
                } else if (playlist != null) {
                    // Without a service track the playlist's current item is used, if it has one
                    // (an index other than -1).
                    int playlistTrack = playlist.getCurrentIndex();
                    if (playlistTrack != -1) {
                        AudioItem ai = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(ai);
                    }
                }
                // Empty share text falls back to the default label, so the intent always carries
                // some text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            DefaultLabels.getLabel(this, shareNameId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and player state are saved before the playlist is expanded
                // again, so refreshTrackList can restore the position.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // These shuffle items leave handled false, so they also reach the base class after the
            // mode is applied.
            case R.id.shuffle_mode_on:
                applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                // Repeat items are handled only when a playlist exists; without one they go to the
                // base class.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Stop the current track
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the visible row and player state whenever the activity leaves the foreground.
        savePlaybackState();

        // Cleared so a later pause without a configuration change is not taken for one.
        retainingInstance = false;
    }

    /**
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Called before every showing of a dialog; the info dialog is filled only while
        // showingTrackInfo is set and its view exists.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the five fields follows one rule: heading, divider and text are visible
                // when the value is non-empty and gone otherwise, so the dialog has no empty
                // sections.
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
                } else {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the dialog is laid out; before that
                        // the ScrollView has no content height and the offset would be lost.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup for the recorded item: live streams fetch stream metadata, assets
            // and other files read tags through their own tasks, and every path ends by removing
            // this dialog.
            final AudioItem ai = trackInfoItem;
            if (ai != null) {
                // Live streams have no file tags, so server statistics are fetched instead.
                if (ai.type.isLiveStream()) {
                    // isNewBadHtml is true when the uri is non-null and differs from lastBadHtml;
                    // otherwise the dialog opens at once with empty stream metadata and no fetch.
                    if (isNewBadHtml(ai.uri)) {
                        trackInfoItem = ai;
                        MetadataTask metadataTask = new MetadataTask(new Audio297829_StreamMetadataListener(this, ai));
                        trackInfoTask = metadataTask;

                        metadataTask.execute(new String[]{ai.uri});
                    } else {
                        // showTrackInfo posts its work, so the progress dialog is removed after
                        // this prepare call returns.
                        showTrackInfo(ai, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = ai;
                    // The listener may be called from the task's thread, so it clears the lookup
                    // fields and posts all dialog and field changes to handler.
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                            // Clearing the task first means a cancel arriving now no longer acts
                            // on the finished lookup.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        String titleText = "";
                                        // TrackInfo.empty() is compared by identity; with null or
                                        // that result, the technical fields are blanked and only
                                        // title and description come from the item.
                                        if (metadata != null && metadata != TrackInfo.empty()) {
                                            trackInfoArtist = metadata.artist;
                                            trackInfoAlbum = metadata.album;

                                            String bitRate;
                                            String duration;
                                            String sampleRate;

                                            // The bitrate is formatted through a string resource,
                                            // while duration and sample rate are used as given.
                                            bitRate = getString(R.string.metadata_bitrate, metadata.bitrate);
                                            duration = metadata.duration;
                                            sampleRate = metadata.sampleRate;

                                            trackInfoYear = metadata.year;
                                            titleText = metadata.title;
                                            // The shoutcast field carries one technical line for
                                            // files: duration, format, bitrate text and sample
                                            // rate, joined by ", ".
                                            trackInfoShoutcast = duration + ", " + metadata.format + ", "
                                                    + bitRate + ", " + sampleRate;
                                        } else {
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                        }

                                        // A tag title wins; otherwise the playlist title of the
                                        // item is shown.
                                        if (titleText != null && titleText.length() > 0) {
                                            trackInfoTitle = titleText;
                                        } else {
                                            trackInfoTitle = ai.title;
                                        }

                                        // Descriptions always come from the playlist entry, never
                                        // from the file tags.
                                        trackInfoDescription = ai.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                        isNewBadHtml(ai.uri);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened through AssetManager.openFd, which needs the path inside
                    // the assets folder, so the playlist folder is prefixed.
                    if (ai.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        trackInfoTask = assetTask;

                        try {
                            String filename = ai.uri;
                            // With folder "tracks" and uri "a.mp3" the asset path becomes
                            // "tracks/a.mp3"; a null or empty folder leaves the uri alone.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + ai.uri;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, as with a compressed asset; the catch below
                            // handles that.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is read from its uri.
                        FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{ai.uri});
                    }
                }
            } else {
                // No recorded item means there is nothing to look up, so the progress dialog is
                // removed again.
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

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the sub-menu entries that match the current modes, read from preferences each time
        // the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem subItem = shuffleMenu.findItem(getPlaylistMode()
                        == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                int repeatModeId;

                Playlist.RepeatMode rm = getRepeatMode();
                // The default branch sits before OFF, so any unexpected mode checks the off entry.
                switch (rm) {
                    default:
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subItem = repeatMenu.findItem(repeatModeId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * @see android.support.v4.app.FragmentActivity#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the menu group codes and pick the sound type; the track
        // position comes from pendingPermissionType.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are reset after every result, granted or not, including requests the base
        // class handles.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-driven playlists are refreshed on return: EXPANDED triggers a new
        // expansion, SAVED reloads with the one-day limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            // readStatus reports what the manager last did with this activity's playlist.
            PlaylistStatus status = Audio297829_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending lookup item is saved only when present; onCreate then reads null for it and
        // treats that as no lookup.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is shown, so otherwise the restored
        // offset is the default 0.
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

        // Saves whether the spinner should run, so a recreated menu can start it again.
        outState.putBoolean(STATE_STARTPROGRESS, refreshAnimating);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start, so a changed preference takes effect on
        // return.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds once: serviceBinding blocks a second bind while one is outstanding, and onStop
        // resets both flags after unbinding.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.mivorio.dev710560.app779773.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered only when null; onStop unregisters and nulls it,
        // so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app779773.broadcast.ERROR");
            // Intents without the default category do not match this filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Receives the outcome of the SetRingtoneService work started by setAsSound.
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

        // Receives the playlist manager's load, save, expand and error results for this activity's
        // playlist.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app779773.Audio297829.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297829.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297829.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Usually the service is not yet connected here, so the seek bar stays disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it,
        // which would write the same file.
        if (playlistExpandable && !Audio297829_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // A check still running would otherwise redraw the list after the activity stops.
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Unbinding only when bound; the flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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

        // Nulling seekBar ends the progressUpdater loop, and a null trackTitleView makes the next
        // updateSeekBar take the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Stops the spinner and clears refreshAnimating, so a finished refresh does not restart
        // it.
        stopRefreshSpinner();
    }

    /**
     * @see com.mivorio.dev710560.app779773.MivorioActivity#onToolbarSwatchReady(int, int)
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the control bar's background as it is; the text color is still
        // applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout bg = (LinearLayout) findViewById(R.id.music_controls);
            if (bg != null) {
                bg.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch's text color becomes the accent, or the toolbar theme's color when it is -1.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Builds the menu read back by onContextItemSelected: group is the action and item id is
        // the position; nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The track-info entry is offered only when the item exists; without it the menu
                // keeps a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                // Ringtone is offered only on devices with phone hardware, which hasPhoneHardware
                // also assumes when no telephony service is present.
                if (hasPhoneHardware()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share is listed whenever sharing is allowed.
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio297829_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "listening to" text from title and details: title "Song", artist "A", no album, year
     * "2001" gives "Song (A, 2001)", then a space and the uri when it is shareable.
     */
    private String buildNowPlayingText(AudioItem ai) {
        String nowPlaying = "";
        if (ai != null) {
            String trackTitle = ai.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
                boolean artistDefined = artist != null && artist.length() > 0;
                boolean albumDefined = album != null && album.length() > 0;
                boolean yearDefined = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album and year is
                // non-empty; the present ones are joined by ", " in that order.
                if (artistDefined || albumDefined || yearDefined) {
                    trackTitle += " (";
                    if (artistDefined) {
                        trackTitle += artist;
                        if (albumDefined) {
                            trackTitle += ", " + album;
                        }
                        if (yearDefined) {
                            trackTitle += ", " + year;
                        }
                    } else if (albumDefined) {
                        trackTitle += album;
                        if (yearDefined) {
                            trackTitle += ", " + year;
                        }
                    } else if (yearDefined) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                nowPlaying = trackTitle;
                // The uri is appended only for items that report a shareable uri.
                if (ai.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += ai.uri;
                }
            } else {
                // Without a title the uri alone is used; with neither, an empty string is put into
                // the template.
                String uri = ai.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = ai.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to template.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Records the request first, because the granted result and the rationale dialog both act on
     * it later; with permission already granted the sound is set at once.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;

        // Writing the sound to shared storage needs WRITE_EXTERNAL_STORAGE.
        boolean granted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        if (!granted) {
            // When Android says a rationale should be shown, the user first confirms a message and
            // the request goes out only after a yes.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it again.

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The request is sent with the stored pendingPermissionRequest, since
                            // this listener runs after the method has returned.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The user pressed the "yes" button,
                                // so invoke the permissions request
                                ActivityCompat.requestPermissions(Audio297829.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                // Without a rationale the system prompt appears at once; its answer arrives in
                // onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have permission
            switch (requestCode) {
                // Same code-to-type mapping as onRequestPermissionsResult.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Already granted, so nothing stays pending.
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the manager to read the saved playlist file no older than maxAgeMillis; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297829.PlaylistManager.action.LOAD", null,
                this, Audio297829_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME",
                "Audio297829_playlist.json");
        // With 86,400,000 a saved copy older than one day is not used; onCreate passes 0 while a
        // track-info lookup was in progress.
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the finished lookup, so the progress dialog's cancel listener no longer acts on it.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * New info is shown from the top of the dialog.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Displays the track information dialog.
     *
     * @param metadata The metadata to display.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clears the lookup fields at once, then does the dialog work on the main thread through
        // handler.
        trackInfoTask = null;
        trackInfoItem = null;
        // handler is created with the activity and never reassigned, so this test always passes.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // StreamMetadata.empty() is compared by identity and leads to the item title
                    // alone with no status text.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A current song title is shown under the stream title after a blank line,
                        // for example "Radio", blank line, "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator
                                    + lineSeparator
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines: online or offline (a status other than 0 means
                        // online), current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        trackInfoShoutcast = (metadata.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata has no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and, separately, to the service's, then updates
     * the icon, stores the mode and shows the message.
     */
    private void applyPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold a different Playlist object, so its mode must be set too.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder reports that its order
                // differs from ours, or when we have no playlist.
                boolean changedPlaylist = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (changedPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The icon is updated even without a playlist, so the control reflects the stored mode.
        updateShuffleIcon(mode);

        // commit writes synchronously, so getPlaylistMode sees the new value on its next call.
        SharedPreferences preferences = this.getSharedPreferences(
                "com.mivorio.dev710560.app779773.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLISTMODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL and any other
     * mode reset the plain shuffle drawable with the icon tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; the other modes use the plain repeat
     * drawable, with the accent tint for ALL_TRACKS and the icon tint for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the playlist, then updates the icon, stores the mode and
     * shows the message.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through setRepeatMode, not through its playlist field.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEATMODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True when the uri is non-null and not equal to lastBadHtml; the live-stream lookup fetches
     * metadata only in that case.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Records the request, then asks through a confirm dialog whether to open the system screen
     * where the user lets this app change system settings.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The user pressed the "yes" button,
                        // so open the system settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri selects this app's own entry on the settings screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app779773"));
                        // The result comes back to onActivityResult with this code, which then
                        // checks the permission again.
                        startActivityForResult(intent, RESULT_WRITE_SETTINGS_PERMISSION);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };

        // Refusing or cancelling clears the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument:
     * BUTTON_POSITIVE for OK, anything else for cancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Cancelling by back press or by touching outside goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause swap visibility, and pause shows only when playing is true and the service is
     * playing this playlist.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        // A playing service on another playlist still shows the play button here.
        boolean isVisible = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is built once with empty text and then reused for every message.
            if (toast == null) {
                toast = Toast.makeText(Audio297829.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets accentColor from the given text color, or from the toolbar theme when the argument is
     * -1, derives iconColor from the theme and tints all controls.
     */
    private void applyThemeColors(int primaryTextColor) {
        if (primaryTextColor == -1) {
            // Use the text color configured for the toolbar theme
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve, so the previous accent is kept.
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = primaryTextColor;
        }

        // iconColor starts as the accent and is replaced by the theme's secondary text color when
        // the toolbar theme resolves.
        iconColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // base the icon color on the theme
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        // Transport buttons, title and time labels take the accent; shuffle and repeat take the
        // icon color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // This tint is replaced as soon as the mode icons are updated.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the position is valid, the item
     * is not a live stream and, for ringtones, that the device has phone hardware; each failure
     * shows its own toast.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        // The sound file has to be written to external storage, so nothing is started unless it is
        // mounted.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid position leaves audioItem null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    // Live streams cannot be saved as a sound file.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio297829.this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones need phone hardware; notification and alarm sounds do not.
                        if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio297829.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The work is done by SetRingtoneService, which gets the item, the
                            // playlist folder for asset paths and the sound type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio297829.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio297829.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio297829.this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up only once and then cached.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes the position current, then, when the adapter has that row and the service exists,
     * hands the playlist to the service and sends a play intent for the position.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The current index changes even when playback does not start, so the list shows the
            // chosen row.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // adapter.getItem must return an item for the position; otherwise no playback starts.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", position);
            startService(intent);
            // A null title view makes updateSeekBar fetch the new track's title from the service.
            trackTitleView = null;
            // If the service is not bound, binding with the same play intent reconnects it and
            // onServiceConnected refreshes the seek bar; otherwise it is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three sound types are valid; setAsSound is called only with those.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * statusText is updated even when the title view is missing, so the text is still saved and
     * used by the stop checks.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save the
     * result, and shows the spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297829.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio297829_PlaylistManager.class);
        // The expander gets the path, modes and owner but no tracks; the manager fills in tracks
        // from the resource ids in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio297829/playlist_779773_710560_297829";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The playlist is handed over through a static field before the service starts, so the
        // manager can read it when the intent arrives.
        Audio297829_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio297829_track_files);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio297829_track_titles);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio297829_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio297829_track_types);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME",
                "Audio297829_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED branch does not save the playlist
        // itself.
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu item does not exist yet, the spinner is remembered and started once the menu
        // is built.
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist, restores the saved scroll position and, when a start is pending,
     * plays track 0.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            // The adapter is created once and then only given the new playlist, so the list keeps
            // its view holders.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio297829));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls to the row saved by savePlaybackState, 0 when none was saved.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt(LISTINDEX_PREF, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending start only runs when a playlist and a service both exist, and the flag is
            // cleared either way.
            if (pendingExpand && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: start when the service is stopped, or when it is
                // paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                pendingExpand = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; the fallbacks to the playlist, then the
     * service, then OFF apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a repeat mode
            // name.
            mode = Playlist.RepeatMode.valueOf(preferences.getString(REPEATMODE_PREF,
                    Playlist.RepeatMode.OFF.name()));
        }
        // After a successful read, mode is never null here.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLISTMODE_PREF,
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
        return mode;
    }

    /**
     * Saves the first fully visible row and, with a playlist, its player state and current index
     * into the activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LISTINDEX_PREF, firstVisible);
                    // Without a playlist only the scroll position is written.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service exists and holds a playlist that isSameAs reports as this activity's
     * playlist; most playback controls depend on this.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate grant for writing system settings, so the check always
     * passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as phone hardware; otherwise phone type NONE means the
     * device has no phone.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the spinner; refreshAnimating is cleared
     * because it has started.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // Start once the menu item exists
            refreshAnimating = true;
        }
    }

    /**
     * refreshAnimating is cleared even without a menu item, so a later menu build does not start
     * the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Syncs the seek bar, title and time labels with the service, and enables seeking only when
     * the service is playing this playlist.
     */
    private void updateSeekBar() {
        // Looked up again on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // isServicePlayingPlaylist already requires a non-null service.
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so its progress is a position in the
                    // same unit as the service position.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view is not cached, which
                    // onStop and playTrack force by nulling it.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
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
                    // Starts the progressUpdater loop one second later while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call; it seeks the service only for changes made
                // by the user.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Changes from setProgress arrive with fromUser false and are ignored
                        // here, so progress updates do not seek.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The buttons follow the service's playing state.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // Disabled whenever the service is missing or busy with another playlist, so the
                // user cannot seek it.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to the playlist file; the result
     * arrives as a broadcast.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297829.PlaylistManager.action.SAVE", null,
                this, Audio297829_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME",
                "Audio297829_playlist.json");
        // The playlist is put into the manager's static field before the service starts.
        Audio297829_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's current track selected.
     */
    private void updatePlaylistPosition(Playlist newPlaylist) {
        // The service keeps its playlist and nothing is handed over when its playlist is neither
        // identical to ours nor the same as the new one; otherwise the new playlist's player state
        // and, where it is found, its current track follow the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist is identical to ours, the index search is skipped.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A service playing an unrelated playlist is left alone, and the method
                    // returns without handing over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if the item at that index is the service's
                    // current item; otherwise the current item is searched for in the new
                    // playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // The search tries a matching item first and then the uri alone; -1
                            // from both means the item is not in the new list.
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, including -1, leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so rows show it
                // correctly.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Runs even when the service has no playlist yet, giving it the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service is playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so they cannot change this screen's
            // controls.
            if (isServicePlayingPlaylist()) {
                if ("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state name, as another app may send, is ignored.
                    if (!AudioService.PlaybackState.isName(stateString))
                        return;
                    // isName has just confirmed the name, so valueOf cannot throw here.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the new title, switches to the pause button, stops
                        // blinking and resets the bar and label to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing syncs the seek bar, which also starts the progress loop, and
                        // stops the blink with the label left visible.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                        // Paused shows play and starts the blinking time label.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        // Stopped resets the bar and label, stops blinking and blanks the title
                        // unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                    }

                    // The list is redrawn after every state change so the rows show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The bar and label take the position sent by the service, 0 when the
                        // extra is missing.
                        int progress = intent.getIntExtra("com.mivorio.dev710560.app779773.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; with the service stopped and a title other than
                    // no_track showing, the text is blanked instead.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitleText(text);
                } else if (!"com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app779773.broadcast.ERROR".equals(action)) {
                    // ERROR puts its message in the title; TRACK_CHANGED is excluded, so it
                    // changes nothing here.
                    String message = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitleText(message);
                    }
                }
            }
        }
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
     * Matches the cache records of the playlist's tracks with the files on disk and with the
     * playback state, and reports whether anything changed so the list is redrawn.
     */
    final class CacheCheckTask extends AsyncTask {

        /**
         * All state is read through this activity reference.
         */
        Audio297829 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Set whenever a record is changed, so onPostExecute redraws only when needed.
            boolean changed = false;
            Boolean retVal;

            // Without a playlist or a cache service there is nothing to check and the result is
            // false.
            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                // With caching off, hasFile stays false, so every record marked downloaded is set
                // back to not downloaded.
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean autoCachingEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // playingItem is AudioItem.empty() when the service is on another playlist.
                    AudioItem playingItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int numTracks = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai == null) {
                            continue;
                        }
                        String uri = ai.uri;
                        boolean currentTrack = ai.isSameAs(playingItem);

                        // Only tracks with a cache record are checked against the disk.
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem item = activity.audioCacheService.getItem(uri);
                            if (item.downloaded) {
                                boolean hasFile = false;
                                // A downloaded record whose file no longer exists at the cache
                                // path is marked as not downloaded.
                                if (cachingEnabled) {
                                    if (activity.audioCacheService != null) {
                                        if (uri != null && uri.length() > 0) {
                                            hasFile = new File(activity.audioCacheService.getPath(uri)).exists();
                                        }
                                    }
                                }

                                // Covers a deleted file, an empty uri and caching being switched
                                // off.
                                if (!hasFile) {
                                    // File was deleted
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }

                            CacheItem.CacheItemState state = item.state;
                            // With auto-download on, queued records of downloadable, non-live
                            // tracks start downloading now.
                            if (autoCachingEnabled && state == CacheItem.CacheItemState.QUEUED) {
                                if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                    activity.audioCacheService.download(ai.uri, false, false);
                                }
                            } else if (state == CacheItem.CacheItemState.PLAYING
                                    || state == CacheItem.CacheItemState.STREAMING) {
                                // A record marked playing or streaming that is not the service's
                                // current track is set to STOPPED.
                                if (!playingThisPlaylist || !currentTrack) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's record gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped service changes nothing.
                        if (playingThisPlaylist && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file check runs.
                    final int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai == null) {
                            continue;
                        }
                        String uri = ai.uri;
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem item = activity.audioCacheService.getItem(uri);

                            if (item.downloaded) {
                                boolean hasFile = false;
                                if (cachingEnabled) {
                                    if (activity.audioCacheService != null) {
                                        if (uri != null && uri.length() > 0) {
                                            hasFile = new File(activity.audioCacheService.getPath(uri)).exists();
                                        }
                                    }
                                }

                                if (!hasFile) {
                                    // File was deleted
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                retVal = new Boolean(changed);
            } else {
                retVal = new Boolean(false);
            }

            // Returned as an Object because the task is declared with raw types.
            return retVal;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast matches the Boolean returned by doInBackground.
            Boolean changed = (Boolean) result;
            // A cancelled task skips the redraw.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results: takes over loaded or expanded playlists, starts an
     * expansion when nothing was loaded and stops the spinner on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app779773.Audio297829.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before playlist is replaced, so it compares the service's playlist
                // with the old one: true when the service has none or is on ours.
                boolean replacePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read from preferences before the swap and applied to the new playlist,
                // so a loaded file cannot override the user's choices.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

                Playlist newPlaylist = Audio297829_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Moves the new playlist's current track to the service's track and gives it
                    // to the service, when the service is on a matching playlist or has none.
                    updatePlaylistPosition(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saves the loaded playlist straight back to the file through the manager.
                    savePlaylistToFile();

                    // The service also receives the playlist when it had none or was on our old
                    // playlist, even if updatePlaylistPosition returned early.
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Resyncs the seek bar; a paused service restarts the blinking time label.
                    updateSeekBar();

                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app779773.Audio297829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing saved could be loaded, so the playlist is built again from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app779773.Audio297829.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same swap as PLAYLIST_LOADED, without saving, because the expand request already
                // asked the manager to save.
                boolean replacePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

                Playlist newPlaylist = Audio297829_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    updatePlaylistPosition(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // The service takes the new list under the same rule as after loading.
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev710560.app779773.Audio297829.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev710560.app779773.Audio297829.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach here; PLAYLIST_SAVED is excluded and changes
                // nothing.
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus; only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

}
