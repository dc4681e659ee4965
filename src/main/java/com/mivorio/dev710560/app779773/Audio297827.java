/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, keeping the play and pause buttons, seek bar, times and title in step with the
 * broadcasts that service sends. The playlist is either built at once from string-array resources
 * or, when those resources call for expansion, loaded and expanded by the
 * Audio297827_PlaylistManager service, whose results come back as broadcasts and are handed on to
 * the audio service when they describe the list it is already playing. Binding and receiver
 * registration happen in onStart and are undone in onStop, so service callbacks only reach a
 * started activity. Context-menu actions cover a track-info dialog, sharing, cache downloads, and
 * setting a track as ringtone, notification or alarm sound after write-settings and storage
 * permission checks. Shuffle and repeat choices are kept in shared preferences and copied onto
 * both this screen's playlist and the service's playlist.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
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
 * Acts as its own click listener and as both PlaylistAdapter callbacks; refreshList passes this
 * activity to the adapter for each role, so row taps end in onTrackSelected and long presses in
 * onCreateTrackContextMenu.
 */
public class Audio297827 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
               PlaylistAdapter.TrackContextMenuListener {
    /**
     * Key in the activity's private preferences for the first fully visible row; savePlaylistState
     * writes it on pause and on refresh, and refreshList scrolls back to it.
     */
    private static final String LIST_INDEX = "listIndex";
    /**
     * This key and the ones below it, up to PLAYLIST_IS_EXPANDABLE, name entries in the
     * saved-instance Bundle that onSaveInstanceState writes and onCreate reads back after the
     * activity is recreated.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Holds the parcelable pendingTrackItem, written only while a track-info lookup is in
     * progress; finding it on restore makes onCreate treat the info dialog as showing.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Only written while the info dialog is open, so a restore without it leaves the scroll offset
     * at 0.
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Lets a refresh animation that was running, or waiting for the menu, restart once
     * onCreateOptionsMenu has a refresh item again.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Given as the expander path both when the list is built directly in onCreate and when
     * expandPlaylist hands an empty list to the playlist manager.
     */
    private static final String PLAYLIST_KEY = "Audio297827/playlist_779773_710560_297827";
    /**
     * File name the playlist manager uses for every load, save and expand request from this
     * activity.
     */
    private static final String PLAYLIST_FILENAME = "Audio297827_playlist.json";

    /**
     * Scroll offset of the info dialog's ScrollView; captured in onSaveInstanceState, reapplied in
     * onPrepareDialog after layout, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the text of the info dialog; onPrepareDialog hides a section whose value
     * is null or empty and shows a fallback string for an empty title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being looked up: set by the info context action before showDialog(3),
     * read by onPrepareDialog to start the lookup, and cleared once the lookup ends or is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * When a stream's URI equals this value, isNewHtml returns false and the info dialog opens
     * with empty stream metadata instead of starting a network lookup.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager to expand them; it decides whether
     * onCreate loads or builds the list, whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first of onServiceConnected or refreshList to run with both a playlist and a
     * service plays track 0 and clears it; onCreate resets it to false.
     */
    private boolean autoStartPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;

    /**
     * The list this screen shows; onServiceConnected may replace it with the service's own object
     * when both describe the same list, so index and order changes are then shared.
     */
    private Playlist playlist;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode;
    private CacheConnection cacheStore;
    /**
     * Direct reference to the service taken from its binder; null until the first connection and
     * again after onDestroy, so almost every use is guarded.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True while the info dialog is up; set by showTrackInfo, cleared by its OK button or cancel,
     * saved across recreation, and it makes onCreate request a reload with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * One Toast is reused by showToast so a new message replaces the text of the previous one
     * instead of queuing another toast.
     */
    private Toast toast;
    /**
     * Both colors are set by applyThemeColor from the toolbar theme or swatch; the constructor
     * only gives starting values.
     */
    private int activeIconColor;
    private int inactiveIconColor;
    /**
     * bindRequested stops onStart from calling bindService a second time while a bind is still
     * waiting for its callback; onStop resets both flags after unbinding.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean bindRequested;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which playlist row wait
     * on a permission answer; -1 in either means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingItemId;
    /**
     * With these three set to false by the constructor, onCreateTrackContextMenu adds no ringtone,
     * notification or alarm entries and the matching selection cases do nothing.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action in the toolbar or removes it.
     */
    private boolean shareOptionEnabled;
    /**
     * Refresh menu item whose action view shows progress; null before the menu exists or when the
     * refresh item was removed, in which case startRefreshAnimation only records the wish in
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh item; true once the list is known to be
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Background cache check; onStop cancels it so it does not keep reading the playlist after the
     * screen stops.
     */
    private Audio297827.CacheSyncTask cacheSyncTask;
    /**
     * Next visibility of the current-time text; the blink runnable applies it and then flips it.
     */
    private boolean blinkVisible;
    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick applies the stored visibility and flips it: starting from false, the
                // first tick hides the time, the second shows it, and so on until the timer is
                // stopped.
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created in the constructor, so it posts to the thread that built the activity; the
     * track-info code uses it to show dialogs from listener callbacks.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation;
    /**
     * Set when the framework retains a non-configuration instance, cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text passed to setTrackTitle; saved across recreation, and compared with the no_track
     * string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Records that a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Background color from the toolbar swatch, painted onto the music controls tray.
     */
    private int swatchColor;

    private static boolean initialized = true;

    /**
     * One checker shared by all instances, used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Sets the defaults the lifecycle methods rely on: no pending permission request (-1),
     * streaming mode until onStart reads the preference, and sharing enabled while the ringtone,
     * notification and alarm actions stay off.
     */
    public Audio297827() {
        playbackMode = PlaybackMode.STREAM;
        toast = null;
        pendingRequestCode = -1;
        pendingItemId = -1;
        activeIconColor = 0xDFFFFFFF;
        inactiveIconColor = 0xDFFFFFFF;
        serviceBound = false;
        bindRequested = false;
        ringtoneMenuEnabled = false;
        notificationMenuEnabled = false;
        alarmMenuEnabled = false;
        shareMenuEnabled = true;
        shareOptionEnabled = true;
        blinkVisible = false;
        // Built here rather than at the field so it binds to the thread running the constructor.
        handler = new Handler();
        lastRotation = -1;
        defaultLabelRes = -1;
    }

    /**
     * Reacts to the audio service's broadcasts; every action is ignored unless the service is
     * playing this screen's list, so playback started elsewhere never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is read first, but nothing is done with it until the guard below confirms
            // that this list is the one playing.
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name, as another app may send, is ignored.
                if (!AudioService.PlaybackState.isName(state))
                    return;
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Paused shows the play button and starts blinking the current time until
                    // playback resumes or stops.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    }
                    // Playing re-reads duration and position through updateSeekBar, which also
                    // restarts the once-a-second progress updates, and stops the blink with the
                    // time left visible.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Preparing a new track takes its title from the service, shows the pause
                    // button and resets the bar and time to zero before the track starts.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // The bar may have been cleared by onStop, so it is looked up again before
                    // being reset.
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no-track text,
                        // which stays as the empty-list hint.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                }
                // Rows are redrawn after every recognised state change so each one is bound again
                // against the new playback state.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position values come straight from the service and are shown both on the bar
                    // and as formatted text.
                    int position = intent.getIntExtra("com.mivorio.dev710560.app779773.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The local variable shadows the field of the same name; the field is reached
                // through Audio297827.this for the comparison.
                String statusText = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string; a real text is still
                // blanked when the service has stopped and the current title is something other
                // than the no-track string, matching the Stopped case above.
                if (statusText == null || statusText.length() == 0)
                    statusText = getString(R.string.no_track);
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped &&
                        Audio297827.this.statusText != null &&
                        !Audio297827.this.statusText.equals(getString(R.string.no_track)))
                        statusText = "";
                }
                setTrackTitle(statusText);
            } else if ("com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app779773.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the title text; a broadcast without a
                // message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * From API 23 changing system sounds needs the user-granted write-settings permission; on
     * older releases the permission comes with installation, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's success and
     * error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app779773.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the results of load, expand, save and error requests sent to the playlist manager and
     * merges a new list into this screen and, when it fits, into the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The list counts as playing when the service has no list at all or holds one that
                // isSameAs this screen's current list, before that list is replaced below.
                boolean listWasPlaying;
                if (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist))) {
                    listWasPlaying = true;
                } else
                    listWasPlaying = false;
                // Modes come from preferences before the list is replaced and are copied onto the
                // loaded list, so the user's current choice wins over whatever the saved file
                // held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result back through a static field rather than through the
                // broadcast's extras.
                Playlist loadedPlaylist = Audio297827_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Playlist newPlaylist = playlist;
                    // Merge rule: a service without a list takes the new one; an identical list is
                    // taken as is; a list that isSameAs the old one gets its current index moved
                    // to the track the service is on; an unrelated list leaves the service
                    // untouched.
                    if (audioService != null && newPlaylist != null) {
                        Playlist oldPlaylist = audioService.getPlaylist();
                        boolean applyToService = true;
                        if (oldPlaylist != null) {
                            Playlist.checkState();
                            if (!oldPlaylist.isIdenticalTo(newPlaylist)) {
                                if (oldPlaylist.isSameAs(newPlaylist)) {
                                    // The old index is kept when the old list still has the
                                    // service's current item at that slot; otherwise the item is
                                    // searched in the new list, first as an item and then by URI.
                                    // Example: the service plays item X, the old slot 4 no longer
                                    // holds X, X sits at 6 in the new list, so the new current
                                    // index becomes 6.
                                    int targetIndex = oldPlaylist.getCurrentIndex();
                                    if (targetIndex == -1 ||
                                        !AudioItem.areSame(oldPlaylist.getItem(targetIndex), audioService.getCurrentItem())) {
                                        AudioItem currentTrack = audioService.getCurrentItem();
                                        if (currentTrack != null) {
                                            targetIndex = newPlaylist.indexOf(currentTrack);
                                            if (targetIndex == -1)
                                                targetIndex = newPlaylist.indexOfUri(currentTrack.uri);
                                        } else
                                            targetIndex = -1;
                                    }
                                    // A -1 from a failed search is not applied, leaving the new
                                    // list's own current index.
                                    if (newPlaylist.isValidIndex(targetIndex)) {
                                        newPlaylist.setCurrentIndex(targetIndex);
                                    }
                                } else
                                    applyToService = false;
                            }
                            // The new object takes over the service's player state so later checks
                            // read the real state rather than a loaded default.
                            if (applyToService)
                                newPlaylist.playerState = audioService.getPlaybackState();
                        }
                        if (applyToService) {
                            audioService.setPlaylist(newPlaylist);
                            audioService.startIndex = 0;
                        }
                    }
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded list back through the manager, using the same
                    // static hand-off as every other save.
                    savePlaylist();
                    // When the service was on this screen's previous list, or had none, it is
                    // handed the new list even if the merge above judged the lists unrelated, so
                    // playback follows this screen.
                    if (listWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Blinking is restarted here because a paused service sends no new state
                    // broadcast when only the list changes.
                    if (audioService != null && isPlayingPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved list exists, the list is rebuilt from resources, and that
                // result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as for a loaded list, except that no save is requested here, since
                // the expand request itself asks the manager to save after expanding.
                boolean listWasPlaying;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist))) {
                    listWasPlaying = true;
                } else
                    listWasPlaying = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio297827_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Playlist newPlaylist = playlist;
                    if (audioService != null && newPlaylist != null) {
                        Playlist oldPlaylist = audioService.getPlaylist();
                        boolean applyToService = true;
                        if (oldPlaylist != null) {
                            Playlist.checkState();
                            if (!oldPlaylist.isIdenticalTo(newPlaylist)) {
                                if (oldPlaylist.isSameAs(newPlaylist)) {
                                    int targetIndex = oldPlaylist.getCurrentIndex();
                                    if (targetIndex == -1 ||
                                            !AudioItem.areSame(oldPlaylist.getItem(targetIndex), audioService.getCurrentItem())) {
                                        AudioItem currentTrack = audioService.getCurrentItem();
                                        if (currentTrack != null) {
                                            targetIndex = newPlaylist.indexOf(currentTrack);
                                            if (targetIndex == -1)
                                                targetIndex = newPlaylist.indexOfUri(currentTrack.uri);
                                        } else
                                            targetIndex = -1;
                                    }
                                    if (newPlaylist.isValidIndex(targetIndex)) {
                                        newPlaylist.setCurrentIndex(targetIndex);
                                    }
                                } else
                                    applyToService = false;
                            }
                            if (applyToService)
                                newPlaylist.playerState = audioService.getPlaybackState();
                        }
                        if (applyToService) {
                            audioService.setPlaylist(newPlaylist);
                            audioService.startIndex = 0;
                        }
                    }
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (listWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager returned no list, so the refresh spinner never stays
                // on after an expansion finishes.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds an enum constant name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for any other text, and only an expansion error changes
                // the screen, by stopping the refresh animation.
                String message = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio297827.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Connection to the audio service; once connected, the activity syncs its seek bar, blink
     * state, playlist and mode indicators with what the service is doing.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service returns itself through ServiceBinder's reference, so this activity talks
            // to it directly rather than through intents.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // The seek bar is refreshed first so position and duration show as soon as the service
            // is known.
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this screen's list without starting playback; a
                // service holding the same list has its object adopted so both sides share one
                // current index and order, and the adapter is pointed at it; a service playing an
                // unrelated list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending auto-start runs only after the lists have been reconciled, so track 0
                // is played from the list the service now holds.
                if (autoStartPending) {
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }

            // Indicators are redrawn from the saved preferences once the service can also be
            // updated by later toggles.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps the last reference, which playTrackAt
            // uses to bind again.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; once connected it asks the service for this screen's cache
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.requestCacheFile("Audio297827_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Drops the cache connection object along with the bound flag when the service goes
            // away.
            cacheStore = null;
        }
    };

    /**
     * Builds the controls and list first, then restores saved state, then loads or builds the
     * playlist, and finally applies theme colors, which need the inflated controls to tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio297827_activity_title);

        // The controls layout is inflated into the stub; with NO_ID the inflated view keeps the id
        // from its own layout, and a failed inflation hides the stub.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not already cached and wired only if the layout provides
        // them, since each view may be absent.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The layout must contain the recycler view; it is used without a null check from here on.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A lookup still in progress counts as showing info, so either case makes the load below
        // ask for a fresh list.
        final boolean prevShowingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            prevShowingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restoring the title also puts the saved text back in statusText through
            // setTrackTitle.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else
            prevShowingTrackInfo = false;

        autoStartPending = false;
        // A load already running in the manager, for example across a rotation, is not requested
        // again; its result arrives as a broadcast once onStart registers the receiver.
        if (!Audio297827_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio297827_track_types,
                    R.array.Audio297827_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is used while track info is showing or pending, otherwise
                // 86400000 ms, which is 24 × 60 × 60 × 1000, one day; the value is passed to the
                // manager as MAX_AGE_MILLISECS.
                long maxAge = prevShowingTrackInfo || showingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built directly from the four resource arrays
                // with the saved modes, and shown right away without going through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_KEY;
                Playlist.PlaylistExpander trackExpander = expander
                        .addTracks(this,
                                R.array.Audio297827_track_files,
                                R.array.Audio297827_track_titles,
                                R.array.Audio297827_track_descriptions,
                                R.array.Audio297827_track_types
                        );
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // After a recreation the flags come from the saved Bundle, so the resources are only
            // checked again on a fresh start.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio297827_track_types,
                        R.array.Audio297827_track_files);
            // The spinner is restored only when the running task is an expansion; a plain load
            // shows none.
            if (Audio297827_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys control the music stream while this screen is in front, even when nothing is
        // playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Stays -1 when no default display is returned.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyThemeColor for colors from the toolbar theme until a swatch color arrives
        // in onToolbarSwatchReady.
        applyThemeColor(-1);
    }

    /**
     * Binds to the audio service and registers the three receivers; onStop undoes each of these,
     * and the null checks keep each receiver registered once per start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start, so a change made in settings
        // applies when returning here.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first is still waiting for
        // onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev710560.app779773.audio.action.START");
            startIntent.setClass(this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, so the screen always gets
            // a connection it can hand the playlist to.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app779773.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app779773.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // The bar is disabled until the service is connected, because updateSeekBar checks for a
        // service that plays this list.
        updateSeekBar();
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears the cached reference; the bar
     * is enabled only when the service is playing this screen's list.
     */
    void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                // The bar's maximum is the track duration and its progress the playback position,
                // both as the service reports them; a value of -1 from the service shows as
                // "0:00".
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // onStop and playTrackAt clear trackTitleView, so the first update afterwards
                    // also rewrites the title from the service.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // Starts the once-a-second progress updates only while the service is actually
                    // playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // Dragging the bar seeks only when this list is still the one playing, though the
                // time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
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
                // Buttons follow the service's real playing state each time the bar is refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the service once a second and reposts itself only while the service reports playing;
     * after a pause or stop the chain ends, and updateSeekBar starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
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
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved on stop only when the manager handles it and is not already saving, so
        // two saves never overlap.
        if (playlistExpandable && !Audio297827_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding only after a confirmed connection; bindRequested is reset so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Each receiver reference is cleared after unregistering so onStart creates and registers
        // a fresh one.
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

        // Cached view references are dropped so later updates look the views up again.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected starts the blinking again when the service is still paused.
        blinkTimer.stop();
        // The time text is left visible after the blink stops, whatever phase the blink was in.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Collapses any refresh spinner and clears the pending-start flag, since the manager's
        // broadcasts can no longer arrive to stop it.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running is cancelled so its listener cannot act on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On return to a stopped screen an expandable list is reloaded according to the manager's last
     * status: EXPANDED starts a new expansion, SAVED loads the saved file if it is at most one day
     * old, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Ads are refreshed only on this expandable-list path.
            AdManager.refresh();

            PlaylistStatus status = Audio297827_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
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

        // Scroll position and play state are written on every pause, so they survive even if the
        // process ends before onStop.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * False for null or for the URI stored in lastBadHtml, which makes onPrepareDialog skip the
     * stream lookup for that URI.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Maps a track path to its cache location through the cache service and checks the file
     * exists; false when the service is not connected or the path is null or empty.
     */
    private boolean isCachedFile(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getPath(filePath)).exists();
    }

    /**
     * Saves everything needed to reopen the info dialog and the refresh state after recreation;
     * the scroll offset is written only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only during a lookup, so its absence on restore means no
        // lookup was running.
        if (pendingTrackItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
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
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Analytics get the same title as the toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio297827_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type string reported to analytics for this screen.
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout for the base activity to set as content.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared checker with the "material" argument to decide whether the parent screen
        // can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are listed in a string-array resource, not in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A bgColor of -1 means no swatch was found, which leaves the tray color alone; headingColor
     * goes to applyThemeColor, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int headingColor) {
        if (bgColor != -1) {
            swatchColor = bgColor;
            LinearLayout musicTrayLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicTrayLayout != null)
                musicTrayLayout.setBackgroundColor(swatchColor);
        }
        applyThemeColor(headingColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Central guard for the whole screen: true only when the service is connected, this screen has
     * a list, and the service's list isSameAs it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back to find the track; rows outside the list get no menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; a missing item still gets a
                // header and the sound and share entries.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs telephony, since a device without a phone has no
            // ringtone to set.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row, so such items go straight to the base class.
        boolean handled = true;

        final int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrackAt(itemId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // The info action stores the track and shows progress dialog 3, whose
                // onPrepareDialog starts the matching lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 1, 2 and 3 pass through two gates: write-settings first, then storage
                // permission in setRingtoneAfterPermission, which remembers the row for the
                // permission answers.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            setRingtoneAfterPermission(1, itemId);
                        else
                            promptWriteSettings(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            setRingtoneAfterPermission(2, itemId);
                        else
                            promptWriteSettings(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            setRingtoneAfterPermission(3, itemId);
                        else
                            promptWriteSettings(3, itemId);
                    }
                    break;
                // Sharing sends plain text built from the row's title, artist, album, year and
                // shareable URI; an empty text falls back to the app's default label.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String statusText = buildNowPlayingText(selectedItem);
                                if (statusText.length() == 0) {
                                    statusText = getString(R.string.listening_to, DefaultLabels.getLabel(this, defaultLabelRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Only downloadable, non-live tracks are downloaded, through the bound cache
                // service when connected, otherwise by an intent that starts it; this group asks
                // for autoplay, group 12 does not.
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(selectedItem.uri, false, true);
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                    break;
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(selectedItem.uri, false, false);
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
                // Cancelling needs the bound cache service; without it the action is dropped.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null)
                            cacheService.cancelDownload(selectedItem.uri);
                    }
                    break;
                // Deleting a cached file works with or without a connection, using an intent when
                // the service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (cacheService != null)
                                cacheService.deleteCachedFile(selectedItem.uri);
                            else {
                                Intent playIntent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", selectedItem.uri);
                                startService(playIntent);
                            }
                        }
                    }
                    break;
                // Resets a row's stored progress to zero; if the row is the track now playing, the
                // service also seeks to the start. Rows are redrawn only when something was
                // actually reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingSelection = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        boolean updated = false;
                        if (isPlayingSelection) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            updated = true;
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Pause and stop act only when the chosen row is the one the service is playing;
                // the command goes through startService with the service's own action name.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingSelection = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (isPlayingSelection) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent playIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingSelection = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (isPlayingSelection) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent playIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else
            handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * Lower-cases the type and adds a suffix, giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Marks the row current in this screen's list, then hands the whole list to the service and
     * sends a play intent with the row index; a missing adapter or item, or no service reference,
     * does nothing.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        final AudioItem trackItem;
        final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null)
            trackItem = ((PlaylistAdapter)adapter).getItem(index);
        else
            trackItem = null;
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Clearing the cached title view makes the next updateSeekBar rewrite the title
                // for the new track.
                trackTitleView = null;

                // If the connection dropped but the reference remains, the same play intent is
                // used to bind again, and the seek bar updates once onServiceConnected runs.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else
                    updateSeekBar();
            }
        }
    }

    /**
     * Requires mounted external storage, a playlist and a valid row; live streams and ringtones on
     * phone-less devices are refused with a toast, otherwise SetRingtoneService receives the item,
     * the playlist folder and the RingtoneManager sound type.
     */
    private void setRingtoneOrSound(int itemId, int soundType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem;
            if (playlist != null) {
                audioItem = playlist.isValidIndex(itemId) ?
                        playlist.getItem(itemId) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String soundTypeName = getSoundTypeName(soundType);
                        Toast
                                .makeText(this,
                                        getString(R.string.unable_to_set_live_stream, soundTypeName),
                                        Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                        Toast
                                .makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG)
                                .show();
                    else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setIntent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeName throws for any value other than the three RingtoneManager types,
            // and every caller here passes one of those.
            String soundTypeName = getSoundTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Transport buttons talk to the service by intents; the prev and next buttons only move the
     * local index when the service plays another list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this list to the service first, then plays the current
                    // index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service while it plays this list; otherwise
                // only this screen's current index moves and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent playIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other mode counts as on and
                // is turned off.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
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
                }
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing is true and the service
     * is on this list, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int visibility;

        boolean show = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                visibility = View.GONE;
            else
                visibility = View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show)
                visibility = View.VISIBLE;
            else
                visibility = View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Saves the first fully visible row, with -1 from an empty list stored as 0, plus the list's
     * player state and current index; commit writes synchronously before the pause completes.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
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
     * The preference is read first with OFF as default; an enum valueOf either returns a constant
     * or throws for an unknown name, so the fallback chain below runs only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service, this list and the indicator, then saves it; a null or empty
     * message shows no toast, which is how the options menu sets modes silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Empty messages are skipped; otherwise the shared toast is created once and its text
     * replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Same pattern as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Turning shuffle on shuffles this list, then shuffles the service's list only when
     * hasSameOrder reports its order differs, so a list the service shares with this screen is not
     * shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist))
                        servicePlaylist.shuffle();
                } else
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE only recolors the button and keeps the current icon; every other mode resets the
     * icon and uses the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            Resources resources = getResources();
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain repeat icon but, like
     * ONE_TRACK, ends with the active color filter, which is what marks repeat as on.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            Resources resources = getResources();
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                    indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Hands the manager an empty list built with this screen's key and modes through the static
     * setter, then sends the resource array ids to fill it; the manager reports back with
     * PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio297827_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio297827_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio297827_track_files);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio297827_track_titles);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio297827_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio297827_track_types);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // requests no save of its own.
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use with this activity as its three listeners, later only swaps
     * in the current list; it then restores the saved scroll row and runs a pending auto-start.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio297827));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(playlist);
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt(LIST_INDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            if (autoStartPending && playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Track 0 is auto-played when the service is stopped, or paused on a different
                // list, never over a paused track of this list.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                    playTrackAt(0);
                autoStartPending = false;
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no usable file exists,
     * and the receiver then expands from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager.action.LOAD", null,
                this, Audio297827_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list travels through the static setCurrentPlaylist rather than through the intent, which
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297827.PlaylistManager.action.SAVE", null,
                this, Audio297827_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio297827_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks the submenu items that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int id;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleSubMenu.findItem(id);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = repeatSubMenu.findItem(id);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar when enabled, otherwise removed from the menu.
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh item is kept only for expandable lists; a spinner requested before the menu
        // existed starts now that the item is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle items leave consumed false, so the base class also sees them after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean consumed = false;
        switch (itemId) {
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it when
                // the new list arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat items are consumed only when a list exists; without one they fall through to
            // the base class unchanged.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(playIntent);
                }
                consumed = true;
            }
            break;
            // Prefers the service's now-playing text and current item when it has a track, adding
            // the URI if shareable; otherwise uses this list's current item; an empty result falls
            // back to the default label.
            case R.id.share: {
                String statusText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (statusText.length() > 0)
                            statusText += " ";
                        statusText += audioItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    statusText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, DefaultLabels.getLabel(this, defaultLabelRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(intent);
                consumed = true;
            }
            break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" from the parts present and appends a shareable URI.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Without a
     * title only the URI is used, or an empty string, and the result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String statusText;
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;
                if (haveArtist || haveAlbum || haveYear)
                    trackTitle += " (";
                if (haveArtist) {
                    trackTitle += trackArtist;
                    if (haveAlbum)
                        trackTitle += ", " + trackAlbum;
                    if (haveYear)
                        trackTitle += ", " + trackYear;
                } else if (haveAlbum) {
                    trackTitle += trackAlbum;
                    if (haveYear)
                        trackTitle += ", " + trackYear;
                } else if (haveYear)
                    trackTitle += trackYear;
                if (haveArtist || haveAlbum || haveYear)
                    trackTitle += ")";
                statusText = trackTitle;
                if (audioItem.hasShareableUri()) {
                    if (statusText.length() > 0)
                        statusText += " ";
                    statusText += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    statusText = audioItem.uri;
                else
                    statusText = "";
            }
        } else
            statusText = "";
        statusText = getString(R.string.listening_to, statusText);
        return statusText;
    }

    /**
     * Stores the text in statusText, which is saved across recreation and checked by the state
     * broadcasts, then shows it; the view is looked up lazily.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only a phone type of NONE counts
     * as a device without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * -1 is passed to DefaultLabels.getLabel when a share has no track text.
     */
    int defaultLabelRes = -1;

    /**
     * -1 takes the toolbar theme's primary text color and leaves the old color if the theme cannot
     * be resolved; the inactive color is the theme's secondary text color derived from it. Shuffle
     * and repeat start inactive, and the update methods recolor them once a mode is known.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        }
        else
            activeIconColor = color;
        inactiveIconColor = activeIconColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), activeIconColor);
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeIconColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeIconColor);
        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeIconColor);
    }

    /**
     * Maps RingtoneManager types to user-facing names for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the sound type and row, then asks the user to open the system write-settings screen
     * for this package; the answer comes back to onActivityResult under request code 50, while
     * Cancel or dismissal clears the pending request.
     */
    private void promptWriteSettings(int type, int itemId) {
        pendingRequestCode = type;
        pendingItemId = itemId;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app779773"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * Second gate after write-settings: with storage permission granted, the mapped sound is set
     * at once and the pending request cleared; otherwise permission is requested under the type as
     * request code (1, 2 or 3), after a rationale dialog when the system asks for one.
     */
    private void setRingtoneAfterPermission(int type, int itemId) {
        pendingRequestCode = type;
        pendingItemId = itemId;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat
                                        .requestPermissions(Audio297827.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(message, okListener, cancelListener);
            } else {
                // Using the type as request code lets onRequestPermissionsResult know which sound
                // to set without reading pendingRequestCode.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtoneOrSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Request codes 1 to 3 set the matching sound for the remembered row when the first result is
     * a grant; empty results count as a denial. The pending request is cleared for every code,
     * including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * After returning from the write-settings screen, a still-pending request goes through
     * setRingtoneAfterPermission again, which now checks storage permission; if writing is still
     * not allowed the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                //  This is coming back from the request to write settings
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1)
                        setRingtoneAfterPermission(pendingRequestCode, pendingItemId);
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Collapses the spinner and always clears the deferred-start flag.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * With no refresh item yet, the request is remembered so onCreateOptionsMenu can start the
     * spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Checks each playlist track's cache entry in the background against files on disk and the
     * service's playback, fixing stale flags and states; activity must be set before execute,
     * since doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio297827 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both cache preferences are read once per run, so a change made during the run
                // applies next time.
                boolean updateProtectedFiles = CachePreferences.isCachingEnabled();
                boolean autoDownloadFiles = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean listWasPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is not on this list, an empty item is used for the
                    // comparison, so no track counts as the current one.
                    AudioItem currentTrack = listWasPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on every track so onStop's cancel ends it early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String filePath = trackItem.uri;
                            boolean isCurrentTrack = trackItem.isSameAs(currentTrack);
                            if (activity.cacheService.contains(filePath)) {
                                //  Double check already downloaded state.
                                CacheItem cacheItem = activity.cacheService.getItem(filePath);
                                // A track stays marked downloaded only when caching is enabled and
                                // its cache file exists. Example: with caching disabled, every
                                // downloaded entry is cleared.
                                if (cacheItem.downloaded &&
                                        !(updateProtectedFiles && activity.isCachedFile(filePath))) {
                                    activity.cacheService.setDownloaded(filePath, false);
                                    changed = true;
                                }
                                CacheItem.CacheItemState itemState = cacheItem.state;
                                // Queued entries are downloaded when auto-download is on, again
                                // skipping live streams and tracks that cannot be downloaded.
                                if (autoDownloadFiles && itemState == CacheItem.CacheItemState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.download(trackItem.uri, false, false);
                                    }
                                } else if (itemState == CacheItem.CacheItemState.PLAYING ||
                                           itemState == CacheItem.CacheItemState.STREAMING) {
                                    // An entry still marked playing or streaming is set to STOPPED
                                    // unless it is the track the service is playing from this
                                    // list.
                                    if (!listWasPlaying || !isCurrentTrack) {
                                        activity.cacheService.setStatus(filePath, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry is set from the service: STREAMING or
                            // PLAYING while it plays, PAUSED when paused, and left as is when
                            // stopped.
                            if (listWasPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(filePath, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(filePath, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(filePath, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags can be checked; playback states
                    // are left as stored.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String filePath = trackItem.uri;
                            if (activity.cacheService.contains(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filePath);
                                if (cacheItem.downloaded &&
                                        !(updateProtectedFiles && activity.isCachedFile(filePath))) {
                                    activity.cacheService.setDownloaded(filePath, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Managed dialogs: 3 is the progress dialog shown during a lookup, 2 the info dialog; each is
     * created once and cached until removeDialog, while onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a lookup runs; removing dialog 3 makes the
                        // next showDialog(3) build a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 is filled from the stored info fields; dialog 3 starts the lookup for
     * pendingTrackItem every time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section's heading, rule and text are shown together when its value is
                // non-empty and all hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleView.setText(trackInfoTitle);
                        else
                            titleView.setText(getString(R.string.track_has_no_title));
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View ruleView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    ruleView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    ruleView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    ruleView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout has measured the
                                // description, otherwise the saved offset would be cut to the old
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case 3:
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams with a URI that passes isNewHtml get a MetadataTask lookup; any
                    // other stream opens the dialog with empty metadata right away.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            Audio297827_StreamMetadataListener listener = new Audio297827_StreamMetadataListener(this, item);
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            String[] parameters = new String[1];
                            parameters[0] = item.uri;
                            task.execute(parameters);
                        }
                        else
                            showTrackInfo(item, StreamMetadata.empty());
                    } else {
                        pendingTrackItem = item;
                        Audio297827_TrackInfoListener listener = new Audio297827_TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            AssetFileDescriptor fd = null;
                            try {
                                String rawAsset = item.uri;
                                String fileName;
                                // Asset tracks live under the playlist folder when one is set.
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                    fileName = playlist.folder + "/" + rawAsset;
                                else
                                    fileName = rawAsset;
                                AssetManager manager = getAssets();
                                fd = manager.openFd(fileName);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                    handler.post(new Audio297827_TrackInfoFallback(this, item));
                            }
                        } else {
                            // Tracks that are not assets are read by URI in a file metadata task.
                            FileMetadataTask task = new FileMetadataTask(listener);
                            trackInfoTask = task;
                            String[] parameters = new String[1];
                            parameters[0] = item.uri;
                            task.execute(parameters);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio297827_TrackInfoError(this));
                }
                break;
        }
    }

    /**
     * Clears the finished lookup, so the progress dialog's cancel listener no longer acts on it.
     */
    void clearTrackInfoUi() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * New info is shown from the top of the dialog.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then on the handler thread removes the progress dialog,
     * fills the info fields from the item and metadata, and shows dialog 2 from the top.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        final StreamMetadata finalMetadata = metadata;
        final AudioItem finalItem = item;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Metadata counts only when it is not the shared empty instance, compared by
                    // identity.
                    if (finalMetadata != null && finalMetadata != StreamMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        final String metadataTitle = finalMetadata.getSongTitle();
                        // A song title from the stream goes under the item title after a blank
                        // line: item "Radio" and song "Tune" give "Radio", an empty line, then
                        // "Tune".
                        if (metadataTitle.length() > 0)
                            trackInfoTitle = finalItem.title + lineSeparator + lineSeparator + metadataTitle;
                        else
                            trackInfoTitle = finalItem.title;
                        // A status other than 0 reads as online; listener counts, peak, maximum
                        // and bitrate follow on separate lines.
                        trackInfoShoutcast =
                                (finalMetadata.status != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                finalMetadata.currentListeners,
                                                finalMetadata.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners,
                                                finalMetadata.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners,
                                                finalMetadata.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate, finalMetadata.bitrate);
                    } else {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so their sections are hidden; only title,
                    // stream details and description come from this lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(finalItem.uri);
                }
            });
        }
    }
}
