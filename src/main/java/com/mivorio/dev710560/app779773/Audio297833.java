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
 * The activity is itself the click listener, the track-selection listener and the context-menu
 * builder, so refreshList can pass this same instance three times to PlaylistAdapter.
 */
public class Audio297833 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
		PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * This class only reads accentColor, passing it to DefaultLabels.getLabel to build the
	 * fallback share text when no track text is available.
	 */
	int accentColor = -1;
	private static boolean initialized = true;
	
	/**
	 * Together with pendingItemIndex, this remembers which context action (ringtone, notification
	 * or alarm group) and which row are waiting for a permission or settings grant; -1 means
	 * nothing is pending, and every result path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
    
	/**
	 * Overwritten in onStart from PodcastPreferences, so the default applies only until the
	 * activity first starts.
	 */
	private PlaybackMode streamType = PlaybackMode.STREAM;
    /**
     * The named preferences file holds only the repeat and shuffle modes. The list index, current
     * track and player state go to getPreferences in savePosition, which is the activity's own
     * file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app779773.AudioActivity";
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_PLAYER_STATE = "playerState";
        
    /**
     * Created lazily by showToast and then reused, so a quick run of mode changes updates one
     * toast instead of stacking several.
     */
    private Toast toast = null;
    /**
     * Both colours are placeholders until applyColors runs at the end of onCreate and again from
     * onToolbarSwatchReady.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * The trackInfo fields hold the text shown by the track info dialog (id 2). They are saved in
     * onSaveInstanceState and read back in onCreate, so the dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This is the track whose info is being fetched while the progress dialog (id 3) is up. It is
     * saved in the bundle, and when it is non-null on restore, onCreate treats track info as still
     * in progress.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares a stream URL against this value; a match makes onPrepareDialog skip
     * the network metadata lookup and show empty metadata.
     */
    volatile String lastBadHtml;
	    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    private String statusText;
	private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
	    
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and onStop or a disconnect.
     * serviceBinding keeps onStart from calling bindService a second time while a bind is in
     * flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Once the bind completes, this refreshes the progress UI, restarts the blink if the service
     * is paused, and reconciles the activity's playlist with the one the service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through serviceReference, so the service object is
            // fetched with get rather than received directly.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateProgressUi();

            // When the activity comes back to a paused service, the time label resumes blinking,
            // because onStop stopped the blinker.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                	blinker.start();
                }
            }
            
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes the activity's playlist.
                // setAutoStart(false) keeps it from starting playback on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                	// If the service already plays an equivalent playlist, the activity adopts the
                	// service's instance, so the current index and player state are shared and the
                	// adapter shows that instance. A different playlist in the service is left
                	// untouched.
                	boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                
                // refreshPending asks for the first track to start once the service is available;
                // it is cleared here or at the end of refreshList, whichever handles it first.
                if (refreshPending == true) {
                	playTrack(0);
                    refreshPending = false;
                }
            }
            
            // The indicators are drawn from the stored preferences, not from the service, so they
            // show what the user last chose.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    
    private CacheConnection cacheSession;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Same binder pattern as the audio service; on connect, the cache service is asked for
        // this screen's cache file.
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.requestCacheFile("Audio297833_cache.dat");
        }
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping cacheSession on disconnect keeps it from pointing at a service that is
            // gone.
            cacheSession = null;
        }
    };

    /**
     * The three receivers are created and registered in onStart only while null, and onStop
     * unregisters them and sets them back to null, so each start registers each receiver exactly
     * once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These three flags gate both the entries added in onCreateTrackContextMenu and the handling
     * in onContextItemSelected; while they are false, a ringtone-group selection is consumed
     * without acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareItemEnabled = true;

    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records that a refresh started before the menu existed;
     * onCreateOptionsMenu then expands the refresh action view. needRefreshAction decides whether
     * the refresh item is kept at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean refreshPending;
    
	// Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips blinkVisible after applying it, so the current time alternates between
        // shown and hidden. The tick rate is set inside BlinkTimer.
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
    
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;

    /**
     * Builds the string "audio_event" by lowercasing "Audio" and appending "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio297833_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Order matters here: super.onCreate comes first, then the music controls stub is inflated,
     * then the buttons are found. After that the playlist is either built in place or requested
     * from the manager, and the colours are applied last, once every view they tint exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setToolbarTitle(R.string.Audio297833_activity_title);

        // A value of -1 equals View.NO_ID, so the inflated root keeps the id from the
        // music_controls layout. onToolbarSwatchReady later finds it by R.id.music_controls.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
            	controlsStub.setVisibility(View.GONE);
            }
        }

        // The button fields are null on a first create, so the lookups always run here. The null
        // checks let layouts that lack a control still work.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
        	shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
        	repeatButton.setOnClickListener(this);
        }

        // Unlike the buttons, the recycler is used without a null check, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);
            
            lastBadHtml = savedInstanceState.getString(STATE_KEY_LAST_BAD_HTML);

            gettingTrackInfoItem = savedInstanceState.getParcelable(STATE_KEY_GETTING_TRACK_INFO);
            // Track info counts as being restored when a lookup item was saved, or else when the
            // info dialog was showing. This decides the maximum age passed to loadPlaylist below.
            restoringTrackInfo = gettingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(STATE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_KEY_TRACK_INFO_SCROLL_Y, 0);
            
            statusText = savedInstanceState.getString(STATE_KEY_STATUS_TEXT);
	        if (statusText != null) {
	            // Restoring the status text through setTitleText also puts the text back into the
	            // title view.
	            setTitleText(statusText);
	        }
	        
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_KEY_START_PROGRESS_ON_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        refreshPending = false;
        // A fresh request is made only when the manager is not already loading or expanding;
        // otherwise the broadcast from the running job will deliver the playlist.
        if (Audio297833_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio297833_track_types,
                    R.array.Audio297833_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Normally a saved playlist up to one day old is accepted (86,400,000 ms = 24 × 60
                // × 60 × 1000). While track info is showing or being restored, 0 is passed
                // instead.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the title, file,
                // description and type arrays, with the stored shuffle and repeat modes, and is
                // shown immediately without any manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio297833/playlist_779773_710560_297833";
                Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio297833_track_files,
                        R.array.Audio297833_track_titles,
                        R.array.Audio297833_track_descriptions, R.array.Audio297833_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                playlist = tracks.build();

                refreshList();
            }
        } else {
            // While the manager is busy, a first start still has to work out expandability. After
            // recreation, the bundle already supplied playlistExpandable and needRefreshAction.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio297833_track_types,
                        R.array.Audio297833_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio297833_PlaylistManager.isExpanding(this)) {
                // If the manager is in the middle of expanding, the refresh progress is shown;
                // startRefreshing defers this if the menu is not built yet.
                this.startRefreshing();
            }
        }
        
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
	     AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	     Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	     if (display != null) {
	    	 lastRotation = display.getRotation();
	     }
	     
	     // A value of -1 tells applyColors to take the primary colour from the toolbar theme.
	     applyColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        
        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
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
                Playlist.RepeatMode repeat = getRepeatMode();
                int checkedId;
                switch (repeat) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    // A mode outside the three known values is shown as repeat off.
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
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable(STATE_KEY_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }

        outState.putString(STATE_KEY_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
        	if (trackInfoView != null) {
        		View scrollView = trackInfoView.findViewById(R.id.scrollview);
        		if (scrollView != null) {
        			trackInfoScrollY = scrollView.getScrollY();
        			outState.putInt(STATE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        		}
        	}
        }
        outState.putString(STATE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_KEY_START_PROGRESS_ON_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_KEY_STATUS_TEXT, statusText);
    }

    /**
     * These keys must stay identical between onSaveInstanceState and onCreate, or the restore
     * silently reads null, false or 0.
     */
    static final String STATE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String STATE_KEY_LAST_BAD_HTML = "LastBad7Html";
    static final String STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String STATE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String STATE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String STATE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String STATE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String STATE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String STATE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String STATE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final String STATE_KEY_START_PROGRESS_ON_ACTION_READY = "StartProgressWhenActionReady";
    static final String STATE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String STATE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static final String STATE_KEY_STATUS_TEXT = "StatusText";

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent intent = new Intent("com.mivorio.dev710560.app779773.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (this.audioServiceReceiver == null) {
            // The audio service receiver listens for state, now-playing text, position, track
            // change and error broadcasts.
            IntentFilter audioServiceFilter = new IntentFilter(
            		"com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction(
            		"com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction(
            		"com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction(
            		"com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction(
            		"com.mivorio.dev710560.app779773.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            // The ringtone receiver listens for the two outcome actions of SetRingtoneService.
            IntentFilter setRingtoneFilter = new IntentFilter(
            		"com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev710560.app779773.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
            }
        }
        
        if (this.playlistManagerReceiver == null) {
            // The playlist manager receiver covers loaded, not loaded, saved, expanded and error
            // results.
            IntentFilter playlistManagerFilter = new IntentFilter(
            		"com.mivorio.dev710560.app779773.Audio297833.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
            		"com.mivorio.dev710560.app779773.Audio297833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
            		"com.mivorio.dev710560.app779773.Audio297833.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
            		"com.mivorio.dev710560.app779773.Audio297833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
            		"com.mivorio.dev710560.app779773.Audio297833.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        
        updateProgressUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        savePosition();

        // Cleared here because, during a configuration change,
        // onRetainCustomNonConfigurationInstance runs after onPause and sets the flag again.
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
        	AdManager.refresh();
        	
        	PlaylistStatus playlistStatus = Audio297833_PlaylistManager.readStoredStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio297833_PlaylistManager.isSavingOrExpanding(this)) {
            	this.savePlaylist();
            }
        }

        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }

        if (serviceBound) {
            // Unbinding only when bound avoids the exception unbindService throws for a connection
            // that was never bound.
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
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

        // Clearing these forces fresh lookups on the next start. updateProgressUi also sets the
        // title from the service only while titleView is null.
        titleView = null;
        seekBar = null;
        // onServiceConnected starts the blinking again when the service is still paused.
        blinker.stop();
        // The time label is made visible again, because the blinker may have stopped on its hidden
        // phase.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        	case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
	            break;
	        case R.id.shuffle_mode_on:
	            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	            break;
	        case R.id.shuffle_mode_off:
	            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
	        case R.id.refresh:
                // The scroll position is saved before expansion, so refreshList can return to it
                // when the expanded list arrives.
                savePosition();
	            expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
	            handled = true;
	            break;
	        case R.id.share:
	            // The share text is built in three tiers: the service's now-playing text plus a
	            // shareable URI, then the playlist's current item through describeTrack, then a
	            // default label. For example, now-playing "Song A" with a shareable item gives the
	            // listening_to text for "Song A", a space, and the item's URI.
	            handled = true;
	            String share = "";
	            if (audioService != null && audioService.hasTrack()) {
	                share = audioService.getNowPlayingText();
	                // A now-playing text equal to the no_track placeholder is treated as no text,
	                // so only the URI, if any, is shared.
	                if (share != null && share.length() > 0 && !share.equals(getString(R.string.no_track))) {
	                    share = getString(R.string.listening_to, share);
	                } else {
	                    share = "";
	                }
	                AudioItem nowPlaying = audioService.getCurrentItem();
	                if (nowPlaying != null
	                        && nowPlaying.hasShareableUri()) {
	                    if (share.length() > 0) {
	                        share += " ";
	                    }
	                    share += nowPlaying.uri;
	                }
	            } else if (playlist != null && this.playlist.getCurrentIndex() != -1) {
	                AudioItem currentItem = this.playlist.getCurrentItem();
	                share = describeTrack(currentItem);
	            }
	            if (share.length() == 0) {
	                share = getString(R.string.listening_to, DefaultLabels.getLabel(this, accentColor));
	            }
	
	            // Finally send the intent
	            Intent sendIntent = new Intent(Intent.ACTION_SEND);
	            sendIntent.setType("text/plain");
	            sendIntent.putExtra(Intent.EXTRA_TEXT, share);
	            startActivity(sendIntent);
	            break;
	        case R.id.stop:
	            if (audioService != null) {
	            	// The stop command is sent as an intent to the service's own class rather than
	            	// as a direct call, matching the other transport actions.
	            	startService(new Intent(audioService.getStopAction(),
            				null, this, audioService.getClass()));
	            }
	            handled = true;
	            break;
	    }
	    return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        	case 2:
        		// The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
        		// onSaveInstanceState can read its scroll offset.
        		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        		dialog = new android.support.v7.app.AlertDialog.Builder(this)
        		.setCancelable(true)
        		.setView(trackInfoView)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public final void onClick(DialogInterface dialog, int which) {
	                    showingTrackInfo = false;
	                }
	            })
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                public final void onCancel(DialogInterface dialog) {
	                    showingTrackInfo = false;
	                }
	            })
	            .create();
        		break;
        	case 3:
        		ProgressDialog progressDialog = new ProgressDialog(this);
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            // Cancelling the progress dialog stops the lookup, forgets the item and removes
	            // dialog 3, so the next showDialog(3) builds it fresh.
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                public final void onCancel(DialogInterface dialog) {
	                    if (trackInfoTask != null) {
	                        trackInfoTask.cancel(true);
	                        trackInfoTask = null;
	                        gettingTrackInfoItem = null;
	                        removeDialog(3);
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
     * Builds the "listening to" text for a track.
     * @param item the track to describe, may be null.
     * @return the share text for the track.
     */
    private String describeTrack(AudioItem item) {
        // For a titled item, the album, artist and year are added in that order inside
        // parentheses, then the URI if it is shareable. For example, title "Blue", album "Sky", no
        // artist and year "1999" give "Blue (Sky, 1999)". An untitled item falls back to its URI
        // alone, and a null item gives the template with an empty string.
        String postfix = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                postfix = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    postfix += " (";
                    if (haveAlbum) {
                        postfix += album;
                        if (haveArtist) {
                            postfix += ", " + artist;
                        }
                        if (haveYear) {
                            postfix += ", " + year;
                        }
                    } else if (haveArtist) {
                        postfix += artist;
                        if (haveYear) {
                            postfix += ", " + year;
                        }
                    } else if (haveYear) {
                        postfix += year;
                    }
                    postfix += ")";
                }
                // The URI is appended only when the item reports it as shareable; a space
                // separates it from the title part.
                if (item.hasShareableUri()) {
                    if (postfix.length() > 0) {
                        postfix += " ";
                    }
                    postfix += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                postfix = item.uri;
            }
        }
        return getString(R.string.listening_to, postfix);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    boolean lineVisible;

                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);

                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    final View artistHeadingRow = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // The same show-or-hide pattern repeats for album, year, stream status and
                    // description; an empty string counts the same as null.
                    lineVisible = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (lineVisible) {
                        if (artistHeadingRow != null) {
                            artistHeadingRow.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingRow != null) {
                            artistHeadingRow.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeadingRow = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    lineVisible = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (lineVisible) {
                        if (albumHeadingRow != null) {
                            albumHeadingRow.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingRow != null) {
                            albumHeadingRow.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeadingRow = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    lineVisible = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (lineVisible) {
                        if (yearHeadingRow != null) {
                            yearHeadingRow.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingRow != null) {
                            yearHeadingRow.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeadingRow = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    lineVisible = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (lineVisible) {
                        if (shoutcastHeadingRow != null) {
                            shoutcastHeadingRow.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingRow != null) {
                            shoutcastHeadingRow.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeadingRow = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    lineVisible = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (lineVisible) {
                        if (descriptionHeadingRow != null) {
                            descriptionHeadingRow.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // is laid out; scrolling straight away would be clamped to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingRow != null) {
                            descriptionHeadingRow.setVisibility(View.GONE);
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
        } else if (id == 3) {
            // The lookup follows the track type. Live streams use MetadataTask unless their URL
            // matches lastBadHtml. Assets are read through an AssetFileDescriptor. Other tracks
            // use FileMetadataTask on the URI. Each task's listener reports back to this activity.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    boolean newBadHtml = isNewBadHtml(item.uri);
                    if (newBadHtml) {
                        gettingTrackInfoItem = item;
                        MetadataTask metadataTask = new MetadataTask(new Audio297833_StreamMetadataListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, StreamMetadata.empty());
                    }
                } else {
                	gettingTrackInfoItem = item;
                    TrackInfoListener responder = new Audio297833_TrackInfoListener(this, item);

                    if (item.isAsset()) {
                    	AssetMetadataTask assetTask = new AssetMetadataTask(responder);
                    	trackInfoTask = assetTask;
                        try {
                            String filename;
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // An asset lives under the playlist's folder when one is set; for
                            // example, folder "audio" and URI "a.mp3" give "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + assetPath;
                            } else {
                                filename = assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException exception) {
                            // If the asset cannot be opened, the lookup is abandoned and the
                            // dialog is posted with null metadata, so the user still sees the
                            // item's own title and description.
                            exception.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfoDialog(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                    	FileMetadataTask fileTask = new FileMetadataTask(responder);
                    	trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed in a later message
                // rather than during the prepare callback.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    void showTrackInfoDialog(
    		final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    // The metadata is compared by reference with StreamMetadata.empty(). With real
                    // metadata and song title "Live Song", the title becomes the item title, two
                    // line separators, then "Live Song".
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text; the listener, peak, maximum
                        // and bitrate lines follow, each on its own line.
                        trackInfoShoutcast = ((metadata.status != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(String url) {
        // Returns true only for a non-null URL that differs from lastBadHtml; a null URL returns
        // false, so its stream goes straight to empty metadata.
        return url != null && !url.equals(lastBadHtml);
    }

    // Steps of showTrackInfoDialog, for the track info listener and fallback
    // (Audio297833_TrackInfoListener, Audio297833_TrackInfoFallback).
    void cancelTrackInfoLookup() {
        // Clears the same two fields that showTrackInfoDialog clears first, for callers that
        // complete the lookup step by step.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    void applyTrackInfoFields() {
        // A freshly opened dialog starts at the top.
        trackInfoScrollY = 0;
    }

    void refreshTrackInfoDialog() {
        // Unlike showTrackInfoDialog, this removes the progress dialog directly rather than
        // through the handler.
        removeDialog(3);
    }
    
    // Play Button interface.

    @Override
    public void onClick(View view) {
        // Transport buttons go through the service while it is playing this playlist. Otherwise,
        // previous and next only move the local playlist's cursor and redraw the list, so the
        // highlighted row changes without any playback.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the activity's playlist to the service first, so pressing
                    // play while the service holds another list switches it to this one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                    		null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX",
                    		playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
                	startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                	startService(new Intent(audioService.getPauseAction(),
            				null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                	startService(new Intent(audioService.getStopAction(),
            				null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                	startService(new Intent(audioService.getPreviousAction(),
            				null, this, audioService.getClass()));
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
                if (isPlayingPlaylist()) {
                	startService(new Intent(audioService.getNextAction(),
            				null, this, audioService.getClass()));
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
                // Shuffle toggles between its two modes, and the toast confirms the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; any other value leaves the
                // mode unchanged.
                switch (repeat) {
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
    
	 // contextual menu
	
	 @Override
	 public boolean onContextItemSelected(MenuItem item) {
	     // The item id carries the row position and the group id carries the action, matching how
	     // menu.add is called in onCreateTrackContextMenu. Group ids outside the listed cases
	     // return super's result directly.
	     boolean handled = false;
	     int position = item.getItemId();
	     // NO_POSITION is -1; such an item cannot refer to a row, so super decides.
	     if (position != RecyclerView.NO_POSITION) {
	         switch (item.getGroupId()) {
	             case CONTEXT_MENU_SET_AS_RINGTONE:
	                 if (ringtoneEnabled) {
	                     // On Android M and later, changing a ringtone first needs the system
	                     // write-settings grant; canWriteSettings is always true on older
	                     // versions, so those go straight to the storage permission step.
	                     if (canWriteSettings()) {
	                         setRingtoneWithPermission(CONTEXT_MENU_SET_AS_RINGTONE, position);
	                     } else {
	                         requestWriteSettingsWithPermission(CONTEXT_MENU_SET_AS_RINGTONE, position);
	                     }
	                 }
	                 handled = true;
	                 break;
	             case CONTEXT_MENU_SET_AS_NOTIFICATION:
	                 if (notificationEnabled) {
	                     if (canWriteSettings()) {
	                         setRingtoneWithPermission(CONTEXT_MENU_SET_AS_NOTIFICATION, position);
	                     } else {
	                         requestWriteSettingsWithPermission(CONTEXT_MENU_SET_AS_NOTIFICATION, position);
	                     }
	                 }
	                 handled = true;
	                 break;
	             case CONTEXT_MENU_SET_AS_ALARM:
	                 if (alarmEnabled) {
	                     if (canWriteSettings()) {
	                         setRingtoneWithPermission(CONTEXT_MENU_SET_AS_ALARM, position);
	                     } else {
	                         requestWriteSettingsWithPermission(CONTEXT_MENU_SET_AS_ALARM, position);
	                     }
	                 }
	                 handled = true;
	                 break;
	             case 4:
	                 if (shareItemEnabled) {
	                     Intent sendIntent = null;
	                     if (playlist != null) {
	                         // Shares the chosen row's describeTrack text, which can differ from
	                         // the now-playing text that the toolbar share item uses.
	                         AudioItem track = playlist.getItem(position);
	                         if (track != null) {
	                             String share = describeTrack(track);
	                             if (share.length() == 0) {
	                                 share = getString(R.string.listening_to, DefaultLabels.getLabel(this, accentColor));
	                             }
	
	                             // Finally send the intent
	                             sendIntent = new Intent(Intent.ACTION_SEND);
	                             sendIntent.setType("text/plain");
	                             sendIntent.putExtra(Intent.EXTRA_TEXT, share);
	                         } else {
	                             Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                         }
	                     } else {
	                         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                     }
	                     
	                     if (sendIntent != null) {
	                    	 startActivity(sendIntent);
	                     }
	                 }
	                 handled = true;
	                 break;
	             case 6:
	                 if (playlist != null) {
	                     AudioItem track = playlist.getItem(position);
	                     if (track != null) {
	                         boolean httpStream = track.type.isLiveStream();
	                         {
	                             // Setting the item before showDialog(3) matters, because
	                             // onPrepareDialog reads it to start the lookup.
	                             gettingTrackInfoItem = track;
	                             showDialog(3);
	                         }
	                     }
	                 }
	                 handled = true;
	                 break;
	             case 11:
	                 if (playlist != null) {
	                     AudioItem track = playlist.getItem(position);
	                     // Only downloadable, non-live tracks are queued. Cases 11 and 12 differ
	                     // only in the last download argument and the AUTOPLAY extra, which is
	                     // true here and false in case 12.
	                     if (track != null
	                             && track.isDownloadable()
	                             && !track.type.isLiveStream()) {
	                         if (audioCacheService != null) {
	                             audioCacheService.download(track.uri,
	                            		 false, true);
	                         } else {
	                             // With no bound cache service, the request goes as a
	                             // started-service intent carrying the same URI.
	                             Intent downloadIntent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                             downloadIntent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", track.uri);
	                             downloadIntent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", true);
	                             startService(downloadIntent);
	                         }
	                         getEventName();
	                         this.getActivityTitleForAnalytics();
	                     }
	                 }
	                 handled = true;
	                 break;
	             case 12:
	                 if (playlist != null) {
	                     AudioItem track = playlist.getItem(position);
	                     if (track != null
	                             && track.isDownloadable()
	                             && !track.type.isLiveStream()) {
	                         if (audioCacheService != null) {
	                             audioCacheService.download(track.uri,
	                            		 false, false);
	                         } else {
	                             Intent downloadIntent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                             downloadIntent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", track.uri);
	                             downloadIntent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", false);
	                             startService(downloadIntent);
	                         }
	                     }
	                 }
	                 handled = true;
	                 break;
	             case 13:
	                 if (playlist != null && audioCacheService != null) {
	                     AudioItem track = playlist.getItem(position);
	                     if (track != null) {
	                         audioCacheService.cancelDownload(track.uri);
	                     }
	                 }
	                 handled = true;
	                 break;
	             case 14:
	                 playTrack(position);
	                 getEventName();
	                 this.getActivityTitleForAnalytics();
	                 handled = true;
	                 break;
	             case 15:
	                 playTrack(position);
	                 getEventName();
	                 this.getActivityTitleForAnalytics();
	                 handled = true;
	                 break;
	             case 16:
	                 // Pause is sent only when the service plays this playlist and the row is its
	                 // current track, so pausing from another row does nothing.
	                 if (audioService != null && playlist != null
	                         && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
	                     audioService.startIndex = 0;
	                     audioService.setAutoStart(false);
	                     startService(new Intent(audioService.getPauseAction(),
	                    		 null, this, audioService.getClass()));
	                 }
	                 handled = true;
	                 break;
	             case 17:
	                 if (audioService != null && playlist != null
	                         && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
	                     audioService.startIndex = 0;
	                     audioService.setAutoStart(false);
	                     startService(new Intent(audioService.getStopAction(),
	                    		 null, this, audioService.getClass()));
	                 }
	                 handled = true;
	                 break;
	             case 18:
	                 // Restart from the beginning: for the current track, the service is sought to
	                 // 0 and the cached progress is reset; for any other row, only the cached
	                 // progress is reset, which needs the cache service. The list is redrawn only
	                 // when something changed.
	                 if (audioService != null && playlist != null) {
	                     boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
	                             && playlist.isCurrentIndex(position);
	                     boolean needCacheSet = false;
	                     if (isCurrentTrack) {
	                         audioService.startIndex = 0;
	                         audioService.setAutoStart(false);
	                         audioService.seekTo(0);
	
	                         if (audioCacheService != null) {
	                             audioCacheService.setProgress(playlist.getUri(position),
	                                     0);
	                         }
	
	                         needCacheSet = true;
	                     } else if (audioCacheService != null) {
	                         audioCacheService.setProgress(playlist.getUri(position),
	                                 0);
	                         needCacheSet = true;
	                     }
	                     if (needCacheSet) {
	                         RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                         if (adapter != null) {
	                             adapter.notifyDataSetChanged();
	                         }
	                     }
	                 }
	                 handled = true;
	                 break;
	             case 19:
	                 if (playlist != null) {
	                     AudioItem track = playlist.getItem(position);
	                     if (track != null) {
	                         if (audioCacheService != null) {
	                             audioCacheService.deleteCachedFile(track.uri);
	                         } else {
	                             Intent deleteIntent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                             deleteIntent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", track.uri);
	                             startService(deleteIntent);
	                         }
	                     }
	                 }
	                 handled = true;
	                 break;
	             default:
	                 return super.onContextItemSelected(item);
	         }
	     } else {
	         // handled is still false at this point, so the result is simply super's.
	         handled = handled || super.onContextItemSelected(item);
	     }
	     return handled;
	 }
	 
	 
	    // User has selected a track from the playlist.
	    @Override
	    public final void onTrackSelected(int playlistIndex) {
	        // Negative indices, such as NO_POSITION, are ignored.
	        if (playlistIndex >= 0) {
	            playTrack(playlistIndex);
	            getEventName();
	            this.getActivityTitleForAnalytics();
	        }
	    }
	
	    // Builds the context menu for a track in the playlist.
	    @Override
	    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
	        // Items are added with the action as group id and the row position as item id, which
	        // onContextItemSelected decodes. The ringtone entry also requires telephony, because
	        // setRingtone refuses type 1 without it.
	        if (playlist != null && playlist.isValidIndex(position)) {
	            AudioItem item = playlist.getItem(position);
	            if (item != null) {
	                menu.setHeaderTitle(item.title);
	                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	            } else {
	                menu.setHeaderTitle(R.string.audio_context_menu_title);
	            }
	            if (ringtoneEnabled && this.hasCellularNetwork()) {
	                menu.add(CONTEXT_MENU_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
	            }
	            if (notificationEnabled) {
	                menu.add(CONTEXT_MENU_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
	            }
	            if (alarmEnabled) {
	                menu.add(CONTEXT_MENU_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
	            }
	            if (shareItemEnabled) {
	                menu.add(4, position, 0, R.string.audio_context_menu_share);
	            }
	        }
	    }
	 
	    
	 // Preferences (for player state, repeat state and playlist mode)
	
	 private void savePosition() {
	     // Stores the first fully visible row, or 0 when none is (for example, an empty list).
	     // When a playlist exists, it also stores the player state name and current index. commit
	     // writes synchronously, so the values are on disk before the activity stops.
	     if (layoutManager != null) {
	         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
	         if (index == RecyclerView.NO_POSITION) {
	             index = 0;
	         }
	         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	         if (prefs != null) {
	             SharedPreferences.Editor editor = prefs.edit();
	             if (editor != null) {
	                 editor.putInt(PREFS_LIST_INDEX, index);
	
	                 if (playlist != null) {
	                     editor.putString(PREFS_PLAYER_STATE,
	                             this.playlist.playerState.name());
	                     editor.putInt(PREFS_CURRENT_TRACK,
	                             this.playlist.getCurrentIndex());
	                 }
	
	                 editor.commit();
	             }
	         }
	     }
	 }

	 private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
	     // Applies the mode to the service and to the local playlist, redraws the indicator,
	     // persists the mode name, and shows the message only when one is given.
	     final String prefKey = PREFS_REPEAT_MODE;
	     if (audioService != null) {
	         audioService.setRepeatMode(repeat);
	     }
	     if (playlist != null) {
	         playlist.repeatMode = repeat;
	     }
	     updateRepeatIndicator(repeat);
	     SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	     if (settings != null) {
	         SharedPreferences.Editor editor = settings.edit();
	         if (editor != null) {
	             editor.putString(prefKey, repeat.name());
	             editor.commit();
	         }
	     }
	     if (message != null && message.length() > 0) {
	         showToast(message);
	     }
	 }
	
	 private Playlist.RepeatMode getRepeatMode() {
	     // Enum valueOf never returns null, so the fallbacks below run only if
	     // getSharedPreferences returns null. A stored name that matches no constant makes valueOf
	     // throw IllegalArgumentException.
	     Playlist.RepeatMode repeatMode = null;
	     SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	     if (settings != null) {
	         repeatMode = Playlist.RepeatMode.valueOf(settings.getString(
	                 PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
	
	 private Playlist.ShuffleMode getShuffleMode() {
	     // Same lookup as getRepeatMode, with SEQUENTIAL as the stored default.
	     Playlist.ShuffleMode shuffleMode = null;
	     SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	     if (settings != null) {
	         shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(
	                 PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
	     }
	     if (shuffleMode == null) {
	         if (playlist != null) {
	             shuffleMode = playlist.shuffleMode;
	         } else if (audioService != null) {
	             shuffleMode = audioService.getShuffleMode();
	         } else {
	             shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	         }
	     }
	     return shuffleMode;
	 }
	
	 private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
	     // The local playlist is reshuffled on every switch to SHUFFLE. The service's playlist is
	     // reshuffled only when its order differs from the local one, so a service holding the
	     // same instance, as adopted in onServiceConnected, is not shuffled twice.
	     final String prefKey = PREFS_PLAYLIST_MODE;
	     if (this.playlist != null) {
	         playlist.shuffleMode = shuffle;
	         if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
	             playlist.shuffle();
	         }
	     }
	     Playlist servicePlaylist = (audioService != null)
	             ? audioService.getPlaylist() : null;
	     if (servicePlaylist != null) {
	         servicePlaylist.shuffleMode = shuffle;
	         if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
	             if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
	                 servicePlaylist.shuffle();
	             }
	         }
	     }
	     this.updateShuffleIndicator(shuffle);
	     SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	     if (settings != null) {
	         SharedPreferences.Editor editor = settings.edit();
	         if (editor != null) {
	             editor.putString(prefKey, shuffle.name());
	             editor.commit();
	         }
	     }
	     if (message != null && message.length() > 0) {
	         showToast(message);
	     }
	 }
	
	 private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
	     // default sits above OFF, so an unknown mode draws like OFF: the plain icon in the
	     // secondary colour. ONE_TRACK and ALL_TRACKS use the primary colour, and only ONE_TRACK
	     // changes the icon.
	     ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
	     if (indicator != null) {
	         switch (repeatMode) {
	             default:
	             case OFF:
	                 indicator.setImageDrawable(getResources()
	                         .getDrawable(R.drawable.ic_repeat_black_24dp));
	                 indicator.setColorFilter(secondaryColor,
	                         PorterDuff.Mode.SRC_IN);
	                 break;
	             case ONE_TRACK:
	                 indicator.setImageDrawable(getResources()
	                         .getDrawable(R.drawable.ic_repeat_one_black_24dp));
	                 indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	                 break;
	             case ALL_TRACKS:
	                 indicator.setImageDrawable(getResources()
	                     .getDrawable(R.drawable.ic_repeat_black_24dp));
	                 int defaultColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
	                 indicator.setColorFilter(defaultColor);
	                 indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	                 break;
	         }
	     }
	 }
	
	 private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
	     // SHUFFLE changes only the tint and keeps whichever drawable is already set; SEQUENTIAL
	     // resets the icon and uses the secondary colour.
	     ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
	     if (indicator != null) {
	         switch (shuffleMode) {
	             default:
	             case SEQUENTIAL:
	                 indicator.setImageDrawable(getResources()
	                         .getDrawable(R.drawable.ic_shuffle_black_24dp));
	                 indicator.setColorFilter(secondaryColor,
	                         PorterDuff.Mode.SRC_IN);
	                 break;
	             case SHUFFLE:
	                 indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	                 break;
	         }
	     }
	 }
	     
	     
	 // Streaming audio stuff
	
	    // AudioServiceReceiver
	
	    public class AudioServiceReceiver extends BroadcastReceiver {
	        /**
	         * Every broadcast is ignored unless the service is playing this activity's playlist. A
	         * state change updates the seek bar, time, buttons and blink, and then redraws the
	         * list, so the row markers follow the state.
	         */
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            if (isPlayingPlaylist()) {
	                if ("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED".equals(action)) {
	                    String stateString = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.STATE");
	                    int playerType = intent.getIntExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
	                    // A missing or unknown state name, as another app may send, is ignored.
	                    if (!AudioService.PlaybackState.isName(stateString))
	                        return;
	                    // Reached only for names that isName accepted, so valueOf cannot throw
	                    // here.
	                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
	                    switch (state) {
	                        case Stopped:
	                            // After onStop the seek bar reference is null, so it is looked up
	                            // again before being reset.
	                            if (seekBar == null) {
	                            	seekBar = (SeekBar) findViewById(R.id.seekbar);
	                            }
	                            if (seekBar != null) {
	                            	seekBar.setProgress(0);
	                            }
	                            setCurrentTimeText("0:00");
	                            updatePlayPauseButtons(false);
	                            if (blinker != null
	                            		&& currentTimeView != null) {
	                            	blinker.stop();
	                                currentTimeView.setVisibility(View.VISIBLE);
	                            }
	                            // Stopping blanks the title unless it already shows the no_track
	                            // placeholder.
	                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                                setTitleText("");
	                            }
	                            break;
	                        case Preparing:
	                            if (audioService != null) {
	                            	setTitleText(audioService.getNowPlayingText());
	                            }
	                            updatePlayPauseButtons(true);
	                            if (blinker != null
	                            		&& currentTimeView != null) {
	                            	blinker.stop();
	                                currentTimeView.setVisibility(View.VISIBLE);
	                            }
	                            if (seekBar != null) {
	                            	seekBar.setProgress(0);
	                            }
	                            setCurrentTimeText("0:00");
	                            break;
	                        case Playing:
	                            updateProgressUi();
	                            updatePlayPauseButtons(true);
	                            if (blinker != null
	                            		&& currentTimeView != null) {
	                            	blinker.stop();
	                                currentTimeView.setVisibility(View.VISIBLE);
	                            }
	                            break;
	                        case Paused:
	                            updatePlayPauseButtons(false);
	                            if (blinker != null) {
	                            	blinker.start();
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
	                    // Position updates are applied only while the seek bar is known, and the
	                    // same value feeds the time label.
	                    if (seekBar != null) {
	                        int position = intent.getIntExtra("com.mivorio.dev710560.app779773.extra.SEEK_POSITION", 0);
	                        seekBar.setProgress(position);
	                        setCurrentTimeText(TimeFormatter.format(position));
	                    }
	                } else if ("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.NOW_PLAYING_TEXT");
	                    // An empty text shows the no_track placeholder. While the service is
	                    // stopped, a new text blanks the title unless the title already shows
	                    // no_track.
	                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
	                        nowPlayingText = getString(R.string.no_track);
	                    } else if (audioService != null
	                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
	                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                            nowPlayingText = "";
	                        }
	                    }
	                    setTitleText(nowPlayingText);
	                } else if ("com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED".equals(action)) {
	                } else if ("com.mivorio.dev710560.app779773.broadcast.ERROR".equals(action)) {
	                    String message = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.ERROR_MESSAGE");
	                    if (message != null) {
	                    	setTitleText(message);
	                    }
	                }
	            }
	        }
	    }
	
	    // AudioCacheServiceReceiver
	
	    public class AudioCacheServiceReceiver extends BroadcastReceiver {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        }
	    }
	
	     
	 // Playlist stuff
	
	    // PlaylistManagerReceiver
	
	    public class PlaylistManagerReceiver extends BroadcastReceiver {
	        /**
	         * LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored
	         * modes, sync it into the service and redraw. LOADED also saves the playlist and
	         * restores the pause blink, EXPANDED stops the refresh progress, NOT_LOADED falls back
	         * to expanding, and an ERROR with status ERROR_EXPANDING stops the progress.
	         */
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            if ("com.mivorio.dev710560.app779773.Audio297833.PlaylistManager.broadcast.PLAYLIST_LOADED"
	                    .equals(action)) {
	                // This is computed before the playlist field is replaced. It stays true when
	                // the service is bound but holds no playlist, so the new list is handed to it.
	                boolean playingPlaylist = audioService != null;
	                if (audioService != null) {
	                    Playlist nowPlaying = audioService.getPlaylist();
	                    if (nowPlaying != null) {
	                        playingPlaylist = nowPlaying.isSameAs(playlist);
	                    }
	                }

	                Playlist.RepeatMode repeatMode = getRepeatMode();
	                Playlist.ShuffleMode shuffleMode = getShuffleMode();
	                Playlist loadedPlaylist = Audio297833_PlaylistManager.getCurrentPlaylist();
	                if (loadedPlaylist != null) {
	                    playlist = loadedPlaylist;

	                    // Apply the saved repeat and shuffle modes.
	                    playlist.repeatMode = repeatMode;
	                    playlist.shuffleMode = shuffleMode;
	
	                    syncServicePlaylist(playlist);
	                    refreshList();
	
	                    updateShuffleIndicator(getShuffleMode());
	                    updateRepeatIndicator(getRepeatMode());
	                    savePlaylist();
	                    if (playingPlaylist) {
	                        audioService.setPlaylist(playlist);
	                        audioService.startIndex = 0;
	                    }
	                    
	                    updateProgressUi();
	                    
	                    if (audioService != null) {
	                    	if (isPlayingPlaylist()) {
	                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
		                            if (blinker != null) {
		                            	blinker.start();
		                            }
	                            }
	                        }
	                    }
	                }
	            } else if ("com.mivorio.dev710560.app779773.Audio297833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
	                    .equals(action)) {
	                expandPlaylist();
	            } else if ("com.mivorio.dev710560.app779773.Audio297833.PlaylistManager.broadcast.PLAYLIST_SAVED"
	                    .equals(action)) {
	
	            } else if ("com.mivorio.dev710560.app779773.Audio297833.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
	                    .equals(action)) {
	                boolean playingPlaylist = audioService != null;
	                if (audioService != null) {
	                    Playlist nowPlaying = audioService.getPlaylist();
	                    if (nowPlaying != null) {
	                        playingPlaylist = nowPlaying.isSameAs(playlist);
	                    }
	                }

	                Playlist.RepeatMode repeatMode = getRepeatMode();
	                Playlist.ShuffleMode shuffleMode = getShuffleMode();
	                Playlist expandedPlaylist = Audio297833_PlaylistManager.getCurrentPlaylist();
	                if (expandedPlaylist != null) {
	                    // The modes read before adoption win over whatever the manager stored in
	                    // the playlist.
	                    playlist = expandedPlaylist;

	                    // Apply the saved repeat and shuffle modes.
	                    playlist.repeatMode = repeatMode;
	                    playlist.shuffleMode = shuffleMode;
	
	                    syncServicePlaylist(playlist);
	                    refreshList();
	
	                    updateShuffleIndicator(getShuffleMode());
	                    updateRepeatIndicator(getRepeatMode());
	                    if (playingPlaylist) {
	                        audioService.setPlaylist(playlist);
	                        audioService.startIndex = 0;
	                    }
	                }

			        stopRefreshing();

	            } else if ("com.mivorio.dev710560.app779773.Audio297833.PlaylistManager.broadcast.ERROR"
	                    .equals(action)) {
					// This local shadows the statusText field, so the error status never changes
					// the title text. valueOf throws for a status name that is not a
					// PlaylistStatus constant.
					String statusText = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS");
					if (statusText != null) {
						PlaylistStatus status = PlaylistStatus.valueOf(statusText);
						switch (status) {
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
						default:
							break;
						}
			        }
	            }
	        }
	    }

	    // Keeps the service's current track in a reloaded copy of its playlist and hands the copy to the service.
	    private void syncServicePlaylist(Playlist newPlaylist) {
	        // Callers assign the playlist field to newPlaylist beforehand, so isIdenticalTo
	        // compares the service's list with the new copy itself. A different playlist in the
	        // service returns before any hand-over, and a matching one has its current track found
	        // again in the copy.
	        if (audioService != null && newPlaylist != null) {
	            Playlist servicePlaylist = audioService.getPlaylist();
	            if (servicePlaylist != null) {
	                Playlist.checkState();
	                if (!servicePlaylist.isIdenticalTo(playlist)) {
	                    if (!servicePlaylist.isSameAs(newPlaylist)) {
	                        return;
	                    }
	                    int trackIndex = servicePlaylist.getCurrentIndex();
	                    // The service's index is kept if it still points at the service's current
	                    // item. Otherwise the item is searched for in the copy, first by item and
	                    // then by URI; for example, a missing item gives -1, and isValidIndex then
	                    // leaves the copy's index alone.
	                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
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
	                // The copy takes over the service's live playback state, so savePosition
	                // stores the real state.
	                newPlaylist.playerState = audioService.getPlaybackState();
	            }
	            audioService.setPlaylist(newPlaylist);
	            audioService.startIndex = 0;
	        }
	    }

	    private Playlist playlist;

	 
	 // Cache Stuff

	    final class CacheRefreshTask extends AsyncTask {
	        /**
	         * The activity field must be set before execute. The background pass reads the
	         * activity's playlist and services, clears downloaded flags whose files are gone, and
	         * reconciles each cache entry's state with what is actually playing.
	         */
	        Audio297833 activity;
	
	        @Override
	        protected final void onCancelled() {
	        }
	
	        @Override
	        protected final Object doInBackground(Object[] params) {
	            boolean changedSomething = false;
	            if (activity.playlist != null
	                    && activity.audioCacheService != null) {
	                boolean cachingEnabled = CachePreferences.isCachingEnabled();
	                boolean downloadNextEnabled = CachePreferences.isAutoDownloadEnabled();
	                if (activity.audioService != null) {
	                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
	                    // When another playlist is playing, the empty item stands in, so no row of
	                    // this playlist counts as the one playing.
	                    AudioItem nowPlaying = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
	                    int count = activity.playlist.size();
	                    for (int index = 0; index < count; ++index) {
	                        if (isCancelled()) {
	                            break;
	                        }
	                        AudioItem item = activity.playlist.getItem(index);
	                        if (item != null) {
	                            String url = item.uri;
	                            boolean nowPlayingItem = item.isSameAs(nowPlaying);
	                            if (activity.audioCacheService.contains(url)) {
	                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
	                                if (cacheItem.downloaded) {
	                                    boolean exists;
	                                    // With caching disabled, a downloaded entry counts as
	                                    // missing and is marked not downloaded.
	                                    if (cachingEnabled && activity.audioCacheService != null && url != null && url.length() > 0) {
	                                        File file = new File(activity.audioCacheService.getPath(url));
	                                        exists = file.exists();
	                                    } else {
	                                        exists = false;
	                                    }
	                                    if (!exists) {
	                                        activity.audioCacheService.setDownloaded(url, false);
	                                        changedSomething = true;
	                                    }
	                                }
	                                CacheItem.CacheItemState cacheState = cacheItem.state;
	                                // If auto-download is on, queued entries start downloading.
	                                // Otherwise, entries still marked PLAYING or STREAMING that
	                                // are not the current item are reset to STOPPED.
	                                if (downloadNextEnabled && cacheState == CacheItem.CacheItemState.QUEUED) {
	                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
	                                        activity.audioCacheService.download(item.uri,
	                                        		false, false);
	                                    }
	                                } else {
	                                    if ((cacheState == CacheItem.CacheItemState.PLAYING
	                                            || cacheState == CacheItem.CacheItemState.STREAMING)
	                                            && (!playingThisPlaylist || !nowPlayingItem)) {
	                                        activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
	                                        changedSomething = true;
	                                    }
	                                }
	                            }
	                            // The current item's cache state mirrors the service: STREAMING or
	                            // PLAYING while playing, depending on isStreaming, and PAUSED
	                            // while paused.
	                            if (playingThisPlaylist && nowPlayingItem) {
	                                if (activity.audioService.isPlaying()) {
	                                    if (activity.audioService.isStreaming()) {
	                                        activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
	                                        changedSomething = true;
	                                    } else {
	                                        activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
	                                        changedSomething = true;
	                                    }
	                                } else if (activity.audioService.isPaused()) {
	                                    activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
	                                    changedSomething = true;
	                                }
	                            }
	                        }
	                    }
	                } else {
	                    // Without a bound audio service, only the downloaded flags are checked
	                    // against the files on disk.
	                    int count = activity.playlist.size();
	                    for (int index = 0; index < count; ++index) {
	                        if (isCancelled()) {
	                            break;
	                        }
	                        AudioItem item = activity.playlist.getItem(index);
	                        if (item != null) {
	                            String url = item.uri;
	                            if (activity.audioCacheService.contains(url)) {
	                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
	                                if (cacheItem.downloaded) {
	                                    boolean exists = cachingEnabled
	                                            && activity.audioCacheService != null
	                                            && url != null
	                                            && url.length() > 0
	                                            && new File(activity.audioCacheService.getPath(url)).exists();
	                                    if (!exists) {
	                                        activity.audioCacheService.setDownloaded(url, false);
	                                        changedSomething = true;
	                                    }
	                                }
	                            }
	                        }
	                    }
	                }
	            }
	            // The boolean is boxed because this raw AsyncTask passes its result as Object.
	            return new Boolean(changedSomething);
	        }
	
	        @Override
	        protected final void onPostExecute(Object result) {
	            // The list is redrawn only when a flag or state actually changed.
	            Boolean changedSomethingObject = (Boolean) result;
	            boolean changedSomething = changedSomethingObject.booleanValue();
	
	            if (!isCancelled() && changedSomething) {
	                if (activity.recyclerView != null) {
	                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	                    if (adapter != null) {
	                        adapter.notifyDataSetChanged();
	                    }
	                }
	            }
	        }
	    };

	    /**
	     * This task is cancelled and cleared in onStop.
	     */
	    private CacheRefreshTask cacheRefreshTask;

	 
    // Other systems stuff.

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected void onToolbarSwatchReady(int swatch, int primarySwatch) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
            	musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(primarySwatch);
    }

     
    // Later Audio stuff

    private void playTrack(int trackIndex) {
        // Looks the item up through the adapter, so nothing plays before refreshList has set the
        // adapter or for an index with no item. The play intent carries the index, and the same
        // intent is reused to bind if the service is not bound yet.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        
        // The cast assumes the adapter that refreshList installs.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                
                Intent intent = new Intent(audioService.getPlayAction(),
                		null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", trackIndex);
            	startService(intent);

                // Clearing titleView makes updateProgressUi take the new track's now-playing text.
                titleView = null;
                
                if (!serviceBound) {
                    serviceBinding = true;
                    this.bindService(intent, audioServiceConnection,
                    	android.content.Context.BIND_AUTO_CREATE); 
                } else {
                    updateProgressUi();
                }
            }
        }
    }

    // Runs in UI thread
    private Runnable progressUpdater = new Runnable() {
        // Runs on the main thread and re-posts itself every 1000 ms while the service is playing.
        // It stops once playback stops, the service is gone, or onStop drops the seek bar.
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        // A position of -1 means none; setProgress clamps it to the bar's minimum,
                        // and the label shows 0:00.
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Check back in a second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void updateProgressUi() {
    	// The seek bar is found again on every call. It is enabled only while the service plays
    	// this playlist. Its maximum is set before the progress, because ProgressBar clamps
    	// progress to the current maximum.
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null
            		&& isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text goes into the title only when the title view has not been
                    // looked up since onStop or playTrack.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Check back in a second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public final void onProgressChanged(
                                    SeekBar seekBar, int progress,
                                    boolean fromUser) {
                                // Only user drags seek the player; the programmatic setProgress
                                // calls from the updater and the broadcasts also reach this
                                // listener and must not seek.
                                if (fromUser && audioService != null) {
                                	if (isPlayingPlaylist()) {
	                                    audioService.seekTo(progress);
                                	}
                                	setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                            public final void onStartTrackingTouch(
                                    SeekBar seekBar) {
                            }
                            public final void onStopTrackingTouch(
                                    SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound and holds a playlist that isSameAs this activity's
        // playlist; most service-driven UI checks this first.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Update the visibility of the play and pause buttons. */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playback is running and the service plays this
        // playlist; in every other case the play button is shown. Exactly one of the two is
        // visible whenever both views exist.
        boolean isPlayingPlaylist = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
            	playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
            	pauseButton.setVisibility(View.VISIBLE);
            } else {
            	pauseButton.setVisibility(View.GONE);
            }
        }
    }

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
	    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
	    .setPositiveButton(android.R.string.ok, onClick)
	    .setNegativeButton(R.string.cancel, onClick)
        .setOnCancelListener(onCancel)
        .create()
        .show();
	}

	private void setTotalTimeText(String time) {
	    // The text setters look their views up lazily and skip silently when the layout lacks
	    // them.
	    if (this.totalTimeView == null) {
	    	totalTimeView = (TextView) this.findViewById(R.id.time_total);
	    }
	    if (totalTimeView != null) {
	    	totalTimeView.setText(time);
	    }
	}
	
	private void setCurrentTimeText(String time) {
	    if (currentTimeView == null) {
	    	currentTimeView = (TextView) this.findViewById(R.id.time_current);
	    }
	    if (currentTimeView != null) {
	    	currentTimeView.setText(time);
	    }
	}
	private void setTitleText(String title) {
	    // The text is kept in statusText even without a title view, so it is saved in the bundle
	    // and restored in onCreate.
	    statusText = title;
	    if (titleView == null) {
	    	titleView = (TextView) findViewById(R.id.track_title);
	    }
	    if (titleView != null) {
	    	titleView.setText(title);
	    }
	}

	private void expandPlaylist() {
        // Gives the manager a playlist with only the path, modes and owner set, then asks it to
        // expand the resource arrays and save the result to the JSON file. The outcome returns as
        // a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh progress shows meanwhile.
        final Context context = getApplicationContext();
        Intent intent = new Intent(
        		"com.mivorio.dev710560.app779773.Audio297833.PlaylistManager.action.EXPAND",
                null, context, Audio297833_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio297833/playlist_779773_710560_297833";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        
        Playlist existingPlaylist = builder.build();
        Audio297833_PlaylistManager.setCurrentPlaylist(existingPlaylist);

        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID",
        		R.array.Audio297833_track_files);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID",
        		R.array.Audio297833_track_titles);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        		R.array.Audio297833_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        		R.array.Audio297833_track_types);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME",
        		"Audio297833_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshing();
    }
	
	private void savePlaylist() {
        // The intent carries only the file name; the playlist itself is set on the manager through
        // setCurrentPlaylist before the service is started.
        Intent intent = new Intent(
        		"com.mivorio.dev710560.app779773.Audio297833.PlaylistManager.action.SAVE",
                null, this, Audio297833_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME",
				"Audio297833_playlist.json");
        
        Audio297833_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
	}

	// Requests the saved playlist from the playlist manager.
	// @param maxAgeMillis - the maximum age of the saved playlist in milliseconds.
	private void loadPlaylist(long maxAgeMillis) {
        // The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist instead.
        Intent intent = new Intent(
        		"com.mivorio.dev710560.app779773.Audio297833.PlaylistManager.action.LOAD",
                null, this, Audio297833_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME",
                "Audio297833_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
	}
	
	public class SetRingtoneReceiver extends
			android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		    // Registered in onStart alongside the other receivers for the two SetRingtoneService
		    // outcomes.
		    String action = intent.getAction();
		    if ("com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_SET".equals(action)) {
		    } else if ("com.mivorio.dev710560.app779773.SetRingtoneService.ERROR".equals(action)) {
		    }
		}
	}
	
	private void requestWriteSettingsWithPermission(int request, int itemIndex) {
	    // Records the pending action, then asks the user before opening the system write-settings
	    // screen for this package. The answer returns in onActivityResult under
	    // PERMISSIONS_REQUEST_WRITE_SETTINGS, while declining or cancelling clears the pending
	    // values.
	    this.pendingRequestCode = request;
	    this.pendingItemIndex = itemIndex;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener =
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app779773"));
                        startActivityForResult(intent,
                        		PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
        };
        this.showConfirmDialog(msg, buttonListener, cancelListener);
    }
    
    private void setRingtoneWithPermission(int request, int itemIndex) {
	    // With the storage permission already granted, the action runs at once. Otherwise the
	    // permission is requested, after an explanation when the platform advises one, using the
	    // context-menu constant as the request code, so onRequestPermissionsResult can map the
	    // answer back to the ringtone type.
	    this.pendingRequestCode = request;
	    this.pendingItemIndex = itemIndex;

        boolean havePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (!havePermission) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            String msg = getString(R.string.file_save_permission_request);
	            DialogInterface.OnClickListener buttonListener =
	                new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    switch (which) {
	                        case DialogInterface.BUTTON_POSITIVE:
	                        	String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
	                            ActivityCompat.requestPermissions(Audio297833.this,
		                                permissions, pendingRequestCode);
	                            break;
	                        default:
	                            pendingRequestCode = -1;
	                            pendingItemIndex = -1;
	                            break;
	                    }
	                }
	            };
	            DialogInterface.OnCancelListener cancelListener =
	                new DialogInterface.OnCancelListener() {
	                    public void onCancel(DialogInterface dialog) {
	                        pendingRequestCode = -1;
	                        pendingItemIndex = -1;
	                    }
	            };
	            showConfirmDialog(msg, buttonListener, cancelListener);
	        } else {
                ActivityCompat.requestPermissions(this,
	                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    request);
	        }
        } else {
            // Each menu group maps to a type: ringtone 1, notification 2, alarm 4; group 3
            // therefore becomes type 4.
            switch (request) {
                case CONTEXT_MENU_SET_AS_RINGTONE:
                    setRingtone(itemIndex, 1);
                    break;
                case CONTEXT_MENU_SET_AS_NOTIFICATION:
                    setRingtone(itemIndex, 2);
                    break;
                case CONTEXT_MENU_SET_AS_ALARM:
                    setRingtone(itemIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    // type: 1 ringtone, 2 notification sound, 4 alarm sound.
    private void setRingtone(int itemIndex, int type) {
        // Refuses when external storage is not mounted, the index is invalid, the track is a live
        // stream, or the device lacks telephony and a ringtone (type 1) is wanted. Otherwise it
        // starts SetRingtoneService with the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularNetwork() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int type) {
        // Any type other than 1, 2 or 4 throws; setRingtone receives only those three values from
        // the shown callers.
        String name;
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
	        case CONTEXT_MENU_SET_AS_RINGTONE: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(pendingItemIndex, 1);
	            }
	        }
	        break;
	        case CONTEXT_MENU_SET_AS_NOTIFICATION: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(pendingItemIndex, 2);
	            }
	        }
	        break;
	        case CONTEXT_MENU_SET_AS_ALARM: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(pendingItemIndex, 4);
	            }
	        }
	        break;
	        default:
	        	super.onRequestPermissionsResult(requestCode,
	        			permissions, grantResults);
	               break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
	        case PERMISSIONS_REQUEST_WRITE_SETTINGS: {
	        	if (canWriteSettings()) {
		            if (this.pendingRequestCode != -1
		            		&& this.pendingItemIndex != -1) {
		            	setRingtoneWithPermission(this.pendingRequestCode,
		            			this.pendingItemIndex);
		            }
	        	} else {
		            this.pendingRequestCode = -1;
		            this.pendingItemIndex = -1;
	        	}
	        }
	        break;
	        default:
		        break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

        
	// Apply colors to UI.
	
	// Apply a primary color; -1 takes it from the toolbar theme.
	private void applyColors(int color) {
	    // After choosing the primary colour, the secondary one is derived from the toolbar theme's
	    // secondary text colour for that primary, then the controls are tinted. The indicators
	    // start with the secondary colour; updateRepeatIndicator and updateShuffleIndicator may
	    // later switch them to the primary colour.
	    if (color == -1) {
	        int themeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	        if (themeIndex != 0) {
	            this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeIndex));
	        }
	    } else {
	    	this.primaryColor = color;
	    }
	    // If the toolbar theme cannot be resolved, the secondary colour stays equal to the primary
	    // one.
	    this.secondaryColor = this.primaryColor;
	    int themeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	    if (themeIndex != 0) {
	        this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeIndex),
	        		this.primaryColor);
	    }

	    ImageView playButton = (ImageView) findViewById(R.id.play);
	    if (playButton != null) {
	        playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
	    if (pauseButton != null) {
	        pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
	    }

	    TextView titleView = (TextView) findViewById(R.id.track_title);
	    if (titleView != null) {
	        titleView.setTextColor(this.primaryColor);
	    }
	    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
	    if (currentTimeView != null) {
	        currentTimeView.setTextColor(this.primaryColor);
	    }

	    ImageView prevButton = (ImageView) findViewById(R.id.prev);
	    if (prevButton != null) {
	        prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView nextButton = (ImageView) findViewById(R.id.next);
	    if (nextButton != null) {
	        nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
	    if (shuffleIndicator != null) {
	        shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
	    if (repeatIndicator != null) {
	        repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
	    }

	    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
	    if (totalTimeView != null) {
	        totalTimeView.setTextColor(this.primaryColor);
	    }
	}
	
	private void showToast(String message) {
	    // Empty or null messages are ignored; otherwise the single reused toast shows the new
	    // text.
	    if (message != null && message.length() > 0) {
	        if (this.toast == null) {
	        	this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (this.toast != null) {
	        	this.toast.setText(message);
	        	toast.show();
	        }
	    }
	}
	
	private void refreshList() {
	    // The first call creates the adapter with this activity as all three listeners, and later
	    // calls swap in the new playlist. Either way, the list scrolls back to the saved row and
	    // may start a pending play.
	    if (recyclerView != null) {
	    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(this, this, this, playlist,
								R.layout.audio_list_row_audio297833));
			} else {
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					((PlaylistAdapter) adapter).setPlaylist(playlist);
				}
			}
	
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt(PREFS_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
	
			// Now let's check whether we should start playing.
			if (refreshPending && playlist != null && audioService != null) {
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so track 0 starts when the service is stopped, or when
				// it is paused on a different playlist.
				if (audioService.isStopped()
						|| audioService.isPaused() && !playlistsMatch) {
					playTrack(0);
				}
	            refreshPending = false;
			}
		}
	}
	
	 /**
     *  Returns false only when the device has no telephony (phone type NONE).
     */
    private boolean hasCellularNetwork() {
        // Only a reported phone type of NONE gives false; a missing TelephonyManager leaves the
        // result true.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        
        return result;
    }

   private boolean canWriteSettings() {
	    // Before Android M there is no separate write-settings grant, so the check passes.
	    boolean granted = true;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        granted = Settings.System.canWrite(this);
	    }
	    return granted;
    }

    /**
     * The three ringtone constants serve both as context-menu group ids and as runtime-permission
     * request codes. PERMISSIONS_REQUEST_WRITE_SETTINGS is the request code for the settings
     * screen and is kept distinct from them.
     */
    private final static int CONTEXT_MENU_SET_AS_RINGTONE = 0x1;
    private final static int CONTEXT_MENU_SET_AS_NOTIFICATION = 0x2;
    private final static int CONTEXT_MENU_SET_AS_ALARM = 0x3;
    private final static int PERMISSIONS_REQUEST_WRITE_SETTINGS = 0x32;
    /**
     * trackInfoView holds the view of dialog 2; it is set in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    private boolean retainingInstance;

    private void startRefreshing() {
    	// Expanding the refresh item's action view shows the progress. When the menu does not
    	// exist yet, the flag defers this to onCreateOptionsMenu, and the flag is also saved
    	// across recreation.
    	if (refreshMenuItem != null) {
	        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	        startProgressWhenReady = false;
    	} else {
            startProgressWhenReady = true;
    	}
    }
    
    private void stopRefreshing() {
    	// The flag is cleared even without a menu item, so a deferred start is not replayed later.
    	if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
        startProgressWhenReady = false;
    }
}
