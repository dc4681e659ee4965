/*
 * Lists a playlist in a RecyclerView and drives AudioService with start-service intents while
 * bound to it between onStart and onStop. The playlist is built from resource arrays or comes from
 * Audio297852_PlaylistManager, whose LOADED and EXPANDED broadcasts replace the playlist field and
 * sync it into the service; AudioServiceReceiver turns service broadcasts into seek bar, time,
 * title and button updates. Track info runs in order: the context menu stores trackInfoItem and
 * opens dialog 3, onPrepareDialog(3) starts a metadata task, and its result fills the trackInfo
 * fields that dialog 2 renders. Shuffle and repeat modes live in shared preferences and are reread
 * on each query.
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
 * Audio screen 297852: plays its playlist through AudioService. Track info shows the tags of an
 * asset or file, or the SHOUTcast status of a live stream, through
 * Audio297852_StreamMetadataListener to Audio297852_TrackInfoError.
 */
public class Audio297852 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds the last text passed to setTrackTitle. It is saved under "StatusText", and its
     * comparison with the no_track string decides whether a stop or a new now-playing text blanks
     * the title.
     */
    private String statusText;

    /**
     * Set in onStart and reset to null in onStop after unregistering, so a non-null value means
     * the receiver is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; onServiceDisconnected and onStop
     * leave it set, so many checks test serviceBound or isPlayingCurrentPlaylist as well as null.
     */
    private AudioService audioService;

    /**
     * Inflated anew each time dialog 2 is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info text. onSaveInstanceState captures it only while the dialog is
     * showing, onCreate restores it, and onPrepareDialog applies it after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. A non-null value marks a fetch in progress: it is
     * saved as "GettingTrackInfo" and, when restored, makes onCreate treat the start as resumed.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task. The progress dialog's cancel listener and onDestroy cancel it, and
     * stopTrackInfoRequest drops the reference once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The stream whose status page last failed (Audio297852_StreamMetadataListener); it is not
     * asked again.
     */
    volatile String lastBadHtml;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh entry, which happens only when
     * needRefreshAction is true.
     */
    private MenuItem refreshMenuItem;
    /**
     * True from just before dialog 2 is shown until its OK button or cancel; onPrepareDialog fills
     * the views only while it holds.
     */
    boolean showingTrackInfo;

    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; when true, onServiceConnected and refreshPlaylistView start track 0 and
     * then clear it again.
     */
    private boolean refreshPending;
    /**
     * Records a progress request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start the progress once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh entry stays in the options menu. It is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Resource id handed to DefaultLabels.getLabel when share text would otherwise be empty.
     */
    int defaultLabelRes = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;

    /**
     * One Toast is created lazily and reused, with its text replaced on each showToast call.
     */
    private Toast toast = null;

    /**
     * Starting colours, replaced by applyToolbarColors at the end of onCreate when a text colour
     * or toolbar theme is available.
     */
    private int defaultTextColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, so onStart and playTrackAt do not bind a second time while a
     * bind is pending; onStop resets it together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * Next visibility the blink runnable applies to the current time; it flips on each run.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so posted work such as showing dialogs and the fallback or error
     * runnables runs on the thread that built the screen.
     */
    private final Handler uiHandler = new Handler();

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // When blinkOn is true the time is shown and when false hidden, and blinkOn then
                // flips, so successive runs alternate the visibility.
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Inflates the menu and pins sharing as an always-visible action. The refresh entry is removed
     * unless needRefreshAction is set; when it is kept, a progress request recorded earlier in
     * startProgressWhenReady is honoured now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem = menu.findItem(R.id.share);

        if (shareItem != null)
        {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle submenu entry matching the mode read from preferences, so the menu
        // reflects the stored mode rather than the playlist object.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null)
        {
            SubMenu psMenu = shuffleModeItem.getSubMenu();

            if (psMenu != null)
            {
                Playlist.ShuffleMode mode = getPlaylistMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem selectedItem = psMenu.findItem(itemId);

                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null)
        {
            SubMenu rmMenu = repeatModeItem.getSubMenu();

            if (rmMenu != null)
            {
                int selectedId;
                Playlist.RepeatMode mode = getRepeatMode();

                // An unrecognised repeat mode falls back to checking the "off" entry.
                switch (mode)
                {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;

                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem selectedItem = rmMenu.findItem(selectedId);

                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stays false for the shuffle cases and for repeat cases with no playlist, so
        // super.onOptionsItemSelected is also called for those items.
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the list's scroll position and current track first, then starts a fresh
                // expand, which also starts the refresh progress.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The text is taken from the service's current track when it has one, then from the
            // local list's current item, and finally from a label for defaultLabelRes.
            // ACTION_SEND is started directly, without a chooser.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    // A title equal to the no_track string counts as no title, so only the uri or
                    // the default label ends up in the text.
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();

                    // With title "Song" and a shareable uri u the text becomes the listening_to
                    // string for "Song", a space, then u; without a title it is u alone.
                    if (track != null && track.hasShareableUri())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += track.uri;
                    }
                }
                else if (playlist != null)
                {
                    // An index of -1 means no current item, so the text stays empty and the
                    // default label is used below.
                    if (playlist.getCurrentIndex() != -1)
                    {
                        AudioItem track = playlist.getCurrentItem();

                        text = buildNowPlayingText(track);
                    }
                }

                if (text.length() == 0)
                {
                    String label = DefaultLabels.getLabel(this, defaultLabelRes);
                    text = getString(R.string.listening_to, label);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                handled = true;
                break;

            // Stopping goes through a start-service intent with the service's own stop action
            // rather than a direct call on the bound service.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The group id chooses the action and the item id carries the playlist index, because
     * onCreateTrackContextMenu adds every entry as menu.add(group, index, ...). An item id of -1 is
     * passed straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        final int id = item.getItemId();

        if (id != -1)
        {
            switch (item.getGroupId())
            {
                // Share text for the item at the menu's index is built with buildNowPlayingText;
                // an empty text falls back to the default label.
                case 4:  // share
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(id);

                        if (track != null)
                        {
                            String text = buildNowPlayingText(track);

                            if (text.length() == 0)
                            {
                                String label = DefaultLabels.getLabel(this, defaultLabelRes);
                                text = getString(R.string.listening_to, label);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            // Reached when the index no longer maps to an item, for example after
                            // the playlist was replaced while the menu was open.
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                    break;

                // Only stores the item and opens the progress dialog; the fetch itself starts in
                // onPrepareDialog(3), which reads trackInfoItem. A missing item leaves the dialog
                // closed.
                case 6:  // track info
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(id);

                        if (track != null)
                        {
                            trackInfoItem = track;

                            showDialog(3);
                        }
                    }
                    break;

                default:
                    // Unknown groups return at once, so the handled flag and the second super call
                    // below are skipped for them.
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }

        if (!handled)
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * True only when the service is connected, this screen has a playlist, and the service is
     * playing the same tracks; receivers and controls use it to ignore state that belongs to
     * another screen's playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the title followed by the non-empty artist, album and year in parentheses joined by
     * ", ", then a space and the uri when shareable, all wrapped in the listening_to string.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Without a
     * title only the uri, or an empty string, is wrapped.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = (item != null && item.title != null) ? item.title : "";

        if (item != null && text.length() > 0)
        {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear)
            {
                text += " (";

                if (hasArtist)
                {
                    text += artist;
                    if (hasAlbum)
                    {
                        text += ", " + album;
                    }
                    if (hasYear)
                    {
                        text += ", " + year;
                    }
                }
                else if (hasAlbum)
                {
                    text += album;
                    if (hasYear)
                    {
                        text += ", " + year;
                    }
                }
                else if (hasYear)
                {
                    text += year;
                }

                text += ")";
            }

            if (item.hasShareableUri())
            {
                if (text.length() > 0)
                {
                    text += " ";
                }
                text += item.uri;
            }
        }
        else
        {
            text = (item != null &&
                item.uri != null &&
                item.uri.length() > 0 ? item.uri : "");
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Records the text in statusText, then writes it to the title view. The view is looked up
     * lazily; playTrackAt and onStop null it, and updateSeekBar treats a null view as a sign to
     * reload the now-playing text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the current-time view on first use and keeps it; a missing view leaves the text
     * unset.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total-time view.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Returns false for a null uri, so a live stream without a uri goes straight to empty metadata
     * instead of a status fetch.
     */
    private boolean isDifferentFromLastBad(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Steps of showStreamMetadata, for the track info listener and fallback
    // (Audio297852_TrackInfoListener, Audio297852_TrackInfoFallback).

    /**
     * Forgets the finished request, so onSaveInstanceState no longer reports a fetch in progress.
     */
    void stopTrackInfoRequest()
    {
        // Only drops the references; the task itself is not cancelled here.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void updateTrackInfoText()
    {
        // A new track starts at the top of the info text.
        trackInfoScrollY = 0;
    }

    /**
     * Removes the progress dialog, so the info dialog does not open on top of it.
     */
    void prepareTrackInfoDialog()
    {
        removeDialog(3);
    }

    /**
     * Title reported for analytics, taken from the same string resource as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio297852_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Registered in onStart for five service broadcast actions and unregistered in onStop, so
     * updates arrive only while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is dropped while the service is not playing this screen's playlist,
            // including position, title and error updates.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            String text;

            if ("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);

                // A missing or unknown state name, as another app may send, is ignored.
                if (!AudioService.PlaybackState.isName(stateStr))
                    return;
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state)
                {
                    // Preparing loads the now-playing title, shows the pause button, stops
                    // blinking with the time left visible, and resets the seek bar and time to
                    // zero.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            // The seek bar field is nulled in onStop, so it is looked up again
                            // before being reset.
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked only when it is not already the no_track string, so
                        // that text stays on screen after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;

                    case Playing:
                    {
                        // updateSeekBar reads the duration and position again and schedules
                        // progressUpdater while the service is playing.
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    case Paused:
                        // Pausing shows the play button and starts blinking the current time; the
                        // Preparing, Stopped and Playing cases stop it again.
                        updatePlayPauseButtons(false);

                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so the adapter can mark the current track
                // and state; recyclerView is assumed set, as onCreate assigns it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED".equals(action))
            {
                // Before updateSeekBar has found the seek bar, position broadcasts are ignored and
                // the time text is not updated either.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.mivorio.dev710560.app779773.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // A missing or empty text shows the no_track string. A non-empty text is replaced
                // by an empty one while the service is stopped and the title is not no_track, so a
                // stopped player shows a blank title.
                text = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.NOW_PLAYING_TEXT");

                if (text != null && text.length() != 0)
                {
                    if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev710560.app779773.broadcast.ERROR".equals(action))
            {
                // Errors replace the track title with the message; a broadcast without a message
                // changes nothing.
                text = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.ERROR_MESSAGE");

                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * The playlist object goes to the manager through its static setCurrentPlaylist rather than
     * through the intent; the intent carries only the SAVE action and the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager.action.SAVE",
            null,
            this,
            Audio297852_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297852_playlist.json");

        Audio297852_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Makes the service play newPlaylist when it has no list, or when its list holds the same
     * tracks, possibly in another order. A service list with different tracks is left alone and
     * nothing is set.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkState();

                // Both callers pass the playlist field itself, so this compares the service's list
                // with the same object that newPlaylist names.
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    // If the service is playing the same tracks but in a different order,
                    // then the passed playlist might be the same as the one being played,
                    // except in a different order.  If that is the case, then set the
                    // current index to match the current item.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is kept only when it points at the service's current
                    // item; otherwise the item is searched in newPlaylist, first as an item and
                    // then by uri. Example: the service plays an item at its index 3 that sits at
                    // index 5 in newPlaylist, so newPlaylist's current index becomes 5.
                    int serviceIndex = servicePlaylist.getCurrentIndex();

                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
                        audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null)
                        {
                            serviceIndex = newPlaylist.indexOf(serviceItem);

                            if (serviceIndex == -1)
                            {
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves newPlaylist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(serviceIndex))
                    {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // Copies the service's state so savePlaylistState later stores the real player
                // state under "playerState".
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 wherever this screen hands a playlist to the service.
            audioService.startIndex = 0;
        }
    }

    /**
     * Registered in onStart for the manager's five broadcasts; LOADED and EXPANDED both adopt the
     * manager's current playlist, NOT_LOADED starts an expand, and ERROR stops progress only for a
     * failed expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String action = intent.getAction();
            // Computed before the playlist field is replaced, so it compares the service's list
            // with the previous playlist and decides whether the new one is pushed to the service
            // below.
            boolean setPlaylist = audioService != null &&
                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            if ("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The list has been loaded from file
                repeatMode = getRepeatMode();
                // Modes from preferences override the modes stored with the loaded list.
                shuffleMode = getPlaylistMode();

                Playlist loaded = Audio297852_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back to file at once, with the preference modes
                    // applied.
                    savePlaylist();

                    if (setPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this playlist, blinking resumes, as it does
                    // after binding in onServiceConnected.
                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist doesn't exist in a file, so expand it
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The playlist has been expanded
                repeatMode = getRepeatMode();
                // As in the loaded case, the preference modes override the modes of the expanded
                // list.
                shuffleMode = getPlaylistMode();

                Playlist expanded = Audio297852_PlaylistManager.getCurrentPlaylist();

                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (setPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress stops even when no playlist came back, so the refresh action never
                // stays expanded after this broadcast.
                stopProgress();
            }
            else if ("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // There was an error loading or expanding the playlist
                String statusText = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS");

                if (statusText != null)
                {
                    // Only ERROR_EXPANDING ends the progress; other statuses change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // context menu

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Entries are added only for a valid position. The group ids 6 and 4 are the ones
        // onContextItemSelected switches on, and the item id carries the position.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The track info entry appears only when the item exists; without one the header
                // falls back to the generic title and only sharing is offered.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onTrackSelected(int position)
    {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position >= 0)
        {
            playTrackAt(position);
        }
    }

    /**
     * Moves the local current index to pos, then, when the adapter has an item there and the
     * service is known, gives the service this playlist with autostart off and sends a play intent
     * carrying the index.
     */
    private void playTrackAt(int pos)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(pos) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", pos);
            startService(intent);

            // Nulling the cached title view makes the next updateSeekBar reload the now-playing
            // text from the service.
            trackTitleView = null;

            // When not yet bound, the play intent doubles as the bind intent and
            // onServiceConnected later runs updateSeekBar; when bound, the seek bar is refreshed
            // now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className,
            final IBinder service)
        {
            // The binder's serviceReference supplies the AudioService instance that all later
            // direct calls use.
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkController != null)
                {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no list or an empty list takes this screen's playlist, without
                // autostart.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // When the service already holds the same tracks, the screen adopts the
                    // service's own list object, so its order and current index drive the rows and
                    // later shuffles.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * SEQUENTIAL, and any other non-shuffle mode, gets the shuffle icon in the accent colour;
     * SHUFFLE keeps the current icon and only switches to the text colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local list and shuffles it when shuffling is turned on. The service's
     * list is shuffled as well unless it already has the local order, which keeps a shared list
     * object from being shuffled twice. The mode is then stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The same named preferences file holds both modes, and getPlaylistMode and getRepeatMode
        // read it back on every query.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = (prefs != null) ? prefs.edit() : null;

        if (prefsEditor != null)
        {
            prefsEditor.putString("PLAYLIST_MODE", mode.name());
            prefsEditor.commit();
        }

        if (status != null && status.length() > 0)
        {
            showToast(status);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the indicator, stores it under
     * "REPEAT_MODE", and shows the status text when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = (prefs != null) ? prefs.edit() : null;

        if (prefsEditor != null)
        {
            prefsEditor.putString("REPEAT_MODE", mode.name());
            prefsEditor.commit();
        }

        if (status != null && status.length() > 0)
        {
            showToast(status);
        }
    }

    /**
     * Empty or null status text shows nothing.
     */
    private void showToast(String status)
    {
        if (status != null && status.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(status);
                toast.show();
            }
        }
    }

    /**
     * Runs on the seek bar's queue. Each run copies the service position into the bar and time
     * text and posts itself again 1000 ms later only while the service is playing, so the updates
     * stop on their own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 shows "0:00" instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the seek bar again on each call. It is enabled only while the service plays this
     * playlist, and then takes its max from the duration, its progress from the current position,
     * and starts progressUpdater when playing.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // A null cached title view, after playTrackAt or onStop, means the title must
                    // be reloaded from the service.
                    if (trackTitleView == null)
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int dur = audioService.getCurrentPosition();

                    if (dur != -1)
                    {
                        seekBar.setProgress(dur);
                        setCurrentTimeText(TimeFormatter.format(dur));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // The same variable is reused for the duration; -1 shows "0:00" as the total.
                    dur = audioService.getDuration();

                    if (dur != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(dur));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call. User drags seek the service only when
                // it plays this playlist, but the time text always follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(pos);
                            }

                            setCurrentTimeText(TimeFormatter.format(pos));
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

                // Matches the buttons to the service's state after the bar is set up.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            // Play hands the playlist to the service first, so the index in the intent, the local
            // current index or 0 without a list, refers to this list.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // they just move the local current index and redraw the rows.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent;
                    intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent;
                    intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = getPlaylistMode();

                // Toggles between the two modes and shows the matching status toast.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                String status;

                // Each click advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                switch (mode)
                {
                    case OFF:
                        status = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, status);
                        break;

                    case ONE_TRACK:
                        status = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, status);
                        break;

                    case ALL_TRACKS:
                        status = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, status);
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio297852_activity_title);

        // NO_ID leaves the inflated root with the id from its own layout, which
        // onToolbarSwatchReady later looks up as music_controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View stubView = stub.inflate();

            if (stubView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // One local variable is reused for the prev, next, shuffle and repeat buttons, each wired
        // to onClick when present.
        ImageButton button = findViewById(R.id.prev);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean resumed = false;

        // The bundle keys must match those written in onSaveInstanceState, including the spelling
        // "LastBad7Html".
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored fetch in progress or an open info dialog marks the start as resumed,
            // which forces a reload with a max age of 0 below.
            resumed = showingTrackInfo || // if showing track info, resumed
                trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // When the manager is idle, expandable playlists are loaded from the saved file and others
        // are built here from the resource arrays.
        if (!Audio297852_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio297852_track_types,
                R.array.Audio297852_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A max age of 0 is passed for a resumed start; otherwise 24 * 60 * 60 * 1000 =
                // 86,400,000 ms. The manager answers with LOADED or NOT_LOADED, and NOT_LOADED
                // starts an expand.
                long maxAge = (showingTrackInfo || resumed) ? 0 : (24 * 60 * 60 * 1000); // 0 days or 1 day in milliseconds

                startPlaylistLoad(maxAge); // List not already loading, so start it
            }
            else
            {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // so no manager service or progress is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio297852/playlist_779773_710560_297852";

                expander = expander.addTracks(this,
                    R.array.Audio297852_track_files,
                    R.array.Audio297852_track_titles,
                    R.array.Audio297852_track_descriptions,
                    R.array.Audio297852_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The list is being loaded or expanded
            if (savedInstanceState == null)
            {
                // A fresh start while the manager is busy still computes expandability; a restored
                // instance keeps the flags read from the bundle.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio297852_track_types,
                    R.array.Audio297852_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Progress is shown only for an expand in progress, not for a load.
            if (Audio297852_PlaylistManager.isExpanding(this))
            {
                startProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Passing -1 takes the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * The result arrives through PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; the manager receives the max age in milliseconds.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager.action.LOAD",
            null,
            this,
            Audio297852_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297852_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Starts the manager's EXPAND action with the application context. Unlike the direct build in
     * onCreate, the seeded playlist gets no tracks here; the four resource array ids travel in the
     * intent, and the manager is asked to save after expanding. Progress starts at once and stops
     * on PLAYLIST_EXPANDED or an expand error.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio297852_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio297852/playlist_779773_710560_297852";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio297852_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID", R.array.Audio297852_track_files);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio297852_track_titles);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio297852_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio297852_track_types);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297852_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startProgress();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Binds only once per start; onStop clears both flags so the next start binds again.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent(
                "com.mivorio.dev710560.app779773.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when absent, which avoids double registration
        // when onStart runs again without a matching onStop.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app779773.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297852.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the seek bar in case the service was already bound.
        updateSeekBar();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel aborts the fetch; dialog 2 is the
     * track info dialog built around a newly inflated trackInfoView. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // A cancel after the task was already dropped does nothing, so the dialog
                        // closes without touching state.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both OK and cancel clear the flag, so a later recreation does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Fills dialog 2 from the trackInfo fields. Each section's heading, line and text are
        // shown only when its field is non-empty and hidden otherwise; an empty title is replaced
        // by the track_has_no_title string.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (view != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        view.setText(trackInfoTitle);
                    }
                    else
                    {
                        String title = getString(R.string.track_has_no_title);
                        view.setText(title);
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);

                        if (sv != null)
                        {
                            // The scroll is posted so it runs after the newly set description has
                            // been laid out; scrolling at once would have no height to scroll
                            // into.
                            sv.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Picks the fetch for the target. Live streams go to MetadataTask unless the uri equals
            // lastBadHtml, in which case empty metadata is shown at once. Assets are read through
            // an asset descriptor, and everything else goes to FileMetadataTask. An asset that
            // cannot be opened shows its own title and description (Audio297852_TrackInfoFallback);
            // with no target the dialog closes with a toast (Audio297852_TrackInfoError).
            final AudioItem target = trackInfoItem;

            if (target != null)
            {
                if (target.type.isLiveStream())
                {
                    if (isDifferentFromLastBad(target.uri))
                    {
                        trackInfoItem = target;

                        MetadataTask metadataTask = new MetadataTask(new Audio297852_StreamMetadataListener(this, target));
                        trackInfoTask = metadataTask;
                        // The stream uri is the task's only argument, and its listener is built
                        // for this screen and the target item.
                        metadataTask.execute(new String[]{target.uri});
                    }
                    else
                    {
                        showStreamMetadata(target, StreamMetadata.empty());
                    }
                }
                else
                {
                    trackInfoItem = target;
                    TrackInfoListener handler = new Audio297852_TrackInfoListener(this, target);

                    if (target.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(handler);
                        trackInfoTask = assetTask;

                        try
                        {
                            String assetPath = target.uri;
                            // A non-empty playlist folder prefixes the asset path; for example
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                            {
                                assetPath = folder + "/" + assetPath;
                            }

                            AssetFileDescriptor assetFd = getAssets().openFd(assetPath);

                            assetTask.execute(new AssetFileDescriptor[]{assetFd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // A failed open drops the request and posts the fallback, so the
                            // dialog still opens with the item's own title and description; the
                            // asset task is never executed.
                            stopTrackInfoRequest();
                            uiHandler.post(new Audio297852_TrackInfoFallback(this, target));
                        }
                    }
                    else
                    {
                        FileMetadataTask fileTask = new FileMetadataTask(handler);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{target.uri});
                    }
                }
            }
            else
            {
                // No target, for example after the progress dialog was cancelled, closes the
                // progress dialog with an error toast.
                uiHandler.post(new Audio297852_TrackInfoError(this));
            }
        }
    }

    /**
     * Null metadata or the object from StreamMetadata.empty() yields just the item title and no
     * stream status. Otherwise a non-empty song title follows the item title after two line
     * separators, and a status of 0 reads as offline. Artist, album and year are always blanked
     * and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        String linefeed = System.getProperty("line.separator");

        if (metadata != null && metadata != StreamMetadata.empty())
        {
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + linefeed + linefeed + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + linefeed +

                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + linefeed +

                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + linefeed +

                getString(R.string.metadata_max_listeners, metadata.maxListeners) + linefeed +

                getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The request is cleared at once, while the dialog work is posted to the UI handler, so
     * callers on other threads do not touch dialogs; inside the post the progress dialog is
     * removed before dialog 2 is shown.
     */
    void showStreamMetadata(final AudioItem item, final StreamMetadata metadata)
    {
        stopTrackInfoRequest();

        uiHandler.post(
            new Runnable()
            {
                @Override
                public void run()
                {
                    prepareTrackInfoDialog();
                    fillTrackInfo(item, metadata);
                    updateTrackInfoText();
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered and onCreateOptionsMenu starts it.
     */
    private void startProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any pending request, so an options menu created later does not start progress.
     */
    private void stopProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the list scroll position and current track each time the screen leaves the
        // foreground.
        this.savePlaylistState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A null item is not written, so a restore then reads null and no fetch counts as in
        // progress.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live view only while the dialog shows; otherwise the key is
        // omitted and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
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
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed when the screen restarts: an EXPANDED status
        // starts a new expand, a SAVED status reloads with a one-day max age, and other statuses
        // do nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio297852_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                // Start expanding the playlist
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload the playlist
                startPlaylistLoad(24L * 60L * 60L * 1000L); // milliseconds per day
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // The playlist is saved only when the manager is neither saving nor expanding.
            boolean idle = !Audio297852_PlaylistManager.isSavingOrExpanding(this);

            if (idle)
            {
                savePlaylist();
            }
        }

        // Unbinding resets both flags so onStart binds again; audioService itself stays set until
        // onDestroy.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again; setTrackTitle and the Stopped case
        // repeat the lookup.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected starts the blinking again when the service is still paused.
        blinkController.stop();
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        stopProgress();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A fetch still running is cancelled when the activity goes away.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * A toolbar colour of -1 leaves the controls background unchanged, but the text colours are
     * still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);

            if (view != null)
            {
                view.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Creates the adapter once and afterwards only hands it the current playlist, then scrolls to
     * the index saved by savePlaylistState. With refreshPending set, track 0 starts when the
     * service is stopped, or paused on a different playlist.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio297852));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is the activity's own file, separate from the named file that holds
            // the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                int currentPos = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(currentPos);
                }
            }

            if (refreshPending && playlist != null && audioService != null)
            {
                boolean setPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !setPlaylist))
                {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Reads "REPEAT_MODE" from the named preferences, defaulting to OFF; the playlist and service
     * are consulted only when no value was obtained.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode rptmode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            rptmode = Playlist.RepeatMode.valueOf(modeStr);
        }

        if (rptmode == null)
        {
            rptmode = (playlist != null) ?
                playlist.repeatMode : (audioService != null) ?
                audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }

        return rptmode;
    }

    /**
     * Reads "PLAYLIST_MODE" the same way, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }

        if (mode == null)
        {
            mode = (playlist != null) ?
                playlist.shuffleMode : (audioService != null) ?
                audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, with -1 replaced by 0, and, when a playlist exists, its
     * player state and current index.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * -1 means no text colour was supplied, and the default text colour then comes from the
     * toolbar theme. The accent is derived from that text colour through the same theme. Transport
     * controls and times use the text colour, and the two mode indicators use the accent.
     */
    private void applyToolbarColors(int textColor)
    {
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (textColor == -1)
        {
            if (toolbarTheme != 0)
            {
                defaultTextColor =
                    ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            defaultTextColor = textColor;
        }

        // The accent starts equal to the text colour and is replaced only when the toolbar theme
        // resolves.
        accentColor = defaultTextColor;

        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultTextColor);
        }

        // Transport buttons and time texts take the text colour; the shuffle and repeat indicators
        // take the accent.
        ImageView vw = findViewById(R.id.play);
        if (vw != null)
        {
            vw.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }

        vw = findViewById(R.id.pause);
        if (vw != null)
        {
            vw.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(defaultTextColor);
        }

        text = findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(defaultTextColor);
        }

        vw = findViewById(R.id.prev);
        if (vw != null)
        {
            vw.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }

        vw = findViewById(R.id.next);
        if (vw != null)
        {
            vw.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }

        vw = findViewById(R.id.indicator_shuffle);
        if (vw != null)
        {
            vw.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        vw = findViewById(R.id.indicator_repeat);
        if (vw != null)
        {
            vw.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        text = findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(defaultTextColor);
        }
    }

    /**
     * Showing as playing requires the service to be playing this playlist. When both buttons
     * exist, exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
