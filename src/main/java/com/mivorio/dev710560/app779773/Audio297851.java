/*
 * Shows one fixed playlist of audio tracks and controls its playback through a bound AudioService,
 * which it drives with start-service intents and reads back through broadcasts handled by
 * AudioServiceReceiver. The playlist comes either straight from resource arrays or, when those
 * need expanding, from the Audio297851_PlaylistManager service, which passes results through a
 * static current-playlist slot and announces them to PlaylistManagerReceiver. Shuffle and repeat
 * modes are kept in a named preferences file and reloaded whenever the playlist is rebuilt or
 * menus are drawn, while the list scroll position lives in the activity's own preferences. The
 * service connection and receivers are set up in onStart and torn down in onStop, so every view
 * update tied to them happens only while the activity is visible. A per-track context menu leads
 * to track-info dialogs, sharing, cache actions and a two-step permission flow for setting sounds.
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
 * The activity is its own click listener for the transport buttons, and also the adapter's
 * listener for row taps and row context menus, so all user input ends up in onClick,
 * onTrackSelected or onCreateTrackContextMenu.
 */
public class Audio297851 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.TrackContextMenuListener {
    
    /**
     * Receives playback broadcasts from AudioService while registered between onStart and onStop;
     * every action is dropped unless the service is playing this activity's playlist, so events
     * about some other list never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingPlaylist needs both a bound service and a loaded playlist, so broadcasts
            // that arrive before binding finishes are lost; onServiceConnected catches up by
            // calling updateSeekBar.
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state name, as another app may send, is ignored.
                    if (!AudioService.PlaybackState.isName(state))
                        return;
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Paused shows the play button and starts the blinking of the elapsed-time
                        // label, which Playing, Stopped and Preparing each stop again.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // updateSeekBar reads the duration and position from the service again and
                        // restarts the once-a-second progressUpdater chain, which ends by itself
                        // while playback is paused.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
                            // onStop sets seekBar to null, so the view is looked up again before
                            // it is reset to zero.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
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
                            // An existing "no track" label stays; any other title is cleared, so a
                            // stopped player shows neither the old track name nor that label.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            // The title is taken from the service as soon as a track starts
                            // preparing, before any playing broadcast, and the pause button shows
                            // so the user can stop the load.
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
                        default:
                            break;
                    }
                    // Rows are redrawn on every state change so that per-row play and pause
                    // markers follow the service. recyclerView is set in onCreate and is
                    // dereferenced here without a check.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position is in the same units as the seek bar's max, which
                    // updateSeekBar sets from getDuration, so it can be passed straight to
                    // setProgress and TimeFormatter.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app779773.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.NOW_PLAYING_TEXT");
                    // A null or empty text falls back to the "no track" string, so the title view
                    // is never left blank by this broadcast.
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else {
                        // When the title already reads "no track", new text is accepted even while
                        // stopped, so that label gives way to the next real title.
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            // Don't accept non-blank text if we're stopped
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                newText = "";
                            }
                        }
                    }
                    setTrackTitle(newText);
                } else if ("com.mivorio.dev710560.app779773.broadcast.ERROR".equals(action)) {
                    // Errors take the title's place; statusText is overwritten too, so the next
                    // Stopped broadcast clears the message because it is not the "no track" text.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    /**
     * Handles results from Audio297851_PlaylistManager. The broadcasts carry no playlist; the
     * receiver reads it from the manager's static current-playlist slot, which expandPlaylist and
     * savePlaylist also write.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean hasMatchedPlaylist = false;
            if ("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hasMatchedPlaylist is worked out before this.playlist is replaced, so it
                // compares the service's list with the old one: true when the service has no list
                // yet or is on the same list, false when it plays something else.
                hasMatchedPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(Audio297851.this.playlist));
                // Shuffle and repeat modes come from preferences, not from the loaded file, so the
                // user's last choice wins over whatever was saved with the list.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist playlist = Audio297851_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio297851.this.playlist = playlist;
                    Audio297851.this.playlist.repeatMode = repeatMode;
                    Audio297851.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track over to the new list
                    // before the adapter is refreshed, so the highlighted row matches what is
                    // playing.
                    syncServicePlaylist(Audio297851.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded list is written back at once; the expanded branch below skips
                    // this because the expand intent already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    // Only when the service was idle or on the same list does it take the new
                    // object; a service playing another list keeps it.
                    if (hasMatchedPlaylist) {
                        audioService.setPlaylist(Audio297851.this.playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this list, the blink restarts so the paused look
                    // survives the reload.
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the list is rebuilt from the resource arrays,
                // which ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same matching check as in the loaded case, again taken before the activity's
                // playlist is replaced.
                hasMatchedPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(Audio297851.this.playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist playlist = Audio297851_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio297851.this.playlist = playlist;
                    Audio297851.this.playlist.repeatMode = repeatMode;
                    Audio297851.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio297851.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (hasMatchedPlaylist) {
                        audioService.setPlaylist(Audio297851.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner is hidden even when the manager's slot holds no playlist, so
                // a failed expand never leaves it spinning.
                hideRefreshAction();
            } else if ("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; valueOf throws IllegalArgumentException for
                // a name that is not a PlaylistStatus. Only ERROR_EXPANDING acts, by hiding the
                // refresh spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Receives the outcome of SetRingtoneService for the two registered actions; neither outcome
     * changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev710560.app779773.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Background pass that makes cache entries agree with files on disk and with the service's
     * playback state, returning true when any entry changed so onPostExecute redraws the list. The
     * activity field must be assigned before execute, since doInBackground dereferences it at
     * once.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Integer, Boolean> {

        Audio297851 activity;
        
        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean didRefresh = false;
            // Nothing is checked without both a playlist and a bound cache service; the result is
            // then false and no redraw follows.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so no row of this playlist counts as the current one.
                    boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    // isCancelled is checked on every item so that cancel(true) from onStop ends
                    // the loop at the next item.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // A downloaded flag is cleared unless caching is enabled, the uri
                                // is non-empty and the cached file exists; for example, with
                                // caching on but the file deleted, the entry becomes not
                                // downloaded and the pass reports a change.
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && activity.audioCacheService != null &&
                                                itemUri != null && itemUri.length() > 0 &&
                                                (new File(activity.audioCacheService.getPath(itemUri))).exists())) {
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        didRefresh = true;
                                    }
                                }
                                CacheItem.CacheItemState itemState = cacheItem.state;
                                // With auto-download on, a queued entry starts downloading, but
                                // only for downloadable items that are not live streams; the flags
                                // match the plain download entry of the context menu.
                                if (autoDownloadEnabled && itemState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (itemState == CacheItem.CacheItemState.PLAYING ||
                                        itemState == CacheItem.CacheItemState.STREAMING) {
                                    // An entry still marked playing or streaming that is not the
                                    // service's current track is set to stopped, so only one row
                                    // can show as active.
                                    if (!playlistsMatch || !isCurrentAudioItem) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheItemState.STOPPED);
                                        didRefresh = true;
                                    }                                    
                                }
                            }
                            // The current item's cache status follows the service: streaming,
                            // playing or paused. A stopped service leaves the status as it was.
                            if (playlistsMatch && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheItemState.STREAMING);
                                        didRefresh = true;
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheItemState.PLAYING);
                                        didRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheItemState.PAUSED);
                                    didRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded flags are checked, since there is
                    // no playback state to copy.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && activity.audioCacheService != null &&
                                            itemUri != null && itemUri.length() > 0 &&
                                            (new File(activity.audioCacheService.getPath(itemUri))).exists())) {
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        didRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(didRefresh);
        }
        
        @Override
        protected final void onCancelled() {

        }
        
        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task never redraws, even if some entries changed before it stopped.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    
    /**
     * Builds the analytics event name from a fixed word, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Swatch colour from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int toolbarColor;
    
    private static boolean isFirstRun = true;

    /**
     * One checker shared by every instance, used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    /**
     * Resource id handed to DefaultLabels.getLabel when share text would otherwise be empty; -1 is
     * passed as is.
     */
    int fallbackTitleRes = -1;
    
