/*
 * Runs an audio player screen: a scrolling playlist with play, pause, previous, next, shuffle and
 * repeat controls. The controls drive AudioService by starting it with action intents, while a
 * bound connection supplies its state. The playlist comes either straight from resource arrays or
 * from Audio297848_PlaylistManager, which loads, expands and saves it and reports back through
 * broadcasts; the activity then reconciles its own Playlist with the one the service holds.
 * Binding and the three broadcast receivers are set up in onStart and torn down in onStop, and
 * most service-dependent steps are skipped while audioService is null. Track info goes from a
 * context menu entry to progress dialog 3, whose preparation starts a metadata task whose result
 * reaches showTrackInfo and dialog 2, while sound settings pass through permission checks before
 * SetRingtoneService is started.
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

public class Audio297848 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.TrackContextMenuListener {

	private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Audio";
	/**
	 * Shared preferences file that holds the shuffle and repeat modes under the PLAYLIST_MODE and
	 * REPEAT_MODE keys, read by getShuffleMode and loadRepeatMode and written by their setters.
	 */
	private static final String PREF_FILENAME = "com.mivorio.dev710560.app779773.AudioActivity";
	/**
	 * Path given to every PlaylistExpander built here, both for the direct resource playlist in
	 * onCreate and for the one handed to the manager in expandPlaylist.
	 */
	private static final String PLAYLIST_KEY = "Audio297848/playlist_779773_710560_297848";
	/**
	 * File name sent to the playlist manager for load, save and expand requests, so all three
	 * operate on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio297848_playlist.json";
	/**
	 * Cache file the cache service is asked for as soon as its connection comes up.
	 */
	private static final String CACHE_FILENAME = "Audio297848_cache.dat";

	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	/**
	 * Passed to DefaultLabels.getLabel to build the share text used when no track text can be
	 * produced.
	 */
	int labelIndex = -1;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private int toolbarColor;
	/**
	 * Last text shown as the track title; setTrackTitle keeps it current, and it is saved with the
	 * instance state and put back on the title view in onCreate.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	/**
	 * When true, the next service connection or list refresh starts track 0 and then clears it;
	 * onCreate resets it to false.
	 */
	private boolean refreshOnConnect;

	/**
	 * Track whose info is being fetched; it is saved as a parcelable in onSaveInstanceState so a
	 * recreated activity still knows which track dialog 3 belongs to.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * True while info dialog 2 is meant to be shown; the dialog's OK button and cancel listener
	 * clear it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog's scroll view; captured when state is saved and reapplied
	 * after the description is laid out in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts filled by fillTrackInfo and read by onPrepareDialog; a null or empty value hides that
	 * section's heading, divider line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * URI of the last stream whose metadata request failed; isNewBadHtml returns false for it, so
	 * that stream's info is shown without querying again. Volatile so a write from a listener
	 * callback is visible to the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays must be expanded by the playlist manager; decides whether
	 * onCreate, onRestart and onStop load, expand or save through the manager.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Set when startRefresh runs before the refresh menu item exists, so onCreateOptionsMenu can
	 * start the progress once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; without it the item is removed.
	 */
	private boolean needRefreshAction;

	/**
	 * Refresh menu item whose action view shows progress; null whenever the refresh action was
	 * removed.
	 */
	private MenuItem refreshMenuItem;

	private CacheConnection cacheConnection;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Pending sound request; -1 in either field means none. requestTrackPermission and
	 * requestWriteSettings set both, and every result or cancel path resets them.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Player type read from PodcastPreferences each time the activity starts.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * One Toast reused by showToast, so a quick series of mode changes replaces the text instead
	 * of queuing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Default tints until applyTheme derives them from the toolbar theme or a swatch color.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * serviceBound is set once the connection arrives and serviceBinding while a bind is in
	 * flight; onStart binds only when both are false, so restarts do not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Toggled on each blink tick to alternate the current-time view between visible and invisible.
	 */
	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate; stays -1 when no display is returned.
	 */
	private int rotation = -1;

	/**
	 * Connection to the player service; on connect it shows the service's state, then reconciles
	 * the activity's playlist with the service's.
	 */
	private ServiceConnection playerServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updateControls();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlink();
			// If the service already holds a nonempty playlist that matches ours, the activity
			// adopts the service's instance so both share one cursor and state; a nonempty but
			// different playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist != null && newPlaylist.size() != 0) {
					if (playlist.isSameAs(newPlaylist)) {
						playlist = newPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(newPlaylist);
					}
				}
				else {
					// The service has no playlist or an empty one, so it receives ours without
					// auto-starting playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// A play request queued before the connection existed starts track 0 now and is
				// consumed.
				if (refreshOnConnect) {
					playTrack(0);
					refreshOnConnect = false;
				}
			}
			refreshIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; on connect it records the service and requests this
	 * screen's cache file, and on disconnect it drops the references.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			cacheService.requestCacheFile(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheConnection = null;
		}
	};

	/**
	 * Blinks the current-time view while playback is paused: each tick flips blinkVisible and sets
	 * the view to match, so two ticks make one on-off cycle.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service for the playback position and reposts itself every 1000 ms while the
	 * service reports playing; it stops by itself once playback stops, the seek bar is cleared or
	 * the service reference is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				// A position of -1 means the service has none; the bar gets -1, which ProgressBar
				// clamps to its minimum, and the time reads 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Called from the list adapter when a row is tapped; a negative index, meaning no row, is
	 * ignored.
	 */
	@Override
	public final void onTrackSelected(int index) {
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The menu group id encodes the action and the item id carries the track index, which
	 * onContextItemSelected decodes: group 6 is track info, 1 ringtone, 2 notification sound, 3
	 * alarm sound, 4 share.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem ac = playlist.getItem(index);
			if (ac != null) {
				menu.setHeaderTitle(ac.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Ringtone is offered only when the matching flag is set and the device reports a
			// phone radio; notification, alarm and share depend on their flags alone.
			if (ringtoneAllowed && isPhone())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio297848_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE_FOR_ANALYTICS;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// returning from the system "modify system settings" screen
		if (requestCode == 50) {
			// Request code 50 comes from requestWriteSettings; when access is now granted, the
			// remembered type and track go on to the storage permission step, and when refused the
			// request is dropped.
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					requestTrackPermission(pendingRingtoneType, pendingTrackIndex);
			}
			else {
				pendingRingtoneType = -1;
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
	 * Handles the transport controls and the shuffle and repeat indicators; play, pause and stop
	 * act only when the service is connected.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the service our playlist and starts it at the playlist's current
					// index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next go to the service;
				// otherwise only the local cursor moves and the list is redrawn to show the new
				// selection.
				if (isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE from the stored mode, showing a
				// toast with the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles through the stored mode: OFF becomes ONE_TRACK, ONE_TRACK becomes
				// ALL_TRACKS, and ALL_TRACKS returns to OFF, each with its own toast.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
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

	/**
	 * The item id is the track index and the group id the action; an id of -1 goes to the
	 * superclass, as does an unknown group, and every known group reports the item as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		boolean handled;
		if (index != -1) {
			switch (item.getGroupId()) {
				// Groups 1 to 3 each need write-settings access first; without it
				// requestWriteSettings asks for it and resumes from onActivityResult, otherwise
				// requestTrackPermission continues with the storage permission.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings())
							requestTrackPermission(1, index);
						else
							requestWriteSettings(1, index);
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings())
							requestTrackPermission(2, index);
						else
							requestWriteSettings(2, index);
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings())
							requestTrackPermission(3, index);
						else
							requestWriteSettings(3, index);
					}
					break;
				// Share sends plain text built from the chosen track; if that text comes back
				// empty, a generic listening-to label is used instead.
				case 4:
					if (shareAllowed) {
						Intent sendIntent;
						if (playlist != null) {
							AudioItem ac = playlist.getItem(index);
							if (ac != null) {
								String text = getNowPlayingText(ac);
								if (text.length() == 0)
									text = getString(R.string.listening_to, DefaultLabels.getLabel(this, labelIndex));
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								sendIntent = null;
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							sendIntent = null;
						}
						if (sendIntent != null)
							startActivity(sendIntent);
					}
					break;
				// Track info: the item is stored as pendingItem and progress dialog 3 is shown;
				// the fetch itself starts in onPrepareDialog for that dialog.
				case 6:
					if (playlist != null) {
						AudioItem ac = playlist.getItem(index);
						if (ac != null) {
							ac.type.isLiveStream();
							pendingItem = ac;
							showDialog(3);
						}
					}
					break;
				// Downloads a non-live, downloadable track and marks it to play when done; with no
				// bound cache service the request goes through an intent to AudioCacheService
				// instead.
				case 11:
					if (playlist != null) {
						AudioItem ac = playlist.getItem(index);
						if (ac != null && ac.isDownloadable() && !ac.type.isLiveStream()) {
							if (cacheService != null)
								cacheService.download(ac.uri, false, true);
							else {
								Intent intent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", ac.uri);
								intent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				// Same download as group 11 but without playing afterwards.
				case 12:
					if (playlist != null) {
						AudioItem ac = playlist.getItem(index);
						if (ac != null && ac.isDownloadable() && !ac.type.isLiveStream()) {
							if (cacheService != null)
								cacheService.download(ac.uri, false, false);
							else {
								Intent intent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", ac.uri);
								intent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling a download needs the bound cache service; there is no intent fallback
				// here.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem ac = playlist.getItem(index);
						if (ac != null)
							cacheService.cancelDownload(ac.uri);
					}
					break;
				// Groups 14 and 15 both start the chosen track.
				case 14:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// The index is selected only if the service plays this playlist. A false
					// return from isCurrentIndex skips the pause.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				// Stop acts only when the service plays this playlist and the chosen row is its
				// current track.
				case 17:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// Restarts a track from zero: for the service's current track it seeks to 0 as
				// well as resetting the stored cache progress; for other tracks only the cache
				// progress is reset, and only then is the list redrawn.
				case 18:
					if (audioService != null && playlist != null) {
						boolean refreshLater;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(index), 0);
							refreshLater = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							refreshLater = true;
						}
						else
							refreshLater = false;
						if (refreshLater) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Deletes the track's cached file, through the bound cache service when there is
				// one and through a DELETE intent otherwise.
				case 19:
					if (playlist != null) {
						AudioItem ac = playlist.getItem(index);
						if (ac != null) {
							if (cacheService != null)
								cacheService.deleteCachedFile(ac.uri);
							else {
								Intent intent = new Intent("com.mivorio.dev710560.app779773.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", ac.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else
			handled = super.onContextItemSelected(item);
		return handled;
	}

	/**
	 * Builds the screen, restores saved state, and obtains the playlist either directly from
	 * resources or through the playlist manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio297848_activity_title);

		// The controls come from a ViewStub; if inflation yields no view, the stub is hidden.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 (View.NO_ID) leaves the inflated layout's own id in place.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);
		}
		// Buttons are looked up only when not already cached and given this activity as click
		// listener; missing buttons are skipped.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The list has a fixed size and a vertical linear layout manager; saveListState and
		// refreshList use this manager to store and restore the scroll position.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean havePendingItem = false;
		// Restores the info dialog texts, its scroll offset, the title text and the refresh flags;
		// the key names must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				havePendingItem = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshOnConnect = false;

		// When no load is already in progress, an expandable playlist is requested from the
		// manager, and a plain one is built here from the resource arrays with the stored shuffle
		// and repeat modes.
		if (!Audio297848_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio297848_track_types, R.array.Audio297848_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// one day, unless track info is being restored
				long maxAgeMillis = !showingTrackInfo && !havePendingItem ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			}
			else {
				// Non-expandable case: the playlist is built synchronously, so refreshList can
				// show it immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_KEY;
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio297848_track_files, R.array.Audio297848_track_titles,
						R.array.Audio297848_track_descriptions, R.array.Audio297848_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else {
			// A load is already running, so the playlist stays null until the manager's broadcast
			// arrives; the expandable flag is recomputed only on a fresh start, since a restore
			// already set it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio297848_track_types, R.array.Audio297848_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion in progress shows the refresh progress again after recreation.
			if (Audio297848_PlaylistManager.isExpanding(this))
				startRefresh();
		}
		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, mainLayout);
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		// -1 makes applyTheme derive colors from the toolbar theme instead of a given color.
		applyTheme(-1);
	}

	/**
	 * Creates the managed dialogs: 2 shows track info, 3 is the indeterminate progress shown while
	 * the info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// track info
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// The year section shows the genre here, so its heading names it.
				((TextView)trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			// progress while the track info is fetched
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress cancels the running fetch, forgets the pending track and
				// removes dialog 3, so a later request builds it afresh.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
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
	 * Builds the options menu; share can be removed, and the refresh item stays only when
	 * needRefreshAction is set.
	 */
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
		}
		else
			menu.removeItem(R.id.share);
		// A refresh requested before the menu existed is started now that the item can show
		// progress.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefresh();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels a running info fetch so its result is not delivered after destruction, and drops
	 * references to the pending track and the service.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Handles the options menu; items not marked handled here go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Refresh saves the scroll position and current track, then asks the manager to expand
			// the playlist again.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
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
			// Share text prefers the service's now-playing text, wrapped in the listening-to
			// string unless it is empty or the no-track text; then the current item's URI is
			// appended when shareable, after a space if text precedes it.
			case R.id.share:
				String playText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						playText = getString(R.string.listening_to, trackTitle);
					AudioItem ac = audioService.getCurrentItem();
					// Example: now-playing "Song" with a shareable URI u gives the listening-to
					// text for "Song", a space, then u.
					if (ac != null && ac.hasShareableUri()) {
						if (playText.length() > 0)
							playText += " ";
						playText += ac.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					playText = getNowPlayingText(playlist.getCurrentItem());
				// Nothing usable from service or playlist, so a generic label fills the share
				// text.
				if (playText.length() == 0)
					playText = getString(R.string.listening_to, DefaultLabels.getLabel(this, labelIndex));
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, playText);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position, player state and current track each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Fills the info dialog each time it is shown, and for the progress dialog starts the fetch
	 * that will produce that info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each optional section has a heading, a divider line and a text view; all three
				// are shown with the text when it is nonempty and hidden otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							textView.setText(trackInfoTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new description has
								// been laid out; scrolling earlier could be limited by the old
								// content height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
			// The progress dialog starts the fetch for pendingItem: live streams query stream
			// metadata, other tracks read tags from an asset or a file.
			case 3:
				final AudioItem ac = pendingItem;
				if (ac != null) {
					if (ac.type.isLiveStream()) {
						// A stream whose last query failed skips the network and shows its info at
						// once with empty metadata.
						if (isNewBadHtml(ac.uri)) {
							pendingItem = ac;
							MetadataResultListener listener = new MetadataResultListener(ac);
							MetadataTask task = new MetadataTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{ac.uri});
						}
						else
							showTrackInfo(ac, StreamMetadata.empty());
					}
					else {
						// Listener that receives the tags read from the asset or file.
						pendingItem = ac;
						// Tags read from the asset or file fill artist and album.
						TrackInfoListener listener = new Audio297848_TrackInfoListener(this, ac);
						if (ac.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(listener);
							trackInfoTask = task;
							try {
								// The asset path joins the playlist folder and the track URI; for
								// example folder "audio" and URI "a.mp3" open "audio/a.mp3", and a
								// null or empty folder opens "a.mp3" directly.
								String trackFile;
								String trackUrl = ac.uri;
								String trackFolder = playlist != null ? playlist.folder : null;
								if (trackFolder == null || "".equals(trackFolder))
									trackFile = trackUrl;
								else
									trackFile = trackFolder + "/" + trackUrl;
								AssetFileDescriptor afd = getAssets().openFd(trackFile);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e) {
								// Opening the asset failed: the fetch is abandoned and, through
								// the handler, the info is shown without metadata after this
								// preparation has returned.
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null)
									handler.post(new AssetErrorRunnable(ac));
							}
						}
						else {
							FileMetadataTask task = new FileMetadataTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{ac.uri});
						}
					}
				}
				else {
					// Nothing to fetch, so the progress dialog is removed; posting defers the
					// removal until showDialog has finished with it.
					if (handler != null)
						handler.post(new NoPendingTrackRunnable());
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the modes stored in preferences
	 * before the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				shuffleModeMenuItem = shuffleModeSubMenu.findItem(menuItemId);
				if (shuffleModeMenuItem != null)
					shuffleModeMenuItem.setChecked(true);
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int menuItemId;
				// A mode outside the three known values checks the OFF entry.
				switch (repeatMode) {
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
				repeatModeMenuItem = repeatModeSubMenu.findItem(menuItemId);
				if (repeatModeMenuItem != null)
					repeatModeMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes a storage permission request started by requestTrackPermission; codes 1, 2 and 3
	 * set the track as ringtone, notification sound or alarm sound, that is types 1, 2 and 4.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, 1);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, 2);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, 4);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome, so a denied permission needs a new
		// menu selection.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, follows the manager's stored status: an expanded playlist is
	 * expanded again, and a saved one is reloaded if it is at most one day (86400000 ms) old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio297848_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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

	/**
	 * Notes that the activity is being retained across a configuration change; onPause clears the
	 * flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info dialog state, the pending fetch and the refresh flags under the same keys
	 * onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending track is written only when present, so a restore without it leaves
		// pendingItem null.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing; otherwise no offset
		// key is written and a restore falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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

	/**
	 * Reads the player type, binds the player service if no bind is active, and registers the
	 * three receivers; onStop undoes each of these.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if needed; the result arrives in
			// playerServiceConnection.
			Intent intent = new Intent("com.mivorio.dev710560.app779773.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
			bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null, and onStop nulls
		// the field after unregistering, so registration and unregistration stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev710560.app779773.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev710560.app779773.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app779773.Audio297848.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app779773.Audio297848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app779773.Audio297848.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app779773.Audio297848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app779773.Audio297848.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		// Shows the current state from whatever service reference is still held; the full update
		// follows when the connection arrives.
		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, then stops the sync task,
	 * unbinds and unregisters, so no callbacks reach a stopped screen.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio297848_PlaylistManager.isSaving(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Clearing the cached views makes updateControls and setTrackTitle look them up again and
		// reload the title after a restart.
		titleView = null;
		seekBar = null;
		// onServiceConnected starts the blinking again when the service is still paused.
		blinkTimer.stop();
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// Collapses the refresh progress; an expansion still running is shown again by onCreate
		// when the activity is recreated.
		stopRefresh();
	}

	/**
	 * A toolbar color of -1 leaves the controls background unchanged; the accent color is always
	 * passed on to applyTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout ml = (LinearLayout)findViewById(R.id.music_controls);
			if (ml != null)
				ml.setBackgroundColor(this.toolbarColor);
		}
		applyTheme(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds share text for one track, wrapped in the listening-to string. With a title, any
	 * artist, album and year follow in parentheses separated by commas, and a shareable URI is
	 * appended after a space; without a title, the URI alone is used, or an empty string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
				// with only album "B" it gives "Song (B)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasAlbum) {
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasYear)
						details = details + year;
					text = details + ")";
				}
				if (item.hasShareableUri()) {
					if (text.length() > 0)
						text = text + " ";
					text = text + item.uri;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0)
					text = item.uri;
				else
					text = "";
			}
		}
		else
			text = "";
		return getString(R.string.listening_to, text);
	}

	/**
	 * Remembers the request, then either asks for the storage permission, with the request code
	 * reused as permission code for onRequestPermissionsResult, or sets the sound at once when it
	 * is already granted.
	 */
	private void requestTrackPermission(int requestCode, int trackIndex) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says an explanation is due, a dialog explains first; OK asks for the
			// permission, while Cancel or dismissing drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio297848.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else {
			// Permission already granted: request codes 1, 2 and 3 map to types 1, 2 and 4, the
			// same mapping onRequestPermissionsResult uses.
			switch (requestCode) {
				case 1:
					setRingtone(trackIndex, 1);
					break;
				case 2:
					setRingtone(trackIndex, 2);
					break;
				case 3:
					setRingtone(trackIndex, 4);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the stored playlist no older than maxAgeMillis; the result
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297848.PlaylistManager.action.LOAD", null,
				this, Audio297848_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Turns a track and its stream metadata into the texts the info dialog shows.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Compares by reference with StreamMetadata.empty(), so only that instance counts as no
		// metadata.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			// Example: title "Radio" with song "Tune" becomes "Radio", an empty line, then "Tune";
			// an empty song title keeps "Radio" alone.
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
			else
				trackInfoTitle = item.title;
			// Builds five lines: online or offline status (any nonzero status is online),
			// current and unique listeners, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always emptied, so those dialog sections are hidden; the
		// description comes from the track.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Finishes an info fetch: it clears the running task and pending track at once, then on the
	 * handler's thread, the main thread where the activity created it, it swaps the progress
	 * dialog for the info dialog.
	 */
	void showTrackInfo(final AudioItem ac, final StreamMetadata trackMetadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio297848.this.removeDialog(3);
					fillTrackInfo(ac, trackMetadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio297848.this.showDialog(2);
					Audio297848.this.isNewBadHtml(ac.uri);
				}
			});
		}
	}

	// Steps of showTrackInfo, for the track info listener and fallback
	// (Audio297848_TrackInfoListener, ShowTrackInfoTask).
	static void cancelPlayerListener(Audio297848 audio) {
		audio.trackInfoTask = null;
		audio.pendingItem = null;
	}

	static void resetOngoingDownladProgress(Audio297848 audio) {
		// A new track starts at the top of the info text.
		audio.trackInfoScrollY = 0;
	}

	static void hidePlayer(Audio297848 audio) {
		// Removes progress dialog 3, the same step showTrackInfo takes before showing the info.
		audio.removeDialog(3);
	}

	/**
	 * Sequential mode shows the plain shuffle icon in the icon color; shuffle mode keeps the
	 * current icon and tints it with the accent color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
	 * indicator and stores the choice; the menu passes a null message, so no toast is shown for
	 * it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's playlist is shuffled only when its order differs from the local one,
			// so a playlist that already matches, such as the same instance just shuffled above,
			// is not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(shuffleMode);
		// commit writes the preference synchronously, so getShuffleMode reads the new mode right
		// away.
		SharedPreferences preferences = getSharedPreferences(PREF_FILENAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Repeat-one uses its own icon in the accent color; repeat-all uses the plain icon and ends up
	 * tinted with the accent color; off uses the plain icon in the icon color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, updates the indicator and
	 * stores the mode, with a toast only for a nonempty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getSharedPreferences(PREF_FILENAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button code; dismissing
	 * the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// shows the pause button while this playlist is playing, the play button otherwise
	private void setPlayPauseVisible(boolean playing) {
		// The pause button replaces play only while playing and while the service plays this
		// playlist.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only with a bound cache service, a nonempty URL and an existing file at the path the
	 * service gives for it.
	 */
	private boolean hasCachedFile(String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
	}

	/**
	 * Any non-null URL other than the last failed stream counts as new; a null URL never does.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Remembers the request and offers the system screen that grants this package permission to
	 * modify system settings; its result returns to onActivityResult with code 50.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app779773"));
						Audio297848.this.startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// hands the given playlist to the service, keeping the track the service is on
	private void attachPlaylist(Playlist newPlaylist) {
		// Does nothing until both the service and a new playlist exist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// If the service holds a playlist other than the activity's current one and it
				// does not match the new playlist either, the service keeps its own and nothing is
				// handed over.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// The service's index is kept when it still points at the item the service is
					// on; otherwise that item is searched for in the new playlist by identity,
					// then by URI.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Example: the service is on a track at index 4 that the new playlist
							// holds at index 2, so the new playlist's current index becomes 2; a
							// track not found leaves -1 and the index is not changed.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes over the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Empty and null messages are ignored; otherwise the shared toast shows the new text.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Derives the accent color, from the toolbar theme's primary text color when color is -1 and
	 * from the given color otherwise, then tints the controls.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		else
			accentColor = color;
		// The icon color starts as the accent and becomes the theme's secondary text color when a
		// toolbar theme is found; it is used for the shuffle and repeat indicators only.
		iconColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(accentColor);
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setTextColor(accentColor);
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setTextColor(accentColor);
	}

	/**
	 * Sets a track as ringtone (1), notification sound (2) or alarm sound (4) by starting
	 * SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		// External storage must be mounted; otherwise a toast names the sound type and nothing is
		// started.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				else
					item = null;
				if (item != null) {
					// Live streams cannot be used, and a ringtone is refused on a device without a
					// phone radio; notification and alarm sounds are allowed there.
					if (item.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					else if (!isPhone() && ringtoneType == 1)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Moves the local cursor to index and, when the adapter has a row there and the service is
	 * connected, hands the playlist to the service and starts playing that track.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the title view makes updateControls reload the title from the service for
			// the new track.
			titleView = null;
			// If the service is not bound, it is bound again with the same play intent, and the
			// connection callback updates the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateControls();
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a sound type to its label for toasts; only 1, 2 and 4 are valid, and any other value
	 * throws IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		String label;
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
	 * Stores the text as statusText so it survives recreation, then shows it if the title view can
	 * be found.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Asks the playlist manager to expand the resource arrays into a playlist and save it
	 * afterwards; the result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297848.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio297848_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_KEY;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The manager receives the new playlist with path, modes and owner through a static setter
		// rather than the intent, so the setter must run before startService.
		Audio297848_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID", R.array.Audio297848_track_files);
		intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio297848_track_titles);
		intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio297848_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio297848_track_types);
		intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows refresh progress, which the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops.
		startRefresh();
	}

	/**
	 * Shows the current playlist, creating the adapter on the first call and swapping its playlist
	 * afterwards, then restores the saved scroll row.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio297848));
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			// A queued play request starts track 0 when the service is stopped, or when it is
			// paused on a different playlist, because && binds before ||.
			if (refreshOnConnect && playlist != null && audioService != null) {
				boolean matchesPlayer = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matchesPlayer)
					playTrack(0);
				refreshOnConnect = false;
			}
		}
	}

	/**
	 * Reads the repeat mode from preferences, defaulting to OFF. valueOf never returns null, so
	 * the fallbacks below run only if no preferences object is returned, and a stored name that is
	 * not a mode makes valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(PREF_FILENAME, 0);
		if (preferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup for the shuffle mode, defaulting to SEQUENTIAL, with the same fallbacks and the
	 * same behaviour on an unknown stored name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences(PREF_FILENAME, 0);
		if (preferences != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, and when there is a playlist its player state and
	 * current index, in this activity's own preferences; refreshList reads the row back.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example in an empty list, and is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;
			SharedPreferences preferences = getPreferences(0);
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

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant; from 23 on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void stopBlinkAndShowTime() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE means the device has no
	 * phone radio.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows progress in the refresh action view when the menu item exists; otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu starts it later.
	 */
	private void startRefresh() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Collapses the progress if shown and cancels any deferred start.
	 */
	private void stopRefresh() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Refreshes seek bar, times, title and play/pause state from the service; all of these are
	 * enabled only while the service plays this playlist.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is reloaded only when no title view is cached, which playTrack and
					// onStop arrange by clearing it.
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());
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
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");
					// Restarts the one-second position polling while audio is playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service plays this playlist;
						// the time label follows the thumb.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				setPlayPauseVisible(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	/**
	 * Asks the manager to save the current playlist; it is handed over through the static setter
	 * before the service is started, as in expandPlaylist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297848.PlaylistManager.action.SAVE", null,
				this, Audio297848_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio297848_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlink() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void refreshIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mivorio.dev710560.app779773.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Receives playlist manager results: loaded or expanded playlists replace the activity's own,
	 * a missing saved playlist triggers expansion, and an expansion error stops the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean playing = true;
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app779773.Audio297848.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated against the playlist held before the swap: false without a service or
				// when the service holds a different playlist, true when the service has none or a
				// matching one.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					playing = false;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio297848_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The loaded playlist gets the stored modes, is reconciled with the service,
					// shown and saved again.
					attachPlaylist(playlist);
					refreshList();
					refreshIndicators();
					savePlaylist();
					// The service was on this playlist, so it receives the new instance directly.
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlink();
				}
			}
			else if ("com.mivorio.dev710560.app779773.Audio297848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.mivorio.dev710560.app779773.Audio297848.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same check and swap as for a loaded playlist, without saving here because the
				// expand request asked the manager to save afterwards.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					playing = false;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio297848_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					refreshList();
					refreshIndicators();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefresh();
			}
			else if (!"com.mivorio.dev710560.app779773.Audio297848.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev710560.app779773.Audio297848.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status has an effect, stopping the refresh progress;
				// PlaylistStatus.valueOf throws for a status name it does not know.
				String playlistStatus = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefresh();
							break;
						default:
							break;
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

	/**
	 * Receives player broadcasts and applies them only while the service plays this playlist, so
	 * another screen's playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.STATE");
					intent.getIntExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
					// A missing or unknown state name, as another app may send, is ignored.
					if (!AudioService.PlaybackState.isName(state))
						return;
					switch (AudioService.PlaybackState.valueOf(state)) {
						// Preparing shows the new title and the pause button, ends any blinking
						// and resets the position to zero.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							setPlayPauseVisible(true);
							stopBlinkAndShowTime();
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;
						// Stopped resets progress and blanks the title unless it already shows the
						// no-track text.
						case Stopped:
							resetProgress();
							setPlayPauseVisible(false);
							stopBlinkAndShowTime();
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						case Playing:
							updateControls();
							setPlayPauseVisible(true);
							stopBlinkAndShowTime();
							break;
						// Paused shows the play button and starts blinking the time.
						case Paused:
							setPlayPauseVisible(false);
							startBlink();
							break;
						default:
							break;
					}
					// Each state change redraws the list so rows can reflect the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app779773.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.NOW_PLAYING_TEXT");
					// An empty or missing now-playing text shows the no-track text; a nonempty one
					// is blanked while the service is stopped and the title is not already the
					// no-track text.
					if (nowPlaying != null && nowPlaying.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlaying = "";
					}
					else
						nowPlaying = getString(R.string.no_track);
					setTrackTitle(nowPlaying);
				}
				else if (!"com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev710560.app779773.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.ERROR_MESSAGE");
					if (error != null)
						setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache service's per-track flags into line with the playlist
	 * and the player, returning whether anything changed; owner must be set before the task runs.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio297848 owner;

		@Override
		protected final Object doInBackground(Object[] parameters) {
			boolean cacheStateChanged;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean shouldDelete = CachePreferences.isCachingEnabled();
				boolean shouldDownload = CachePreferences.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean matchesPlayer = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another playlist, matchesPlayer is false, so the
					// current-item branches below are skipped whatever isSame returns.
					AudioItem currentItem = matchesPlayer ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					cacheStateChanged = false;
					// Checks isCancelled on every item so onStop's cancel ends the loop early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem ac = owner.playlist.getItem(i);
						if (ac != null) {
							String url = ac.uri;
							boolean isSame = ac.isSameAs(currentItem);
							if (owner.cacheService.contains(url)) {
								CacheItem item = owner.cacheService.getItem(url);
								// The downloaded flag is cleared unless caching is enabled and the
								// cached file still exists. Any clearing marks the list for a
								// redraw.
								if (item.downloaded && !(shouldDelete && owner.hasCachedFile(url))) {
									owner.cacheService.setDownloaded(url, false);
									cacheStateChanged = true;
								}
								CacheItem.CacheItemState state = item.state;
								// With auto-download on, queued tracks that are downloadable and
								// not live start downloading; a track left marked playing or
								// streaming that is not the service's current one becomes STOPPED.
								if (shouldDownload && state == CacheItem.CacheItemState.QUEUED) {
									if (ac.isDownloadable() && !ac.type.isLiveStream())
										owner.cacheService.download(ac.uri, false, false);
								}
								else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
										&& (!matchesPlayer || !isSame)) {
									owner.cacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
									cacheStateChanged = true;
								}
							}
							// The service's current track is marked STREAMING or PLAYING while
							// playing, PAUSED while paused, and keeps its mark when stopped.
							if (matchesPlayer && isSame) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
										cacheStateChanged = true;
									}
									else {
										owner.cacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
										cacheStateChanged = true;
									}
								}
								else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
									cacheStateChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without a service, only the downloaded flags are checked.
					int count = owner.playlist.size();
					cacheStateChanged = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem ac = owner.playlist.getItem(i);
						if (ac != null) {
							String url = ac.uri;
							if (owner.cacheService.contains(url) && owner.cacheService.getItem(url).downloaded
									&& !(shouldDelete && owner.hasCachedFile(url))) {
								owner.cacheService.setDownloaded(url, false);
								cacheStateChanged = true;
							}
						}
					}
				}
			}
			else
				cacheStateChanged = false;
			return new Boolean(cacheStateChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheStateChanged = (Boolean)result;
			// Redraws only when the task was not cancelled and at least one flag changed.
			if (!isCancelled() && cacheStateChanged && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// shows the track info without metadata when the asset could not be opened
	private class AssetErrorRunnable implements Runnable {
		private final AudioItem item;

		AssetErrorRunnable(AudioItem item) {
			this.item = item;
		}

		@Override
		public final void run() {
			// Same steps as showTrackInfo with empty metadata, run on the main thread.
			removeDialog(3);
			fillTrackInfo(item, StreamMetadata.empty());
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(2);
		}
	}

	/**
	 * Closes the progress dialog when there is no track to fetch info for.
	 */
	private class NoPendingTrackRunnable implements Runnable {
		@Override
		public final void run() {
			removeDialog(3);
		}
	}

	/**
	 * Routes a stream metadata result for one track to showTrackInfo.
	 */
	private class MetadataResultListener implements MetadataTask.ResultListener {
		private final AudioItem item;

		MetadataResultListener(AudioItem item) {
			this.item = item;
		}

		@Override
		public final void onMetadata(StreamMetadata trackMetadata) {
			// A successful query passes the metadata through, so the stream status lines appear in
			// the dialog.
			showTrackInfo(item, trackMetadata);
		}

		@Override
		public final void onError(String url, int code) {
			// remember the stream so its status page is not queried again
			lastBadHtml = item.uri;
			showTrackInfo(item, StreamMetadata.empty());
		}
	}
}
