/*
 * Shows one playlist of audio tracks with transport controls and hands playback to a background
 * audio service that it binds to in onStart and unbinds in onStop. The playlist is either built at
 * once from four resource arrays or, when those arrays mark it as expandable, requested from a
 * playlist manager service whose LOADED, NOT_LOADED and EXPANDED broadcasts install it later. When
 * the service connects, the activity's playlist is handed over or swapped for the service's own
 * equal list, and the service's state broadcasts then drive the seek bar, title, play and pause
 * buttons and the blinking time readout. A long press on a track opens a context menu that can set
 * it as a ringtone through a chain of write-settings and storage permission prompts, share it,
 * show its metadata in a dialog, or control caching and playback. Shuffle and repeat choices are
 * stored in shared preferences and copied into both the activity's playlist and the service's
 * playlist.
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
 * Serves as its own click listener for the control buttons and as the adapter's selection and
 * context-menu listener, so the PlaylistAdapter built in refreshList routes taps and long presses
 * back to onTrackSelected, onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio297830 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.TrackContextMenuListener {

    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" style.
     */
    private static MivorioActivity.ParentChecker activityHelper =
            new MivorioActivity.ParentChecker();

    private static boolean defaultEnabled = true;

    /**
     * The same file name goes to the playlist manager for load, save and expand requests, so all
     * three act on one stored playlist.
     */
    private final static String PLAYLIST_FILENAME = "Audio297830_playlist.json";

    /**
     * Opened in the cache service as soon as that service connects, before any cache item is
     * looked up.
     */
    private final static String CACHE_FILE = "Audio297830_cache.dat";

    private int toolbarColor;

    /**
     * The first three codes are used both as runtime permission request codes and as the value
     * kept in pendingRequestCode, and onRequestPermissionsResult and applyRingtoneAfterPermission
     * map them back to a RingtoneManager type; 50 marks the return from the system write-settings
     * screen in onActivityResult.
     */
    private final static int
            REQUEST_SET_RINGTONE        = 1,
            REQUEST_SET_NOTIFICATION    = 2,
            REQUEST_SET_ALARM           = 3,
            REQUEST_CHANGE_RINGTONE_SETTINGS = 50;

    /**
     * Ids for the legacy managed dialogs: showDialog creates each once through onCreateDialog and
     * refills it through onPrepareDialog on every show.
     */
    private final static int
            DIALOG_TRACK_INFO_ID = 2,
            DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * Passed to DefaultLabels.getLabel to build share text when nothing better is available.
     */
    int fallbackTitleResId = -1;
    /**
     * Holds the last text given to setTrackTitle, even when no title view exists; it is saved in
     * instance state and compared with the no_track string when the player stops or the
     * now-playing text changes.
     */
    private String statusText;
    /**
     * These two remember which ringtone action and which track index are waiting while a
     * permission prompt or the settings screen is open; -1 means nothing is waiting, and every
     * decline, cancel and completion path puts both back to -1.
     */
    private int pendingRequestCode      = -1;
    private int pendingRingtoneType     = -1;

    /**
     * Read from the podcast preferences each time the activity starts.
     */
    private PlaybackMode streamType       = PlaybackMode.STREAM;

    private AudioServiceReceiver        audioServiceReceiver;
    private SetRingtoneReceiver         ringtoneReceiver;
    private PlaylistManagerReceiver     playlistReceiver;

    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * One Toast is created lazily and reused, so quick repeated mode changes replace the shown
     * message instead of queueing new toasts.
     */
    private Toast toast                 = null;
    /**
     * Both colors hold a placeholder value until applyColorTheme replaces them; the indicators use
     * activeColor for an enabled mode and inactiveColor for a disabled one.
     */
    private int activeColor             = -536870913;
    private int inactiveColor           = -536870913;

    private AudioService audioService;

    /**
     * serviceBound is set by the connection callback; serviceStarting marks a bind that has been
     * requested but not yet reported, so onStart and playTrackAt do not bind twice. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound        = false;
    private boolean serviceStarting     = false;

    private AudioCacheService audioCacheService;

    /**
     * These flags decide which context-menu entries appear and whether their handlers act. The
     * three sound flags start false and shareAllowed starts true, so with these values only the
     * share entry and the info entry are added.
     */
    private boolean ringtoneAllowed     = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed        = false;
    private boolean shareAllowed        = true;
    private boolean shareAvailable      = true;

    /**
     * Flipped on each blink tick to alternate the current-time view between visible and invisible.
     */
    private boolean blinkVisible        = false;

    /**
     * Created while the activity is constructed, so posted work runs on the thread that owns the
     * views; showTrackInfo and onPrepareDialog post dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Recorded in onCreate from the default display.
     */
    private int lastRotation = -1;

    private boolean cacheServiceBound;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton play;
    private ImageButton pause;

    /**
     * Binding callback for the audio service. The binder exposes the service through a reference,
     * and the callback syncs the playlist, the seek bar and the mode indicators once the service
     * is reachable.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder)service;

            // The service instance is taken from the reference the binder holds; from here on,
            // isPlayingPlaylist and the transport handlers can use it.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist is handed over, so the seek bar shows the service's
            // existing track only when that track belongs to the list the activity already holds.
            updateSeekBar();

            // A service already paused when the activity reconnects gets the blinking time readout
            // back, which onStop had turned off.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // When the service holds no list or an empty one, it takes the activity's list. When
            // it holds a list that isSameAs reports as equal, the activity adopts the service's
            // instance so the rows show the service's current index and state. A different
            // non-empty list is left alone and the service keeps playing it.
            if (playlist != null && audioService != null) {
                final Playlist existingPlaylist = audioService.getPlaylist();

                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    //  Service has no playlist or an empty playlist, so we
                    //  can set our playlist up there.
                    audioService.setPlaylist(playlist);
                    // Resetting startIndex and turning auto-start off makes the handover only
                    // register the list; it does not start playback.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(existingPlaylist)) {
                        // After this both fields refer to one Playlist object, so later index and
                        // mode changes through either side are seen by the other.
                        playlist = existingPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // The adapter is pointed at the adopted instance, otherwise it would keep
                        // drawing the activity's old copy.
                        final PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                }

                // A pending auto-play waits for the binding because playTrackAt needs the service;
                // clearing the flag stops refreshList from starting the same track again.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Both indicators read the saved modes from preferences, so they show the stored
            // choice rather than whatever the service's list carries.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binding callback for the cache service: it keeps the service for the context menu and
     * CacheSyncTask and opens the cache file before any item in it is used.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            //  Open the cache file in the audio cache service,
            //  then we can reference items in it.
            audioCacheService.requestCacheFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The cache loader is dropped together with the binding.
            cacheLoader = null;
        }
    };

    /**
     * True when the resource arrays describe a playlist that must be expanded through the playlist
     * manager; it decides whether onCreate loads from the stored file, whether onRestart reloads
     * and whether onStop saves.
     */
    private boolean playlistExpandable;

    /**
     * Consumed once, either by the service connection or by refreshList, whichever has both a
     * playlist and a service first.
     */
    private boolean autoPlayPending;

    /**
     * Builds share text for one item. A title comes first, followed by any non-empty artist, album
     * and year in parentheses with commas only between the parts present, then the URI when the
     * item allows it to be shared. The whole result is set into the listening_to format string.
     * For example, title "Song", no artist, album "Best", year "1999" gives "Song (Best, 1999)"
     * before formatting.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean
                        haveArtist = artist != null && artist.length() > 0,
                        haveAlbum = album != null && album.length() > 0,
                        haveYear = year != null && year.length() > 0;

                nowPlaying = title;

                // The parenthesis is opened only when at least one detail exists, so a bare title
                // gets no empty "()".
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";

                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                //  Append the URI where the item asks for it.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // An item with no title is described by its URI alone; with neither title nor URI
                // the text stays empty before formatting.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // Because of this wrapping, even an empty description comes out as the format string's own
        // words.
        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return(nowPlaying);
    }

    /**
     * Second step of the ringtone chain, after write-settings access is confirmed. It records the
     * action and index, then checks storage permission. Without permission it either shows a
     * rationale dialog or asks the system directly, and onRequestPermissionsResult later finishes
     * the job from the pending fields. With permission it maps the request code to a sound type at
     * once; for example REQUEST_SET_ALARM with index 4 becomes setAsRingtone(4, TYPE_ALARM).
     */
    private void applyRingtoneAfterPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale route asks only after the user confirms; declining or cancelling the
            // dialog clears the pending action, so a later permission result has nothing to apply.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still equals requestCode here, so
                                        // onRequestPermissionsResult receives the same code the
                                        // menu chose.
                                        ActivityCompat.requestPermissions(Audio297830.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // showConfirmDialog attaches this listener to both buttons, so
                                    // Cancel arrives here and must clear the pending pair.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio297830.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Any code other than the three ringtone codes does nothing and falls through to the
            // reset below.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after a direct apply so a later settings result or permission callback
            // cannot run the same action again.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Refreshes the seek bar and time labels from the service. The bar is looked up again on every
     * call because onStop drops it. It is enabled only while the service plays this activity's
     * list; a position or duration of -1 is shown as 0:00. While playing, it starts the
     * once-a-second progressUpdater and installs a listener that seeks on user drags.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The maximum is the service's duration, so progress values are positions in
                    // the service's own units and can be passed back to seekTo unchanged.
                    seekBar.setMax(audioService.getDuration());

                    // The title is read from the service only when no title view is cached;
                    // playTrackAt drops the cached view so that a newly started track fetches its
                    // text here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // One post is enough: progressUpdater posts itself again each second for
                        // as long as the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags reach the service; progress set by the updater or by
                        // broadcasts has fromUser false and so is not sent back as a seek. The
                        // time label follows the drag even when the service is playing another
                        // list.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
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

                // Updates the buttons once the bar is set up; updatePlayPauseButtons checks again
                // that the service plays this list.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Lower-cases the type word and adds a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return("Audio".toLowerCase() + "_event");
    }

    /**
     * Shows an OK/Cancel dialog that sends both button presses to one listener, so the handler
     * must switch on which button was pressed; the cancel listener covers dismissal by the back
     * key or a touch outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener yesHandler,
                                   DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesHandler)
                .setNegativeButton(R.string.cancel, yesHandler)
                .setOnCancelListener(cancelListener);

        dialog.create().show();
    }

    /**
     * Asks the playlist manager to write the current list to PLAYLIST_FILENAME. The intent carries
     * only the file name; the list itself is passed through the manager's static current-playlist
     * slot, which must be filled before the service is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297830.PlaylistManager.action.SAVE",
                null, this, Audio297830_PlaylistManager.class);

        //  Tell the service which file we'd like it to save.
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        //  Make sure the playlist manager has our playlist.
        Audio297830_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Tap handler from the adapter; a negative position is ignored, any other one is played.
     */
    @Override
    public void onTrackSelected(int pos) {
        if (pos >= 0) {
            playTrackAt(pos);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
        }
    }

    /**
     * Fills the long-press menu for one row. Each entry's group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 info) and its item id is the row position, so
     * onContextItemSelected reads both back. For example, a long press on row 3 with sharing
     * allowed adds an entry with group 4 and id 3.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem track = playlist.getItem(position);

            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry also needs a phone radio; devices whose telephony manager reports
            // no phone type do not get it.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Shows the shuffle state on its button. SHUFFLE only changes the tint to activeColor and
     * keeps the current drawable; SEQUENTIAL and any other value reset the drawable and tint it
     * inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator =
                (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the repeat state. OFF and unknown values use the plain repeat icon tinted
     * inactiveColor, ONE_TRACK switches to the repeat-one icon, and ALL_TRACKS uses the plain icon
     * tinted activeColor, so ALL_TRACKS and OFF differ only in color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator =
                (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, updates the button,
     * stores the mode under PLAYLIST_MODE and shows msg if one is given. The menu passes null, so
     * only the shuffle button produces a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Switching to shuffle reorders the list at once; switching back to sequential only
            // sets the mode and leaves the order as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no activity list or its
                // order differs from the activity's; this avoids reshuffling a list whose order
                // already matches.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev710560.app779773.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode called right after reads the new
                // value.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * True while the track info dialog is on screen; it is saved in instance state, and on restore
     * it makes onCreate load the playlist with a zero age limit.
     */
    boolean showingTrackInfo;
    private Playlist playlist;

    /**
     * Text for the info dialog's sections: showTrackInfo writes it, onPrepareDialog reads it, and
     * instance state keeps it across recreation. An empty or null value hides that section.
     */
    String
            trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;

    /**
     * Scroll offset of the info dialog's text, read from the live view on save and applied again
     * after the dialog is prepared.
     */
    int trackInfoScrollY;

    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown, read by
     * onPrepareDialog to start the lookup, and stored in instance state so the lookup restarts
     * after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata lookup; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI to skip when fetching metadata; volatile makes a write from one thread visible to
     * reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True only for a non-null value that differs from lastBadHtml; with lastBadHtml null, any
     * non-null URI counts as different.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the finished lookup, so the progress dialog's cancel listener no longer acts on it.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * New info is shown from the top of the dialog.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Final step of a lookup: it clears the running task and pending item at once so the progress
     * dialog's cancel listener has nothing left to cancel, then posts the text building and dialog
     * changes to the handler. Empty metadata shows only the item's title. Stream metadata adds the
     * song title after a blank line, plus a block of lines for status, listeners, peak, maximum
     * and bitrate. Artist, album and year are always set empty here, so those sections stay
     * hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed instead of dismissed, so the next lookup
                    // creates and prepares it again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                    // Null metadata and the shared empty instance, compared by reference, both get
                    // the title-only view.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                    } else {
                        final String lineSep =
                                System.getProperty("line.separator");

                        // For example, item title "Radio" and song title "Tune" give "Radio", two
                        // line separators, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    item.title + lineSep + lineSep +
                                            metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        // The status line reads online for any non-zero status and offline for
                        // zero; each following line is a format string filled with the listener
                        // counts and bitrate from the metadata.
                        trackInfoShoutcast =
                                (metadata.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        lineSep +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners) +
                                        lineSep +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) +
                                        lineSep +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) +
                                        lineSep +
                                        getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                    }

                    trackInfoDescription = item.description;
                    // New info always starts scrolled to the top; showDialog reuses the dialog,
                    // and onPrepareDialog copies these fields into its views.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Returns the stored repeat mode, OFF when nothing is stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The playlist,
     * service and OFF fallbacks below run only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev710560.app779773.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final String sMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(sMode);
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

        return(repeatMode);
    }

    /**
     * Same lookup for the shuffle mode under PLAYLIST_MODE with SEQUENTIAL as the default; an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev710560.app779773.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final String sMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(sMode);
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

        return(shuffleMode);
    }

    /**
     * Applies a repeat mode to the service and to the activity's list, redraws the indicator,
     * stores the mode under REPEAT_MODE and shows msg when non-empty. The service is set through
     * its setter rather than through its list, so it takes effect even when the service plays
     * another list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev710560.app779773.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Picks the control colors and tints every control. A toolbarColor of -1 means no color was
     * supplied, so the active color is the primary text color of the toolbar theme; if no such
     * theme resolves, the previous activeColor stays. The inactive color starts equal to active
     * and is replaced by the secondary text color derived from the theme. onCreate calls this with
     * -1, and onToolbarSwatchReady calls it with the content color.
     */
    private void applyColorTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            final int toolbarThemeId =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = toolbarColor;
        }

        inactiveColor = activeColor;

        final int contentThemeId =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (contentThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, contentThemeId),
                    activeColor);
        }

        // Each view is looked up and skipped when missing, so layouts without some controls still
        // work. Time labels and buttons use activeColor, and both mode indicators start inactive
        // until their update methods run.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Write-settings access is a runtime grant only from API 23; below that it is treated as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean havePermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            havePermission = Settings.System.canWrite(this);
        }

        return(havePermission);
    }

    /**
     * First step of the ringtone chain when write-settings access is missing. It records the
     * pending action, asks for confirmation, and on OK opens the system screen for this package
     * with REQUEST_CHANGE_RINGTONE_SETTINGS, so onActivityResult can check again and continue.
     * Cancel, decline and dismissal clear the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app779773"));
                                startActivityForResult(intent,
                                        REQUEST_CHANGE_RINGTONE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Ignores null or empty messages; otherwise updates and shows the single shared toast.
     */
    private void showToast(String msg) {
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

    /**
     * True only when the service and a local list both exist and the service's list isSameAs this
     * one. It decides whether broadcasts are acted on, whether the seek bar is live and whether
     * prev/next go to the service.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist = false;

        if (audioService != null && playlist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            playingPlaylist = playlist.isSameAs(servicePlaylist);
        }

        return(playingPlaylist);
    }

    /**
     * Receives the audio service's broadcasts. Every broadcast is dropped unless the service is
     * playing this activity's list, so another screen's playback does not change these controls.
     * State changes update the title, buttons, time and blink and then redraw the rows; position,
     * text and error broadcasts update one field each.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED".equals(action)) {
                    final String playerState =
                            intent.getStringExtra("com.mivorio.dev710560.app779773.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);

                    // A missing or unknown state name, as another app may send, is ignored.
                    if (!AudioService.PlaybackState.isName(playerState))
                        return;
                    // valueOf is safe here because the check above accepts only known state names.
                    switch (AudioService.PlaybackState.valueOf(playerState)) {
                        // Preparing shows the new track's text and the pause button right away and
                        // resets the time to zero before any position arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the bar and time, shows play and stops the blink. The
                        // title is cleared unless it currently shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null &&
                                    !statusText.equals(
                                            getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing goes through updateSeekBar, which reads duration and position
                        // again and starts the progress chain.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused leaves the time as it is and starts blinking it; the other states
                        // stop the blink and make the view visible again.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Row contents depend on the player state, so every row is redrawn after any
                    // state change.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED".equals(action)) {
                    // A missing position extra counts as 0, which moves the bar and label back to
                    // the start.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.mivorio.dev710560.app779773.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra(
                            "com.mivorio.dev710560.app779773.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes no_track. Non-empty text that arrives while
                    // the service is stopped is blanked, unless the title already shows no_track.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED".equals(action)) {
                    //  Nothing to do here.
                } else if ("com.mivorio.dev710560.app779773.broadcast.ERROR".equals(action)) {
                    final String errorMessage =
                            intent.getStringExtra("com.mivorio.dev710560.app779773.extra.ERROR_MESSAGE");
                    // Errors are shown in the title line, replacing the track text until the next
                    // update.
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
            final String action = intent.getAction();

            if ("com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app779773.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, carrying over the
     * current track and playback state of the service's own playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();

                // When the service's list is not identical to the current one, the new list must
                // still count as the same by key before the current track's position is carried
                // over.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    //  Playlist has grown, but may still
                    //  be the same playlist judging by
                    //  its key.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A list with a different key is not handed over: the method returns
                        // before setPlaylist, and the service keeps playing its own list.
                        return;
                    }

                    int currentIndex =
                            servicePlaylist.getCurrentIndex();

                    //  Service's playlist may have a
                    //  current track marked.  Verify
                    //  that this is actually the
                    //  current track before we copy
                    //  its position.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        // The current track is found in the new list by item first, then by URI.
                        // For example, if it was at index 5 and two tracks were inserted before
                        // it, indexOf finds it at 7; when both searches fail the index stays -1.
                        final AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one outside the list leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The play state is copied so rows in the new list show the service's real state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Also reached when the service has no list at all, in which case the new list is
            // handed over without copying any state.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded list replaces the activity's
     * list, gets the stored modes, is synced to the service and redrawn; a not-loaded result
     * starts an expansion; an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev710560.app779773.Audio297830.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the list the activity held until now; a service with no list also counts.
                final boolean syncNeeded = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio297830_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The stored modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is written back at once, through the manager's
                    // static slot.
                    savePlaylist();

                    // Handed over again when the service had no list or the old one, covering the
                    // case where syncServicePlaylist returned early because the keys differ.
                    if (syncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service playing this list gets the blink back after the reload.
                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app779773.Audio297830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Raised when no stored list could be used, for example a missing file or one
                // older than the age limit given to loadPlaylist, so the list is rebuilt from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app779773.Audio297830.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean syncNeeded = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio297830_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is stopped even when the manager had no list to hand back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev710560.app779773.Audio297830.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //  Nothing to do here.
            } else if ("com.mivorio.dev710560.app779773.Audio297830.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status =
                        intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus constant name, since valueOf
                    // throws for any other string.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /**
     * Records the text in statusText before touching the view, so instance state keeps it even
     * while no view exists; the view is looked up once and cached until playTrackAt or onStop
     * drops it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Finds the current-time view on first use and then writes to the cached view; with no such
     * view in the layout the text is dropped.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Same lazy lookup for the total-time view.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Starts playback of one row. The index is set on the activity's list, but the item is looked
     * up through the adapter, so nothing starts without an adapter or a service. The list is
     * handed over without auto-start, and the play intent carries the index. If no binding exists
     * yet the same intent is used to bind; otherwise the seek bar is refreshed right away.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                final Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached title view makes the next updateSeekBar look it up again and
                // load the new track's text from the service.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return(ringtoneTypeName);
    }

    /**
     * Assumes a phone when no telephony manager is returned; false only when the phone type is
     * NONE.
     */
    private boolean hasTelephony() {
        boolean havePhone = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(
                                                Context.TELEPHONY_SERVICE);

        if (tm != null) {
            havePhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return(havePhone);
    }

    /**
     * Final step of the ringtone chain, reached only once both permissions are settled. It checks
     * in order that external storage is mounted, a list exists, the index is valid, the item is
     * not a live stream and, for the ringtone type, that the device has telephony. The first
     * failing check shows a long toast; otherwise SetRingtoneService receives the item, the list's
     * folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {

            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType ==
                                RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(this,
                                    SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs context-menu actions. The item id carries the row position and the group id the action.
     * Groups 1–3 set sounds through the permission chain, 4 shares, 6 shows info, 11–13 start or
     * cancel cache downloads, 14 and 15 play, 16–18 pause, stop or reset, and 19 deletes a cached
     * file. Known groups report handled; unknown groups return the superclass result straight
     * away.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        int index = item.getItemId();

        // An item id of -1 carries no row position, so the superclass handles the item.
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // Write-settings access is checked first. When it is present the chain
                        // moves on to the storage permission; otherwise the settings screen is
                        // offered and onActivityResult continues from the pending pair.
                        if (canWriteSettings()) {
                            applyRingtoneAfterPermission(
                                    REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            applyRingtoneAfterPermission(
                                    REQUEST_SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            applyRingtoneAfterPermission(
                                    REQUEST_SET_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_SET_ALARM, index);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                String nowPlaying = buildNowPlayingText(trackItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                                DefaultLabels.getLabel(this,
                                                        fallbackTitleResId));
                                }

                                // Shares plain text through the system chooser flow; nothing is
                                // started when the list or item is missing.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();

                            pendingTrackInfoItem = trackItem;
                            // Only the progress dialog is shown here; onPrepareDialog reads
                            // pendingTrackInfoItem and starts the matching lookup task.
                            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (trackItem.isDownloadable() &&
                                    !trackItem.type.isLiveStream()) {
                                // A bound cache service is called directly; without one, the
                                // service is started with an intent carrying the URI. Group 11
                                // sets the autoplay extra true and group 12 false, matching the
                                // third argument of the direct calls.
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false,
                                            true);
                                } else {
                                    final Intent intent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI",
                                            trackItem.uri);
                                    intent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY",
                                            true);

                                    startService(intent);
                                }

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (trackItem.isDownloadable() &&
                                    !trackItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false,
                                            false);
                                } else {
                                    final Intent intent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI",
                                            trackItem.uri);
                                    intent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY",
                                            false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case 14:
                {
                    playTrackAt(index);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
                    break;
                }
                case 15:
                {
                    playTrackAt(index);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                {
                    //  Pause command.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        final Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                }
                case 17:
                {
                    //  Stop command.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        final Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                }
                case 18: {
                        //  Reset command - moves the current position
                        //  in the track to 0.  If the track is currently
                        //  playing, this is a rewind.  If the selected track
                        //  is not playing, its current position is reset to
                        //  the start.
                        boolean ok = false;

                        if (audioService != null &&
                                playlist != null) {

                            if (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index)) {

                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                ok = true;

                                if (audioCacheService != null) {
                                    //  Reset the cached progress for the track.
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                }
                            } else {
                                //  Not the currently selected item, but we still
                                //  may have a cache item to reset the progress on.
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                    ok = true;
                                }
                            }

                            // Rows are redrawn only when a seek or a cache reset actually
                            // happened.
                            if (ok) {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI",
                                        trackItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Returns directly so handled is not forced to true for a group this method
                    // does not know.
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return(handled);
    }

    /**
     * Asks the playlist manager to load the stored list, accepting it only if it is younger than
     * maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A limit of 0
     * rejects any stored list; the usual 24 * 60 * 60 * 1000 = 86,400,000 ms accepts one saved
     * within the last day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        //  Load the list - our broadcast receiver will expand
        //  if it is too old.
        final Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297830.PlaylistManager.action.LOAD",
                null, this, Audio297830_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Keys for instance state; onSaveInstanceState writes and onCreate reads each of them.
     */
    private static final String
            STATE_SHOWING_TRACK_INFO                = "ShowingTrackInfo",
            STATE_TRACK_INFO_TITLE                  = "TrackInfoTitle",
            STATE_TRACK_INFO_ALBUM                  = "TrackInfoAlbum",
            STATE_TRACK_INFO_ARTIST                 = "TrackInfoArtist",
            STATE_TRACK_INFO_YEAR                   = "TrackInfoYear",
            STATE_TRACK_INFO_SHOUTCAST              = "TrackInfoShoutcast",
            STATE_TRACK_INFO_DESCRIPTION            = "TrackInfoDescription",
            STATE_TRACK_INFO_SCROLLY                = "TrackInfoScrollY",
            STATE_GETTING_TRACK_INFO                = "GettingTrackInfo",
            STATE_LAST_BAD_TRACK_INFO               = "LastBad7Html",

            STATE_START_PROGRESS_WHEN_ACTION_READY  = "StartProgressWhenActionReady",
            STATE_NEED_REFRESH_ACTION               = "NeedRefreshAction",
            STATE_PLAYLIST_IS_EXPANDABLE            = "PlaylistIsExpandable",
            STATE_STATUS_TEXT                       = "StatusText";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item. startProgressWhenReady remembers a
     * spinner requested before that, and needRefreshAction decides whether the item is kept at
     * all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private CacheConnection cacheLoader;

    /**
     * Rebuilds the list from the resource arrays through the playlist manager. It first places a
     * list built from path, modes and owner in the manager's static slot, then sends the ids of
     * the four track arrays and asks for the result to be saved to PLAYLIST_FILENAME. The answer
     * arrives as PLAYLIST_EXPANDED or ERROR, both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev710560.app779773.Audio297830.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio297830_PlaylistManager.class);

        final Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.path = "Audio297830/playlist_779773_710560_297830";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio297830_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio297830_track_files);

        intent.putExtra(
                "com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio297830_track_titles);

        intent.putExtra(
                "com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio297830_track_descriptions);

        intent.putExtra(
                "com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio297830_track_types);

        //  Tell the service which file to save the playlist into.
        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Each run copies the service position to the bar and label and posts itself again after one
     * second only while the service still plays, so a pause or stop ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick shows or hides the current-time view and flips blinkVisible. Because stopping can
     * leave the view hidden, every caller that stops it sets the view back to VISIBLE.
     */
    private BlinkTimer blinkController = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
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

    /**
     * Binds the list to the recycler. The adapter is created once with this activity as both
     * listener types; later calls only swap its list. The scroll position stored by
     * savePlaylistState is restored, and a pending auto-play starts the first track only when the
     * service is stopped, or paused on a different list.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_audio297830));
            } else {
                final PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                final Playlist existingPlaylist = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSameAs(existingPlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Set when the activity is retained for a configuration change and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * Background pass that brings the cache's records in line with files on disk and with the
     * player. It clears the downloaded flag for entries whose file is gone, downloads queued
     * entries when auto-download is on, stops PLAYING or STREAMING entries that are not the
     * current track, and marks the current track playing, streaming or paused. The activity field
     * must be set before execute; cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio297830 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepDownloads = CachePreferences.isCachingEnabled();
                boolean syncDownloads = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another list, an empty item is used for comparison
                    // instead of the service's current item.
                    AudioItem currentItem = playingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();

                    AudioItem item;
                    String uri;

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean current = item.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    // Caching being off makes this false, so with caching disabled
                                    // every downloaded entry is marked not downloaded; with
                                    // caching on, only entries whose file no longer exists are.
                                    boolean havePhysicalFile =
                                            keepDownloads && (
                                                    activity.audioCacheService != null &&
                                                    uri != null &&
                                                    uri.length() > 0 &&
                                                    new File(
                                                            activity.audioCacheService.getPath(uri)).exists());

                                    if (!havePhysicalFile) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheItemState itemState = cacheItem.state;

                                if (syncDownloads && itemState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false,
                                                false);
                                    }
                                } else if (itemState == CacheItem.CacheItemState.PLAYING ||
                                        itemState == CacheItem.CacheItemState.STREAMING) {
                                    // A playing or streaming record is stopped unless it is the
                                    // current item of the list the service is playing.
                                    if (!playingPlaylist || !current) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's record is then set from the live player, so a
                            // status reset just above is overwritten for that item.
                            if (playingPlaylist && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file check runs; play states are left as they
                    // are.
                    int count = activity.playlist.size();

                    AudioItem item;
                    String uri;

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean havePhysicalFile =
                                            keepDownloads && (
                                                    activity.audioCacheService != null &&
                                                            uri != null &&
                                                            uri.length() > 0 &&
                                                            new File(
                                                                    activity.audioCacheService.getPath(uri)).exists());

                                    if (!havePhysicalFile) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the task is a raw AsyncTask whose result type is Object.
            return(new Boolean(changed));
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            final Boolean changed = (Boolean)result;

            // The adapter is redrawn only for a finished, non-cancelled pass that changed
            // something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the list's
     * player state and current index, in the activity's private preferences; refreshList reads the
     * row back.
     */
    private void savePlaylistState() {
        //  Save the list index.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Expands the refresh item's action view when the menu exists; before that, the request is
     * remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the list to the service and sends its current index,
     * or 0 with no list. Pause and stop need only the service. Prev and next go to the service
     * when it plays this list; otherwise they move the list's own cursor and redraw the rows.
     * Shuffle toggles between two states, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
     * again.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    intent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Any mode other than SEQUENTIAL counts as on, so the button switches it to
                // SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return(getString(R.string.Audio297830_activity_title));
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
    protected boolean isToolbarEnabled() {
        return(true);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the classes that count as this screen's parent, taken from a string-array
        // resource.
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isParentReachable() {
        return(activityHelper.isReachable(this, "material"));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Continues the ringtone chain after the system settings screen. The grant is checked again
     * through canWriteSettings rather than through resultCode; if granted, the pending action goes
     * on to the storage permission step, otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGE_RINGTONE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    applyRingtoneAfterPermission(
                            pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a storage permission request started by applyRingtoneAfterPermission, using the
     * track index kept in pendingRingtoneType. An empty result array counts as denied. The pending
     * pair is cleared afterwards in every case, including codes this activity did not ask for.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * A toolbarColor of -1 leaves the controls' background as it is; the content color goes to
     * applyColorTheme, where -1 again means colors derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColorTheme(contentColor);
    }

    /**
     * Builds the screen. It inflates the controls stub, wires the buttons, and restores dialog and
     * status fields from saved state. Then it either loads, expands or builds the playlist
     * depending on the manager's state and whether the arrays are expandable, and finally loads
     * the content banner, records the rotation and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio297830_activity_title);

        //  Inflate the music controls.  Wire in event handlers.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place, so later lookups such as
            // R.id.music_controls find the inflated view rather than the stub.
            stub.setInflatedId(View.NO_ID);

            View layout = stub.inflate();
            if (layout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The cached button fields are filled on first lookup here and reused by
        // updatePlayPauseButtons.
        ImageButton btn = play;
        if (btn == null) {
            btn = (ImageButton)findViewById(R.id.play);
            play = btn;
        }
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = pause;
        if (btn == null) {
            btn = (ImageButton)findViewById(R.id.pause);
            pause = btn;
        }
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);

            lastBadHtml =
                    savedInstanceState.getString(STATE_LAST_BAD_TRACK_INFO);

            pendingTrackInfoItem =
                    (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);

            // Either an unfinished lookup or an open info dialog counts as restoring track info.
            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle =
                    savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum =
                    savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist =
                    savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear =
                    savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY =
                    savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);

            statusText =
                    savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);

            needRefreshAction =
                    savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);

            playlistExpandable =
                    savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        autoPlayPending = false;

        // When the manager is not busy, an expandable list is loaded from its file and a fixed
        // list is built directly from the arrays. When it is busy, its coming broadcast will
        // install the list, so only the flags are set on a fresh start and the spinner is
        // restarted during an expansion.
        if (!Audio297830_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio297830_track_types,
                    R.array.Audio297830_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // With track info being restored the limit is 0, so any stored list is rejected
                // and the manager rebuilds it; otherwise a list saved within 86,400,000 ms is
                // accepted.
                long loadThreshold =
                        (showingTrackInfo || restoringTrackInfo) ?
                                0 : 24 * 60 * 60 * 1000L;

                loadPlaylist(
                        loadThreshold);
            } else {
                final Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.path = "Audio297830/playlist_779773_710560_297830";

                final Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Audio297830_track_files,
                        R.array.Audio297830_track_titles,
                        R.array.Audio297830_track_descriptions,
                        R.array.Audio297830_track_types);

                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();

                // A non-expandable list is complete at once, so the adapter is filled without
                // waiting for any broadcast.
                playlist = trackExpander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio297830_track_types,
                        R.array.Audio297830_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio297830_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout banner =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, banner);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme-derived colors until onToolbarSwatchReady supplies real ones.
        applyColorTheme(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable screen, the manager's stored status decides: an EXPANDED
        // result is expanded again, and a SAVED one is reloaded with the one-day limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio297830_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                //  Re-read the playlist.
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Checks the submenu radio items that match the stored shuffle and repeat modes each time the
     * menu is shown; an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                MenuItem shuffleItem =
                        submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId;

                switch (repeatMode) {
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

                MenuItem repeatItem =
                        submenu.findItem(itemId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return(super.onPrepareOptionsMenu(menu));
    }


    /**
     * Inflates the options menu. Share is shown always on the bar with its icon. The refresh item
     * is kept only when needRefreshAction is set, and a spinner deferred by startRefreshAnimation
     * starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAvailable) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        final boolean shouldCallSuper = false;
        return(super.onCreateOptionsMenu(mi, menu, shouldCallSuper));
    }


    /**
     * Handles the options menu. Repeat items take effect only with a list present, refresh saves
     * the scroll state before expanding, and share builds its text from the service's current
     * track, else from the list's current item, else from the fallback label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                savePlaylistState();

                expandPlaylist();

    getAnalyticsEventName();
    getActivityTitleForAnalytics();

                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                String nowPlaying = "";

                // Text from the service is used only when it is not the no_track text; a shareable
                // URI is appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }


                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                                    DefaultLabels.getLabel(this,
                                            fallbackTitleResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
            }
            break;
        }

        return(handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Creates the two managed dialogs. The info dialog keeps its inflated view in trackInfoView,
     * and OK or cancel clear showingTrackInfo so state saving stops reopening it. The progress
     * dialog's cancel cancels the running lookup and removes itself.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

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
            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);

                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Acts only while a lookup is still pending; once showTrackInfo has
                        // cleared trackInfoTask, cancelling does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return(dialog);
    }

    /**
     * Refills a dialog before each show. For the info dialog, each section's heading, divider and
     * text are shown only when the matching field has text. For the progress dialog, the lookup
     * starts here from pendingTrackInfoItem: a metadata task for live streams, an asset or file
     * task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty title falls back to the track_has_no_title text rather than hiding
                    // the section.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View title = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                title = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                title = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                title = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                title = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        //  Restore the saved scroll position.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the newly filled text has been
                            // laid out; scrolling before layout would have no content height to
                            // move within.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URI equals lastBadHtml is not fetched again; its dialog shows
                    // only the title.
                    if (isDifferentFromLastBad(item.uri)) {
                        //  Shoutcast.
                        pendingTrackInfoItem = item;
                        MetadataTask.ResultListener callback = new Audio297830_StreamMetadataListener(this, item);

                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    TrackInfoListener callback = new Audio297830_TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask tracksTask = new AssetMetadataTask(callback);
                        trackInfoTask = tracksTask;

                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Assets live under the list's folder when one is set; for example
                            // folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            final AssetFileDescriptor descriptor = getAssets().openFd(path);

                            tracksTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException iox) {
                            iox.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
                        FileMetadataTask tracksTask = new FileMetadataTask(callback);
                        trackInfoTask = tracksTask;
                        tracksTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, as after a restore where the lookup was not saved, the
                // progress dialog is removed by a posted task rather than left spinning.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Saves the scroll position and player state each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        configChanging = false;
    }

    /**
     * Binds the audio service with a START intent unless a binding exists or is already pending,
     * registers the three receivers once each, and refreshes the seek bar. The receivers are
     * created only when their fields are null, which onStop ensures by clearing them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            final Intent playIntent = new Intent("com.mivorio.dev710560.app779773.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE",
                    0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app779773.Audio297830.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297830.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app779773.Audio297830.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Mirrors onStart. An expandable list is saved unless a save is already running, the cache
     * pass is cancelled, the service is unbound and the receivers are unregistered. Views cached
     * from the old layout are dropped, and the blink and spinner are stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio297830_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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

        trackTitleView = null;
        seekBar = null;
        // onServiceConnected starts the blinking again when the service is still paused.
        blinkController.stop();
        // The blink may have stopped on an invisible tick, so the time is made visible again.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        stopRefreshAnimation();
    }

    /**
     * Cancels any metadata lookup so its callback does not reach a destroyed activity, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Saves the pending lookup, the info dialog text, flags and status text. The scroll offset is
     * read from the live view only while the dialog is open; otherwise the stored offset is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //  Save any selected track info.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO,
                    pendingTrackInfoItem);
        }

        outState.putString(STATE_LAST_BAD_TRACK_INFO, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);

        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * The pause button is shown only when playing is requested and the service plays this list; in
     * every other case play is shown. For example, if the service is playing another screen's
     * list, play stays visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();

        ImageButton btn;

        btn = play;
        if (btn == null) {
            btn = (ImageButton)findViewById(R.id.play);
            play = btn;
        }
        if (btn != null) {
            if (playing) {
                btn.setVisibility(View.GONE);
            } else {
                btn.setVisibility(View.VISIBLE);
            }
        }

        btn = pause;
        if (btn == null) {
            btn = (ImageButton)findViewById(R.id.pause);
            pause = btn;
        }
        if (btn != null) {
            if (playing) {
                btn.setVisibility(View.VISIBLE);
            } else {
                btn.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change before the activity is torn down; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

}