    /**
     * Copy of the title text kept by setTrackTitle even when the view is missing; it is saved in
     * the instance bundle and compared against the "no track" string by the receivers.
     */
    private String statusText;
    
    /**
     * Set when playerConnection connects and cleared only in onDestroy, so it can outlive an
     * unbind; most callers check it for null first.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioReceiver;
    
    private boolean cacheBound;

    /**
     * Set when cacheConnection connects; the cache context-menu actions fall back to start-service
     * intents while it is null.
     */
    private AudioCacheService audioCacheService;
    
    private SetRingtoneReceiver ringtoneReceiver;
    
    private PlaylistManagerReceiver playlistReceiver;
    
    private CacheRefreshTask cacheTask;
    
    /**
     * Content of the track-info dialog, kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the description scroll view; it is saved across recreation and applied
     * through a posted runnable once the dialog is laid out.
     */
    int trackInfoScrollY;
    
    /**
     * Track-info fields filled by showTrackInfo or the track-info listener and read by
     * onPrepareDialog; a null or empty field hides its heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * Track whose info is being fetched. It is saved in the bundle while non-null, and its
     * presence in onCreate makes the playlist load with a maximum age of zero.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch, cancelled when the working dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri compared by isNewStatusHtml; volatile so a value written on another thread is seen by
     * the thread reading it.
     */
    volatile String lastBadHtml;
    
