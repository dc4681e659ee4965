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
 * Acts as its own click listener for the control bar and as the adapter's selection and
 * context-menu listener, which is why refreshList passes this three times to the PlaylistAdapter
 * constructor.
 */
public class Audio297831 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.TrackContextMenuListener {
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh action. It stays null until onCreateOptionsMenu runs, and also when
     * needRefresh is false and the item is removed, so every use is null-checked.
     */
    private MenuItem refreshItem;
    /**
     * True when the track arrays need expanding by the playlist manager. It decides between
     * loading and building in onCreate, whether onStop saves, and whether onRestart reloads, and
     * it is carried across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Records a refresh animation asked for before the menu item existed; onCreateOptionsMenu
     * replays it once refreshItem is found, and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh action in the options menu; only expandable playlists set it.
     */
    private boolean needRefresh;
    /**
     * When true, the next service connection or list refresh starts track 0 and then clears the
     * flag, so the auto-start happens at most once.
     */
    private boolean autoPlayPending;

    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The activity's own playlist. After onServiceConnected finds an equal list in the service,
     * this field points at the service's instance, so index and state changes are then shared.
     */
    private Playlist playlist;
    private int swatchColor;
    /**
     * Read fresh from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Full-strength tint for the main controls and text; recomputed by applyColors from the theme
     * or the toolbar swatch.
     */
    private int contentColor = 0xdfffffff;
    /**
     * Weaker tint that applyColors derives from contentColor; used for the shuffle and repeat
     * indicators when their mode is off.
     */
    private int dimmedColor = 0xdfffffff;
    /**
     * One Toast kept for showToast, so quick mode toggles replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle. It is saved with the instance state and compared with
     * R.string.no_track to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Set when a configuration change retains state and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Stops onStart from issuing a second bindService while one is already outstanding; onStop
     * clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * These four flags gate both the context-menu entries and their handlers; with the values
     * here, the ringtone, notification and alarm entries are not offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the paused-time blink; flipped on each blink tick.
     */
    private boolean blinkVisible = false;

    /**
     * Passed to DefaultLabels.getLabel to build fallback share text when no track text is
     * available.
     */
    int labelType = -1;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view, saved and restored so a
     * recreated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, shown by onPrepareDialog for dialog 2,
     * and written to the saved state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is set before the progress dialog is shown and read
     * by onPrepareDialog; a saved non-null value makes onCreate reload the playlist with maximum
     * age 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URL that isNewBadHtml compares against; a live-stream lookup for this exact URL is skipped
     * and empty metadata shown instead. Being volatile, a write from another thread is seen by the
     * main thread.
     */
    volatile String lastBadHtml;

