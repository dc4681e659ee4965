/*
 * Runs a playlist player screen. It builds or loads its playlist through
 * Audio297858_PlaylistManager, binds to AudioService and drives it with play, pause, stop,
 * previous and next intents. Service broadcasts are mirrored into the seek bar, the time labels,
 * the title and the play/pause buttons. Shuffle and repeat modes live in shared preferences and
 * are pushed to both the local playlist and the service's. Controls act on the service only when
 * its list isSameAs this screen's list; otherwise they move the local selection. Track info is
 * fetched by a task started from onPrepareDialog and survives recreation through the saved
 * instance state.
 */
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Audio screen 297858: plays its playlist through AudioService. Track info shows the tags of an
 * asset or file (the artwork URL among them) or the SHOUTcast status of a live stream, with the
 * track's url.
 */
public class Audio297858 extends MivorioActivity implements
    View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Keys in the preferences file shared by the mode setters and getters. The setters write the
     * enum name, and the getters parse it back with valueOf.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    // Keys for the saved instance state
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * This key stores trackChanged, which is true while the info dialog holds fresh contents and
     * is cleared when the dialog is dismissed.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String CURRENT_TITLE = "CurrentTitle";
    private static final String CURRENT_ARTIST = "CurrentArtist";
    private static final String CURRENT_ARTWORK_URL = "CurrentArtworkUrl";
    private static final String CURRENT_ALBUM = "CurrentAlbum";
    private static final String CURRENT_DESCRIPTION = "CurrentDescription";
    private static final String CURRENT_URL = "CurrentUrl";
    /**
     * Stores startProgressWhenReady, so a spinner requested before the options menu existed is
     * still started after recreation.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_ITEM = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Dialog IDs
    private static final int TRACK_INFO = 2;
    /**
     * Managed dialog ids used with showDialog and removeDialog. Preparing GET_TRACK_INFO starts
     * the fetch, and the result replaces it with TRACK_INFO.
     */
    private static final int GET_TRACK_INFO = 3;

    /**
     * The info dialog's contents: the item's title (with a stream's song), the tags' artist, album
     * and artwork URL, a stream's SHOUTcast status (the description), and the item's uri.
     */
    String currentTitle;
    String currentArtist;
    String currentArtworkUrl;
    String currentAlbum;
    String currentDescription;
    String currentUrl;
    /**
     * Vertical offset of the info dialog's ScrollView. onSaveInstanceState saves it,
     * onPrepareDialog reapplies it through a posted scrollTo, and showTrackInfo resets it to 0 for
     * new info.
     */
    int trackInfoScrollY = 0;
    /**
     * The item whose info is being fetched. It is set before showDialog(GET_TRACK_INFO) and read
     * by onPrepareDialog. It is cleared when a stream result arrives, when the progress dialog is
     * cancelled, or on destroy. It is saved as a Parcelable, so an interrupted fetch restarts
     * after recreation.
     */
    AudioItem gettingTrackInfo;

    /**
     * Passed to DefaultLabels.getLabel for share text when no track text is available; nothing in
     * this class changes it from -1.
     */
    int defaultLabelRes = -1;

    /**
     * True while the info dialog should show the current fields. showTrackInfo sets it, and
     * onPrepareDialog and onSaveInstanceState check it. The dialog's OK button and cancel clear
     * it.
     */
    boolean trackChanged;
    /**
     * Inflated content of the TRACK_INFO dialog. onCreateDialog must set it before onPrepareDialog
     * and showSection look up section views inside it.
     */
    private View trackInfoView;

    /**
     * The stream URL whose status page last failed (Audio297858_StreamMetadataListener); it is not
     * asked again.
     */
    volatile String lastBadHtml;

    /**
     * Non-null only between registration in onStart and unregistration in onStop; the null checks
     * keep each receiver registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The options menu's refresh item. It stays null until onCreateOptionsMenu runs and when the
     * menu has no refresh action. startRefreshSpinner expands its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner start requested before refreshItem existed; onCreateOptionsMenu replays
     * it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps its refresh item; it is set only when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * When true, onServiceConnected or refreshPlaylistView plays track 0 once both the playlist
     * and the service are available, then resets the flag.
     */
    private boolean pendingProgressStart;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * This screen's own list. It is null until onCreate builds it or PlaylistManagerReceiver
     * delivers it. It is replaced by the service's instance when both hold the same list, so the
     * two then share one object.
     */
    private Playlist playlist;

    /**
     * One Toast is reused by showToast, so each message replaces the text of the previous one
     * instead of creating a new toast.
     */
    private Toast toast = null;

    /**
     * Shared by all instances; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    private int primaryColor = -0x20000001;
    private int accentColor = -0x20000001;
    /**
     * Last swatch color from onToolbarSwatchReady, used as the controls' background.
     */
    private int swatchColor;

    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * serviceBinding marks a bindService call in flight, so onStart does not bind twice.
     * serviceBound turns true in onServiceConnected. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected; it is null before the first connection and
     * after onDestroy.
     */
    private AudioService audioService;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle. It is saved with the instance state and compared against
     * the no_track string to decide whether a stop blanks the title.
     */
    private String statusText;

    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Each blink tick applies the current value to the time label and then flips it, so visibility
     * alternates from tick to tick.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity, the main thread. It moves
     * task results and follow-up work onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Records the text in statusText even when no title view is found, so it is still saved. The
     * view is looked up once and cached; callers that null titleView force a new lookup.
     */
    private void setTrackTitle(String pTitle)
    {
        statusText = pTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(pTitle);
        }
    }

    /**
     * SHUFFLE only retints the current icon with primaryColor. SEQUENTIAL and any other value also
     * reset the shuffle drawable and use the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, then updates the
     * indicator, stores the mode name and shows the toast when one is given. Turning shuffle on
     * reorders the activity's list first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled on its own only when there is no local list or
                // hasSameOrder reports that its order differs from the freshly shuffled local one.
                if (playlist == null || !p.hasSameOrder(playlist)) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so the next getShuffleMode call already reads the new mode.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in the accent color. ONE_TRACK switches to
     * the repeat-one icon, and ONE_TRACK and ALL_TRACKS end up tinted with primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            switch (mode) {
                case OFF:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through its own setRepeatMode instead of
     * having its list edited. The local list, the indicator and the stored preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Builds share text for a track. It starts with the title, adds whichever of artist, album and
     * year are non-empty in parentheses, joined by commas, and adds the uri when hasShareableUri
     * is true. For example, title Song, artist A, no album and year 1999 give "Song (A, 1999)". A
     * track without a title falls back to its uri, and a null track to an empty name. The result
     * is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem track)
    {
        String trackName = "";
        String albumTitle, albumSongTitle;

        if (track != null) {
            albumSongTitle = track.title;
            if (albumSongTitle != null && albumSongTitle.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    albumTitle = albumSongTitle + " (";
                    if (haveArtist) {
                        albumTitle += artist;
                        if (haveAlbum) {
                            albumTitle += (", " + album);
                        }
                        if (haveYear) {
                            albumTitle += (", " + year);
                        }
                    }
                    else if (haveAlbum) {
                        albumTitle += album;
                        if (haveYear) {
                            albumTitle += (", " + year);
                        }
                    }
                    else if (haveYear) {
                        albumTitle += year;
                    }
                    albumTitle += ")";
                }
                else {
                    albumTitle = albumSongTitle;
                }

                if (track.hasShareableUri()) {
                    if (albumTitle.length() > 0) {
                        albumTitle += " ";
                    }
                    albumTitle += track.uri;
                }

                trackName = albumTitle;
            }
            else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    trackName = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio297858_activity_title);
    }

    /**
     * Play, pause and stop act only once the service is bound. Previous and next go to the service
     * when it holds this screen's list; otherwise they move the local selection and rebind the
     * rows. The shuffle button toggles between its two modes. The repeat button cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View pView)
    {
        if (pView != null) {
            int id = pView.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this list before the intent, so it plays from the list's
                    // current index, or from 0 when there is no list.
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // audioService is non-null here because isCurrentPlaylistPlaying returns true only
                // when it is bound.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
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

    /**
     * Shows pause in place of play only when the caller reports playing and the service holds this
     * screen's list. Playback of another screen's list therefore leaves this screen showing play.
     * When both buttons exist they always have opposite visibility.
     */
    private void updatePlayPauseButtons(boolean pIsPlaying)
    {
        boolean isPlaying;
        if (pIsPlaying && isCurrentPlaylistPlaying()) {
            isPlaying = true;
        }
        else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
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
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service is bound and holds a list that isSameAs this screen's list, whatever
     * its playback state.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * On connect, takes the service from the binder, refreshes the seek bar and restarts the time
     * blink if the service is paused. It then reconciles the lists: a non-empty matching service
     * list replaces the local instance, an empty or absent one receives the local list, and a
     * non-empty different one is left playing. The indicators are refreshed last from the stored
     * modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder must be a ServiceBinder; any other binder makes this cast throw
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // playlist may still be null while it is being loaded
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here on, the activity, the adapter and the service all use the same
                        // Playlist object.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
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
                if (pendingProgressStart) {
                    playTrack(0);
                    pendingProgressStart = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Reads the stored mode, with OFF when nothing is stored. A stored name that is not a
     * RepeatMode constant makes valueOf throw. The fallbacks to the playlist, the service and OFF
     * are reached only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeText = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeText);
        }

        if (mode == null) {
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
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the stored default and
     * the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeText = prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeText);
        }

        if (mode == null) {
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

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the row saved under listIndex, or row 0 when none is saved. If pendingProgressStart is set
     * and the service is bound, track 0 starts when the service is stopped, or paused on a
     * different list. The flag is cleared in either case.
     */
    private void refreshPlaylistView()
    {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio297858);
                playlistView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (pendingProgressStart && playlist != null && audioService != null) {
                Playlist aPlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(aPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                pendingProgressStart = false;
            }
        }
    }

    /**
     * Both time setters look up their view once and cache it; a missing view turns the call into a
     * no-op.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects the index locally. If the adapter has an item there and the service is bound, the
     * service gets this list and the play intent for that index. titleView is nulled so that
     * updateSeekBar reloads the title from the service's now-playing text.
     */
    private void playTrack(int pIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(pIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(pIndex);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", pIndex);
            startService(intent);
            titleView = null;

            // Binds with the same intent only when not yet bound; otherwise the seek bar is
            // refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Ends a stream's fetch (Audio297858_StreamMetadataListener). The task references are cleared
     * first, then the progress dialog is swapped for the info dialog on the handler. Null or empty
     * metadata gives a title-only view with no stream section.
     */
    static void showTrackInfo(final Audio297858 activity, final AudioItem track, final StreamMetadata metadata)
    {
        // Cleared on the calling thread before posting, so once a result has arrived the progress
        // dialog's cancel listener finds no task and does nothing.
        activity.trackInfoTask = null;
        activity.gettingTrackInfo = null;

        if (activity.handler != null) {
            activity.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    activity.removeDialog(GET_TRACK_INFO);

                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        activity.currentTitle = track.title;
                        activity.currentDescription = "";
                    }
                    else {
                        // With a song title, the title becomes the item title, a blank line, then
                        // the song. For example, "Radio" and "Song" give "Radio", an empty line
                        // and "Song".
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            activity.currentTitle = track.title + newLine + newLine + metadata.getSongTitle();
                        }
                        else {
                            activity.currentTitle = track.title;
                        }

                        // status 0 shows as offline; any other value shows as online.
                        String s = (metadata.status == 0 ? activity.getString(R.string.metadata_status_offline) : activity.getString(R.string.metadata_status_online)) + newLine +
                            activity.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                            activity.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                            activity.getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                            activity.getString(R.string.metadata_bitrate, metadata.bitrate);
                        activity.currentDescription = s;
                    }
                    // Stream info has no tags or artwork, so those sections are hidden by
                    // showSection; the url section still shows the item's uri.
                    activity.currentArtist = "";
                    activity.currentArtworkUrl = "";
                    activity.currentAlbum = "";
                    activity.currentUrl = track.uri;

                    // These must be set before showDialog, because onPrepareDialog fills the
                    // dialog only when trackChanged is true and then scrolls to trackInfoScrollY.
                    activity.trackInfoScrollY = 0;
                    activity.trackChanged = true;
                    activity.showDialog(TRACK_INFO);
                }
            });
        }
    }

    /**
     * False for a null url or for the url held in lastBadHtml. In that case onPrepareDialog shows
     * the title-only stream view instead of fetching again.
     */
    private boolean isNotLastMetadataMessage(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    // The steps of showTrackInfo that the tag listener and the fallback take one by one
    // (Audio297858_TrackInfoListener, Audio297858_TrackInfoFallback)

    static void clearTrackInfoTask(Audio297858 activity)
    {
        activity.trackInfoTask = null;
    }

    static void clearGettingTrackInfo(Audio297858 activity)
    {
        activity.gettingTrackInfo = null;
    }

    static void resetTrackInfoScroll(Audio297858 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    // Blinks the current time while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Only this runnable flips visibility. Each place that stops the blinker sets the
            // label back to VISIBLE itself, otherwise it could stay hidden.
            if (Audio297858.this.currentTimeView != null) {
                if (Audio297858.this.blinkVisible) {
                    Audio297858.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio297858.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio297858.this.blinkVisible = !Audio297858.this.blinkVisible;
            }
        }
    });

    /**
     * Updates the bar and the current time once, then reposts itself after 1000 ms on the seek bar
     * for as long as the service reports playing. The chain ends by itself when playback stops. A
     * position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {

        @Override
        public final void run()
        {
            int position;

            if (Audio297858.this.audioService != null) {
                if (Audio297858.this.seekBar != null) {
                    position = Audio297858.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio297858.this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        Audio297858.this.seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (Audio297858.this.audioService.isPlaying()) {
                        Audio297858.this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Called from the PlaylistAdapter when a track is selected.
    @Override
    public final void onTrackSelected(int index)
    {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Each menu item carries the row position as its item id and the action as its group id: 6 for
     * track info, 4 for share. onContextItemSelected reads both. A valid row with no item gets the
     * generic header and no track info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int pPosition)
    {
        if (playlist != null && playlist.isValidIndex(pPosition)) {
            AudioItem aTrack = playlist.getItem(pPosition);
            if (aTrack != null) {
                menu.setHeaderTitle(aTrack.title);
                menu.add(6, pPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (shareAllowed) {
                menu.add(4, pPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Looks the seek bar up again on every call. The bar is enabled only while the service holds
     * this screen's list. With a loaded track, the max becomes the duration and the progress and
     * both time labels are set, with a -1 from the service shown as 0:00. While playing, the
     * progress updater is scheduled. A fresh change listener is attached each time, and the
     * play/pause buttons follow the service state.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Progress set by the updater and by broadcasts also reaches this
                        // listener, with fromUser false, so only user drags seek. A drag while
                        // another list plays only moves the label.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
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
     * Asks the manager service to load the saved JSON playlist, accepting a saved copy no older
     * than pMaxAgeMillisecs. The result comes back as a broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long pMaxAgeMillisecs)
    {
        Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297858.PlaylistManager.action.LOAD", null, this,
            Audio297858_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297858_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", pMaxAgeMillisecs);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static slot, not the intent, so
     * setCurrentPlaylist must run before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297858.PlaylistManager.action.SAVE", null, this,
            Audio297858_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297858_playlist.json");
        Audio297858_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Parks a playlist built with the current modes and owner class but no tracks, unlike the
     * plain path in onCreate. The service fills it from the track resource arrays and saves it to
     * the same JSON file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297858.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio297858_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio297858/playlist_779773_710560_297858";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = this.getClass().getName();
        Audio297858_PlaylistManager.setCurrentPlaylist(pe.build());

        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID", R.array.Audio297858_track_files);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio297858_track_titles);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio297858_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio297858_track_types);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297858_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String pMessage)
    {
        if (pMessage != null && pMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(pMessage);
                toast.show();
            }
        }
    }

    /**
     * The spinner is the refresh item's expanded action view. Before the menu exists, the request
     * is kept in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears a pending request even when there is no menu item yet.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // ============================= Lifecycle Methods ====================

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, wires play, pause, previous, next, shuffle and repeat to onClick, and
     * restores the dialog and status state. It then gets a playlist: an expandable one is
     * requested from the manager, and a plain one is built directly from the resource arrays and
     * shown. While the manager is already loading or expanding, no new request is sent and the
     * result arrives by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio297858_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A restored trackChanged, or a restored pending fetch, makes trackInfoPending true,
            // which loads the playlist below with max age 0.
            trackChanged = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            trackInfoPending = gettingTrackInfo != null || trackChanged;

            currentTitle = savedInstanceState.getString(CURRENT_TITLE);
            currentArtist = savedInstanceState.getString(CURRENT_ARTIST);
            currentArtworkUrl = savedInstanceState.getString(CURRENT_ARTWORK_URL);
            currentAlbum = savedInstanceState.getString(CURRENT_ALBUM);
            currentDescription = savedInstanceState.getString(CURRENT_DESCRIPTION);
            currentUrl = savedInstanceState.getString(CURRENT_URL);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_ITEM);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else {
            trackInfoPending = false;
        }

        // Reset on each create, so recreation never replays a pending start of track 0.
        pendingProgressStart = false;
        if (!Audio297858_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio297858_track_types,
                R.array.Audio297858_track_files);
            if (playlistExpandable) {
                // 86400000 ms is 24 hours, so a saved playlist younger than a day is reused.
                needRefreshAction = true;
                // force a reload when coming back to track info
                loadPlaylist(!trackChanged && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Audio297858/playlist_779773_710560_297858";
                // addTracks returns the expander that is configured and built below, so its result
                // must be kept.
                pe = pe.addTracks(this, R.array.Audio297858_track_files,
                    R.array.Audio297858_track_titles,
                    R.array.Audio297858_track_descriptions,
                    R.array.Audio297858_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = this.getClass().getName();
                playlist = pe.build();
                refreshPlaylistView();
            }
        }
        else {
            // While a load or expansion is in flight, only a fresh start derives the expandability
            // flags. The in-flight result reaches PlaylistManagerReceiver once onStart has
            // registered it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio297858_track_types,
                    R.array.Audio297858_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio297858_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // -1 tells applyToolbarColors to derive the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Binds to AudioService with the START action and player type 0 unless a bind is done or
     * pending. It then registers both receivers and refreshes the seek bar. Since onStop undoes
     * the registration, broadcasts are handled only between start and stop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev710560.app779773.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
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
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app779773.Audio297858.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297858.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297858.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * The list position is saved on each pause so that refreshPlaylistView can scroll back to it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListState();
    }

    /**
     * On return after a stop, an expandable playlist is refreshed according to the manager's
     * status: EXPANDED starts a new expansion and SAVED a load with the one-day limit. Other
     * statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio297858_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Stores what is needed to rebuild the info dialog and a pending fetch. The scroll offset is
     * read from the live dialog only while trackChanged is set; otherwise the key is absent and
     * restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle pSavedInstanceState)
    {
        super.onSaveInstanceState(pSavedInstanceState);

        // Left out when null, so a restore reads null and no fetch restarts.
        if (gettingTrackInfo != null) {
            pSavedInstanceState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
        }
        pSavedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);
        pSavedInstanceState.putBoolean(SHOWING_TRACK_INFO, trackChanged);

        if (trackChanged && trackInfoView != null) {
            View container = trackInfoView.findViewById(R.id.scrollview);
            if (container != null) {
                trackInfoScrollY = container.getScrollY();
                pSavedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        pSavedInstanceState.putString(CURRENT_TITLE, currentTitle);
        pSavedInstanceState.putString(CURRENT_ARTIST, currentArtist);
        pSavedInstanceState.putString(CURRENT_ARTWORK_URL, currentArtworkUrl);
        pSavedInstanceState.putString(CURRENT_ALBUM, currentAlbum);
        pSavedInstanceState.putString(CURRENT_DESCRIPTION, currentDescription);
        pSavedInstanceState.putString(CURRENT_URL, currentUrl);
        pSavedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        pSavedInstanceState.putBoolean(NEED_REFRESH_ACTION_ITEM, needRefreshAction);
        pSavedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        pSavedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Mirrors onStart: saves the playlist unless a save is already running, unbinds, and
     * unregisters both receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving or expanding; expansions are requested with
        // SAVE_AFTER_EXPANDING set.
        if (playlistExpandable && !Audio297858_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (serviceBound) {
            unbindService(audioConnection);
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

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        // onServiceConnected starts the blinking again when the service is still paused.
        progressBlinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        stopRefreshSpinner();
    }

    /**
     * Cancels a running fetch, allowing interruption, and drops the service reference; unbinding
     * is left to onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;
    }

    /**
     * Each dialog is built once. The Activity reuses it and calls onPrepareDialog before every
     * showing until removeDialog discards it. Dismissing TRACK_INFO by OK or cancel clears
     * trackChanged, so the dialog is no longer recorded as showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The year section shows the artwork URL, the description section the url.
                ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_artwork);
                ((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.track_info_location);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            trackChanged = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            trackChanged = false;
                        }
                    })
                    .create();
                break;
            }
            case GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and forgets the item, so no info dialog follows from
                // it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Nothing happens when no task is held, for example after showTrackInfo
                        // has already cleared it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            removeDialog(GET_TRACK_INFO);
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

    /**
     * Shows a section of the info dialog with its text, or hides its heading, divider and text
     * when the text is empty.
     */
    private void showSection(int headingId, int lineId, int textId, String text)
    {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView aTextView = (TextView) trackInfoView.findViewById(textId);
        if (heading != null) heading.setVisibility(visibility);
        if (line != null) line.setVisibility(visibility);
        // Text is set only when the section is visible, so a hidden section keeps its old text.
        if (aTextView != null) {
            if (visibility == View.VISIBLE) {
                aTextView.setText(text);
            }
            aTextView.setVisibility(visibility);
        }
    }

    /**
     * For TRACK_INFO, fills each section: the artwork URL in the year section, the description (a
     * stream's status) in the server section, the url in the description section. For
     * GET_TRACK_INFO, starts the fetch that suits the item: the status page of a live stream
     * through Audio297858_StreamMetadataListener, the tags of an asset or file through
     * Audio297858_TrackInfoListener (Audio297858_TrackInfoFallback when the asset cannot be opened,
     * Audio297858_TrackInfoError when nothing is pending). Managed dialogs are shown again after
     * recreation, so a restored gettingTrackInfo restarts its fetch here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO) {
            // Without trackChanged, the reused dialog keeps the contents it already had.
            if (trackChanged && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (currentTitle != null && currentTitle.length() > 0) {
                        titleText.setText(currentTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, currentArtist);
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, currentAlbum);
                showSection(R.id.year_heading, R.id.year_line, R.id.year_text, currentArtworkUrl);
                showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, currentDescription);
                showSection(R.id.description_heading, R.id.description_line, R.id.description_text, currentUrl);

                final ScrollView container = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (container != null) {
                    // Posted so the scroll runs after layout, when the content height is known.
                    container.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // restore the scroll position of the track info dialog
                            container.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else if (id == GET_TRACK_INFO) {
            AudioItem ts = gettingTrackInfo;
            if (ts != null) {
                if (ts.type.isLiveStream()) {
                    // A stream whose url last failed is not queried again; it gets the title-only
                    // view at once through empty metadata.
                    if (isNotLastMetadataMessage(ts.uri)) {
                        MetadataTask metadataTask = new MetadataTask(new Audio297858_StreamMetadataListener(this, ts));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{ts.uri});
                    }
                    else {
                        showTrackInfo(this, ts, StreamMetadata.empty());
                    }
                }
                else {
                    TrackInfoListener callback = new Audio297858_TrackInfoListener(this, ts);

                    if (ts.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = ts.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the uri. For example,
                            // folder audio and uri a.mp3 give audio/a.mp3. A null or empty folder
                            // uses the uri alone. openFd throws IOException when the asset cannot
                            // be opened.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the dialog still ends in an info view
                            // showing only the title and url.
                            e.printStackTrace();
                            handler.post(new Audio297858_TrackInfoFallback(this, ts));
                        }
                    }
                    else {
                        // Items that are neither live streams nor assets are read as files at
                        // their uri.
                        FileMetadataTask task = new FileMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ts.uri});
                    }
                }
            }
            else {
                // Nothing to fetch, for example after a restore without a pending item. Posted so
                // it runs after this prepare has finished.
                handler.post(new Audio297858_TrackInfoError(this));
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * list's player state and current index.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * With -1, primaryColor comes from the toolbar theme's primary text color and stays unchanged
     * when the theme attribute is missing; any other value is used directly. The accent is the
     * theme's secondary text color derived from it, otherwise the primary itself. Transport
     * buttons, title and times get the primary color, and the shuffle and repeat icons get the
     * accent.
     */
    private void applyToolbarColors(int pColor)
    {
        if (pColor == -1) {
            int toolbarAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarAttr != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarAttr));
            }
        }
        else {
            primaryColor = pColor;
        }

        accentColor = primaryColor;
        int toolbarAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarAttr != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarAttr), primaryColor);
        }

        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txtView = (TextView) findViewById(R.id.track_title);
        if (txtView != null) {
            txtView.setTextColor(primaryColor);
        }
        txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null) {
            txtView.setTextColor(primaryColor);
        }
        imgView = (ImageView) findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        txtView = (TextView) findViewById(R.id.time_total);
        if (txtView != null) {
            txtView.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls' background alone. The title color always goes to
     * applyToolbarColors, where -1 also means theme-derived colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleRgb)
    {
        if (swatchRgb != -1) {
            swatchColor = swatchRgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        // Update the UI
        applyToolbarColors(titleRgb);
    }

    // ============================= Options Menu ====================

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Removes share when disabled and refresh when not needed. With refresh kept, refreshItem
        // is captured and a spinner requested earlier is started now.
        boolean result;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareMenuItem = null;
        if (shareMenuEnabled) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Each time the menu opens, checks the submenu entries matching the stored shuffle and repeat
     * modes; an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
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
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items whose result stays false fall through to the superclass. The shuffle entries reach it
     * after applying the mode, and the repeat entries reach it when there is no playlist, in which
     * case the mode is not changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                result = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                result = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            // The list position is saved first so the rebuilt list can scroll back to it.
            case R.id.refresh:
                result = true;
                saveListState();
                expandPlaylist();
                break;
            case R.id.stop:
                result = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Uses the service's now-playing text, unless it equals no_track, plus the current
            // item's shareable uri. Without a loaded track it describes this list's selected item
            // instead. When neither gives text, the default label is shared.
            case R.id.share: {
                result = true;
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem nowPlayingTrack = audioService.getCurrentItem();
                    if (nowPlayingTrack != null && nowPlayingTrack.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += nowPlayingTrack.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        nowPlaying = describeTrack(track);
                    }
                }
                if (!(nowPlaying != null && nowPlaying.length() > 0)) {
                    nowPlaying = getString(R.string.listening_to, DefaultLabels.getLabel(this, defaultLabelRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);
                break;
            }
            default:
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    // Context menu for playlist
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position from onCreateTrackContextMenu, and the group id picks
        // the action. Track info stores the item and shows the progress dialog, whose
        // onPrepareDialog starts the fetch. An id of -1 or an unknown group goes to the
        // superclass.
        boolean result;
        final int index = item.getItemId();
        if (index != -1) {

            switch (item.getGroupId()) {
                case 4: // Share
                    if (shareAllowed) {
                        String msg = "";
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                msg = describeTrack(track);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, DefaultLabels.getLabel(this, defaultLabelRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // Track Info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            gettingTrackInfo = track;
                            showDialog(GET_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Drops all broadcasts while the service holds another screen's list. STATE_CHANGED drives the
     * buttons, seek bar, time blink and title. POSITION_CHANGED moves the bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     * TRACK_CHANGED is matched but does nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state name, as another app may send, is ignored.
                    if (!AudioService.PlaybackState.isName(stateName))
                        return;
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused starts the time blink. Preparing, Playing and Stopped stop it and
                        // force the label visible.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stop blanks the title unless it already shows no_track or was
                            // never set.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are rebound after every recognised state, including ones the switch
                    // ignores.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev710560.app779773.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                }
                else if ("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While stopped, new text blanks the title
                    // instead, unless the title already reads no_track.
                    if (!(newText != null && newText.length() != 0)) {
                        newText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                    setTrackTitle(newText);
                }
                else if ("com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev710560.app779773.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Results from the playlist manager service. Loaded and expanded playlists are not sent in the
     * intent; they are fetched from Audio297858_PlaylistManager's pending slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, reconcile
         * it with the service, and redraw the list and indicators. LOADED also saves and refreshes
         * the seek bar and blink, while EXPANDED ends the spinner. NOT_LOADED falls back to a full
         * expansion. An ERROR with status ERROR_EXPANDING ends the spinner, and an unknown status
         * name makes valueOf throw.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist p;
            boolean isCurrent;
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app779773.Audio297858.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service is bound and
                // has no list, or holds one isSameAs the old local list, and only then does the
                // service get the new list below.
                isCurrent = audioService != null;
                if (audioService != null) {
                    p = audioService.getPlaylist();
                    if (p != null) {
                        isCurrent = p.isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                p = Audio297858_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app779773.Audio297858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app779773.Audio297858.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isCurrent = audioService != null;
                if (audioService != null) {
                    p = audioService.getPlaylist();
                    if (p != null) {
                        isCurrent = p.isSameAs(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                p = Audio297858_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev710560.app779773.Audio297858.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app779773.Audio297858.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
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

    // Hands a newly loaded playlist to the service, keeping the service's current track selected.
    private void applyLoadedPlaylist(Playlist loadedPlaylist)
    {
        // Does nothing without a bound service or a loaded list.
        if (audioService != null && loadedPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.checkState();

                // Both callers pass the field playlist, so this compares the service's list with
                // the loaded one. When isIdenticalTo holds, only the player state is copied.
                if (!p.isIdenticalTo(playlist)) {

                    // A service list that is not isSameAs the loaded one belongs to other
                    // playback, so the method returns without touching the service.
                    if (!p.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // Keeps the service's index when its item matches the service's current item.
                    // Otherwise it searches the new list for that item with indexOf, then with
                    // indexOfUri. For example, service index 2 holding a different item, with the
                    // current item found at 5 by uri, selects 5.
                    int position = p.getCurrentIndex();
                    if (position == -1
                        || !AudioItem.areSame(p.getItem(position), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // look up the current track, then its URI, in the new list
                            int index = loadedPlaylist.indexOf(current);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(current.uri);
                            }
                            position = index;
                        }
                        else {
                            position = -1;
                        }
                    }
                    // A position of -1 or out of range leaves the new list's selection as it was.
                    if (loadedPlaylist.isValidIndex(position)) {
                        loadedPlaylist.setCurrentIndex(position);
                    }
                }
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list, so the loaded list is handed over in that
            // case too.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

}