    /**
     * Whether the track resources need the manager to expand them. It decides whether onStop saves
     * and onRestart reloads, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts the first track;
     * onCreate always sets it to false.
     */
    private boolean autoRefreshPending;
    
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    
    protected RecyclerView recyclerView;
    
    protected LinearLayoutManager layoutManager;
    
    /**
     * Refresh menu item, present only after onCreateOptionsMenu and only while needRefreshAction
     * holds; refreshPending records a spinner request made before the item existed, so
     * onCreateOptionsMenu can show it later.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean needRefreshAction;
    
    /**
     * True while the track-info dialog is open; both of its buttons and cancelling clear it, and
     * it is kept across recreation.
     */
    boolean showingTrackInfo;
    
    /**
     * The activity's own playlist; isSameAs against the service's playlist decides whether
     * controls and broadcasts apply to it.
     */
    private Playlist playlist;
    private CacheConnection cacheSession;
    /**
     * Views cached on first lookup; onStop nulls seekBar and trackTitleView and playTrackAt nulls
     * the title, which forces a fresh lookup and, for the title, a refresh from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Builds share text as the title, then album, artist and year in parentheses, then the uri if
     * shareable, all passed to the listening_to string. For title "Song", no album, artist "Band",
     * year "1999" and no shareable uri, the part is "Song (Band, 1999)".
     */
    private String describeTrack(AudioItem item) {
        String trackInfoText = "";
        String titlePart = "";
        if (item != null) {
            titlePart = item.title;
            if (titlePart != null && titlePart.length() > 0) {
                String albumPart = item.album;
                String artistPart = item.artist;
                String yearPart = item.year;
                boolean hasAlbumInfo = albumPart != null && albumPart.length() > 0;
                boolean hasArtistInfo = artistPart != null && artistPart.length() > 0;
                boolean hasYearInfo = yearPart != null && yearPart.length() > 0;
                // The first non-empty field opens the list and later ones follow a comma, so
                // album-less info starts with the artist and the parentheses are left out when all
                // three are empty.
                if (hasAlbumInfo || hasArtistInfo || hasYearInfo) {
                    titlePart += " (";
                    if (hasAlbumInfo) {
                        titlePart += albumPart;
                        if (hasArtistInfo) {
                            titlePart += ", " + artistPart;
                        }
                        if (hasYearInfo) {
                            titlePart += ", " + yearPart;
                        }
                    } else if (hasArtistInfo) {
                        titlePart += artistPart;
                        if (hasYearInfo) {
                            titlePart += ", " + yearPart;
                        }
                    } else if (hasYearInfo) {
                        titlePart += yearPart;
                    }
                    titlePart += ")";
                }
                // The uri is separated by a space only when there is text before it.
                if (item.hasShareableUri()) {
                    if (titlePart.length() > 0) {
                        titlePart += " ";
                    }
                    titlePart += item.uri;
                }
            } else {
                // A title-less item falls back to its uri alone, or to an empty part when that is
                // empty too; a null item also gives an empty part.
                String linkPart = item.uri;
                if (linkPart == null || linkPart.length() <= 0) {
                    titlePart = "";
                } else {
                    titlePart = item.uri;
                }
            }
        }
        trackInfoText = getString(R.string.listening_to, titlePart);
        return trackInfoText;
    }
    