    /**
     * True while the track-info dialog is showing; the OK button and cancel clear it, and
     * onSaveInstanceState only reads the scroll offset while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters and nulls it.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set by onServiceConnected and nulled only in onDestroy; disconnecting and onStop clear
     * serviceBound but leave this reference, so callers test it for null rather than serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Cache service from cacheConnection; the context-menu cache actions use it directly when set
     * and fall back to intents otherwise.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Created on the thread that constructs the activity, and used to post dialog work from lookup
     * callbacks back to that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and list position kept across the
     * write-settings screen and the storage permission request; -1 in both means nothing is
     * pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private PlaybackCacheSyncTask cacheSyncTask;
    private CacheConnection cacheStore;
    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int displayRotation = -1;
    private static boolean enabled = true;

    /**
     * Handles the asynchronous result of bindService from onStart or playTrack; every
     * service-dependent UI update waits for this callback.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // AudioService instance; any other binder type would throw here.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // updatePlayer runs before the playlists are reconciled below, so the seek bar first
            // reflects whatever the service held at connection time.
            updatePlayer();

            // A paused service starts the blink timer.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciles playlists: an empty service is given the local list without auto-start; a
            // service already holding an equal list keeps it, and the activity and adapter switch
            // to the service's instance so both share one cursor. A service playing some other
            // list is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    else if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null){
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                    // Deferred auto-play from an earlier request runs now that the service exists,
                    // then is cleared so it cannot repeat.
                    if (autoPlayPending){
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Indicators are redrawn after connecting because the mode getters can consult the
            // service and the icons may not have been tinted yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the audio cache service; on connect it asks the service for this activity's
     * cache file by name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.requestCacheFile("Audio297831_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Losing the cache service also drops cacheStore.
            cacheBound = false;
            cacheStore = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Turns service broadcasts into control-bar updates. It is registered in onStart with five
     * actions and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // playback of another list never moves these controls.
            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name, as another app may send, is ignored.
                if (!AudioService.PlaybackState.isName(s))
                    return;
                // valueOf cannot throw here because isName was checked just above.
                switch (AudioService.PlaybackState.valueOf(s)) {
                    // Playing refreshes duration, position and polling through updatePlayer, shows
                    // the pause button, and ends any blink.
                    case Playing:
                        updatePlayer();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        // The field may have been nulled by onStop, so the seek bar is looked up
                        // again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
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
                        // After a stop the title is blanked unless it already shows the no-track
                        // text, which keeps that placeholder visible.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Preparing shows the incoming track's text from the service and resets the
                    // bar and elapsed time to zero before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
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

                    default:
                        break;
                }

                // Every state change redraws the list so rows can reflect the new playback state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and the elapsed label together; the position
                // defaults to 0 when the extra is absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app779773.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. For example, if the
                // service is Stopped and statusText holds a track name, a new non-empty text is
                // replaced by "" so a stopped player shows no title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app779773.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title only when one was supplied.
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.ERROR_MESSAGE");
                if (errorMessage != null){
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

    /**
     * Receives the playlist manager's results for load, expand, save and error requests started by
     * loadPlaylist, fetchPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app779773.Audio297831.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service's list with
                // the old local list: true when the service has no list or is on the previous
                // version of this one.
                boolean changePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The current modes are copied onto the loaded playlist, so a saved file cannot
                // override the user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio297831_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new list goes to the service with the current track kept where possible;
                    // when changePlaylist holds, it is set on the service a second time below with
                    // startIndex reset.
                    applyServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager, which also makes it the
                    // manager's current playlist.
                    savePlaylist();
                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayer();
                    // A service left paused on this list resumes the elapsed-time blink after the
                    // reload.
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app779773.Audio297831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is expanded from its sources again.
                fetchPlaylist();
            }
            else if ("com.mivorio.dev710560.app779773.Audio297831.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except the list is not saved here (the expand request
                // already asked the manager to save), updatePlayer is not called, and the refresh
                // animation stops even when no playlist came back.
                boolean changePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio297831_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev710560.app779773.Audio297831.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app779773.Audio297831.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus pls = PlaylistStatus.valueOf(status);
                    switch (pls){
                        // Of all error statuses, only a failed expansion stops the refresh
                        // animation.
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
     * Polls the service position while playing. It reschedules itself every 1000 ms only while
     * isPlaying is true, so it stops by itself on pause or stop, and updatePlayer starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            // A position of -1 from the service shows "0:00" on the elapsed label.
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void applyServicePlaylist(Playlist newPlaylist) {
        // Nothing is done without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkState();
                // Both callers assign playlist = newPlaylist before calling, so this test and the
                // next receive the same instance.
                if (!svcPlaylist.isIdenticalTo(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if its item there still matches the service's
                    // current item; otherwise the current item is searched in the new list, by
                    // item and then by URI. For example, if the service plays item "b" at index 1
                    // and the new list has "b" at index 2, the new list's index becomes 2.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service already had
                // a list.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached when the service had no list, or its list is identical to or the same as the
            // new one; startIndex is reset to 0 every time.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Starts a fresh expansion: a bare expander carrying path, modes and owner becomes the
     * manager's current playlist, then the manager is started with the resource array ids and file
     * name and asked to save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR through
     * PlaylistManagerReceiver.
     */
    private void fetchPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, Audio297831_PlaylistManager.class);
        intent.setAction("com.mivorio.dev710560.app779773.Audio297831.PlaylistManager.action.EXPAND");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio297831/playlist_779773_710560_297831";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio297831_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID", R.array.Audio297831_track_files);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio297831_track_titles);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio297831_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio297831_track_types);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297831_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the expanded or error broadcast stops it; if the menu is not
        // built yet, only progressPending is set.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON copy, passing maxAge in milliseconds; it answers
     * with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the list from
     * scratch.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
                new Intent(
                        "com.mivorio.dev710560.app779773.Audio297831.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio297831_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297831_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is published as the manager's current one before the SAVE intent is sent,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.mivorio.dev710560.app779773.Audio297831.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio297831_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297831_playlist.json");
        Audio297831_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Without the menu item, the request is only recorded; onCreateOptionsMenu calls this again
     * once refreshItem exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a cancelled spinner is not replayed
     * later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Builds the share text for item: the title, then album, artist and year in parentheses, comma
     * separated and skipping empty parts, then the URL when item.hasShareableUri(). For title "Song",
     * artist "Band" and year "1999", the inner text is "Song (Band, 1999)". With no title, only
     * the URL is used, and a null item gives an empty string. The result is always wrapped in
     * R.string.listening_to.
     */
    private String getListeningText(AudioItem item){
        String s;
        if (item != null){
            s = item.title;
            if (s != null && s.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear){
                    // Parts are joined with ", " only between present values: album "A" and year
                    // "1999" with no artist gives " (A, 1999)".
                    s += " (";
                    if (hasAlbum){
                        s += album;
                        if (hasArtist){
                            s += ", " + artist;
                        }
                        if (hasYear){
                            s += ", " + year;
                        }
                    }
                    else if (hasArtist){
                        s += artist;
                        if (hasYear){
                            s += ", " + year;
                        }
                    }
                    else {
                        if (hasYear){
                            s += year;
                        }
                    }
                    s += ")";
                }

                // Here s is never empty, so the URI is always preceded by a space.
                if (item.hasShareableUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
                else {
                    s = "";
                }
            }
        }
        else {
            s = "";
        }
        return getString(R.string.listening_to, s);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio297831_activity_title);

        // The control bar is a ViewStub filled with music_controls; when inflation gives no view,
        // the stub is hidden so it takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; the other buttons are only wired to onClick.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list needs R.id.recycler in the layout; a missing view throws at the next call.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        boolean refresh = false;
        // The key "LastBad7Html" must match the one written in onSaveInstanceState exactly, or the
        // value is lost on recreation.
        if (savedInstanceState != null){
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was in progress forces a reload with maximum age 0 below.
            if (pendingTrackItem != null){
                refresh = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is put back into the view at once instead of waiting for the
            // service.
            if (statusText != null){
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A recreated activity never inherits a pending auto-play.
        autoPlayPending = false;

        // Unless the manager is loading, an expandable playlist is loaded through the manager. Any other
        // playlist is built synchronously from the resource arrays and shown at once.
        if (!Audio297831_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio297831_track_types, R.array.Audio297831_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Maximum age is 0 when restoring an info dialog or lookup, and otherwise
                // 1000*60*60*24 = 86,400,000 ms, one day.
                loadPlaylist(showingTrackInfo || refresh? 0 : 1000 * 60 * 60 * 24);
            }
            else {
                // A non-expandable list is built here from the four resource arrays, so it is
                // available before any service connects.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio297831/playlist_779773_710560_297831";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio297831_track_files, R.array.Audio297831_track_titles, R.array.Audio297831_track_descriptions, R.array.Audio297831_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, expandability is recomputed only on a fresh start; a
            // recreated activity keeps the saved value. Either way the playlist stays null until
            // the manager's broadcast arrives.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio297831_track_types, R.array.Audio297831_track_files);
                needRefresh = playlistExpandable;
            }
            // On a fresh create the menu does not exist yet, so this usually just sets
            // progressPending for onCreateOptionsMenu.
            if (Audio297831_PlaylistManager.isExpanding(this)){
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 equals 0xffffffff as a Java int, so this call takes the theme-colour branch in
        // applyColors.
        applyColors(-1);
    }

    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(
                            6,
                            position,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    // A row with no item gets a generic header and no info entry, but may still
                    // get the sound and share entries.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony hardware, as isPhoneCapable reports.
                if (ringtoneAllowed && isPhoneCapable()) {
                    menu.add(
                            1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(
                            2,
                            position,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position; -1 marks an item that did not come from the track
        // menu and is passed to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids: 14 and 15 play, 16 pause, 17 stop, 18 restart, 6 info, 1 to 3 sounds, 4
        // share, 11 and 12 download, 19 delete the cached file, 13 cancel a download. Any other
        // group goes to the base class.
        switch (item.getGroupId()) {
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop apply only when the row is the current track of the list the
                    // service is playing; otherwise the selection does nothing.
                    boolean playable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playable) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent startIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean playable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playable) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent startIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    // Restart rewinds the service when the row is playing now, and clears the
                    // cached resume point for that URI whenever the cache service is bound; the
                    // list is redrawn only if one of these happened.
                    boolean refresh = false;
                    boolean playable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playable) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(position);
                    if (selItem != null) {
                        selItem.type.isLiveStream();
                        // Only the item is stored and the progress dialog shown; the lookup itself
                        // starts in onPrepareDialog for dialog 3, which also runs when a dialog is
                        // restored after recreation.
                        pendingTrackItem = selItem;
                        showDialog(3);
                        // Note that the actual call to get information is done from within
                        // onPrepareDialog
                    }
                }
                break;

            case 1:
                // Setting a sound needs system write-settings access first; requestSetAsSound then
                // handles the storage permission, and requestWriteSettings resumes through
                // onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    // The share intent is sent only when an item was found; missing playlists and
                    // items are reported with a toast instead.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null) {
                            String s = getListeningText(selItem);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, DefaultLabels.getLabel(this, labelType));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Downloads apply only to downloadable, non-live items. The bound cache service is
            // called directly; otherwise an intent starts AudioCacheService with the URI. Group 11
            // asks for playback when done, and group 12 does not.
            case 11:
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(position);
                    if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selItem.uri, false, true);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", selItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(position);
                    if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selItem.uri, false, false);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", selItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Deletes the cached copy, through the bound service or through a DELETE intent when
            // none is bound.
            case 19:
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(position);
                    if (selItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selItem.uri);
                        }
                        else {
                            Intent cancelIntent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cancelIntent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", selItem.uri);
                            startService(cancelIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; with none bound nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selItem = playlist.getItem(position);
                    if (selItem != null) {
                         cacheService.cancelDownload(selItem.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play gives the local list to the service every time, then sends a play intent
                // with the list's current index (0 when there is no list). Using startService
                // keeps the service running after unbinding.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent startIntent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    int trackIndex = (playlist != null)? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent =
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(startIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(startIntent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list it is told to step; otherwise only the local
                // cursor moves and the list redraws, and nothing plays.
                if (isCurrentPlaylistActive()) {
                    Intent startIntent =
                            new Intent(
                                    audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(startIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent startIntent =
                            new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(startIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button always
                // toggles between the two.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Clears the finished lookup, so the progress dialog's cancel listener no longer acts on it.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * New info is shown from the top of the dialog.
     */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * May be called by lookup listeners from a background thread, so only the task fields are
     * cleared here and all dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never overlap.
                    removeDialog(3);
                    // Metadata is compared by reference with StreamMetadata.empty(); only a
                    // different result fills the station block.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // With a song title from the stream, the track title is followed by a
                        // blank line and the song: "Radio" and "Tune" give "Radio", two line
                        // separators, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The station block starts with online when status is non-zero and offline
                        // otherwise, followed by the listener, peak, maximum and bitrate lines,
                        // one per line separator.
                        trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
                                getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // sections for every result shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which reads the fields set above, so
                    // they must be assigned first.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked submenu entries always match the stored
        // modes even after the control-bar buttons changed them.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleSub = shuffle.getSubMenu();
            if (shuffleSub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = shuffleSub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatSub = repeat.getSubMenu();
            if (repeatSub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                // Any mode other than the three named ones checks the off entry.
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatSub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before re-expanding so refreshList scrolls back to
                // the same row.
                savePosition();
                fetchPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                // Prefers the service's now-playing text when the service has a track, adding the
                // track URI when it is shareable; otherwise the local current item is described
                // with getListeningText. For title "Song" and a shareable URI u, the text is the
                // listening_to string for "Song", a space, then u.
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasShareableUri()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem pitem = playlist.getCurrentItem();
                    s = getListeningText(pitem);
                }
                // With no text at all, a default label is shared so the intent never carries an
                // empty string.
                if (s.length() == 0){
                    s = getString(R.string.listening_to, DefaultLabels.getLabel(this, labelType));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(startIntent);
                }
                handled = true;
                break;

            // The shuffle entries leave handled false, so the base class also receives the item
            // after the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Without a playlist the repeat mode is not changed and the item goes to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            public void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling acts only while a lookup is running; once
                                // showTrackInfo or resetTrackInfo has cleared the task, cancelling
                                // the dialog does nothing.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, station and description share one pattern: an empty value
                // hides the heading, the divider line and the text together.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View separator = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's layout; scrolling
                            // earlier would be limited by a content height that is not yet
                            // measured.
                            scrollView.post(
                                    new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams fetch station metadata unless the URL equals lastBadHtml, in which case
            // empty metadata is shown at once. Assets are read through an AssetMetadataTask from
            // an opened file descriptor, and any other item through a FileMetadataTask on its URI.
            if (pendingTrackItem != null) {
                AudioItem thisItem = pendingTrackItem;
                boolean live = thisItem.type.isLiveStream();
                if (live) {
                    if (isNewBadHtml(thisItem.uri)) {
                        pendingTrackItem = thisItem;
                        Audio297831_StreamMetadataListener mdListener = new Audio297831_StreamMetadataListener(this, thisItem);
                        MetadataTask fetchTask = new MetadataTask(mdListener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] {thisItem.uri});
                    } else {
                        showTrackInfo(thisItem, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = thisItem;
                    Audio297831_TrackInfoListener assetListener = new Audio297831_TrackInfoListener(this, thisItem);
                    if (thisItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(assetListener);
                        trackInfoTask = assetTask;

                        try {
                            String path = thisItem.uri;
                            // Asset paths are relative to the playlist folder: folder "music" and
                            // URI "a.mp3" open "music/a.mp3"; a null or empty folder leaves the
                            // URI as it is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio297831_TrackInfoFallback(this, thisItem));
                            }
                        }
                    } else {
                        FileMetadataTask urlTask = new FileMetadataTask(assetListener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[] {thisItem.uri});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Audio297831_TrackInfoError(this));
            }
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; a null URL never counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        configChanging = false;
    }

    private void savePosition() {
        // Stores the first fully visible row (0 when none is), plus the playlist's player state
        // and current index when there is a playlist. Nothing is stored without a layout manager,
        // and commit writes synchronously.
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != 0xffffffff) {
            swatchColor = swatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if needed, and the result arrives later in serviceConnection.
            Intent context = new Intent("com.mivorio.dev710560.app779773.audio.action.START", null, this, AudioService.class);
            context.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
            bindService(context, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app779773.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app779773.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev710560.app779773.Audio297831.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297831.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297831.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the binding completes on a first start, so the seek bar is usually disabled
        // until onServiceConnected calls this again.
        updatePlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio297831_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens only after a completed connection; only then is bindRequested reset as
        // well.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Dropping the cached views makes them be looked up again; a null titleView also makes
        // updatePlayer refresh the title from the service.
        titleView = null;
        seekBar = null;
        // onServiceConnected starts the blinking again when the service is still paused.
        blinkTimer.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        stopRefreshAnimation();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio297831_activity_title);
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
    protected boolean isToolbarEnabled(){
        return true;
    }

    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        if (playlistExpandable){
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio297831_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED){
                fetchPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED){
                long maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance(){
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A foreground of 0xffffffff (-1) takes the primary text colour from the toolbar theme, if one
     * resolves; any other value is used directly. The dimmed tint is the theme's secondary colour
     * derived from contentColor, and it is applied only to the shuffle and repeat icons.
     */
    private void applyColors(int foregroundColor) {
        if (foregroundColor == 0xffffffff) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                contentColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            contentColor = foregroundColor;
        }
        dimmedColor = contentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            dimmedColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, theme), contentColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(contentColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(contentColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(contentColor);
        }
    }

    /**
     * Maps RingtoneManager type constants to labels: TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and
     * TYPE_ALARM 4. Any other value throws, so callers must pass these constants and not the menu
     * group numbers, where alarm is 3.
     */
    private String getTypeLabel(int ringtoneType) {
        String label = "";
        switch (ringtoneType) {
            case 1:
                label = getString(R.string.ringtone);
                break;

            case 2:
                label = getString(R.string.notification_sound);
                break;

            case 4:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * statusText is updated even when the view is missing, so the title can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * True only when both the service and the local list exist and the service's list is the same
     * playlist.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Enables the seek bar only when the service plays this list. With a track loaded it sets the
     * maximum, the times and, when titleView is null, the title, and starts polling if playing. It
     * always looks the seek bar up again.
     */
    private void updatePlayer() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistActive()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Each call posts another polling run without removing one already queued.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call; dragging seeks the service only while
                // this list is active, and the elapsed label follows the drag in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
            }
        }
    }

    /**
     * Sets the local cursor, then resolves the row through the adapter; with no adapter or no item
     * it returns before contacting the service. Otherwise it hands the list to the service and
     * sends a play intent carrying the index.
     */
    private void playTrack(int idx) {
        if (playlist != null) {
            playlist.setCurrentIndex(idx);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(idx);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent startIntent =
                    new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", idx);
            startService(startIntent);

            // Clearing titleView makes the next updatePlayer take the title from the service.
            titleView = null;
            // When not bound, the same play intent is used to bind, and onServiceConnected later
            // refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayer();
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePosition.
     */
    private void refreshList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio297831);
                recycler.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(svcPlaylist);
                // Auto-play starts track 0 only when the service is stopped, or paused on a
                // different list; it never interrupts playback of this list.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the name stored by setRepeatMode from the shared preferences, defaulting to OFF when
     * none is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences myPrefs = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", MODE_PRIVATE);
        if (myPrefs != null) {
            mode = Playlist.RepeatMode.valueOf(myPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null){
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Reads the name stored by setShuffleMode from the same preferences file, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences myPrefs = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", MODE_PRIVATE);
        if (myPrefs != null) {
            mode = Playlist.ShuffleMode.valueOf(myPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null){
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one button is visible: pause when the service is playing this list, and play in
        // every other case, including playback of another list.
        boolean active = isPlaying && isCurrentPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // True when there is no TelephonyManager or the phone type is not PHONE_TYPE_NONE, so a
        // device without telephony support gives false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Pushes the mode to the service and the local list, redraws the indicator and stores the mode
     * synchronously; a toast appears only for a non-empty message, and menu callers pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences myPrefs = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", MODE_PRIVATE);
        if (myPrefs != null) {
            SharedPreferences.Editor editor = myPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local list. The service's list is reshuffled only when
     * there is no local list or its order differs, so a list shared by both is not shuffled twice
     * and the service keeps the same order as the screen.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svcPlaylist.hasSameOrder(playlist))) {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences myPrefs = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", MODE_PRIVATE);
        if (myPrefs != null) {
            SharedPreferences.Editor editor = myPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon, and OFF and unknown modes use the plain icon with the
     * dimmed tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            switch (shuffleMode) {
                // SHUFFLE only changes the tint and keeps whatever drawable the button already
                // shows.
                case SHUFFLE:
                    icon.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Before API 23 (M) write-settings access is granted at install, so the check only runs on
     * newer systems.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Remembers the request, then explains it in a dialog. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes from there; any
     * other button or a cancel clears the pending request.
     */
    private void requestWriteSettings(final int ringtoneType, final int position) {
        pendingType = ringtoneType;
        pendingIndex = position;

        DialogInterface.OnClickListener positiveCb = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Request code 50 is matched in onActivityResult.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app779773"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelCb = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, positiveCb, cancelCb);
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. When it is missing, the request code is the sound type (1 to
     * 3), so onRequestPermissionsResult can tell which sound to set. When it is granted, the menu
     * type is mapped to the RingtoneManager constant and the pending request cleared.
     */
    private void requestSetAsSound(final int ringtoneType, final int position) {
        // check for runtime permission to edit storage
        pendingType = ringtoneType;
        pendingIndex = position;
        int permissionStatus =
                ContextCompat.checkSelfPermission(
                        this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(
                            this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                DialogInterface.OnClickListener positiveCb = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio297831.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelCb = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, positiveCb, cancelCb);
            }
            else {
                // request permission directly
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // granted, so go ahead
            switch (ringtoneType) {
                case 1:
                    saveAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    saveAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    saveAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * The negative button shares the positive listener, so that listener's default branch sees
     * BUTTON_NEGATIVE and clears the pending request.
     */
    private void showPermissionRationale(
            String message,
            DialogInterface.OnClickListener positiveCb,
            DialogInterface.OnCancelListener cancelCb) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveCb)
                .setNegativeButton(R.string.cancel, positiveCb)
                .setOnCancelListener(cancelCb)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestSetAsSound(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null or empty messages show nothing; otherwise the single cached toast is updated and shown.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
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

    /**
     * Checks in order for mounted external storage, a playlist, a valid row, a non-live item, and
     * telephony for ringtones, each failure giving a toast. The work itself runs in
     * SetRingtoneService with the item, the folder and the type.
     */
    private void saveAsSound(int position, int ringtoneType){
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)){
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
        else if (playlist == null){
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            AudioItem selItem = null;
            if (playlist.isValidIndex(position)) {
                selItem = playlist.getItem(position);
            }
            if (selItem != null) {
                if (selItem.type.isLiveStream()) {
                    Toast.makeText(
                                    this,
                                    getString(
                                            R.string.unable_to_set_live_stream,
                                            getTypeLabel(ringtoneType)),
                                    Toast.LENGTH_LONG)
                            .show();
                } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_ITEM", selItem);
                    setRingtoneIntent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        if (trackInfoTask != null){
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Reconciles cache records with the playlist off the main thread and returns whether anything
     * changed, and onPostExecute then redraws the list. The activity field must be set before
     * execute.
     */
    final class PlaybackCacheSyncTask extends AsyncTask {
        Audio297831 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CachePreferences.isCachingEnabled();
                boolean prefetchQueued = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean sameAsPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem current =
                            sameAsPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        boolean isCurrentItem = false;
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            isCurrentItem = item.isSameAs(current);
                            CacheItem cacheItem = null;
                            if (activity.cacheService.contains(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean cacheOk = false;
                                    // With caching disabled, cacheOk stays false, so every entry
                                    // marked downloaded is marked not downloaded even if its file
                                    // exists.
                                    if (keepCached
                                            && activity.cacheService != null
                                            && url != null && url.length() > 0) {
                                        File fullFile = new File(activity.cacheService.getPath(url));
                                        if (fullFile.exists()) {
                                            cacheOk = true;
                                        }
                                    }
                                    if (!cacheOk) {
                                        activity.cacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                // With auto-download on, queued entries for downloadable non-live
                                // items are started without autoplay.
                                if (prefetchQueued && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                        && (!sameAsPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current row's record then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (sameAsPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded-file check is made.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            CacheItem cacheItem = null;
                            if (activity.cacheService.contains(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean cacheOk = false;
                                    if (keepCached
                                            && activity.cacheService != null
                                            && url != null && url.length() > 0) {
                                        File fullFile = new File(activity.cacheService.getPath(url));
                                        if (fullFile.exists()) {
                                            cacheOk = true;
                                        }
                                    }
                                    if (!cacheOk) {
                                        activity.cacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task or an unchanged result leaves the list as it is.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
