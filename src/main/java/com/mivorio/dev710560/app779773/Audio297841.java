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
 * The activity is its own click listener for the transport buttons and the PlaylistAdapter's
 * selection and context-menu listener, so row taps and long presses arrive in onTrackSelected and
 * onCreateTrackContextMenu.
 */
public class Audio297841
extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.TrackContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int swatchColor;
    /**
     * Last text put in the title line by setTitleText; it is saved as StatusText, shown again in
     * onCreate, and compared with the no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy, so every use is
     * guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null and
     * unregistered and nulled in onStop, which keeps registration to one at a time.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Non-null only after cacheConnection connects; most cache actions in the context menu fall
     * back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop; its loop checks isCancelled between tracks.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info text, saved in the bundle and applied after layout in
     * onPrepareDialog so a recreated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the texts shown in dialog 2; a null or empty one hides its
     * heading, divider line and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind progress dialog 3. It is saved as GettingTrackInfo,
     * and a restored non-null value makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrack;
    /**
     * Background fetch for dialog 3; cancelled with interruption when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of the last stream whose metadata fetch reported an error; isNewHtml refuses that URL so
     * its info opens with empty metadata and no new request. volatile makes a write visible to
     * other threads at once.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from Audio297841_PlaylistManager rather than being built in
     * onCreate; it gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next time the service takes over a playlist (onServiceConnected or
     * setupTrackList) track 0 is started and the flag is cleared.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only while needRefreshAction holds; showRefreshAction and
     * hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshAction request made before the menu existed; onCreateOptionsMenu
     * replays it, and it survives recreation in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be visible; both dialog buttons clear it, and a restored true
     * forces a max age of 0 on the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Playlist the adapter shows; it can be replaced by the service's equal playlist in
     * onServiceConnected or by one the manager loaded or expanded.
     */
    private Playlist playlist;
    private CacheConnection cacheHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id given to DefaultLabels.getLabel for the fallback share text; -1 until something
     * assigns it.
     */
    int defaultLabelRes;
    /**
     * A ringtone request waiting on permissions: the type (1 ringtone, 2 notification, 3 alarm, as
     * in the context menu groups) and the playlist index; -1 in either means no request.
     */
    private int pendingRingtoneType;
    private int pendingTrackIndex;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlaybackMode playbackMode;
    /**
     * One Toast reused by showToast, so a new message replaces the shown one instead of queuing
     * behind it.
     */
    private Toast toast;
    /**
     * baseColor tints the main controls and accentColor the shuffle and repeat indicators while
     * they are off; applyColors sets both.
     */
    private int baseColor;
    private int accentColor;
    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect; serviceBinding
     * marks a bind call in progress so onStart doesn't bind twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds, and onContextItemSelected
     * checks them again before acting.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Whether the options menu keeps the share action as a toolbar button.
     */
    private boolean shareMenuVisible;
    /**
     * Current blink phase of the elapsed-time label, flipped on each blinker tick.
     */
    private boolean blinkVisible;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinker;
    /**
     * Position poll; it runs once a second while the service is playing.
     */
    private final Runnable progressUpdater;

    /**
     * The connections and runnables are built here because they capture this instance; the
     * remaining fields start at their sentinel values.
     */
    public Audio297841()
    {
        // -1 in these three fields means none: no label resource, no pending ringtone type, no
        // pending track.
        this.defaultLabelRes = -1;
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
        // Only the starting mode; onStart replaces it from preferences.
        this.playbackMode = PlaybackMode.STREAM;
        this.toast = null;
        // Both colors share one starting value until applyColors replaces them in onCreate.
        this.baseColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        // With the defaults, a row's context menu holds only track info and share, since ringtone,
        // notification and alarm start disallowed.
        this.shareAllowed = true;
        this.shareMenuVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        // On connect, takes the service, syncs the seek bar and blink state, then reconciles the
        // local playlist with the service's one.
        this.serviceConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder must be a ServiceBinder, and the service comes from its
                // serviceReference; any other binder type fails the cast.
                Audio297841.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Audio297841.this.serviceBound = true;
                // audioService is assigned first because updateSeekBar reads it.
                Audio297841.this.updateSeekBar();
                // Blinking was stopped in onStop, so a service that is still paused starts the
                // blinking again here.
                if (Audio297841.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio297841.this.startBlinking();
                }
                if (Audio297841.this.playlist != null && Audio297841.this.audioService != null) {
                    final Playlist servicePlaylist = Audio297841.this.audioService.getPlaylist();
                    // A service with a non-empty playlist keeps it; if that playlist equals the
                    // local one by isSameAs, the activity adopts the service's object so the list
                    // shows the index and state being played. A non-equal one is left alone.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio297841.this.playlist.isSameAs(servicePlaylist)) {
                            Audio297841.this.playlist = servicePlaylist;
                            // startIndex goes back to 0 and auto-start is turned off whenever a
                            // playlist is adopted or handed over here.
                            Audio297841.this.audioService.startIndex = 0;
                            Audio297841.this.audioService.setAutoStart(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio297841.this.trackList.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // A service with no playlist, or an empty one, gets the local playlist.
                        Audio297841.this.audioService.setPlaylist(Audio297841.this.playlist);
                        Audio297841.this.audioService.startIndex = 0;
                        Audio297841.this.audioService.setAutoStart(false);
                    }
                    // Starting track 0 only makes sense once the service holds this playlist,
                    // which both branches above ensure or leave unchanged.
                    if (Audio297841.this.refreshPending) {
                        Audio297841.this.playTrackAt(0);
                        Audio297841.this.refreshPending = false;
                    }
                }
                // Indicators are redrawn from preferences after the service is known.
                Audio297841.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the bound flag is cleared; playTrackAt checks it to decide whether to bind
                // again.
                Audio297841.this.serviceBound = false;
            }
        };
        // On connect, stores the cache service and asks it for this activity's cache file; on
        // disconnect both the bound flag and cacheHolder are cleared.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio297841.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Audio297841.this.cacheBound = true;
                Audio297841.this.cacheService.requestCacheFile("Audio297841_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio297841.this.cacheBound = false;
                Audio297841.this.cacheHolder = null;
            }
        };
        // Toggles the elapsed time label on and off while playback is paused.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio297841.this.currentTimeView != null) {
                    // blinkVisible starts false, so the first tick hides the label and sets the
                    // flag, the second shows it and clears it, and so on until stopBlinking forces
                    // it visible.
                    if (Audio297841.this.blinkVisible) {
                        Audio297841.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio297841.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio297841.this.blinkVisible = !Audio297841.this.blinkVisible;
                }
            }
        });
        // Reads the service position, updates the bar and label, and reposts itself on the seek
        // bar one second later only while the service is playing. After onStop nulls seekBar the
        // next run returns, ending the chain.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio297841.this.audioService == null) {
                    return;
                }
                if (Audio297841.this.seekBar == null) {
                    return;
                }
                final int position = Audio297841.this.audioService.getCurrentPosition();
                // -1 means the service has no position; the label then reads 0:00 instead of a
                // formatted -1.
                if (position != -1) {
                    Audio297841.this.seekBar.setProgress(position);
                    Audio297841.this.setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    Audio297841.this.seekBar.setProgress(position);
                    Audio297841.this.setCurrentTime("0:00");
                }
                // When playback is not running the chain ends here; updateSeekBar starts a new one
                // on the next Playing broadcast.
                if (Audio297841.this.audioService.isPlaying()) {
                    Audio297841.this.seekBar.postDelayed(Audio297841.this.progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Inflates the control bar, wires the buttons, restores saved state, then picks the playlist
     * source: wait for a manager already loading, ask the manager to load, or build the playlist
     * from resource arrays at once.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio297841_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is replaced by the music_controls layout; if inflation returns nothing the
            // stub is hidden.
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // one assigned by the stub.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are found only if not already cached, and every click goes to onClick, which
        // switches on the view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list is required here, since it is used without a null check.
        this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
        // The RecyclerView doesn't re-measure itself when the adapter's contents change.
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        // Set when a saved pendingTrack shows that an info fetch was under way.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Every key read here matches one written in onSaveInstanceState, including the
            // spelling LastBad7Html.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status is shown again at once so the title line survives rotation.
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A fresh or recreated activity never carries a pending autostart into the new instance.
        this.refreshPending = false;
        // The manager is still loading a playlist, so nothing is loaded here. The expandable flag is
        // recomputed only on a fresh start, because a restored bundle already carries it.
        if (Audio297841_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio297841_track_types, R.array.Audio297841_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion already under way shows the refresh spinner, or records it for the
            // menu.
            if (Audio297841_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        else {
            // Expandability is recomputed from the track types and files arrays on every
            // non-loading start.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio297841_track_types, R.array.Audio297841_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age sent to the manager is 0 while an info dialog was open or being
                // fetched, otherwise 86,400,000 ms, which is one day.
                this.loadPlaylist(this.showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            }
            else {
                // Non-expandable playlists are built here from the files, titles, descriptions and
                // types arrays, with modes read from preferences and this class recorded as the
                // owner.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio297841/playlist_779773_710560_297841";
                expander.addTracks(this, R.array.Audio297841_track_files, R.array.Audio297841_track_titles, R.array.Audio297841_track_descriptions, R.array.Audio297841_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.loadShuffleMode();
                expander.repeatMode = this.loadRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                // The adapter is created only after playlist is assigned, since it takes
                // this.playlist.
                this.setupTrackList();
            }
        }
        // Hardware volume keys adjust stream 3, the value of AudioManager.STREAM_MUSIC.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 uses the toolbar theme's text color until onToolbarSwatchReady supplies one.
        this.applyColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress shown
     * while info is fetched. A dialog is created once and kept until removeDialog, so each fetch
     * removes dialog 3 to get a fresh one next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Inflated without a parent and kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK and cancel both clear showingTrackInfo so a later recreation doesn't
                    // reopen the dialog.
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio297841.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio297841.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog only acts when a fetch exists: it interrupts the
                // task, forgets the pending track so it isn't saved, and removes dialog 3.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio297841.this.metadataTask != null) {
                            Audio297841.this.metadataTask.cancel(true);
                            Audio297841.this.metadataTask = null;
                            Audio297841.this.pendingTrack = null;
                            Audio297841.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Clears the fetch state at once, then posts the UI work to the handler: it closes the
     * progress dialog, fills the trackInfo fields from the item and the stream metadata, and opens
     * dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.metadataTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio297841.this.removeDialog(3);
                    // StreamMetadata.empty() is compared by identity, so that shared instance is
                    // treated the same as null: title only, no stream section.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        final String newline = System.getProperty("line.separator");
                        // With a song title the two are joined by a blank line; an item titled
                        // Radio with song Tune gives "Radio", a line separator twice, then "Tune".
                        if (streamMetadata.getSongTitle().length() > 0) {
                            Audio297841.this.trackInfoTitle = audioItem.title + newline + newline + streamMetadata.getSongTitle();
                        }
                        else {
                            Audio297841.this.trackInfoTitle = audioItem.title;
                        }
                        final StringBuilder builder = new StringBuilder();
                        String status;
                        // Any non-zero status reads as online.
                        if (streamMetadata.status != 0) {
                            status = Audio297841.this.getString(R.string.metadata_status_online);
                        }
                        else {
                            status = Audio297841.this.getString(R.string.metadata_status_offline);
                        }
                        // Five lines separated by the platform line separator: status, current and
                        // unique listeners, peak listeners, max listeners, bitrate.
                        Audio297841.this.trackInfoShoutcast = builder.append(status).append(newline).append(Audio297841.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners))).append(newline).append(Audio297841.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata.peakListeners))).append(newline).append(Audio297841.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata.maxListeners))).append(newline).append(Audio297841.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.bitrate))).toString();
                    }
                    else {
                        Audio297841.this.trackInfoTitle = audioItem.title;
                        Audio297841.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so their groups are hidden; only the
                    // tag-reading path for files and assets fills them.
                    Audio297841.this.trackInfoArtist = "";
                    Audio297841.this.trackInfoAlbum = "";
                    Audio297841.this.trackInfoYear = "";
                    Audio297841.this.trackInfoDescription = audioItem.description;
                    // A fresh info dialog opens scrolled to the top.
                    Audio297841.this.trackInfoScrollY = 0;
                    Audio297841.this.showingTrackInfo = true;
                    Audio297841.this.showDialog(2);
                    Audio297841.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    // Steps of showTrackInfo, for the track info listener and fallback
    // (Audio297841_TrackInfoListener, Audio297841_TrackInfoFallback).
    void clearTrackInfo() {
        this.metadataTask = null;
        this.pendingTrack = null;
    }

    /**
     * Only the scroll offset is reset; the text fields keep their values.
     */
    void refreshTrackInfoViews() {
        // A new track starts at the top of the info text.
        this.trackInfoScrollY = 0;
    }

    /**
     * Removing rather than dismissing drops the cached dialog, so the next showDialog(3) creates
     * and prepares a new one.
     */
    void dismissLoadingState() {
        this.removeDialog(3);
    }

    /**
     * Marks a configuration-change retain in progress and defers to the superclass; onPause clears
     * the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // pendingTrack is written only when set, so a restore without it leaves the field null and
        // no fetch is assumed.
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Restoration happens in onCreate; nothing is added here.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action becomes a toolbar button with its own icon; when share is hidden the
        // item is removed from the menu.
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item is kept only when needed; a spinner requested before the menu existed
        // is started now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs before each menu display, so the checked shuffle and repeat entries always follow the
     * stored preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // SEQUENTIAL checks shuffle_mode_off; any other stored mode checks
                // shuffle_mode_on.
                final MenuItem checkedShuffleItem = shuffleSubMenu.findItem((this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                int checkedId;
                // An unrecognized repeat mode checks the off entry.
                switch (repeatMode) {
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem checkedRepeatItem = repeatSubMenu.findItem(checkedId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each menu action sets handled; false lets the superclass try the item too.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position is saved before expansion so setupTrackList can scroll back to it
            // when the new playlist arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat entries act only when a playlist exists; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text preference order: the service's now-playing text plus its item's URI when
            // shareable, then the local current item, then the default label.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not treated as something being listened to.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, DefaultLabels.getLabel(this, this.defaultLabelRes));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle entries change the mode silently and still report unhandled, so the
            // superclass also receives them.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop goes to the service as its stop action; without a service nothing is sent.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio297841_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Cancels any info fetch and drops references after the superclass has run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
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
        return Audio297841.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsForRingtone.
     * resultCode is ignored; the permission is checked again, and if granted the saved request
     * moves on to the storage step, else it is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.requestStorageForRingtone(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list scroll position and playlist state each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Dispatches on the clicked view id; every service action is an intent started on the
     * service's own class.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            // Play hands the local playlist to the service and starts it at the local current
            // index, or at 0 without a playlist; with no service bound the click does nothing.
            if (view.getId() == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            }
            else {
                // Pause and stop are forwarded only when a service is bound.
                if (view.getId() == R.id.pause) {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                }
                if (view.getId() == R.id.stop) {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                }
                // When the service is playing this playlist it steps tracks itself; otherwise only
                // the local current index moves back and the rows are redrawn, without starting
                // playback.
                if (view.getId() == R.id.prev) {
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // Same split as previous: service next action, or a local MANUAL advance with a
                // redraw.
                if (view.getId() == R.id.next) {
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // Toggles between SEQUENTIAL and SHUFFLE from the stored mode and shows a toast
                // naming the new state.
                if (view.getId() == R.id.indicator_shuffle) {
                    if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
                else if (view.getId() == R.id.indicator_repeat) {
                    switch (this.loadRepeatMode()) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs before every display of a managed dialog: dialog 2 is filled from the trackInfo fields,
     * and dialog 3 starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five fields below drives a heading, a divider line and a text view together:
        // all visible with text, or all gone when the field is null or empty.
        if (id == 2) {
            boolean showing = false;
            if (this.showingTrackInfo) {
                showing = true;
            }
            if (showing && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string instead of a
                    // blank line.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied only when a description exists, and it is
                        // posted so it runs after the text is laid out.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio297841.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            final AudioItem pendingTrack = this.pendingTrack;
            // Without a pending track there is nothing to fetch, so the progress dialog is
            // replaced by the info dialog with whatever fields are already stored.
            if (pendingTrack == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio297841.this.removeDialog(3);
                            Audio297841.this.showDialog(2);
                        }
                    });
                }
                return;
            }
            // Live streams ask the stream for metadata unless its URL last returned an error;
            // files and assets read tags instead.
            if (pendingTrack.type.isLiveStream()) {
                if (this.isNewHtml(pendingTrack.uri)) {
                    this.pendingTrack = pendingTrack;
                    // On success the task is cleared and the metadata handed to showTrackInfo,
                    // which clears the pending track again.
                    final MetadataTask.ResultListener metadataTaskListener = new MetadataTask.ResultListener() {
                        @Override
                        public final void onMetadata(final StreamMetadata streamMetadata) {
                            Audio297841.this.metadataTask = null;
                            Audio297841.this.pendingTrack = pendingTrack;
                            Audio297841.this.removeDialog(3);
                            Audio297841.this.showTrackInfo(pendingTrack, streamMetadata);
                        }

                        @Override
                        public final void onError(final String url, final int code) {
                            Audio297841.this.lastBadHtml = url;
                            Audio297841.this.metadataTask = null;
                            Audio297841.this.pendingTrack = null;
                            Audio297841.this.removeDialog(3);
                            if (Audio297841.this.handler != null) {
                                Audio297841.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio297841.this.removeDialog(3);
                                        Audio297841.this.showTrackInfo(pendingTrack, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    };
                    final MetadataTask task = new MetadataTask(metadataTaskListener);
                    // The task is stored before execution so cancelling the progress dialog can
                    // reach it.
                    this.metadataTask = task;
                    task.execute(new String[] { pendingTrack.uri });
                }
                else {
                    // A URL that failed before goes straight to the info dialog with empty
                    // metadata.
                    this.showTrackInfo(pendingTrack, StreamMetadata.empty());
                }
            }
            else {
                this.pendingTrack = pendingTrack;
                // Tags read from the asset or file fill artist, album and year.
                final TrackInfoListener tagListener = new Audio297841_TrackInfoListener(this, pendingTrack);
                // Assets are opened as file descriptors here, on the calling thread; other tracks
                // pass their URI to a file task.
                if (pendingTrack.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                    this.metadataTask = assetTask;
                    try {
                        final String uri = pendingTrack.uri;
                        // With folder audio and uri a.mp3 the asset path is audio/a.mp3; a null or
                        // empty folder leaves the uri alone.
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio297841.this.removeDialog(3);
                                    Audio297841.this.showTrackInfo(pendingTrack, StreamMetadata.empty());
                                }
                            });
                        }
                    }
                }
                else {
                    final FileMetadataTask fileTask = new FileMetadataTask(tagListener);
                    this.metadataTask = fileTask;
                    fileTask.execute(new String[] { pendingTrack.uri });
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes are the ringtone types 1, 2 and 3, mapped to set types 1, 2 and 4, so 3
        // becomes the alarm sound. grantResults[0] == 0 is PackageManager.PERMISSION_GRANTED.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after any result, granted or not, and for any request
        // code.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react to a restart: the ad is refreshed and the manager's last
     * status decides whether to expand again or reload with a one-day max age; any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!this.playlistExpandable) {
            return;
        }
        AdManager.refresh();
        final PlaylistStatus status = Audio297841_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
        }
        if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reads the player type, binds the service if no bind is active, registers the three
     * receivers, and syncs the seek bar, which stays disabled until a service is connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bindService call while the first is still connecting;
        // onStop clears both flags. BIND_AUTO_CREATE creates the service if needed.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent carries the START action and player type 0.
            final Intent intent = new Intent("com.mivorio.dev710560.app779773.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Service broadcasts: state, now-playing text, position, track change and error.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app779773.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        // Results from SetRingtoneService.
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev710560.app779773.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        // Load, not-loaded, save, expand and error results from the playlist manager.
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev710560.app779773.Audio297841.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app779773.Audio297841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app779773.Audio297841.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev710560.app779773.Audio297841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev710560.app779773.Audio297841.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds, unregisters every receiver, drops cached views and stops the blink with the label
     * left visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio297841_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // A null titleView makes the next updateSeekBar take the title from the service again, and
        // a null seekBar ends the position poll.
        this.titleView = null;
        this.seekBar = null;
        // onServiceConnected starts the blinking again when the service is still paused.
        this.blinker.stop();
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        // Any refresh spinner is collapsed while stopped.
        this.hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, final int textColor) {
        // -1 means no swatch color. The control bar keeps its background, and only textColor goes on to
        // applyColors.
        if (backgroundColor != -1) {
            this.swatchColor = backgroundColor;
            backgroundColor = this.swatchColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(backgroundColor);
            }
        }
        this.applyColors(textColor);
    }

    /**
     * textColor is a text color, or -1 to use the toolbar theme's primary text color. The accent is the
     * theme's secondary text color derived from that base. If toolbar_theme doesn't resolve, the
     * previous colors stay.
     */
    private void applyColors(final int textColor) {
        if (textColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.baseColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.baseColor = textColor;
        }
        // The accent starts equal to the base color and is replaced by the theme's secondary text
        // color only when toolbar_theme resolves.
        this.accentColor = this.baseColor;
        final int toolbarTheme2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme2), this.baseColor);
        }
        // Play, pause, previous, next, title and both time labels take the base color; the shuffle
        // and repeat indicators take the accent until their update methods tint them per mode.
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.baseColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.baseColor);
        }
        final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.baseColor);
        }
    }

    /**
     * Supplies the audio_main layout when the superclass asks for content.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Stores the request, then either sets the sound at once when storage write is already
     * granted, shows a rationale dialog before asking, or asks directly. The request code is the
     * ringtone type so onRequestPermissionsResult can map it back.
     */
    private void requestStorageForRingtone(final int pendingRingtoneType, final int pendingTrackIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;
        // Non-zero means the permission isn't granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Only a positive answer keeps the pending request alive; every other
                            // outcome, including cancel, resets both fields to -1.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio297841.this.pendingRingtoneType = -1;
                                Audio297841.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The fields are read here because the dialog outlives this call.
                                ActivityCompat.requestPermissions(Audio297841.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio297841.this.pendingRingtoneType);
                                break;
                            }
                            default: {
                                Audio297841.this.pendingRingtoneType = -1;
                                Audio297841.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio297841.this.pendingRingtoneType = -1;
                        Audio297841.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
        }
        else {
            // Type mapping: 1 stays 1, 2 stays 2 and 3 becomes 4; any other type sets nothing.
            switch (pendingRingtoneType) {
                case 1: {
                    this.setAsRingtone(pendingTrackIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsRingtone(pendingTrackIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsRingtone(pendingTrackIndex, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow system settings changes; OK opens the system screen for this package
     * with request code 50, which onActivityResult uses to continue with the storage step.
     */
    private void requestWriteSettingsForRingtone(final int pendingRingtoneType, final int pendingTrackIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio297841.this.pendingRingtoneType = -1;
                        Audio297841.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app779773"));
                        Audio297841.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio297841.this.pendingRingtoneType = -1;
                        Audio297841.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio297841.this.pendingRingtoneType = -1;
                Audio297841.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which value; back or
     * outside taps go to the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * index is a playlist index and type a set type of 1, 2 or 4; any other type makes getSetTypeName
     * throw on the error paths. Needs mounted external storage, refuses live streams, and refuses
     * the ringtone type on devices without telephony. The actual work is done by
     * SetRingtoneService, whose answers arrive on the broadcasts registered in onStart.
     */
    private void setAsRingtone(final int index, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                // An out-of-range index gives a null item and the could-not-get-item toast.
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSetTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service receives the item, the playlist folder and the set type.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSetTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps set types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSetTypeName(final int type) {
        switch (type) {
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Parks a playlist carrying path, modes and owner, but no tracks, as the manager's current
     * playlist, then asks the manager to fill it from the resource arrays and save it afterwards.
     * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297841.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio297841_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio297841/playlist_779773_710560_297841";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.loadShuffleMode();
        expander.repeatMode = this.loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio297841_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID", R.array.Audio297841_track_files);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio297841_track_titles);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio297841_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio297841_track_types);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297841_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * maxAgeMillis becomes the MAX_AGE_MILLISECS extra. The outcome arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The request goes to the manager as a LOAD action naming the playlist file.
        final Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297841.PlaylistManager.action.LOAD", null, this, Audio297841_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297841_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The current playlist is handed to the manager before the service starts, so the SAVE request
     * finds it.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297841.PlaylistManager.action.SAVE", null, this, Audio297841_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297841_playlist.json");
        Audio297841_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, scrolls to the saved
     * list index, then handles a pending autostart.
     */
    private void setupTrackList() {
        if (this.trackList != null) {
            if (this.trackList.getAdapter() == null) {
                this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio297841));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.trackList.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // 0 when no position was saved.
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                final boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Track 0 starts when the service is stopped, or paused on a different playlist; a
                // service paused on this playlist is left as it is.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                    this.playTrackAt(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * Negative positions are ignored; any other one plays that row.
     */
    @Override
    public final void onTrackSelected(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventKey();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id for the action and the row position as its item id, so
     * onContextItemSelected reads the position from getItemId; long-pressing row 5 adds share as
     * group 4, item 5.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony; notification, alarm and share depend on their flags
            // alone.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes on the group id and uses the item id as the playlist index; item id -1 and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 re-check their permission flag, then run the write-settings step first
            // when it is still needed, else the storage step.
            case 1: {
                if (!this.ringtoneAllowed) {
                    return true;
                }
                if (this.canWriteSettings()) {
                    this.requestStorageForRingtone(1, itemId);
                }
                else {
                    this.requestWriteSettingsForRingtone(1, itemId);
                }
                return true;
            }
            case 2: {
                if (!this.notificationAllowed) {
                    return true;
                }
                if (this.canWriteSettings()) {
                    this.requestStorageForRingtone(2, itemId);
                }
                else {
                    this.requestWriteSettingsForRingtone(2, itemId);
                }
                return true;
            }
            case 3: {
                if (!this.alarmAllowed) {
                    return true;
                }
                if (this.canWriteSettings()) {
                    this.requestStorageForRingtone(3, itemId);
                }
                else {
                    this.requestWriteSettingsForRingtone(3, itemId);
                }
                return true;
            }
            // Shares the row's formatted text; a missing playlist or item shows an error toast
            // instead.
            case 4: {
                if (!this.shareAllowed) {
                    return true;
                }
                Intent intent = null;
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        String shareText;
                        if ((shareText = this.buildNowPlayingText(item)).length() == 0) {
                            shareText = this.getString(R.string.listening_to, DefaultLabels.getLabel(this, this.defaultLabelRes));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                    return true;
                }
                return true;
            }
            // Remembers the row and opens the progress dialog, whose prepare step starts the
            // fetch.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.pendingTrack = item;
                        this.showDialog(3);
                        return true;
                    }
                    return true;
                }
                return true;
            }
            // Queues a download with autoplay, through the bound cache service or else by starting
            // AudioCacheService with a DOWNLOAD intent; live streams and undownloadable items are
            // skipped.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri, false, true);
                        }
                        else {
                            final Intent intent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                        getEventKey();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                    return true;
                }
                return true;
            }
            // Same as the previous group but without autoplay.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri, false, false);
                            return true;
                        }
                        final Intent intent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                    return true;
                }
                return true;
            }
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        return true;
                    }
                    return true;
                }
                return true;
            }
            // Both groups play the row.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                getEventKey();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pauses only when the row is the current track of the playlist the service plays.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            // Stops under the same condition as pause.
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            // Restarts from zero: the playing row is sought to 0, and any row's saved cache
            // progress is reset; rows are redrawn when either changed.
            case 18: {
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                boolean changed;
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.audioService.seekTo(0);
                    changed = true;
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                    }
                }
                else {
                    changed = false;
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                }
                if (changed) {
                    final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                return true;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        final Intent intent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", item.uri);
                        this.startService(intent);
                        return true;
                    }
                    return true;
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * With a title, the text is the title plus any of artist, album and year in parentheses: title
     * T, artist A, album B gives "T (A, B)"; only a year Y gives "T (Y)". A shareable URI is
     * appended after a space; without a title the URI alone is used.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                int hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = 1;
                }
                else {
                    hasArtist = 0;
                }
                int hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = 1;
                }
                else {
                    hasAlbum = 0;
                }
                int hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = 1;
                }
                else {
                    hasYear = 0;
                }
                text = title;
                if (hasArtist != 0 || hasAlbum != 0 || hasYear != 0) {
                    String details = text + " (";
                    if (hasArtist != 0) {
                        details += artist;
                        if (hasAlbum != 0) {
                            details = details + ", " + album;
                        }
                        if (hasYear != 0) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum != 0) {
                        details += album;
                        if (hasYear != 0) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear != 0) {
                        details += year;
                    }
                    text = details + ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // The result is always passed through the listening_to format, even when the inner text is
        // empty.
        return this.getString(R.string.listening_to, text);
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        // The player state name and current index are saved with the list
                        // position.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before returning.
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist equals the local one by isSameAs; most transport and
     * broadcast paths depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Reads PLAYLIST_MODE from the shared AudioActivity preferences, defaulting to SEQUENTIAL when
     * the key is absent. valueOf never returns null, so the later fallbacks run only when the
     * preferences object is null; an unknown stored name throws.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    // Keeps the current track of a freshly loaded playlist in step with the service's playlist.
    void setCurrentTrackFromPlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The current index is carried over only when the service's playlist doesn't match
                // the current local playlist but isSameAs holds against newPlaylist.
                // Otherwise newPlaylist keeps its own index.
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when the item there is the service's
                    // current item; otherwise the current item is found in newPlaylist by
                    // identity, then by URI, and -1 when there is none.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem current = this.audioService.getCurrentItem();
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, and the service
                // always ends up holding newPlaylist with startIndex reset.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // This runs whenever a service exists and newPlaylist is non-null, even if the service
            // had no playlist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, persists it under
     * PLAYLIST_MODE, and shows message as a toast only when non-empty; menu callers pass null to stay
     * silent. The service's playlist is reshuffled only when there is no local playlist or its
     * tracks differ from the local one's.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling happens on every switch to SHUFFLE, not only on the first.
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // With no local playlist the service's playlist is always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                // The stored name is what loadShuffleMode and onPrepareOptionsMenu read back.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent color; SHUFFLE keeps the drawable and tints
     * it with the base color; anything else matches SEQUENTIAL.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageView.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service gets the mode first, then the local playlist, the indicator and preferences; a
     * non-empty message is shown as a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF uses the repeat icon in the accent color, ONE_TRACK the repeat-one icon in the base
     * color, ALL_TRACKS the repeat icon in the base color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Both indicators follow the stored preferences, not the playlists.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.loadShuffleMode());
        this.updateRepeatIndicator(this.loadRepeatMode());
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing is true and the service
     * plays this playlist.
     */
    private void updatePlayButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Only true when the url differs from the last one that returned an unusable status page.
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * service gives.
     */
    private boolean cacheFileExists(final String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * Re-finds the seek bar on each call. It is enabled only while the service plays this
     * playlist: max becomes the duration, progress and both labels are set, polling starts if
     * playing, and a user drag seeks.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is pulled from the service only after titleView was cleared, as
                    // onStop and playTrackAt do.
                    if (this.titleView == null) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    // -1 means the service knows no duration, shown as 0:00.
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        // Only user drags act; the label follows the drag even when the service is
                        // playing another playlist, but only this playlist is sought.
                        if (fromUser && Audio297841.this.audioService != null) {
                            if (Audio297841.this.isPlayingCurrentPlaylist()) {
                                Audio297841.this.audioService.seekTo(progress);
                            }
                            Audio297841.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Zeroes the bar and label without touching the service.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * The label is forced visible after stopping so it can't stay hidden on an off phase; nothing
     * happens until the label has been found.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so it is still saved and restored.
     */
    private void setTitleText(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Moves the local index, hands the playlist to the service and plays the track at index. Nothing reaches
     * the service when the adapter has no item at index. If the service isn't bound yet, it is bound
     * with the same intent and the seek bar waits for onServiceConnected.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            // The local index moves even when nothing is sent to the service.
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.trackList.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(index);
        }
        else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the title view makes updateSeekBar fetch the new title from the service.
            this.titleView = null;
            // Without a bound service the same intent is bound, and seek bar work waits for
            // onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateSeekBar();
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * The pending flag is cleared even when no menu item exists.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio297841.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name, as another app may send, is ignored.
                if (!AudioService.PlaybackState.isName(state))
                    return;
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // zeroes the position.
                    case Preparing: {
                        if (Audio297841.this.audioService != null) {
                            Audio297841.this.setTitleText(Audio297841.this.audioService.getNowPlayingText());
                        }
                        Audio297841.this.updatePlayButtons(true);
                        Audio297841.this.stopBlinking();
                        if (Audio297841.this.seekBar != null) {
                            Audio297841.this.seekBar.setProgress(0);
                        }
                        Audio297841.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets the bar and shows play; the title is cleared unless it
                    // already reads no_track.
                    case Stopped: {
                        Audio297841.this.resetSeekBar();
                        Audio297841.this.updatePlayButtons(false);
                        Audio297841.this.stopBlinking();
                        if (Audio297841.this.statusText != null && !Audio297841.this.statusText.equals(Audio297841.this.getString(R.string.no_track))) {
                            Audio297841.this.setTitleText("");
                        }
                        break;
                    }
                    // Playing refreshes the whole bar, which also restarts the position poll.
                    case Playing: {
                        Audio297841.this.updateSeekBar();
                        Audio297841.this.updatePlayButtons(true);
                        Audio297841.this.stopBlinking();
                        break;
                    }
                    // Paused shows the play button and blinks the elapsed time.
                    case Paused: {
                        Audio297841.this.updatePlayButtons(false);
                        Audio297841.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after any valid state so their play markers follow the service.
                final RecyclerView.Adapter adapter = Audio297841.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio297841.this.seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    final int position = intent.getIntExtra("com.mivorio.dev710560.app779773.extra.SEEK_POSITION", 0);
                    Audio297841.this.seekBar.setProgress(position);
                    Audio297841.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            // An empty or missing text shows no_track; while stopped, a real title other than
            // no_track is cleared instead of replaced.
            if ("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio297841.this.audioService != null && Audio297841.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio297841.this.statusText != null && !Audio297841.this.statusText.equals(Audio297841.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = Audio297841.this.getString(R.string.no_track);
                }
                Audio297841.this.setTitleText(text);
                return;
            }
            if ("com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // An error message replaces the title; a missing message leaves it.
            if ("com.mivorio.dev710560.app779773.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio297841.this.setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Applies manager results: a loaded or expanded playlist replaces the local one, a missing one
     * triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app779773.Audio297841.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean handToService;
                // Decided before the playlist is replaced: the service takes the new playlist when
                // it has none or its playlist equals the old local one, and keeps its own when it
                // plays something different.
                if (Audio297841.this.audioService == null || (Audio297841.this.audioService.getPlaylist() != null && !Audio297841.this.audioService.getPlaylist().isSameAs(Audio297841.this.playlist))) {
                    handToService = false;
                }
                else {
                    handToService = true;
                }
                // Stored modes override whatever the loaded playlist carried.
                final Playlist.RepeatMode repeatMode = Audio297841.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio297841.this.loadShuffleMode();
                final Playlist loaded = Audio297841_PlaylistManager.getCurrentPlaylist();
                // The manager's current playlist is read once; if it is null the broadcast does
                // nothing.
                if (loaded == null) {
                    return;
                }
                Audio297841.this.playlist = loaded;
                Audio297841.this.playlist.repeatMode = repeatMode;
                Audio297841.this.playlist.shuffleMode = shuffleMode;
                Audio297841.this.setCurrentTrackFromPlaylist(Audio297841.this.playlist);
                Audio297841.this.setupTrackList();
                Audio297841.this.updateModeIndicators();
                // A loaded playlist is saved back at once.
                Audio297841.this.savePlaylist();
                if (handToService) {
                    Audio297841.this.audioService.setPlaylist(Audio297841.this.playlist);
                    Audio297841.this.audioService.startIndex = 0;
                }
                Audio297841.this.updateSeekBar();
                // A service paused on this playlist blinks the elapsed time again.
                if (Audio297841.this.audioService != null && Audio297841.this.isPlayingCurrentPlaylist() && Audio297841.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio297841.this.startBlinking();
                }
            }
            else {
                // A playlist that couldn't be loaded is rebuilt by expansion.
                if ("com.mivorio.dev710560.app779773.Audio297841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Audio297841.this.expandPlaylist();
                    return;
                }
                // Same takeover as a load but without the save, since the expansion request
                // already asked the manager to save; the spinner stops even if no playlist
                // arrived.
                if ("com.mivorio.dev710560.app779773.Audio297841.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean handToService;
                    if (Audio297841.this.audioService == null || (Audio297841.this.audioService.getPlaylist() != null && !Audio297841.this.audioService.getPlaylist().isSameAs(Audio297841.this.playlist))) {
                        handToService = false;
                    }
                    else {
                        handToService = true;
                    }
                    final Playlist.RepeatMode repeatMode = Audio297841.this.loadRepeatMode();
                    final Playlist.ShuffleMode shuffleMode = Audio297841.this.loadShuffleMode();
                    final Playlist loaded = Audio297841_PlaylistManager.getCurrentPlaylist();
                    if (loaded != null) {
                        Audio297841.this.playlist = loaded;
                        Audio297841.this.playlist.repeatMode = repeatMode;
                        Audio297841.this.playlist.shuffleMode = shuffleMode;
                        Audio297841.this.setCurrentTrackFromPlaylist(Audio297841.this.playlist);
                        Audio297841.this.setupTrackList();
                        Audio297841.this.updateModeIndicators();
                        if (handToService) {
                            Audio297841.this.audioService.setPlaylist(Audio297841.this.playlist);
                            Audio297841.this.audioService.startIndex = 0;
                        }
                    }
                    Audio297841.this.hideRefreshAction();
                    return;
                }
                if ("com.mivorio.dev710560.app779773.Audio297841.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
                }
                // The status extra names a PlaylistStatus; an unknown name makes valueOf throw,
                // and only ERROR_EXPANDING stops the spinner.
                if ("com.mivorio.dev710560.app779773.Audio297841.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String status = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS");
                    if (status == null) {
                        return;
                    }
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio297841.this.hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app779773.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    // Brings the cache states of the playlist's tracks in line with the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, since doInBackground dereferences it without a check.
         */
        Audio297841 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // Both cache preferences are read once per run.
                final boolean cacheEnabled = CachePreferences.isCachingEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist each row is compared with
                    // AudioItem.empty() rather than the service's item.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each track, so a cancel from onStop ends the
                    // walk early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A downloaded flag stays only while caching is enabled and the
                                // file exists.
                                if (cacheItem.downloaded && !(cacheEnabled && this.activity.cacheFileExists(uri))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheItemState state = cacheItem.state;
                                // With auto-download on, a queued track starts downloading without
                                // autoplay, unless it is a live stream or not downloadable.
                                if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes STREAMING or PLAYING while playing, PAUSED
                            // while paused, and is left alone otherwise.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).downloaded && !(cacheEnabled && this.activity.cacheFileExists(uri))) {
                                this.activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (this.activity.playlist != null) {
                    final AudioCacheService cacheService = this.activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when something changed and the task wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.trackList != null) {
                final RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
