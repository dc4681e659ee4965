/*
 * Runs an audio playlist screen. It builds a Playlist from resource arrays, or has
 * Audio297839_PlaylistManager load or expand one, and shows it in a RecyclerView through
 * PlaylistAdapter. It binds to AudioService to read position, duration and state, and sends play,
 * pause, stop, previous and next requests to that service as started-service Intents. State comes
 * back as broadcasts: AudioServiceReceiver updates the title, seek bar, time labels and play/pause
 * buttons, and PlaylistManagerReceiver swaps in playlists the manager has loaded or expanded.
 * Shuffle and repeat choices are stored in shared preferences and applied to both this screen's
 * playlist and the service's. Receivers and the binding are set up in onStart and released in
 * onStop, and audioService stays null until the first onServiceConnected.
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
 * PlaylistAdapter reports taps and long presses back through the two listener interfaces;
 * refreshList passes this activity as both listeners when it creates the adapter.
 */
public class Audio297839 extends MivorioActivity
                              implements View.OnClickListener,
                                         PlaylistAdapter.OnTrackSelectedListener,
                                         PlaylistAdapter.TrackContextMenuListener {
    /**
     * Codes 1 to 3 play two roles. They are the request code handed to
     * ActivityCompat.requestPermissions, and they are the pendingRequestType that
     * onRequestPermissionsResult maps to a RingtoneManager sound type. Code 50 marks the return
     * from the system write-settings screen, so onActivityResult can tell it apart from them.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_REQUEST_CODE = 2;
    private static final int SET_ALARM_REQUEST_CODE = 3;
    private static final int SETTINGS_SETTINGS_REQUEST_CODE = 50;

    /**
     * Dialog ids for showDialog and onCreateDialog. GET_TRACK_INFO_DIALOG is the indeterminate
     * progress dialog shown while metadata is fetched, and TRACK_INFO_DIALOG shows the result.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Group ids of the per-track context menu. Each item's own id is the track index, so
     * onContextItemSelected takes the action from the group id and the track from the item id.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_FOR_LATER = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Filled by setTrackInfo and read by onPrepareDialog. They are saved and restored through the
     * instance state bundle, so an open track info dialog keeps its text across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Passed to DefaultLabels.getLabel to name the content when a share message would otherwise be
     * empty.
     */
    int defaultLabelType = -1;
    /**
     * A sound-setting request waiting on a permission dialog, the system settings screen or a
     * runtime permission result. A value of -1 means no request is pending, and every exit path
     * resets both fields to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Reused by showToast, so quick repeated taps on shuffle or repeat replace the visible message
     * instead of queueing new toasts.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private static boolean enabled = true;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * bindRequested stops onStart from issuing a second bind while one is still pending.
     * serviceBound becomes true only in onServiceConnected. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds, and onContextItemSelected
     * checks them again before acting. With these values, ringtone, notification and alarm entries
     * are left out and share is offered.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    private CacheConnection cacheStore;
    private Playlist playlist;
    /**
     * True when the track resources need expanding by the playlist manager. In that case the
     * playlist comes from the saved JSON file or an expand request rather than being built
     * synchronously in onCreate, and the refresh action is shown.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected or refreshList starts track 0 and then clears the
     * flag. onCreate sets it false.
     */
    private boolean needsSync;
    /**
     * The visibility the next blink tick applies. Because it starts false, the first tick hides
     * the current time, the next shows it, and so on.
     */
    private boolean blinkVisible  = false;
    private final Handler handler = new Handler();
    // Toggles the current time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // A tick that arrives before the time label has been looked up does nothing and does
            // not flip the flag.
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
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean retainingInstance;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private int toolbarColor;
    /**
     * Redraws the seek bar and current time, then reschedules itself every 1000 ms only while the
     * service reports playing. Once playback pauses or stops the chain ends, and updateSeekBar has
     * to post it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position to give. The label then
                    // shows 0:00, and the bar is handed -1, which ProgressBar clamps to its
                    // minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar runs the update on the UI thread. After
                        // onStop has cleared seekBar, the next run finds it null and does not
                        // reschedule.
                        seekBar.postDelayed(this, 1000); // 1 second
                    }
                }
            }
        }
    };
    private int rotation = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, and the service instance is taken from its
            // serviceReference. The service must therefore return that binder type.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // onStop halted the blink timer, so a service that is still paused restarts it here.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list that isSameAs ours, the screen
                // adopts the service's instance, so the rows show its current index and state. If
                // the service holds nothing or an empty list, ours is handed over with autostart
                // off. If it holds a different non-empty list, neither side changes and the
                // service keeps playing its own.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                if (needsSync) {
                    playTrack(0);
                    needsSync = false;
                }
            }
            // The shuffle and repeat indicators are redrawn here because their colours depend on
            // values set up during connection.
            refreshControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Asks the cache service to use this screen's cache file name.
            cacheService.requestCacheFile("Audio297839_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts count only while the service is playing this screen's playlist, so
            // playback started from another list does not move these controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state name, as another app may send, is ignored.
                    if (!AudioService.PlaybackState.isName(stateString))
                        return;
                    // valueOf is reached only after isName has accepted the string, so it cannot
                    // fail on an unknown name here.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop the title is blanked, unless it already shows the no_track
                            // placeholder, which is left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // While preparing, the pause button is shown
                        // (updatePlayPauseButtons(true)), so the user can cancel a slow start. The
                        // bar and time reset to zero for the new track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // updateSeekBar sets the new duration and posts progressUpdater again now
                        // that playback runs.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // After any state change the whole list is redrawn, so each row's playing or
                    // paused indicator matches the service.
                    RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0, which moves the bar back to the
                        // start.
                        int position = intent.getIntExtra("com.mivorio.dev710560.app779773.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.NOW_PLAYING_TEXT");
                    // An empty text falls back to the no_track placeholder. A real text that
                    // arrives while the service is stopped is blanked, unless the placeholder is
                    // already showing.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if ("com.mivorio.dev710560.app779773.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title. A broadcast without a message
                    // leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app779773.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app779773.Audio297839.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old list. It is true when the service has no list or holds a version of
                // this one.
                boolean syncService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Read through getShuffleMode and getRepeatMode, which check shared preferences
                // first. The loaded list therefore keeps the user's current modes rather than the
                // ones it was saved with.
                Playlist.RepeatMode lastRepeatMode = getRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio297839_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;
                    // The new list is matched to the service's current track, then shown, and then
                    // written back to the JSON file through saveExpandedPlaylist.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    refreshControls();
                    saveExpandedPlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Blinking restarts for a paused service, because replacing the list does not
                    // change the service's state.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev710560.app779773.Audio297839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                // The result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app779773.Audio297839.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, except that the file is not saved here.
                // expandPlaylist already asked the manager to save after expanding.
                boolean syncService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode lastRepeatMode = getRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio297839_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    refreshControls();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops even when the manager produced no playlist.
                stopProgressAnimation();
            }
            else if ("com.mivorio.dev710560.app779773.Audio297839.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app779773.Audio297839.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING changes the screen: it ends the refresh animation that
                    // expandPlaylist started.
                    PlaylistStatus status =  PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Forces the time label back to visible, so stopping in the middle of a blink never leaves it
     * hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void refreshControls() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Most service-driven updates and the previous and next buttons check this. It is true only
     * when the service's playlist isSameAs this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The refresh item shows progress by expanding its action view. If the menu has not been
     * created yet, the request is remembered in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void startProgressAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared even when there is no menu item, so a later onCreateOptionsMenu
     * does not start an animation that has already ended.
     */
    private void stopProgressAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio297839_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio297839_activity_title);
        // The playback controls are inflated from a ViewStub. NO_ID lets the inflated root keep
        // the id from its own layout. If inflation returns null, the stub is hidden.
        ViewStub musicView = (ViewStub)findViewById(R.id.music_controls);
        if (musicView != null) {
            musicView.setLayoutResource(R.layout.music_controls);
            musicView.setInflatedId(View.NO_ID);
            if (musicView.inflate() == null) {
                musicView.setVisibility(View.GONE);
            }
        }

        // Each button is null-checked because the controls layout may not have been inflated.
        // Missing buttons simply get no listener.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean needsRefresh = false;
        // needsRefresh becomes true when a track info dialog was open or a fetch was pending.
        // loadPlaylist then receives a maximum age of 0 instead of the usual one.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needsRefresh = needsRefresh || showingTrackInfo || (pendingTrackInfoItem != null);
            trackInfoTitle  = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum  = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear   = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsSync = false;
        // When the manager is idle, an expandable playlist is loaded from its JSON file. The usual
        // maximum age is 86400000 ms, one day.
        if (!Audio297839_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio297839_track_types,
                R.array.Audio297839_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !needsRefresh ? 86400000L : 0L);
            }
            else {
                // When the track resources need no expanding, the playlist is built synchronously
                // from the four resource arrays with the stored modes, and the list is shown at
                // once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio297839/playlist_779773_710560_297839";
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
                    R.array.Audio297839_track_files,
                    R.array.Audio297839_track_titles,
                    R.array.Audio297839_track_descriptions,
                    R.array.Audio297839_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                Playlist newPlaylist = trackExpander.build();
                this.playlist = newPlaylist;
                this.refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio297839_track_types,
                    R.array.Audio297839_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio297839_PlaylistManager.isExpanding(this)) {
                startProgressAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // An argument of -1 tells applyColors to take the text colours from the toolbar theme.
        applyColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with BIND_AUTO_CREATE using an intent that carries the START action and a player
        // type of 0. The connection callbacks then fill audioService.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent(
                "com.mivorio.dev710560.app779773.audio.action.START", null,
                this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // clears the field, so every start registers exactly one instance.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app779773.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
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
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app779773.Audio297839.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297839.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297839.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Redraws the seek bar from whatever service reference is already held, before the new
        // connection reports back.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The expanded playlist is saved on the way out, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio297839_PlaylistManager.isSavingOrExpanding(this)) {
            saveExpandedPlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens before the receivers are removed. Both flags are reset so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so they are looked up again after restart. With seekBar null, any pending
        // progressUpdater run stops its chain.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected starts the blinking again when the service is still paused.
        blinkTimer.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        stopProgressAnimation();
    }

    /**
     * Primary colour tints the buttons and time and title text. Secondary colour tints the shuffle
     * and repeat indicators while they are off. When no toolbar theme resolves, secondary falls
     * back to primary, and for -1 primary keeps its previous value.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls' background unchanged, but the text colour passed in
        // is still applied.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * Looks up the seek bar again on every call. It is enabled only while the service plays this
     * playlist. Max is set to the track duration, position and total time are drawn, the progress
     * chain starts if playing, and a listener is installed that seeks on user drags.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is set only when no title view is cached yet. playTrack clears the
                    // cache to force this update for a new track.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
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

                    // A duration of -1 shows 0:00 as the total time.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // 1 second
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags reach seekTo. Calls to setProgress from broadcasts and
                        // the updater are reported with fromUser false and do not feed back into
                        // the service.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The time label follows the drag even when the service is playing
                            // another list, but the seek is sent only for this playlist.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The pause button shows, and play hides, only when playback is active and belongs to this
     * playlist. In every other case play is offered.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean viewIsPlaying = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (viewIsPlaying) {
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
            if (viewIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is always shown in the toolbar with its icon.
        // Otherwise it is removed from the menu.
        if (showShareAction) {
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
        // The refresh item is kept only for expandable playlists. A progress request made before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgressAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry that matches the stored mode. Any shuffle mode other
                // than SEQUENTIAL checks the "on" entry.
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Stores the list scroll position, then rebuilds the playlist from resources through
            // the manager. That shows progress until PLAYLIST_EXPANDED or ERROR arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // handled stays false for the shuffle entries, so the item is also passed on to the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // This entry always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Builds the share text from the service's current track when it has one. Example: a
            // track "Intro" with a shareable uri gives listening_to applied to "Intro", then a
            // space and the uri.
            case R.id.share: {
                    String playingMessage = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                            playingMessage = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.hasShareableUri()) {
                            if (playingMessage.length() > 0) {
                                playingMessage += " ";
                            }
                            playingMessage += audioItem.uri;
                        }
                    }
                    else {
                        // With no service track, the text comes from the local playlist's current
                        // item through getNowPlayingText.
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            playingMessage = getNowPlayingText(audioItem);
                        }
                    }
                    // When nothing produced text, the default label for defaultLabelType is used
                    // inside listening_to.
                    if (playingMessage.length() == 0) {
                        String friendlyName = DefaultLabels.getLabel(this, defaultLabelType);
                        playingMessage = getString(R.string.listening_to, friendlyName);
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, playingMessage);
                    startActivity(intent);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop goes through the service's own stop action as a started-service intent,
                    // so it works the same as the stop button.
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands this playlist to the service and asks it to play the current index.
                    // Without a playlist the index is 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, the service moves to the previous track.
                // Otherwise only the local current index moves and the rows are redrawn. Nothing
                // plays.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Same split as previous: the service advances, or only the local playlist
                // advances with reason MANUAL.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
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
    public void onTrackSelected(int index) {
        // Negative indices, such as a position the adapter could not resolve, are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The local current index moves first. Playback starts only when the adapter has an item at
     * that index and a service reference exists. If the service is not bound, the same play intent
     * is used to bind, and onServiceConnected then draws the seek bar.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes updateSeekBar look it up again and write the new
            // title.
            trackTitleView = null;
            if (serviceBound) {
                updateSeekBar();
            }
            else {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio297839.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // An invalid index gives an empty menu. A valid index whose item is null gets the generic
        // title and no track info entry, but the other enabled entries are still added.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneOption) {
                    // The ringtone entry also needs a device with telephony.
                    if (isTelephonyAvailable()) {
                        menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (showNotificationOption) {
                    menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmOption) {
                    menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareOption) {
                    menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemIndex = item.getItemId();
        // An id of -1 is not a track index, so such items go to the superclass.
        if (itemIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Set before showDialog because onPrepareDialog reads it to start the
                            // metadata fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (showRingtoneOption) {
                        // Writing system settings is checked first. requestTrackAs then checks
                        // storage permission, so both must be granted before the sound is set.
                        if (canWriteSettings()) {
                            requestTrackAs(SET_RINGTONE_REQUEST_CODE, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, itemIndex);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestTrackAs(SET_NOTIFICATION_REQUEST_CODE, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST_CODE, itemIndex);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestTrackAs(SET_ALARM_REQUEST_CODE, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(SET_ALARM_REQUEST_CODE, itemIndex);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    if (showShareOption) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String playingMessage = getNowPlayingText(audioItem);
                                // This check follows the same fallback as the toolbar share, using
                                // the default label when the item yields no text.
                                if (playingMessage.length() == 0) {
                                    String friendlyName = DefaultLabels.getLabel(this, defaultLabelType);
                                    playingMessage = getString(R.string.listening_to, friendlyName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, playingMessage);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_PLAY:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_RESUME:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_PAUSE:
                    // Pause applies only when the chosen row is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                // For the current playing track, the restart seeks the service to 0 and also
                // resets its stored cache progress. For any other track only the cache progress is
                // reset, which needs a bound cache service. The rows are redrawn only when
                // something changed.
                case CONTEXT_MENU_GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        // Live streams and items that are not downloadable are skipped. The last
                        // argument of download matches the AUTOPLAY extra used by the intent
                        // fallback.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                // Without a bound cache service the request is sent as a
                                // started-service intent built on the application context.
                                Intent cacheIntent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD_FOR_LATER:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Same as download, but with autoplay off in both paths.
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        // Cancelling needs a bound cache service. No intent fallback exists for
                        // it.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // Deleting uses the bound service when present, and otherwise a DELETE
                            // intent carrying the item's uri.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Asks the manager to load the playlist JSON file, subject to the given maximum age. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(
            "com.mivorio.dev710560.app779773.Audio297839.PlaylistManager.action.LOAD", null,
            this, Audio297839_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297839_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Places an empty expander-built playlist, with the current modes, in the manager as the
     * current playlist. It then sends the four resource ids and asks for a save after expanding.
     * The answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
            "com.mivorio.dev710560.app779773.Audio297839.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio297839_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio297839/playlist_779773_710560_297839";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Playlist newPlaylist = playlistExpander.build();
        Audio297839_PlaylistManager.setCurrentPlaylist(newPlaylist);
        expandIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio297839_track_files);
        expandIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio297839_track_titles);
        expandIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio297839_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio297839_track_types);
        expandIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297839_playlist.json");
        expandIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startProgressAnimation();
    }

    /**
     * The manager saves its current playlist, so this screen's list must be handed over before the
     * SAVE intent is started.
     */
    private void saveExpandedPlaylist() {
        Intent saveIntent = new Intent(
            "com.mivorio.dev710560.app779773.Audio297839.PlaylistManager.action.SAVE", null,
            this, Audio297839_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297839_playlist.json");
        Audio297839_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands newPlaylist to the service while keeping playback continuity. If the service holds an
     * unrelated playlist (isSameAs false), the method returns early and the service keeps
     * its own list. If it holds a version of the same playlist, the current index is carried
     * across. When the service's own index still points at the item it is playing, that index is
     * reused in newPlaylist unchanged, which assumes both lists keep the same order. Otherwise the
     * playing item is looked up in newPlaylist, first by item and then by URI. A track that cannot
     * be found gives -1, which isValidIndex rejects, so the new list's current index stays as it
     * was.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The comparison is with the screen's previous playlist. When the service still
                // holds that very list, the index matching is skipped and only the player state is
                // copied.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentEntryIndex = servicePlaylist.getCurrentIndex();
                    if (currentEntryIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentEntryIndex), audioService.getCurrentItem())) {
                        int newCurrentTrack = -1;
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            newCurrentTrack = newPlaylist.indexOf(nowPlayingItem);
                            if (newCurrentTrack == -1) {
                                newCurrentTrack = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        }
                        currentEntryIndex = newCurrentTrack;
                    }
                    if (newPlaylist.isValidIndex(currentEntryIndex)) {
                        newPlaylist.setCurrentIndex(currentEntryIndex);
                    }
                }
                // The new list takes on the service's playback state, so the rows draw it
                // correctly.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // A service with no playlist at all just receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards. It then
     * scrolls to the index saveListPosition stored under "listIndex".
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio297839.this,
                    this, this, playlist, R.layout.audio_list_row_audio297839));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences listStateSettings = getPreferences(Context.MODE_PRIVATE);
            if (listStateSettings != null) {
                int topListIndex = listStateSettings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(topListIndex);
                }
            }
            // When a sync is pending, track 0 plays if the service is stopped, or if it is paused
            // on a different list.
            if (needsSync && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                needsSync = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences runtimePrefs = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", Context.MODE_PRIVATE);
        if (runtimePrefs != null) {
            // getString with a non-null default never returns null, and valueOf throws rather than
            // returning null. The playlist and service fallbacks therefore run only when no
            // preferences object is returned.
            shuffleMode = Playlist.ShuffleMode.valueOf(runtimePrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences runtimePrefs = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", Context.MODE_PRIVATE);
        if (runtimePrefs != null) {
            // Follows the same rule as getShuffleMode, with OFF as the default stored name.
            repeatMode = Playlist.RepeatMode.valueOf(runtimePrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Turning shuffle on reorders the local list. The service's list is shuffled as well only when
     * its order differs from the newly shuffled local one, so a shared instance is not shuffled
     * twice. Switching to SEQUENTIAL changes only the mode flag. The choice is committed
     * synchronously to preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Without a local playlist, the service's list is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service first, then to the local list, then redraws the indicator
     * and commits the name to preferences under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * An active shuffle is tinted primaryColor and an inactive one secondaryColor, so the tint
     * alone shows the state.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. The SRC_IN filter set second in ALL_TRACKS replaces the
     * one just before it, so ALL_TRACKS ends up tinted primaryColor like ONE_TRACK and is told
     * apart by its icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, along with the
     * playlist's player state and current index. refreshList reads "listIndex" back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int topListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topListIndex == RecyclerView.NO_POSITION) {
                topListIndex = 0;
            }
            SharedPreferences listStateSettings = getPreferences(Context.MODE_PRIVATE);
            if (listStateSettings != null) {
                SharedPreferences.Editor editor = listStateSettings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topListIndex);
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
    protected void onPause() {
        super.onPause();
        // The scroll position is saved every time the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, a stored EXPANDED status makes the screen expand again, and
        // SAVED reloads the file with the one-day maximum age. Any other status leaves the list as
        // it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio297839_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Any dialog
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Track info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog's view exists. Otherwise the last stored
        // value is kept.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reports telephony as available when there is no TelephonyManager. Only PHONE_TYPE_NONE makes
     * it false.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    int trackInfoScrollY;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    View trackInfoView;
    volatile String lastBadHtml;
    private String statusText;

    /**
     * True for a non-null url that differs from lastBadHtml. onPrepareDialog skips the live-stream
     * metadata fetch for the url held there and shows empty metadata instead.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    // Steps of showTrackInfo, for the track info listener and fallback
    // (Audio297839_TrackInfoListener, TrackInfoFallbackRunnable).
    static void resetTrackInfo(Audio297839 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    static void updateTrackInfoViews(Audio297839 activity) {
        // The scroll offset is reset to 0 so a new track's info opens at the top.
        activity.trackInfoScrollY = 0;
    }

    /**
     * Removing the dialog makes the next showDialog build a fresh one through onCreateDialog.
     */
    static void clearTrackInfoState(Audio297839 activity) {
        activity.removeDialog(GET_TRACK_INFO_DIALOG);
    }

    /**
     * TRACK_INFO_DIALOG keeps its inflated view in trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads for the scroll offset. Both OK and cancel clear showingTrackInfo,
     * so a closed dialog is not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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

            case GET_TRACK_INFO_DIALOG:
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // but only when a task exists.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every showing. For the info dialog it writes each section and hides any whose
     * text is empty. For the progress dialog it starts the metadata fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title:
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist:
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Album:
                header = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Year:
                header = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Shoutcast Metadata:
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Description:
                header = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, once the content height is
                        // known. It happens only when a description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GET_TRACK_INFO_DIALOG) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams use MetadataTask with TrackMetadataListener, unless their url is
                // the one held in lastBadHtml. Then the dialog opens straight away with empty
                // metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        MetadataTask task = new MetadataTask(new TrackMetadataListener(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener internalCallback = new Audio297839_TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(internalCallback);
                        trackInfoTask = task;
                        try {
                            String trackUrl = audioItem.uri;
                            // Asset paths are resolved inside the playlist's folder when one is
                            // set. For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            String folder = (playlist != null ? playlist.folder : null);

                            if (folder != null && !"".equals(folder)) {
                                trackUrl = folder + "/" + trackUrl;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackUrl)});
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the info dialog still opens with no
                            // metadata. It then shows the item's title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        setTrackInfo(audioItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileMetadataTask task = new FileMetadataTask(internalCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // When nothing is pending, for example after a restore without a pending item, the
                // progress dialog is removed on the next handler turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the pending fetch state at once. The dialog swap is posted to the handler created
     * with the activity, so callers on any thread end up doing the UI work on its looper.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata trackMetadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    setTrackInfo(audioItem, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running is cancelled, so it cannot report back to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Before Android M, writing system settings needed no runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * The same click listener handles OK and Cancel and tells them apart by the button id.
     * Dismissing with back goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Stores the request, then on OK opens the system screen for granting this package
     * write-settings access. onActivityResult continues from there. Cancel, back or any other
     * button clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestType = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev710560.app779773"));
                        startActivityForResult(writeSettingsIntent, SETTINGS_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Without storage permission, the request is put on hold. It shows a rationale dialog first
     * when the platform asks for one, otherwise it requests the permission directly, and the
     * request code picks the sound type later. With permission already granted, the track is set
     * straight away and the pending fields are cleared.
     */
    private void requestTrackAs(int requestCode, final int trackIndex) {
        pendingRequestType = requestCode;
        pendingTrackIndex = trackIndex;
        int currentPermission =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (currentPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio297839.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case SET_RINGTONE_REQUEST_CODE:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_REQUEST_CODE:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_REQUEST_CODE:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Needs mounted external storage. Live streams, and ringtones on devices without telephony,
     * are refused with a toast. Otherwise the item, the playlist folder and the type go to
     * SetRingtoneService.
     */
    private void setTrackAs(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types map to a name. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundTypeName;
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so onSaveInstanceState keeps it
        // and onCreate restores the title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String title) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

    private void setTotalTime(String title) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(title);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * With title "Intro", artist "A", trackName "T" and no album, the text becomes "Intro (A, T)".
     * The uri is appended when it is shareable. With no title the uri stands alone, without
     * parentheses. The result is always wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
                else {
                    nowPlayingText = "";
                }
            }
            else {
                String artist = item.artist;
                String title = item.trackName;
                String album = item.album;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasTitle = (title != null && title.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                if (hasArtist || hasTitle || hasAlbum) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasTitle) {
                            nowPlayingText += ", " + title;
                        }
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                    }
                    else if (hasTitle) {
                        nowPlayingText += title;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;
                    }
                    nowPlayingText += ")";
                }
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    private void setTrackInfo(AudioItem audioItem, StreamMetadata trackMetadata) {
        // With metadata, the song title is placed after a blank line. For example, "Radio" and
        // song "Tune" give "Radio", a line separator twice, then "Tune". The stream block lists
        // status (online when status is non-zero), listeners, peak, maximum and bitrate on
        // separate lines.
        if (trackMetadata != null && trackMetadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (trackMetadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + separator + separator + trackMetadata.getSongTitle();
            }
            else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast =
                (trackMetadata.status != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) +
                    separator +
                getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) +
                    separator +
                getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) +
                    separator +
                getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) +
                    separator +
                getString(R.string.metadata_bitrate, trackMetadata.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Album, artist and year are always cleared, so onPrepareDialog hides those sections. The
        // description comes from the item.
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, because each request asks for one permission.
        // The pending fields are cleared afterwards on every path, the default branch included.
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a request that is still pending continues into
        // requestTrackAs if access was granted. Otherwise it is dropped.
        if (requestCode == SETTINGS_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestTrackAs(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Brings the cache entries into line with the playlist and the service in the background: it
     * clears downloaded flags whose files are gone, queues automatic downloads and marks the play
     * state. onPostExecute redraws the list only when something changed and the task was not
     * cancelled; onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio297839 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CachePreferences.isCachingEnabled();
                boolean downloadAll = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, serviceItem is the empty item, so no
                    // row counts as playing.
                    boolean serviceActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = (serviceActive ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int entryCount = activity.playlist.size();
                    for (int i = 0; i < entryCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(serviceItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists = false;
                                    // With caching disabled, cacheFileExists stays false, so every
                                    // downloaded flag is cleared.
                                    if (keepCached) {
                                        cacheFileExists = (activity.cacheService != null &&
                                                uri != null && uri.length() > 0 &&
                                                new File(activity.cacheService.getPath(uri)).exists());
                                    }
                                    if (!cacheFileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheItemState status = cacheItem.state;
                                // Queued entries start downloading, without autoplay, when
                                // automatic download is enabled.
                                if (downloadAll && status == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheItemState.PLAYING ||
                                        status == CacheItem.CacheItemState.STREAMING) {
                                    if (!serviceActive || !isPlaying) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item is marked STREAMING, PLAYING or PAUSED from the
                            // service, and changed is set even if the mark was already the same.
                            if (serviceActive && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no service, only the downloaded-file check runs.
                    int entryCount = activity.playlist.size();
                    for (int i = 0; i < entryCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists = false;
                                    if (keepCached) {
                                        cacheFileExists = (activity.cacheService != null &&
                                                uri != null && uri.length() > 0 &&
                                                new File(activity.cacheService.getPath(uri)).exists());
                                    }
                                    if (!cacheFileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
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
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