    /**
     * First step toward setting a sound once settings writes are allowed. The action and the
     * playlist index are saved in the pending fields because the grant arrives later in
     * onRequestPermissionsResult, which uses the action as its request code.
     */
    private void requestStoragePermission(int action, int commandId) {
        pendingPermissionRequest = action;
        pendingRingtoneType = commandId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog explains the need before
            // the request is made.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            // Both dialog buttons reach this listener; only OK goes on to the
                            // request, and any other button drops the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Audio297851.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dlg) {
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
            } else {
                // The action constant doubles as the request code, so onRequestPermissionsResult
                // can tell the three sound types apart.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        action);
            }
        } else {
            // Already granted: the action is mapped straight to its RingtoneManager type and the
            // sound is set now.
            switch (action) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtone(commandId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsRingtone(commandId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsRingtone(commandId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending state is cleared so a later onActivityResult cannot replay this request.
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }
    
    /**
     * Asks the manager service to load the saved playlist file, passing the maximum age through;
     * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager.action.LOAD", null, this, Audio297851_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", MY_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    /**
     * Shows stream metadata for a live item. The dialog work is posted to handler, which belongs
     * to the thread that built the activity, so it can be called from any thread; the pending
     * fetch is forgotten at once.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_WORKING);
                    // Real metadata puts the song title under the item title after a blank line,
                    // for example "Station", a blank line, then "Song", and fills the stream
                    // status block from the listener counts and bitrate.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // Any non-zero status counts as online.
                        String status = metadata.status != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        builder.append(status).append(newLine);
                        builder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newLine);
                        builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newLine);
                        builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newLine);
                        builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata has no artist, album or year, so those rows are cleared and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatusHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Both OK and Cancel are wired to positiveListener, which tells them apart through its which
     * argument; cancelListener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, positiveListener).
                setNegativeButton(R.string.cancel, positiveListener).
                setOnCancelListener(cancelListener)
            .create().show();
    }
    
    /**
     * Exactly one of play and pause is visible. Playing only counts while the service is on this
     * playlist, so a service playing another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Update the play and pause button visibility based on if we are playing or not.
        boolean reallyPlaying = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (reallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (reallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * False for a null uri or one equal to lastBadHtml; onPrepareDialog then shows empty metadata
     * instead of starting a fetch.
     */
    private boolean isNewStatusHtml(String newStatusHtml) {
        return newStatusHtml != null && !newStatusHtml.equals(lastBadHtml);
    }
    
    // The steps of showTrackInfo that the track-info listeners take one by one
    
    void clearTrackInfo() {
        // Drops the finished or abandoned fetch so no later callback treats it as pending.
        metadataTask = null;
        pendingTrackItem = null;
    }
    
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }
    
    /**
     * One Toast is reused so that quick repeated taps replace its text instead of queuing several
     * toasts.
     */
    private Toast toast = null;
    
    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * -1 means no request is waiting; the pair is always set together and cleared together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;

    /**
     * Opens the system screen for changing this app's write-settings access. The choice returns
     * through onActivityResult with ACTIVITY_REQUEST_MANAGE_WRITE_SETTINGS, which continues to
     * requestStoragePermission with the saved action and index.
     */
    private void requestWriteSettingsPermission(int action, int commandId) {
        pendingPermissionRequest = action;
        pendingRingtoneType = commandId;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dlg, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri opens the screen for this app only.
                            manageIntent.setData(Uri.parse("package:com.mivorio.dev710560.app779773"));
                            startActivityForResult(manageIntent, ACTIVITY_REQUEST_MANAGE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dlg) {
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }
    
    /**
     * Looks the view up only once; later calls reuse it, and a layout without it makes this a
     * no-op.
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
     * Starting tint used until applyThemeColors replaces it; secondaryColor starts equal to it.
     */
    private int accentColor = -536870913;
    private int secondaryColor = accentColor;
    
    /**
     * A swatch of -1 means no swatch: the accent is then the toolbar theme's primary text colour,
     * if that theme attribute resolves. Play, pause, prev, next, title and both times take the
     * accent; the shuffle and repeat indicators take the secondary colour.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                // accent color comes from the toolbar theme
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            accentColor = swatchColor;
        }
        
        // Without a toolbar theme the secondary colour equals the accent, so the indicators match
        // the rest.
        secondaryColor = accentColor;
        
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            // non-accent colors come from the toolbar theme
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), accentColor);
        }
        
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(accentColor);
        }
        
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }
        
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }
    
    /**
     * Sets the track at a playlist index as ringtone, notification or alarm sound by starting
     * SetRingtoneService with the item, its folder and the type. It refuses with a toast when
     * external storage is not mounted, no playlist is loaded, the index is invalid, the item is a
     * live stream, or a ringtone is asked for on a device without phone service.
     */
    private void setAsRingtone(int commandId, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem itemToSet = playlist.isValidIndex(commandId) ? playlist.getItem(commandId) : null;
                if (itemToSet != null) {
                    if (itemToSet.type.isLiveStream()) {
                        String unable = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_ITEM", itemToSet);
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
            String noSD = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, noSD, Toast.LENGTH_LONG).show();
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
    
    private boolean serviceBound = false;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Plays the track at a list index: the playlist's current index moves, the service gets the
     * whole playlist, and a play intent carries the index. The item is read from the adapter, so
     * recyclerView must already have one; without a service nothing is sent.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem itemToPlay = adapter != null ? adapter.getItem(itemIndex) : null;
        if (itemToPlay != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", itemIndex);
                // Starting the service before binding keeps it running after onStop unbinds.
                startService(intent);
                // Clearing the cached title view makes updateSeekBar read the new now-playing text
                // from the service.
                trackTitleView = null;
                // An unbound activity binds here and gets the seek bar updated in
                // onServiceConnected; a bound one updates it now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }
    
    /**
     * Set when a bind is issued and cleared in onStop, so onStart does not bind again while a
     * connection is still on its way.
     */
    private boolean bindRequested = false;
    
    /**
     * Label for a RingtoneManager type in toasts; any type other than alarm, notification or
     * ringtone throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    
    private void setTrackTitle(String text) {
        // statusText changes even when the view is missing, so the saved bundle and the receivers'
        // checks still see the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    /**
     * Rebuilds the playlist from the four track resource arrays. A placeholder playlist with the
     * current modes and owner class goes into the manager's static slot first, then the intent
     * asks the service to expand and save it. The refresh spinner shows until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio297851_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio297851/playlist_779773_710560_297851";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio297851_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID", R.array.Audio297851_track_files);
        expandIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio297851_track_titles);
        expandIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio297851_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio297851_track_types);
        expandIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", MY_PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }
    
    /**
     * The adapter is created once and later only given the new playlist; the list then scrolls to
     * the index savePlaybackState stored. autoRefreshPending starts the first track when the
     * service is stopped, or paused on another list.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio297851));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is the activity's own file, apart from the named file that holds the
            // shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoRefreshPending && playlist != null && audioService != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                autoRefreshPending = false;
            }
        }
    }
    
    /**
     * Repeat mode from the shared modes file, defaulting to OFF when none is stored; valueOf
     * throws on a stored name that is not a RepeatMode. The fallback to the playlist or service
     * runs only when no preferences object comes back.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode retVal = null;
        String prefFileName = "com.mivorio.dev710560.app779773.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        if (prefs != null) {
            retVal = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.repeatMode;
            } else if (audioService != null) {
                retVal = audioService.getRepeatMode();
            } else {
                retVal = Playlist.RepeatMode.OFF;
            }
        }
        return retVal;
    }
    
    /**
     * Shuffle mode from the same modes file, defaulting to SEQUENTIAL, with the same fallback
     * chain and the same exception for an unknown stored name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode retVal = null;
        String prefFileName = "com.mivorio.dev710560.app779773.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        if (prefs != null) {
            retVal = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else if (audioService != null) {
                retVal = audioService.getShuffleMode();
            } else {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retVal;
    }
    
    /**
     * Stores the first fully visible row, so refreshPlaylistView can scroll back to it, and the
     * playlist's player state and current index. NO_POSITION, as on an empty list, is stored as 0;
     * commit writes at once, before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * True only when the service is bound, a playlist is loaded and the service's playlist is the
     * same list by isSameAs.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * Write-settings access needs a runtime grant only from Android M on; earlier versions always
     * report true.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }
    
    /**
     * Action ids that also serve as permission request codes, one per sound type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    
    private static final int PERMISSION_REQUEST_ALARM = 3;
    
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int ACTIVITY_REQUEST_MANAGE_WRITE_SETTINGS = 50;
    
    /**
     * Screen rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    
    /**
     * Devices without a TelephonyManager count as having phone service; only PHONE_TYPE_NONE
     * reports false.
     */
    private boolean hasPhoneService() {
        boolean retVal = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            retVal = true;
        } else {
            int phoneType = tm.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    retVal = false;
                    break;
                default:
                    retVal = true;
                    break;
            }
        }
        return retVal;
    }
    
    /**
     * Expands the refresh item's action view as a busy indicator; before the menu exists the
     * request is kept in refreshPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }
    
    /**
     * Collapses the indicator if the menu exists, and always drops any deferred request.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }
    
    /**
     * Phase of the blink: true means the next tick shows the elapsed-time label.
     */
    private boolean blinkOn = false;
    
    /**
     * Brings the seek bar, times and buttons up to date from the service. The bar is enabled only
     * while the service plays this playlist; a position or duration of -1 shows as "0:00". While
     * playing, progressUpdater is posted for one second later and keeps itself going.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched only when the cached view was cleared, which onStop and
                    // playTrackAt do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each call; only user drags seek, so the progress
                // set by broadcasts and progressUpdater never loops back into the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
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
                // The button state comes from the service itself, not from the last broadcast.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Each tick shows or hides the elapsed-time label. It starts while paused, and each stop is
     * followed by setting the label visible again so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn ? true : false;
            }
        }
    });
    
    /**
     * The manager reads the playlist from its static slot, so the slot must be set before the save
     * intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager.action.SAVE", null, this, Audio297851_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", MY_PLAYLIST_FILENAME);
        Audio297851_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Hands a new playlist to the service while keeping the track it is on. A service list that is
     * not identical to the activity's and not the same list as the new one leaves the service
     * alone. Otherwise the current index is kept if it still points at the service's item, or
     * looked up in the new list by item and then by uri; for example, an item found at 5 in the
     * new list becomes index 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPl = audioService.getPlaylist();
            if (currentPl != null) {
                Playlist.checkState();
                if (!currentPl.isIdenticalTo(playlist)) {
                    if (!currentPl.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = currentPl.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentPl.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            // The uri lookup finds the track even when the new list's entry for it
                            // is a different object.
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not found stays -1 and is not applied, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service had a list, so the new
                // playlist records whether it is playing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    /**
     * Takes the service from the binder, marks it bound, brings the controls up to date and then
     * matches playlists: an empty service gets this playlist, while one playing the same list has
     * its object adopted so both sides share one instance.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Sync the playlist with the service
            if (playlist != null && audioService != null) {
                Playlist testPlaylist = audioService.getPlaylist();
                // A null or empty service playlist is replaced without autostart, so connecting
                // never starts playback on its own.
                if (testPlaylist == null || testPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(testPlaylist)) {
                        // Taking the service's object means later index and order changes made by
                        // either side are seen by the other.
                        playlist = testPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(testPlaylist);
                        }
                    }
                }
                // A pending auto-refresh starts the first track once the service is there.
                if (autoRefreshPending) {
                    playTrackAt(0);
                    autoRefreshPending = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    private final Handler handler = new Handler();
    
    /**
     * Copies the service position to the seek bar and elapsed time once a second, and reposts
     * itself only while the service is playing, so pausing or stopping ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * A swatch of -1 leaves the control background unchanged, but the tints are always applied
     * again from defaultColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(defaultColor);
    }
    
    /**
     * Once connected, the cache service is asked for this activity's cache file; a disconnect
     * clears the bound flag and the cache session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestCacheFile(MY_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };
    
    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog; DIALOG_WORKING runs the
     * fetch and DIALOG_TRACK_INFO shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    
    static final int DIALOG_WORKING = 3;
    
    private static final String MY_PLAYLIST_FILENAME = "Audio297851_playlist.json";
    
    private static final String MY_CACHE_FILENAME = "Audio297851_cache.dat";

    /**
     * One day in milliseconds, the maximum age for a saved playlist file; onCreate passes 0
     * instead while track info is involved.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Keys in the activity's own preferences, written by savePlaybackState.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public void onTrackSelected(final int itemIndex) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (itemIndex >= 0) {
            playTrackAt(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Each entry uses the playlist index as its item id and the action as its group;
     * onContextItemSelected reads both back. With the flag values set below, only track info and
     * share are added, and track info needs a non-null item.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem itemToSet = playlist.getItem(itemIndex);
            if (itemToSet != null) {
                menu.setHeaderTitle(itemToSet.title);
                menu.add(GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Switches for the sound entries of the context menu; ringtone also needs phone service.
     */
    private boolean ringtoneEnabled = false;
    
    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;
    
    private boolean shareEnabled = true;
    
    private boolean shareActionVisible = true;

    /**
     * Group ids shared by the menu builder and onContextItemSelected; the cache, play, pause,
     * stop, resume and seek groups are handled there but are not added by
     * onCreateTrackContextMenu.
     */
    private static final int GROUP_RINGTONE = 1;
    
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    
    private static final int GROUP_ALARM_SOUND = 3;
    
    private static final int GROUP_SHARE = 4;
    
    private static final int GROUP_TRACK_INFO = 6;
    
    private static final int GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    
    private static final int GROUP_CACHE_DOWNLOAD = 12;
    
    private static final int GROUP_CACHE_DOWNLOAD_CANCEL = 13;
    
    private static final int GROUP_PLAY_TRACK = 14;

    private static final int GROUP_RESUME_TRACK = 15;

    private static final int GROUP_PAUSE_TRACK = 16;

    private static final int GROUP_STOP_TRACK = 17;
    
    private static final int GROUP_SEEK_BEGINNING = 18;
    
    private static final int GROUP_CACHE_DELETE = 19;
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Keys in the shared modes file read by loadShuffleMode and loadRepeatMode.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio297851_activity_title);
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    /**
     * Binds to the player and registers the three receivers, each only once per start since onStop
     * nulls them, then brings the seek bar up to date with whatever state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while one is still connecting, and playTrackAt can
        // also set it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app779773.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app779773.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297851.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }
    
    /**
     * Undoes onStart in order: saves an expandable playlist unless the manager is already saving,
     * cancels the cache task, unbinds, unregisters the receivers and clears cached views so the
     * next start looks them up fresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio297851_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // Both flags reset so the next onStart binds again.
            bindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        // The blink may have left the label hidden; it is shown again before the activity goes out
        // of view.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        hideRefreshAction();
    }
    
    /**
     * Cancels any running metadata fetch and drops the service reference, which
     * onServiceDisconnected does not clear.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * SHUFFLE keeps the current drawable and tints it with the accent; every other mode resets the
     * shuffle icon in the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; OFF and unknown modes use the plain icon in the
     * secondary colour, and ALL_TRACKS the plain icon in the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Applies a shuffle mode to both playlists, saves it and updates the indicator. The service's
     * list is shuffled only when its order differs from the activity's, so a shared object
     * shuffled a moment ago is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    
    /**
     * Sets the repeat mode on the service and the playlist, then saves it so loadRepeatMode
     * returns it next time.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Inflates the controls, wires the buttons and list, and restores dialog, title and refresh
     * state from the bundle. Unless the manager is already loading, it then either asks the
     * manager for the saved playlist or builds one directly from the resource arrays; theme
     * colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio297851_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id it has in its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gettingTrackInfo = false;
        // A pending track item means a fetch was running when the activity was recreated.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_TRACK_ITEM);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLLY , 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // The saved title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(BUNDLE_START_REFRESH);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }
        autoRefreshPending = false;
        // While the manager is still loading from an earlier instance, its broadcast will deliver
        // the playlist, so no new request is made.
        if (!Audio297851_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio297851_track_types,
                    R.array.Audio297851_track_files);
            if (playlistExpandable) {
                // Playlist expandable, but unloaded - auto load
                needRefreshAction = true;
                // Any track-info state, shown or being fetched, makes the load request pass 0
                // instead of one day.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : PLAYLIST_MAX_AGE_MILLISECS;
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expanding is built from the four arrays and shown
                // without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio297851/playlist_779773_710560_297851";
                Playlist.PlaylistExpander trackList = expander.addTracks(this, R.array.Audio297851_track_files, R.array.Audio297851_track_titles, R.array.Audio297851_track_descriptions, R.array.Audio297851_track_types);
                trackList.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackList.shuffleMode = loadShuffleMode();
                trackList.repeatMode = loadRepeatMode();
                trackList.ownerClassName = getClass().getName();
                playlist = trackList.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start during a load, only the refresh action is set up; after recreation
            // the bundle already restored it.
            if (savedInstanceState == null) {
                // Fresh start, set up the refresh button if needed
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio297851_track_types,
                    R.array.Audio297851_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio297851_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }
    
    private static final int CONTEXT_ITEM_NOT_FOUND = -1;
    
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    
    private static final String BUNDLE_TRACK_ITEM = "GettingTrackInfo";
    
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    
    private static final String BUNDLE_START_REFRESH = "StartProgressWhenActionReady";
    
    private static final String BUNDLE_REFRESH_ACTION = "NeedRefreshAction";

    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    
    private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    
    /**
     * Play hands the service this playlist and starts at its current index. Prev and next go to
     * the service when it plays this list, otherwise they only move the playlist's current index
     * and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the play intent asks for index 0.
                    intent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();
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
     * The item id is the playlist index given by onCreateTrackContextMenu; -1 and unknown groups
     * go to the superclass. Each sound entry asks for write-settings access first and storage
     * permission second.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean returnVal = false;
        final int itemIndex = item.getItemId();
        if (itemIndex != CONTEXT_ITEM_NOT_FOUND) {
            switch (item.getGroupId()) {
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemIndex);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, itemIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemIndex);
                        }
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_ALARM, itemIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemIndex);
                        }
                    }
                    break;
                case GROUP_PLAY_TRACK:
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_RESUME_TRACK:
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_STOP_TRACK:
                    // Stop and pause act only on the row that is the current track of the list the
                    // service is playing.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case GROUP_PAUSE_TRACK:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Seeking to the start of the playing track restarts playback there and resets its
                // cached progress; any other track only gets its cached progress reset, and
                // nothing happens without a cache service.
                case GROUP_SEEK_BEGINNING:
                    if (audioService != null && playlist != null) {
                        boolean hasChanged;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            hasChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            hasChanged = true;
                        } else {
                            hasChanged = false;
                        }
                        if (hasChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Uses the bound cache service if there is one, otherwise sends a download intent
                // to start it; this entry asks for autoplay after the download.
                case GROUP_CACHE_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem itemToPlay = playlist.getItem(itemIndex);
                        if (itemToPlay != null) {
                            if (itemToPlay.isDownloadable() && (!itemToPlay.type.isLiveStream())) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(itemToPlay.uri, false, true);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", itemToPlay.uri);
                                    cacheIntent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Same as download-and-play but without autoplay.
                case GROUP_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem itemToDownload = playlist.getItem(itemIndex);
                        if (itemToDownload != null) {
                            if (itemToDownload.isDownloadable() && (!itemToDownload.type.isLiveStream())) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(itemToDownload.uri, false, false);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", itemToDownload.uri);
                                    cacheIntent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case GROUP_CACHE_DOWNLOAD_CANCEL:
                    if (playlist != null) {
                        // Cancel needs a bound cache service; there is no intent fallback.
                        if (audioCacheService != null) {
                            AudioItem itemToCancel = playlist.getItem(itemIndex);
                            if (itemToCancel != null) {
                                audioCacheService.cancelDownload(itemToCancel.uri);
                            }
                        }
                   }
                   break;
                case GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem itemToDelete = playlist.getItem(itemIndex);
                        if (itemToDelete != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(itemToDelete.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", itemToDelete.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // The fetch starts in onPrepareDialog for the working dialog, which reads
                // pendingTrackItem, so the item must be set before showDialog.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem itemToView = playlist.getItem(itemIndex);
                        if (itemToView != null) {
                            itemToView.type.isLiveStream();
                            pendingTrackItem = itemToView;
                            showDialog(DIALOG_WORKING);
                        }
                    }
                    break;
                case GROUP_SHARE:    
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem itemToShare = playlist.getItem(itemIndex);
                            Intent shareIntent = null;
                            if (itemToShare != null) {
                                String trackInfoText = describeTrack(itemToShare);
                                // A share text that comes out empty is replaced with the
                                // listening_to text around a default label.
                                if (trackInfoText.length() == 0) {
                                    String albumName = DefaultLabels.getLabel(this, fallbackTitleRes);
                                    trackInfoText = getString(R.string.listening_to, albumName);
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfoText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            returnVal = true;
        } else {
            returnVal = super.onContextItemSelected(item);
        }
        return returnVal;
    }
    
    /**
     * Returns from the write-settings screen. If access is now allowed and a request is still
     * waiting, the flow moves on to the storage permission step; if not, the waiting request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * The track-info dialog is created once and refilled in onPrepareDialog; its OK button and
     * cancelling both clear showingTrackInfo. The working dialog is an indeterminate progress
     * dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_WORKING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Cancelling with no fetch running leaves the dialog for the normal
                        // dismiss path.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WORKING);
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
    
    /**
     * The share action is pinned to the toolbar with its icon while shareActionVisible holds. The
     * refresh item is kept only when needRefreshAction holds, and a spinner asked for earlier is
     * shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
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
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Share text comes from the service's now-playing text plus a shareable uri, or from
     * describeTrack on the playlist's current item, or from the default label. With "Song" playing
     * and a shareable uri, it is the listening_to text for "Song", a space, then the uri.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list comes back to
                // the same row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items count as handled only with a playlist loaded; otherwise the
                // superclass gets the item.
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
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                String trackInfoText = shareText.length() == 0
                        ? getString(R.string.listening_to, DefaultLabels.getLabel(this, fallbackTitleRes)) : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfoText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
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
    
    /**
     * Saves scroll and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }
    
    /**
     * For track info, each of title, artist, album, year, stream status and description gets its
     * heading, divider and text shown or hidden together. For the working dialog, the fetch is
     * chosen here: stream metadata for live items, asset or file tags for the rest.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the "no title" string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once laid out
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
        } else if (id == DIALOG_WORKING) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the network fetch and shows the dialog with
                    // empty metadata.
                    if (isNewStatusHtml(item.uri)) {
                        pendingTrackItem = item;
                        // The stream listener receives the activity and the item; showTrackInfo
                        // handles what comes back.
                        MetadataTask.ResultListener listener = new Audio297851_StreamMetadataListener(this, item);
                        MetadataTask task = new MetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WORKING);
                            // An empty tag title falls back to the playlist title; the description
                            // always comes from the item.
                            trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                            trackInfoAlbum = info.album;
                            trackInfoArtist = info.artist;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        metadataTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset tracks sit under the playlist folder when one is set, so
                            // "a.mp3" in folder "f" opens "f/a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_WORKING);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else if (handler != null) {
                // With nothing to fetch, the working dialog is closed through the handler so it is
                // not left open.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(DIALOG_WORKING);
                    }
                });
            }
        }
    }
    
    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode mode = loadRepeatMode();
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
    
    /**
     * The request code is the action from requestStoragePermission; a grant sets the sound for the
     * saved index, and in every case the pending request is cleared afterward.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }
    
    /**
     * Coming back to an expandable playlist refreshes ads and follows the manager's state: an
     * expanded list is expanded again, a saved one is reloaded if no older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio297851_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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
        // The flag is set before the superclass builds the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the track-info and refresh state for onCreate to restore. The pending item is stored
     * only when non-null, and the scroll offset is read from the live dialog only while it is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(BUNDLE_TRACK_ITEM, pendingTrackItem);
        }
        outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_REFRESH, refreshPending);
        outState.putBoolean(BUNDLE_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
}
