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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Audio screen 297837: plays its playlist through AudioService. Track info shows the tags of an
 * asset or file (genre in place of a year) or the SHOUTcast status of a live stream.
 */
public class Audio297837 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.TrackContextMenuListener {
    private static final String TAG = "AudioActivity";
    private static final String PREFS_NAME = "com.mivorio.dev710560.app779773." + TAG;
    private static final String LIST_INDEX_PREFERENCE = "listIndex";
    private static final String PLAYER_STATE_PREFERENCE = "playerState";
    private static final String CURRENT_TRACK_PREFERENCE = "currentTrack";
    private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";

    private static final String TRACK_INDEX_PARAM = "com.mivorio.dev710560.app779773.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_PARAM = "com.mivorio.dev710560.app779773.extra.PLAYER_TYPE";

    private static ParentChecker parentChecker = new ParentChecker();

    private static final String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_STATE = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_GENRE = "TrackInfoGenre";
    private static final String TRACK_INFO_COMMENT = "TrackInfoComment";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    private static final int SHARE_MENU_ID = 4;
    private static final int TRACK_INFO_MENU_ID = 6;

    /**
     * -1 names no label, so DefaultLabels gives the app's name.
     */
    private static final int DEFAULT_LABEL = -1;

    private static final int BANNER_ID = R.id.contentAdLayout;

    /**
     * These action and extra strings are the contract with the audio service and the playlist
     * manager; both sides must use identical values.
     */
    private static final String START_AUDIO_SERVICE_ACTION = "com.mivorio.dev710560.app779773.audio.action.START";
    private static final String AUDIO_SERVICE_STATE_CHANGED_BROADCAST = "com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED";
    private static final String AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED_BROADCAST = "com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String AUDIO_SERVICE_POSITION_CHANGED_BROADCAST = "com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED";
    private static final String AUDIO_SERVICE_ERROR_BROADCAST = "com.mivorio.dev710560.app779773.broadcast.ERROR";
    private static final String AUDIO_SERVICE_STATE_EXTRA = "com.mivorio.dev710560.app779773.extra.STATE";
    private static final String AUDIO_SERVICE_SEEK_POSITION_EXTRA = "com.mivorio.dev710560.app779773.extra.SEEK_POSITION";
    private static final String AUDIO_SERVICE_NOW_PLAYING_TEXT_EXTRA = "com.mivorio.dev710560.app779773.extra.NOW_PLAYING_TEXT";
    private static final String AUDIO_SERVICE_ERROR_MESSAGE_EXTRA = "com.mivorio.dev710560.app779773.extra.ERROR_MESSAGE";

    private static final String LOAD_PLAYLIST_ACTION = "com.mivorio.dev710560.app779773.Audio297837.PlaylistManager.action.LOAD";
    private static final String SAVE_PLAYLIST_ACTION = "com.mivorio.dev710560.app779773.Audio297837.PlaylistManager.action.SAVE";
    private static final String EXPAND_PLAYLIST_ACTION = "com.mivorio.dev710560.app779773.Audio297837.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev710560.app779773.Audio297837.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev710560.app779773.Audio297837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev710560.app779773.Audio297837.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_BROADCAST = "com.mivorio.dev710560.app779773.Audio297837.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_FILENAME_EXTRA = "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MAX_AGE_EXTRA = "com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_FILES_RES_ID_EXTRA = "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_TITLES_RES_ID_EXTRA = "com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_STATUS_EXTRA = "com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS";

    private static final String PLAYLIST_FILENAME = "Audio297837_playlist.json";
    private static final String PLAYLIST_ID = "Audio297837/playlist_779773_710560_297837";
    /**
     * Maximum age of the saved playlist file in milliseconds: 86,400,000 ms is 24 hours.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    private static final int TRACK_URIS = R.array.Audio297837_track_files;
    private static final int TRACK_LABELS = R.array.Audio297837_track_titles;
    private static final int TRACK_DESCRIPTIONS = R.array.Audio297837_track_descriptions;
    private static final int TRACK_TYPES = R.array.Audio297837_track_types;

    protected LinearLayoutManager layoutManager;

    private boolean needRefreshAction;
    private Playlist playlist;

    private String statusText;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private SeekBar seekBar;

    private boolean startPlaybackPending;

    /**
     * True while the info dialog shows (or is about to show) the trackInfo* fields.
     */
    boolean trackInfoRequested;

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    /**
     * The SHOUTcast status of a stream; shown in the dialog's server section.
     */
    String trackInfoComment;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    /**
     * The stream URL whose status page last failed (Audio297837_StreamMetadataListener); it is not
     * asked again.
     */
    volatile String lastBadHtml;
    TrackInfoTask metadataTask;

