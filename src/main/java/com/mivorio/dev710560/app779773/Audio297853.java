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

public class Audio297853 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean initialized = true;

    /**
     * Passed to DefaultLabels.getLabel to name the app in the fallback share text when no track
     * label could be built.
     */
    int appNameResId = -1;
    /**
     * Assigned in onCreate from R.id.recycler; the receivers, onClick, playTrack and the context
     * menu handlers call getAdapter on it without a null check, so they expect onCreate to have
     * run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshPlaybackControls looks this up again on every call and onStop sets it to null, so
     * every use outside those two places checks it for null or finds it again.
     */
    private SeekBar progressBar = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    /**
     * refreshPlaybackControls sets the title only while this is null; playTrack and onStop clear
     * it so that the next refresh writes the service's now-playing text again.
     */
    private TextView titleView = null;
    /**
     * Only one of the play and pause buttons is visible at a time; updatePlayPauseButtons switches
     * them.
     */
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected clears serviceBound but leaves this reference in place.
     */
    private AudioService audioService = null;
    private AudioServiceReceiver audioServiceReceiver = null;
    /**
     * serviceBound is true once the connection callback has run; serviceBinding is set when
     * bindService is called, so onStart does not start a second bind while one is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set by cacheConnection; CacheRefreshTask and the cache context menu actions use cacheService
     * when it is present and otherwise send intents to AudioCacheService.
     */
    private boolean cacheBound = false;
    private AudioCacheService cacheService = null;
    /**
     * The receiver fields are non-null only while registered, between onStart and onStop, which
     * lets both methods use null as the "not registered" test.
     */
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;
    /**
     * The list shown in the adapter; after onServiceConnected adopts the service's instance, this
     * field and the service may hold the same object.
     */
    private Playlist playlist = null;
    /**
     * onStop cancels any running refresh task and drops the reference.
     */
    private CacheRefreshTask cacheTask = null;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colours share a default until applyColorTheme derives them from the toolbar theme;
     * activeColor marks enabled indicators and inactiveColor marks switched-off ones.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * These flags decide which context menu entries onCreateTrackContextMenu adds, and
     * onContextItemSelected checks the same flags again before acting on a selection.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Set in onCreate from Playlist.isExpandable and kept across recreation; when true, onStop
     * saves the playlist through the manager and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable = false;
    /**
     * When true, the next service connection or setupPlaylistView starts playback at track 0 and
     * clears the flag; onCreate resets it to false.
     */
    private boolean refreshPending = false;
    /**
     * Toggled by each run of the blinker runnable to alternate the current-time view between shown
     * and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo and onPrepareDialog
     * use it to defer dialog work.
     */
    private final Handler handler = new Handler();

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio297853_activity_title);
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
     * Reconciles the cache service's record of each playlist track with the files on disk and with
     * the player's state, off the main thread, and returns a Boolean telling whether any record
     * changed. The activity field must be set before execute, because every step reads the
     * activity's playlist, audioService and cacheService through it. onPostExecute redraws the
     * list only when something changed and the task was not cancelled.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio297853 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changesMade = false;

            // Without a playlist or a cache service there is nothing to reconcile, and the task
            // returns false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once, so the whole pass works with the same values even
                // if the preferences change during the loop.
                boolean cacheEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The service's current item counts only when the service is playing this
                    // playlist; both later uses of isCurrentTrack are paired with
                    // isCurrentPlaylist, so the empty placeholder only has to be non-null.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        // Checked once per track so that onStop's cancel(true) ends the pass
                        // early; a cancelled AsyncTask then gets onCancelled in place of
                        // onPostExecute.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                // Check for already-cached files
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A track marked as downloaded loses that mark when caching is
                                // turned off or its cached file is gone. For example, with caching
                                // disabled the mark is cleared even if the file still exists.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changesMade = true;
                                }

                                // Check for queued files
                                CacheItem.CacheItemState state = cacheItem.state;
                                // With auto-download on, queued tracks start downloading, except
                                // live streams and tracks that are not downloadable.
                                if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                // Fix items incorrectly marked as playing / streaming
                                else if ((state == CacheItem.CacheItemState.PLAYING ||
                                        state == CacheItem.CacheItemState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {

                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                    changesMade = true;
                                }
                            }

                            // Runs after the stale-state reset above, so the service's current
                            // track ends the pass with its live state. While playback runs, each
                            // pass sets changesMade, so the adapter is redrawn every time the task
                            // runs.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                // Handle currently-playing item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        changesMade = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        changesMade = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                } else {
                    // Handle state check without the AudioService
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            // Check for already-cached files
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && activity.cachedFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changesMade = true;
                            }
                        }
                    }
                }
            }

            // Boxed so that onPostExecute can unbox it; this is the only return path, so the
            // result is never null.
            return new Boolean(changesMade);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changesMade = ((Boolean) result).booleanValue();
            // The adapter is redrawn only for a pass that changed something and was not cancelled.
            if (!isCancelled() && changesMade) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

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
            if (!"com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app779773.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: LOADED and EXPANDED replace the playlist with the
     * one the manager holds, NOT_LOADED falls back to expanding, and ERROR stops the spinner when
     * expansion failed. SAVED has no effect.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app779773.Audio297853.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Replace the current playlist with the loaded one

                boolean isCurrentPlaylist = false;
                // This must be decided before playlist is replaced. Afterwards isSameAs
                // would compare against the new list. A service with no playlist counts as playing
                // this one.
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSameAs(playlist)) {
                        // The service has no playlist, or it has the one we're already using
                        isCurrentPlaylist = true;
                    }
                }

                // The modes are read from preferences before the swap and put on the new object,
                // so the user's saved shuffle and repeat choices replace whatever the loaded
                // playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes its result through this static slot; null leaves the current
                // playlist and the service untouched.
                Playlist newPlaylist = Audio297853_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Copy over the saved playlist modes
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Called after the field already points at the new list, so the identity check
                    // inside updateServicePlaylist compares the service's list with the new one.
                    updateServicePlaylist(playlist);

                    // Re-apply the shuffle and repeat modes
                    setupPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded list, now carrying the saved modes, back through the
                    // manager's SAVE action.
                    savePlaylist();

                    // isCurrentPlaylist becomes true only when audioService was non-null, so
                    // audioService can be dereferenced here.
                    if (isCurrentPlaylist) {
                        // Force the service to match the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // If the service is paused on this list, the blinker starts again, because the
                    // time display flashes only while paused.
                    refreshPlaybackControls();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app779773.Audio297853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app779773.Audio297853.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Replace the current playlist with the expanded one

                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSameAs(playlist)) {
                        // The service has no playlist, or it has the one we're already using
                        isCurrentPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio297853_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Copy over the saved playlist modes
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // Re-apply the shuffle and repeat modes
                    setupPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrentPlaylist) {
                        // Force the service to match the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the spinner started by
                // expandPlaylist always stops on this broadcast.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev710560.app779773.Audio297853.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app779773.Audio297853.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusStr = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    // Only ERROR_EXPANDING has an effect here: it stops the refresh spinner.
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

    // Pushes a newly loaded playlist to the audio service, keeping the service's position and state
    private void updateServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens. If the service has no list it simply
        // receives the new one. If the service's list is the very object in the playlist field,
        // only its state is copied over. If the service holds a different list that isSameAs
        // rejects, the method returns and leaves the service alone. Otherwise the service's
        // current track is found in the new list so playback keeps its place.
        if (audioService != null && newPlaylist != null) {
            Playlist oldAudioServicePlaylist = audioService.getPlaylist();
            if (oldAudioServicePlaylist != null) {
                Playlist.checkState();
                if (!oldAudioServicePlaylist.isIdenticalTo(playlist)) {
                    if (!oldAudioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Try to get the current index of the old playlist, or if it's not
                    // set, try to get it by finding a matching uri
                    int currentIndex = oldAudioServicePlaylist.getCurrentIndex();
                    // The old list's index is used only if it is set and still points at the
                    // service's current item. Otherwise the new list is searched, first by item
                    // and then by uri. For example, if the old index is 3 but the service's item
                    // now sits at position 5 of the new list, currentIndex becomes 5.
                    if (currentIndex == -1 || !AudioItem.areSame(oldAudioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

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

                    // Copy the playlist position if we found one
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state onto the new list, so the list shows the
                // same playing, paused or stopped state as the service.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Each setPlaylist call in this class is followed by startIndex = 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Returns false for a missing cache service or a null or empty uri; otherwise it checks
     * whether the file at the cache service's path for the uri exists. CacheRefreshTask calls it
     * from its background thread.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Drops every broadcast unless the bound service is playing this activity's playlist; with no
     * service bound or no playlist, isPlayingThisPlaylist returns false and nothing happens.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED".equals(action)) {
                // Handle state change here
                String stateStr = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name, as another app may send, is ignored.
                if (!AudioService.PlaybackState.isName(stateStr))
                    return;
                // Reached only for names that isName accepted.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // A track is loading: the title comes from the service, the pause button is
                    // shown, blinking stops with the time left visible, and the progress resets to
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears progressBar, so it is found again here before the reset.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player blanks the title, unless the title already shows the
                        // "no track" text, which then stays. For example, after a song stops,
                        // "Song A" becomes "".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackControls reloads duration and position and restarts the
                        // one-second progress updater.
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // While paused the play button shows and the elapsed time flashes through the
                    // blinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so they show the new state; this runs for
                // each state, including unknown ones.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED".equals(action)) {
                // Handle seek position change here
                if (progressBar != null) {
                    // The position is in the seek bar's units, whose maximum
                    // refreshPlaybackControls set from getDuration.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app779773.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Handle now playing text change here
                String statusText = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.NOW_PLAYING_TEXT");
                // An empty text turns into the "no track" string. A non-empty text is replaced by
                // "" when the service is stopped and the title is not already "no track", matching
                // the Stopped state handling above.
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            // The local statusText shadows the field; Audio297853.this.statusText
                            // is the title that was last shown.
                            if (Audio297853.this.statusText != null && !Audio297853.this.statusText.equals(getString(R.string.no_track))) {
                                statusText = "";
                            }
                        }
                    }
                }
                setTitleText(statusText);
            } else if (!"com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev710560.app779773.broadcast.ERROR".equals(action)) {
                // Handle error here
                String statusText = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.ERROR_MESSAGE");
                // An error broadcast without a message leaves the title unchanged.
                if (statusText != null) {
                    setTitleText(statusText);
                }
            }
        }
    }

    // Handle audio service binding
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Both service bindings hand back a ServiceBinder, and the service object comes from
            // its serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist is adopted below, so it compares the service's list with
            // the activity's own list.
            refreshPlaybackControls();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    // If the service has no playlist use ours, otherwise take the service's
                    // playlist if it is the same one
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // A service with no list, or an empty one, is given this activity's list and
                    // told not to start playing by itself.
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        audioService.setAutoStart(false);
                    } else {
                        // When the service already holds the same list, the activity takes the
                        // service's instance, so both share one object, and points the adapter at
                        // it. A different list is left alone, and the controls stay disabled
                        // because isPlayingThisPlaylist is false.
                        if (playlist.isSameAs(currentPlaylist)) {
                            playlist = currentPlaylist;
                            audioService.startIndex = 0;

                            audioService.setAutoStart(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                }
                // A refresh that came in before the service connected starts playback at track 0
                // now.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators show the modes stored in preferences, which getShuffleMode and
            // getRepeatMode read.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    // Handle audio cache service binding
    private CacheConnection pendingLoader;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Stores the cache service from the binder, then points it at the cache file named for
            // this activity.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.requestCacheFile("Audio297853_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cache binding and pendingLoader are cleared together when the cache service
            // disconnects.
            pendingLoader = null;
        }
    };

    /**
     * The last text passed to setTitleText, even when no title view was found; it is saved across
     * recreation and compared with the "no track" string.
     */
    private String statusText;

    /**
     * Each run of this runnable shows or hides currentTimeView and flips blinkVisible, so the
     * elapsed time flashes. The Paused handling starts it, and the other states and onStop stop it
     * and leave the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The view takes the old value of the flag before the flag flips. With
                // blinkVisible false, the first run hides the time and the second shows it again.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = (!blinkVisible);
            }
        }
    });

    /**
     * Reads the service's position once per run and posts itself again 1000 ms later only while
     * the service is playing, so it stops on its own after pause or stop. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Gives the service this playlist and sends the play action with the playlist's
            // current index, or index 0 when there is no playlist, to the service's own class.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", currentIndex);

                    playIntent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, the service steps back. Otherwise only the
                // local list moves back and the rows are redrawn, and with no list a toast is
                // shown.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
                // Same choice as previous: the service advances when it plays this list, otherwise
                // the local list advances with a MANUAL reason.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast that names the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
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
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative adapter positions are ignored.
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Each entry uses its group id for the action and its item id for the track position;
        // onContextItemSelected reads both back. Group 6 is track info, 1 ringtone (only on
        // devices with telephony), 2 notification sound, 3 alarm sound and 4 share. An invalid
        // position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen: if writing is now allowed and a request
        // is pending, the storage permission step continues. Otherwise the pending request is
        // dropped.
        if (requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The track info dialog's state, written to the bundle in onSaveInstanceState and read back in
     * onCreate.
     */
    boolean showingTrackInfo = false;
    AudioItem trackInfoItem;
    int trackInfoScrollY;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio297853_activity_title);

        // The stub is replaced by the music_controls layout. With an inflated id of -1 the
        // inflated view keeps the id it has in that layout, which onToolbarSwatchReady looks up.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up and sent to this activity's onClick; a control missing from
        // the layout is skipped.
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because the next calls use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackDetails = false;
        // Reads back what onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a track info fetch was still running, so showTrackDetails later
            // forces a fresh playlist load.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showTrackDetails = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // If the playlist manager is still busy with this playlist, don't recreate it
        if (!Audio297853_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists load asynchronously through the manager. The maximum age is 0 when
            // a track info dialog is open or pending, otherwise 86400000 ms, one day; for example,
            // a rotation while the info dialog is shown asks for a fresh load.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio297853_track_types, R.array.Audio297853_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || showTrackDetails ? 0L : 86400000L);
            } else {
                // A list that cannot be expanded is built right away from the four resource
                // arrays, with modes from preferences, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio297853/playlist_779773_710560_297853";
                Playlist.PlaylistExpander loadedBuilder = builder.addTracks(this, R.array.Audio297853_track_files,
                        R.array.Audio297853_track_titles, R.array.Audio297853_track_descriptions,
                        R.array.Audio297853_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();
                setupPlaylistView();
            }
        } else {
            // The manager is still busy, so no new request is made. A fresh start only works out
            // again whether the list is expandable, and a running expansion gets its spinner back.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio297853_track_types, R.array.Audio297853_track_files);
            }
            if (Audio297853_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Get the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's colours.
        applyColorTheme(-1);
    }

    /**
     * Returns true when there is no TelephonyManager or when its phone type is anything other than
     * PHONE_TYPE_NONE, so only a device that reports no phone returns false. The ringtone menu
     * entry and ringtone type 1 depend on this.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Saved and restored under the key "LastBad7Html"; isDifferentFromLastHtml compares stream
     * uris against it.
     */
    volatile String lastBadHtml;

    /**
     * Returns true only for a non-null string that differs from lastBadHtml. For example, with
     * lastBadHtml null, any non-null uri gives true, and a null uri always gives false.
     */
    private boolean isDifferentFromLastHtml(String html) {
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    // The steps of showTrackInfo that the track-info listeners take one by one

    void clearTrackInfoTask() {
        metadataTask = null;
    }

    void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the running task and the pending item at once, on the caller's thread, then on the
     * main thread closes the progress dialog, fills the info fields and shows the info dialog.
     * Artist, album and year are set to "", so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Compared by reference with StreamMetadata.empty(); an empty or null result
                    // shows only the item title and description.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // For example, an item titled "Radio" with song title "Tune" gets a title
                        // of "Radio", two line separators, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status shows the stream as online. Listener counts and
                        // bitrate follow, one per line.
                        trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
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

                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * These are Activity-managed dialogs: each id is created here once and reused, onPrepareDialog
     * runs before every showDialog, and removeDialog forces a new one to be created next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                    // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach
                    // its child views.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                    ret = new android.support.v7.app.AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closing with OK or by cancelling clears showingTrackInfo, so
                                    // onPrepareDialog and onSaveInstanceState treat the dialog as
                                    // closed.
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                ret = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner stops the running fetch and removes the dialog,
                        // so the next showDialog creates a new one and starts a new fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                ret = super.onCreateDialog(id);
                break;
        }

        return ret;
    }

    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Dialog ids passed to showDialog, removeDialog and onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The views are filled only while the dialog is marked as showing and has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the "track has no title" text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section of the dialog has a heading, a separator line and a text; all three
                // are shown when the value is non-empty and set to GONE otherwise. For example,
                // trackInfoArtist "" hides the whole artist section.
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
                            // Posting lets layout finish first, so the saved scroll offset is
                            // applied to a measured view instead of being clamped against a view
                            // with no size yet.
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
            // Because onPrepareDialog runs on every showDialog, each opening of the spinner starts
            // a new fetch for trackInfoItem, which callers set before showDialog.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched with MetadataTask, except when its uri equals
                    // lastBadHtml; then the info is shown straight away with empty metadata.
                    if (isDifferentFromLastHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataTask.ResultListener streamListener = new MetadataCallback(this, item);
                        MetadataTask streamTask = new MetadataTask(streamListener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // Other tracks go through TrackInfoReceiver. Asset tracks read from an asset
                    // file descriptor, and everything else is read by uri with FileMetadataTask.
                    TrackInfoListener listener = new TrackInfoReceiver(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String fn = item.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is put in front of the asset name; for
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                fn = playlistFolder + "/" + fn;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fn)});
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the task is dropped and the info is
                            // shown from the item alone, posted to the main thread.
                            ioe.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item, the spinner is removed in a posted runnable, which runs after
                // showDialog has returned instead of during the dialog's own preparation.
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

    /**
     * The running metadata fetch; it is cancelled when the spinner is cancelled and in onDestroy,
     * and showTrackInfo clears it.
     */
    TrackInfoTask metadataTask;

    /**
     * Keeps a spinner request made before the options menu existed; onCreateOptionsMenu starts the
     * spinner when this is set. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is set for expandable lists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Reads "REPEAT_MODE", with OFF as the default. Enum valueOf never returns null, so the
        // fallbacks below are reached only when getSharedPreferences returns null.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String repeatModeStr = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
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
        Playlist.ShuffleMode shuffleMode = null;
        // Reads "PLAYLIST_MODE", with SEQUENTIAL as the default; the fallback order matches
        // getRepeatMode.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String shuffleModeStr = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu is about to
        // show.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {

                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
                item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void applyColorTheme(int colorCode) {
        // Use the given color, or the text color of the toolbar theme when it is -1
        if (colorCode == -1) {
            int def = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (def != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, def));
            }
        } else {
            activeColor = colorCode;
        }

        // inactiveColor starts equal to activeColor and is replaced by the theme's secondary text
        // colour when the toolbar theme resolves.
        inactiveColor = activeColor;
        int active = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (active != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, active), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start in inactiveColor here; updateShuffleIcon and
        // updateRepeatIcon recolour them according to the mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar with a share icon when enabled and removed from the
        // menu otherwise.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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

        // The refresh item is kept only for expandable lists, and a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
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

        // Stops any metadata fetch so that its result does not reach a destroyed activity, then
        // drops the pending item and the service reference.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no TrackInfoScrollY is written, and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react to a restart: the manager's saved status decides between
        // expanding again after EXPANDED and reloading with a one-day maximum age after SAVED.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio297853_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev710560.app779773.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null, and onStop clears the field on
        // unregistering, so a receiver is never registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app779773.Audio297853.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297853.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297853.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297853.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects, audioService may be null, and then this only disables the
        // seek bar.
        refreshPlaybackControls();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Remembers the list's scroll position and the current track whenever the activity leaves
        // the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity keeps a non-configuration instance across a configuration change;
        // onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean retainingInstance = false;

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The playlist is not saved while the manager is still saving or expanding it.
            boolean isSavingOrExpanding = Audio297853_PlaylistManager.isSavingOrExpanding(this);
            if (!isSavingOrExpanding) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds only after the connection has completed; the views are cleared afterwards so
        // that the next start looks them up again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        titleView = null;
        progressBar = null;
        // onServiceConnected starts the blinking again when the service is still paused.
        blinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Collapses the refresh spinner and clears any pending request to start it.
        stopRefreshAnimation();
    }

    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int swatchCode, int textColor) {
        // A swatch of -1 leaves the controls' background unchanged, but the text colours are
        // applied again anyway.
        if (swatchCode != -1) {
            toolbarColor = swatchCode;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                ret = true;
                break;
            // The shuffle items return false, so super.onOptionsItemSelected also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                ret = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                ret = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items are handled only when there is a playlist; otherwise they fall
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // With a track loaded in the service, the text is "listening to" with the
                // now-playing text, unless that text is empty or the "no track" string, followed
                // by a space and the track uri if it can be shared. Without a service track, the
                // playlist's current item is labelled instead.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }

                // An empty text falls back to "listening to" with the app label.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, DefaultLabels.getLabel(Audio297853.this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                ret = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                ret = true;
                break;
            default:
                ret = false;
                break;
        }

        return ret ? ret : super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)", leaving out the empty parts and the parentheses when
     * all three are empty, then appends the uri if it can be shared. Without a title the uri alone
     * is used. The result is wrapped in the "listening to" string. For example, title "T", album
     * "", artist "B" and year "1999" give "T (B, 1999)".
     */
    private String buildTrackLabel(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                trackTitle = item.title;

                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasArtist) {
                            trackTitle = trackTitle + ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + year;
                    }
                    trackTitle = trackTitle + ")";
                }

                if (item.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackTitle = item.uri;
            } else {
                trackTitle = "";
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = false;

        // The item id is the track position set in onCreateTrackContextMenu, and -1 means no track.
        int index = item.getItemId();
        // The group id picks the action. Groups 1 to 3 go through the write-settings and storage
        // permission steps before a sound is set. Unknown groups return the superclass's answer
        // directly, so they skip ret = true.
        if (index != -1) {
            switch ((item.getGroupId())) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStorageAndSet(REQUEST_CODE_RINGTONE, index);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_CODE_RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStorageAndSet(REQUEST_CODE_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_CODE_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStorageAndSet(REQUEST_CODE_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_CODE_ALARM_SOUND, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        String shareText = "";
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                shareText = buildTrackLabel(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, DefaultLabels.getLabel(Audio297853.this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Audio297853.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio297853.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            Audio297853.this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            track.type.isLiveStream();
                            trackInfoItem = track;
                            // trackInfoItem must be set before showDialog, because onPrepareDialog
                            // starts the fetch from it.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Play/Pause and Stop
                case 14:
                    // Groups 14 and 15 both start the selected track.
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the selected row is the service's current
                        // track in this same list; any other row is ignored.
                        boolean accepted = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (accepted) {
                            audioService.startIndex = 0;

                            audioService.setAutoStart(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean accepted = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (accepted) {
                            audioService.startIndex = 0;

                            audioService.setAutoStart(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needsUpdate = false;
                        // Rewinds the current track to 0 and clears its cached progress; for any
                        // other track only the cached progress is reset, and that needs a cache
                        // service.
                        boolean accepted = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (accepted) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            needsUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            needsUpdate = true;
                        }
                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Cache Items
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        // Downloads skip live streams and items that are not downloadable. Without
                        // a bound cache service, an intent with the uri is sent, with AUTOPLAY
                        // true for group 11 and false for group 12.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent serveIt = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serveIt.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", selectedItem.uri);
                                serveIt.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", true);
                                startService(serveIt);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent serveIt = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serveIt.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", selectedItem.uri);
                                serveIt.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", false);
                                startService(serveIt);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Deletes the cached file, either directly through the cache service or by sending
                // a DELETE intent with the uri.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent serveIt = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serveIt.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", selectedItem.uri);
                                startService(serveIt);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            ret = true;
        } else {
            ret = super.onContextItemSelected(item);
        }
        return ret;
    }

    /**
     * The sound request waiting on a permission step, as a request code and a track index; -1
     * means none. Each way out of the permission flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Stores the request, then checks the storage permission. If it is missing, the system
     * request, possibly after a rationale dialog, reports back in onRequestPermissionsResult with
     * the same code. If it is granted, the sound is set at once, mapping request code 1 to type 1,
     * 2 to 2 and 3 to 4.
     */
    private void requestStorageAndSet(int permissionsRequestCode, final int trackIndex) {
        pendingRequestCode = permissionsRequestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show the permission request
                                        ActivityCompat.requestPermissions(Audio297853.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {

                // Show the permission request
                ActivityCompat.requestPermissions(Audio297853.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionsRequestCode);
            }
        } else {
            switch (permissionsRequestCode) {
                case REQUEST_CODE_RINGTONE:
                    setRingtoneOfType(trackIndex, 1);
                    break;
                case REQUEST_CODE_NOTIFICATION_SOUND:
                    setRingtoneOfType(trackIndex, 2);
                    break;
                case REQUEST_CODE_ALARM_SOUND:
                    setRingtoneOfType(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen for this
     * package; the outcome comes back through onActivityResult with
     * REQUEST_CODE_CAN_WRITE_SETTINGS.
     */
    private void requestWriteSettingsAndSet(int permissionsRequestCode, int trackIndex) {
        pendingRequestCode = permissionsRequestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for granting the write settings permission
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app779773"));
                                startActivityForResult(intent, REQUEST_CODE_CAN_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; a
     * dismissal without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    // Request codes to remember what we wanted the system settings for
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    /**
     * Kept apart from the storage request codes 1 to 3, so that onActivityResult can recognise a
     * return from the settings screen.
     */
    private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The track index comes from the pending field that requestStorageAndSet stored; a denied
        // or cancelled request sets nothing.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission granted
                    setRingtoneOfType(pendingTrackIndex, 1);
                }
                break;
            }
            case REQUEST_CODE_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission granted
                    setRingtoneOfType(pendingTrackIndex, 2);
                }
                break;
            }
            case REQUEST_CODE_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission granted
                    setRingtoneOfType(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Each check that fails shows a toast and stops: external storage must be mounted, a playlist
     * must exist, the index must be valid, the item must not be a live stream, and type 1 needs
     * telephony. The work is then passed to SetRingtoneService with the item, the playlist folder
     * and the type.
     */
    private void setRingtoneOfType(int index, int ringtoneType) {
        // Ensure that we have an external storage card we can write to
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (!hasTelephony() && ringtoneType == 1) {
                            Toast.makeText(Audio297853.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent msgIntent = new Intent(this, SetRingtoneService.class);
                            msgIntent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_ITEM", audioItem);
                            msgIntent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            msgIntent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(msgIntent);
                        }
                    } else {
                        Toast.makeText(Audio297853.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio297853.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio297853.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio297853.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only types 1, 2 and 4 have a label, and any other value throws IllegalArgumentException; the
     * callers in this class pass only those three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String dialogTitleStr = null;
        switch (ringtoneType) {
            case 1:
                dialogTitleStr = getString(R.string.ringtone);
                break;
            case 2:
                dialogTitleStr = getString(R.string.notification_sound);
                break;
            case 4:
                dialogTitleStr = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return dialogTitleStr;
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private int displayRotation = -1;

    /**
     * Moves the local list to the index, then starts the service only if the adapter has an item
     * at that index and a service is bound; otherwise only the local index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (playlistAdapter != null) {
            trackItem = playlistAdapter.getItem(trackIndex);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing titleView makes the next refreshPlaybackControls load the title of the new
            // track.
            titleView = null;

            // If the service is not bound yet, the same play intent is used for the binding; once
            // bound, the controls are refreshed instead.
            if (!serviceBound) {
                serviceBinding = true;

                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackControls();
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, and commits it
     * synchronously to preferences, where getRepeatMode reads it back. A null or empty message
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageStr) {
        // Set the mode on both the playlist and the service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (messageStr != null && messageStr.length() > 0) {
            showToast(messageStr);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
     * activeColor, and ALL_TRACKS the plain icon in activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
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

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shuffles the activity's list when SHUFFLE is chosen. The service's list is reshuffled only
     * if its order differs from the activity's list; with no activity list it is always
     * reshuffled. The mode is then committed under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageStr) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Set the mode on both the playlist and the service
        Playlist newPlaylist = null;
        if (audioService != null) {
            newPlaylist = audioService.getPlaylist();
        }
        if (newPlaylist != null) {
            newPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean mivorioPlaylistModified = true;
                if (playlist != null) {
                    boolean samePlaylist = newPlaylist.hasSameOrder(playlist);
                    mivorioPlaylistModified = !samePlaylist;
                }
                if (mivorioPlaylistModified) {
                    newPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (messageStr != null && messageStr.length() > 0) {
            showToast(messageStr);
        }
    }

    private void setTitleText(String titleTextStr) {
        // statusText is recorded even when the title view cannot be found, so it is still saved
        // and restored.
        statusText = titleTextStr;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleTextStr);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only changes the tint and keeps whichever drawable is already set.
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

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Gives the base class the layout to use as this screen's content view.
        setContentView(R.layout.audio_main);
    }

    private void expandPlaylist() {
        // Places an empty list carrying the path, modes and owner in the manager's static slot,
        // then sends the resource array ids, the file name and a save-after-expanding request. The
        // answer comes back as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
        Intent msgIntent = new Intent("com.mivorio.dev710560.app779773.Audio297853.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio297853_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio297853/playlist_779773_710560_297853";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio297853_PlaylistManager.setCurrentPlaylist(builder.build());
        msgIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID", R.array.Audio297853_track_files);
        msgIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio297853_track_titles);
        msgIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio297853_track_descriptions);
        msgIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio297853_track_types);
        msgIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297853_playlist.json");
        msgIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);

        startRefreshAnimation();
    }

    private void setupPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once and afterwards only given the new list, so the
            // RecyclerView keeps one adapter.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio297853));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // getPreferences(MODE_PRIVATE) is the activity's private preferences file, the same one
            // saveListPosition() writes "listIndex" to.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the row that saveListPosition stored, or to the top if none was
                // stored.
                int saved = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(saved);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different list; either way the flag is cleared.
            if (refreshPending && playlist != null && audioService != null) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                boolean serviceIsStopped = audioService.isStopped();
                boolean serviceIsPaused = audioService.isPaused();
                if (serviceIsStopped || (serviceIsPaused && !playlistsMatch)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private void saveListPosition() {
        // Save the position of the list view.
        if (layoutManager != null) {
            // Grab the first visible position and set that as our position
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * The list goes into the manager's static slot before startService, because the SAVE action
     * reads it from there.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.mivorio.dev710560.app779773.Audio297853.PlaylistManager.action.SAVE", null, this, Audio297853_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297853_playlist.json");
        Audio297853_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the list instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Now start the playlist loading
        Intent msgIntent = new Intent("com.mivorio.dev710560.app779773.Audio297853.PlaylistManager.action.LOAD", null, this, Audio297853_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297853_playlist.json");
        msgIntent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(msgIntent);
    }

    /**
     * Returns false when there is no service or no playlist; otherwise Playlist.isSameAs decides.
     */
    private boolean isPlayingThisPlaylist() {
        boolean ret = false;
        if (audioService != null && playlist != null) {
            ret = playlist.isSameAs(audioService.getPlaylist());
        }
        return ret;
    }

    private void refreshPlaybackControls() {
        // Looks up the seek bar again on every call; it is enabled only while the service plays
        // this list, and disabled otherwise.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true);
                // With a track loaded, the bar's maximum is the duration, the position and total
                // time labels are filled (-1 shows "0:00"), and the one-second progress updater
                // starts while playing.
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service is playing this list;
                        // otherwise just the time label follows the thumb.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                progressBar.setEnabled(false);
            }
        }
    }

    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // If the refresh item does not exist yet, the request is kept in
            // startProgressWhenReady for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean canWriteSystemSettings() {
        // Before API 23 writing system settings needs no runtime grant, so the check returns true.
        return (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean valuePlay = false;
        boolean valuePause = false;
        // Pause shows only when isPlaying is true and the service plays this list; in every other
        // case play shows. For example, a playing service on another list still shows the play
        // button here.
        if (!isPlaying || !isPlayingThisPlaylist()) {
            valuePlay = true;
            valuePause = false;
        } else {
            valuePause = true;
            valuePlay = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (valuePlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (valuePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored; the single Toast is created on first use and reused
        // afterwards.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
}