    private View trackInfoView;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private Toast toast = null;

    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;

    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView trackList;

    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // A service with no playlist or an empty one is given ours. A service holding the same
        // playlist keeps its own instance, and the activity adopts it, so the current index and
        // playback state on screen match the service. A different playlist is left alone.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // No state broadcast is sent for a state that already exists, so a paused service
            // restarts the blinking time here.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                blinkTimer.start();
            }
            if (playlist != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(p)) {
                    // One shared Playlist object from here on: setShuffleMode relies on it.
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackList.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(p);
                    }
                }
                // A deferred "play on connect" request starts from the first track, once.
                if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Applies the toolbar-derived colours to the playback controls. An activeColor of -1 means
     * "take it from the toolbar theme". The shuffle and repeat indicators get inactiveColor here;
     * their update methods re-tint them per mode.
     */
    private void applyColors(int activeColor) {
        int baseThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (activeColor == -1) {
            // Without a base theme the previous activeColor is kept.
            if (baseThemeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, baseThemeId));
            }
        }
        else {
            this.activeColor = activeColor;
        }
        inactiveColor = this.activeColor;
        if (baseThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, baseThemeId), this.activeColor);
        }

        int[] activeImages = {R.id.play, R.id.pause, R.id.prev, R.id.next};
        for (int id : activeImages) {
            ImageView imageView = (ImageView)findViewById(id);
            if (imageView != null) {
                imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        int[] inactiveImages = {R.id.indicator_shuffle, R.id.indicator_repeat};
        for (int id : inactiveImages) {
            ImageView imageView = (ImageView)findViewById(id);
            if (imageView != null) {
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
        int[] texts = {R.id.track_title, R.id.time_current, R.id.time_total};
        for (int id : texts) {
            TextView textView = (TextView)findViewById(id);
            if (textView != null) {
                textView.setTextColor(this.activeColor);
            }
        }
    }

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for its position every 1000 ms while it plays. After onStop sets seekBar
     * to null, the next tick returns early, which ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null || seekBar == null) return;

            // A position of -1 means the service has none to report.
            int i = audioService.getCurrentPosition();
            seekBar.setProgress(i);
            setCurrentTime(i != -1 ? TimeFormatter.format(i) : "0:00");

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds share text from whatever metadata is present. Example: title "Intro", no artist,
     * album "Live", year "2001" gives "Intro (Live, 2001)". Shareable URIs are appended. With no
     * title, the URI alone is used. The result always goes through R.string.listening_to.
     */
    private String getListeningText(AudioItem trackItem) {
        String listeningText = "";

        if (trackItem != null) {
            if (trackItem.title != null && trackItem.title.length() > 0) {
                listeningText = trackItem.title;

                StringBuilder details = new StringBuilder();
                String[] parts = {trackItem.artist, trackItem.album, trackItem.year};
                for (String part : parts) {
                    if (part != null && part.length() > 0) {
                        if (details.length() > 0) {
                            details.append(", ");
                        }
                        details.append(part);
                    }
                }
                if (details.length() > 0) {
                    listeningText += " (" + details + ")";
                }
                if (trackItem.hasShareableUri()) {
                    listeningText += " " + trackItem.uri;
                }
            }
            else if (trackItem.uri != null && trackItem.uri.length() > 0) {
                listeningText = trackItem.uri;
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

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
     * statusText mirrors the title so it can be saved, and so the Stopped handling can tell
     * whether the no-track text is already showing.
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
     * Creates the adapter once and afterwards only swaps its playlist. The scroll position comes
     * from the activity-private preferences written by savePreferences.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackList.getAdapter();
            if (playlistAdapter == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio297837));
            }
            else {
                playlistAdapter.setPlaylist(playlist);
            }
            int listIndex = getPreferences(MODE_PRIVATE).getInt(LIST_INDEX_PREFERENCE, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
            // A pending playback request starts track 0 only when the service is stopped, or is
            // paused on a different playlist.
            if (startPlaybackPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Pause is shown only when the service is playing this activity's playlist; otherwise Play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The repeat mode is stored under PREFS_NAME, so it outlives this activity and the playlist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Pushes the mode to the service and the playlist, updates the indicator, then stores it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
            .putString(REPEAT_MODE_PREFERENCE, repeatMode.name())
            .commit();
        showToast(toastText);
    }

    /**
     * The icon tells ONE_TRACK apart; the tint tells OFF (inactive) from the others (active).
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int icon = repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp;
            imageView.setImageDrawable(getResources().getDrawable(icon));
            imageView.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same storage scheme as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * Turning shuffle on reshuffles the activity's playlist. The service's playlist is reshuffled
     * only when its order differs from ours, so list positions still match what the service plays.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.hasSameOrder(playlist))) {
                p.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
            .putString(PLAYLIST_MODE_PREFERENCE, shuffleMode.name())
            .commit();
        showToast(toastText);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            imageButton.setColorFilter(shuffleMode == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Returns true if the audio service holds this activity's playlist.
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * If the refresh menu item does not exist yet, onCreateOptionsMenu starts the animation.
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
     * Asks the playlist manager to read PLAYLIST_FILENAME, stale after maxPlaylistAge ms. The
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, this, Audio297837_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_MAX_AGE_EXTRA, maxPlaylistAge);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static slot; the intent carries only the
     * file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(SAVE_PLAYLIST_ACTION, null, this, Audio297837_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        Audio297837_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying the id, the modes and this class; the
     * manager adds the tracks from the resources and saves. The EXPANDED or ERROR broadcast stops
     * the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(EXPAND_PLAYLIST_ACTION, null, getApplicationContext(), Audio297837_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio297837_PlaylistManager.setCurrentPlaylist(expander.build());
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
     * Moves the playlist cursor first, so the playlist handed to the service already points at
     * the chosen track.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX_PARAM, index);
            startService(intent);
            // Clearing titleView makes updateSeekBar take the now-playing text from the service.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands a loaded or expanded playlist to the service when it holds the same playlist (or
     * none), keeping the service's current track and playback state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The stored index is trusted only if it still points at the service's
                    // current item; otherwise the item is looked up, as an item and then by URI.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    AudioItem activeItem = audioService.getCurrentItem();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), activeItem)) {
                        trackIndex = -1;
                        if (activeItem != null) {
                            trackIndex = newPlaylist.indexOf(activeItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(activeItem.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False for null and for the stream URL whose status page last failed, which is not fetched
     * again; the dialog then opens with basic info.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The result of a stream's status fetch (Audio297837_StreamMetadataListener). An empty result,
     * as after a failure, shows only the title and the item's description.
     */
    void handleStreamMetadata(final AudioItem item, final StreamMetadata metadata) {
        clearTrackInfo(this);
        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(GETTING_TRACK_INFO_DIALOG);
                trackInfoTitle = item.title;
                trackInfoComment = "";
                if (metadata != null && metadata != StreamMetadata.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        // "Radio X" playing "Track A" gives "Radio X", a blank line, "Track A".
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                    }
                    // A non-zero status is reported as online.
                    trackInfoComment = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                        + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                        + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                        + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                        + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                // Blank sections left over from an earlier dialog are hidden by onPrepareDialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoGenre = "";
                trackInfoDescription = item.description;
                updateTrackInfoText(Audio297837.this);
                trackInfoRequested = true;
                showDialog(TRACK_INFO_DIALOG);
            }
        });
    }

    // Steps of track info, shared with the listener and the fallback
    // (Audio297837_TrackInfoListener, Audio297837_TrackInfoFallback).

    /**
     * Forgets the finished fetch, so a state save no longer records one in progress.
     */
    static void clearTrackInfo(Audio297837 activity) {
        activity.metadataTask = null;
        activity.trackInfoItem = null;
    }

    /**
     * New text starts at the top of the info dialog.
     */
    static void updateTrackInfoText(Audio297837 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Cancels a fetch still running, so a late result does not open the info dialog, and closes
     * the progress dialog.
     */
    static void cancelTrackInfoRequest(Audio297837 activity) {
        if (activity.metadataTask != null) {
            activity.metadataTask.cancel(true);
            activity.metadataTask = null;
        }
        activity.trackInfoItem = null;
        activity.removeDialog(GETTING_TRACK_INFO_DIALOG);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio297837_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * A fetch still running is cancelled, so no result is shown through this destroyed instance.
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

    /**
     * Everything registered or bound in onStart is released here. The playlist is saved unless
     * the manager is already saving (or expanding, which ends in a save).
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio297837_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // onServiceConnected starts the blinking again when the service is still paused.
        blinkTimer.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        titleView = null;
        // Nulling seekBar ends the progressUpdater chain; updateSeekBar looks it up again.
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The serviceBinding guard keeps a second onStart from binding again before the first
     * connection callback arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(START_AUDIO_SERVICE_ACTION, null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE_PARAM, 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_SERVICE_STATE_CHANGED_BROADCAST);
            filter.addAction(AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED_BROADCAST);
            filter.addAction(AUDIO_SERVICE_POSITION_CHANGED_BROADCAST);
            filter.addAction(AUDIO_SERVICE_ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_BROADCAST);
            filter.addAction(PLAYLIST_NOT_LOADED_BROADCAST);
            filter.addAction(PLAYLIST_EXPANDED_BROADCAST);
            filter.addAction(PLAYLIST_ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Every broadcast is ignored while the service holds a different playlist, so another
     * screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if (AUDIO_SERVICE_STATE_CHANGED_BROADCAST.equals(action)) {
                // A missing or unknown state name, as another app may send, is ignored.
                if (!AudioService.PlaybackState.isName(intent.getStringExtra(AUDIO_SERVICE_STATE_EXTRA)))
                    return;
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra(AUDIO_SERVICE_STATE_EXTRA));
                if (state == AudioService.PlaybackState.Paused) {
                    updatePlayPauseButtons(false);
                    blinkTimer.start();
                }
                else {
                    // Leaving the paused state shows the time label again.
                    blinkTimer.stop();
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    switch (state) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            break;
                        case Preparing:
                            setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // seekBar may be null after onStop.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            // Clear the title unless it already shows the no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Rows show per-track playback state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (AUDIO_SERVICE_POSITION_CHANGED_BROADCAST.equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(AUDIO_SERVICE_SEEK_POSITION_EXTRA, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if (AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED_BROADCAST.equals(action)) {
                // An empty text shows the no-track string. While the service is stopped, any other
                // text is replaced by an empty title, unless the no-track string is showing.
                String nowPlayingText = intent.getStringExtra(AUDIO_SERVICE_NOW_PLAYING_TEXT_EXTRA);
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService.isStopped() && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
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
     * Loaded and expanded playlists replace the activity's playlist but keep the stored repeat and
     * shuffle modes. isServicePlaying is taken before the swap; a service with no playlist counts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED_BROADCAST.equals(action) || PLAYLIST_EXPANDED_BROADCAST.equals(action)) {
                boolean isServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist newPlaylist = Audio297837_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = getRepeatMode();
                    playlist.shuffleMode = getShuffleMode();

                    // Synced before the list refresh, so the list shows the service's track.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (PLAYLIST_LOADED_BROADCAST.equals(action)) {
                        // Writing the loaded playlist back refreshes the file's age.
                        savePlaylistFile();
                    }

                    if (isServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        blinkTimer.start();
                    }
                }
                if (PLAYLIST_EXPANDED_BROADCAST.equals(action)) {
                    stopRefreshAnimation();
                }
            }
            else if (PLAYLIST_NOT_LOADED_BROADCAST.equals(action)) {
                // Nothing usable (or fresh enough) is on disk: rebuild from the track resources.
                expandPlaylist();
            }
            else if (PLAYLIST_ERROR_BROADCAST.equals(action)) {
                String statusString = intent.getStringExtra(PLAYLIST_STATUS_EXTRA);
                if (statusString != null && PlaylistStatus.valueOf(statusString) == PlaylistStatus.ERROR_EXPANDING) {
                    stopRefreshAnimation();
                }
            }
        }
    }

    /**
     * Play sends the playlist's current index. Prev and Next go to the service only while it holds
     * this playlist; otherwise they just move the local cursor. The repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play takes over from whatever the service was playing.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(TRACK_INDEX_PARAM, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(PLAYER_TYPE_PARAM, 0);
                startService(intent);
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev || viewId == R.id.next) {
            if (isServicePlayingPlaylist()) {
                String serviceAction = viewId == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
                startService(new Intent(serviceAction, null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                if (viewId == R.id.prev) {
                    playlist.previous();
                }
                else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                trackList.getAdapter().notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Share is shown as an action. refreshItem is kept only when a refresh action is needed; a
     * refresh animation requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item = menu.findItem(R.id.share);
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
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
     * Context items carry the action as the group id and the track position as the item id, as
     * built in onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        AudioItem trackItem = playlist != null ? playlist.getItem(trackIndex) : null;
        switch (item.getGroupId()) {
            case SHARE_MENU_ID:
                if (trackItem != null) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, getListeningText(trackItem));
                    startActivity(intent);
                }
                else {
                    Toast.makeText(this, playlist != null ? R.string.error_could_not_get_selected_item : R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
                return true;
            case TRACK_INFO_MENU_ID:
                // onPrepareDialog starts the fetch for trackInfoItem.
                if (trackItem != null) {
                    trackInfoItem = trackItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Share prefers the service's now-playing text when a track is loaded, then the playlist's
     * current item, then the default label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position and current track are stored before the playlist is replaced.
                savePreferences();
                expandPlaylist();
                return true;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case R.id.share:
                StringBuilder builder = new StringBuilder();
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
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
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    builder.append(getListeningText(playlist.getCurrentItem()));
                }
                String extra = builder.toString();
                if (extra.length() == 0) {
                    extra = getString(R.string.listening_to, DefaultLabels.getLabel(this, DEFAULT_LABEL));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extra);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The playlist comes from the manager's saved file when the tracks make it expandable,
     * straight from the resources when not, or from the manager's broadcast when it is busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio297837_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id.
            viewStub.setInflatedId(View.NO_ID);
            viewStub.inflate();
        }

        int[] buttons = {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
        for (int id : buttons) {
            View button = findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }

        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE);
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);
            showTrackInfo = trackInfoItem != null || trackInfoRequested;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoGenre = savedInstanceState.getString(TRACK_INFO_GENRE);
            trackInfoComment = savedInstanceState.getString(TRACK_INFO_COMMENT);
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

        // While the manager is loading or expanding, its result arrives as a broadcast.
        if (!Audio297837_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES, TRACK_URIS);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Skip the age check while track info is being restored.
                loadPlaylist(showTrackInfo ? 0L : PLAYLIST_MAX_AGE);
            }
            else {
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
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES, TRACK_URIS);
                needRefreshAction = playlistExpandable;
            }
            if (Audio297837_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(BANNER_ID));
    }

    /**
     * The list position and current track are saved on every pause, for refreshTrackList.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
    }

    /**
     * trackInfoItem is stored only while a fetch is pending; the scroll offset only while the
     * info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_STATE, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_STATE, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_STATE, trackInfoRequested);
        if (trackInfoRequested && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_GENRE, trackInfoGenre);
        outState.putString(TRACK_INFO_COMMENT, trackInfoComment);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Checks the sub-menu entries that match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null && item.getSubMenu() != null) {
            int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            item.getSubMenu().findItem(menuItemId).setChecked(true);
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null && item.getSubMenu() != null) {
            SubMenu repeatMenu = item.getSubMenu();
            switch (getRepeatMode()) {
                case ONE_TRACK:
                    repeatMenu.findItem(R.id.repeat_mode_single).setChecked(true);
                    break;
                case ALL_TRACKS:
                    repeatMenu.findItem(R.id.repeat_mode_all).setChecked(true);
                    break;
                default:
                    repeatMenu.findItem(R.id.repeat_mode_off).setChecked(true);
                    break;
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 shows the track info, dialog 3 the progress of fetching it; cancelling dialog 3
     * cancels the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The heading of the year section names what this screen shows there.
                ((TextView)trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                trackInfoRequested = false;
                            }
                        }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                trackInfoRequested = false;
                            }
                        }
                    )
                    .create();
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            cancelTrackInfoRequest(Audio297837.this);
                        }
                    }
                );
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows a section of the info dialog with its text, or hides it when the text is empty.
     */
    private void showSection(int headingId, int lineId, int textId, String text) {
        boolean hasText = text != null && text.length() > 0;
        int visibility = hasText ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView content = (TextView)trackInfoView.findViewById(textId);
        content.setVisibility(visibility);
        if (hasText) {
            content.setText(text);
        }
    }

    /**
     * Each showing of dialog 3 starts a fresh fetch for trackInfoItem: the status page of a live
     * stream through Audio297837_StreamMetadataListener, the tags of an asset or file through
     * Audio297837_TrackInfoListener (Audio297837_TrackInfoFallback when the asset cannot be opened,
     * Audio297837_TrackInfoError when nothing is pending). Dialog 2 shows the trackInfo* fields:
     * genre in the year section, the comment (a stream's status) in the server section.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (trackInfoRequested && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoGenre);
                showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoComment);
                showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                // The ScrollView cannot scroll before its content is measured.
                scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem == null) {
                handler.post(new Audio297837_TrackInfoError(this));
            }
            else if (audioItem.type.isLiveStream()) {
                // A stream whose status page failed before is not asked again.
                if (isNewHtml(audioItem.uri)) {
                    MetadataTask streamMetadataTask = new MetadataTask(new Audio297837_StreamMetadataListener(this, audioItem));
                    metadataTask = streamMetadataTask;
                    streamMetadataTask.execute(audioItem.uri);
                }
                else {
                    handleStreamMetadata(audioItem, StreamMetadata.empty());
                }
            }
            else {
                TrackInfoListener callback = new Audio297837_TrackInfoListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                    metadataTask = assetMetadataTask;
                    try {
                        // Asset paths are relative to the playlist folder: "audio" and "a.mp3"
                        // give "audio/a.mp3".
                        String trackFileName = audioItem.uri;
                        if (playlist != null && playlist.folder != null && playlist.folder.length() > 0) {
                            trackFileName = playlist.folder + "/" + trackFileName;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(trackFileName);
                        assetMetadataTask.execute(fd);
                    }
                    catch (IOException e) {
                        // An asset that cannot be opened shows the item's own title and description.
                        e.printStackTrace();
                        handler.post(new Audio297837_TrackInfoFallback(this, audioItem));
                    }
                }
                else {
                    FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
                    metadataTask = fileMetadataTask;
                    fileMetadataTask.execute(audioItem.uri);
                }
            }
        }
    }

    // Called when the user selects a track in the list.
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Each entry carries its action as the group id and the position as the item id.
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
            menu.add(SHARE_MENU_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * A toolbarColor of -1 leaves the controls' background unchanged; an activeColor of -1 is
     * taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int activeColor) {
        if (toolbarColor != -1) {
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(activeColor);
    }

    /**
     * Coming back from the background re-syncs an expandable playlist from the manager's stored
     * status: EXPANDED expands again, SAVED reloads with the normal age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio297837_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    /**
     * The seek bar is looked up on every call, because onStop nulls it. It stays disabled unless
     * the service holds this playlist; its maximum is the track duration in milliseconds.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;
        if (!isServicePlayingPlaylist()) {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title comes from the service only after playTrack or onStop reset titleView.
            if (titleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int i = audioService.getCurrentPosition();
            seekBar.setProgress(i != -1 ? i : 0);
            setCurrentTime(i != -1 ? TimeFormatter.format(i) : "0:00");
            i = audioService.getDuration();
            setTotalTime(i != -1 ? TimeFormatter.format(i) : "0:00");

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    // Only drags by the user seek, and only while the service holds this playlist.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser || audioService == null)
                            return;

                        if (isServicePlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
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
     * Stores the first fully visible row (0 when none) and the playlist's state and current index
     * in the activity-private preferences.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = Math.max(layoutManager.findFirstCompletelyVisibleItemPosition(), 0);
            SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
            editor.putInt(LIST_INDEX_PREFERENCE, listIndex);
            if (playlist != null) {
                editor.putString(PLAYER_STATE_PREFERENCE, playlist.playerState.name());
                editor.putInt(CURRENT_TRACK_PREFERENCE, playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    /**
     * One Toast is reused, so quick mode toggles replace its text. Null and empty messages are
     * ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }
}
