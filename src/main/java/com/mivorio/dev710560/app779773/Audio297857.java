/*
 * Runs an audio playlist screen: a RecyclerView of tracks with controls that drive a bound
 * AudioService through service intents, and AudioServiceReceiver follows the service's broadcasts.
 * Audio297857_PlaylistManager loads, expands and saves an expandable playlist, and
 * PlaylistManagerReceiver adopts each loaded or expanded one and syncs it into the service;
 * onCreate builds a fixed one from resource arrays. Shuffle and repeat modes persist in shared
 * preferences and are copied to the local and service playlists. Track info goes from the context
 * menu to pendingTrackInfoItem and dialog 3, whose prepare step starts a lookup whose listener
 * fills the fields that dialog 2 shows.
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
 * Audio screen 297857: plays its playlist through AudioService. Track info shows the tags of an
 * asset or file, or the SHOUTcast status of a live stream, through
 * Audio297857_StreamMetadataListener to Audio297857_TrackInfoError.
 */
public class Audio297857 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Passed to DefaultLabels.getLabel to name the screen in share text when no track text is
	 * available.
	 */
	int currentColorIndex = -1;
	/**
	 * Last toolbar swatch colour from onToolbarSwatchReady, painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * The stream URL whose status page last came back as bad HTML
	 * (Audio297857_StreamMetadataListener); it is not asked again.
	 */
	volatile String lastBadHtml;
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when Playlist.isExpandable accepts the track type and file arrays. The playlist then
	 * comes from Audio297857_PlaylistManager instead of being built in onCreate. It is kept across
	 * recreation, because onCreate does not recompute it while the manager is busy.
	 */
	private boolean playlistExpandable;
	/**
	 * Root view of the track info dialog, made anew by each onCreateDialog(2); onPrepareDialog
	 * fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Item whose info dialog 3 is fetching. onPrepareDialog(3) reads it, and it is saved as a
	 * parcelable so a recreated screen still knows of it. clearTrackInfo, a cancel of dialog 3 and
	 * onDestroy clear it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Texts for the sections of dialog 2. A null or empty value hides its section, and a null or
	 * empty title shows the no-title string instead.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoYear;
	/**
	 * Vertical scroll of the info dialog, applied after layout in onPrepareDialog(2). New results
	 * reset it to 0, and it is saved only while the dialog is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The running lookup, kept so that cancelling dialog 3 or destroying the screen can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	private Toast toast = null;
	/**
	 * When true, the next refreshList that finds a playlist and a service, or the next service
	 * connection with a playlist, starts track 0 and clears the flag.
	 */
	private boolean pendingRefresh;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh action was asked to expand before the options menu existed;
	 * onCreateOptionsMenu expands it then. Saved across recreation.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps its refresh item; when false the item is removed.
	 */
	private boolean refreshNeeded;
	/**
	 * Last text given to setTrackTitle, restored into the title view after recreation.
	 */
	private String statusText;
	/**
	 * True while dialog 2 should show track info. Its OK button and a cancel clear it, and
	 * onPrepareDialog(2) fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Tint for transport controls, texts and the on state of the shuffle and repeat indicators;
	 * applyThemeColors replaces this starting value.
	 */
	private int defaultTint = 0xDFFFFFFF;
	/**
	 * Tint for the off state of the shuffle and repeat indicators, derived from defaultTint
	 * through the toolbar theme's secondary text colour.
	 */
	private int activeTint = 0xDFFFFFFF;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Set by onServiceConnected and cleared on disconnect or in onStop; onStop unbinds only while
	 * it is set.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called, so onStart does not bind again before the connection
	 * arrives; onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted by the track info code run
	 * there.
	 */
	private final Handler mainHandler = new Handler();

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
		return getString(R.string.Audio297857_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Play hands this screen's playlist to the service and asks it to play the playlist's current
	 * index, or 0 with no playlist. Pause and stop only send their actions. Prev and next move the
	 * service when it plays this playlist; otherwise they move the local playlist and redraw the
	 * rows. Without a service reference, play, pause and stop do nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Class serviceClass = audioService.getClass();
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, serviceClass);
				serviceIntent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Class serviceClass = audioService.getClass();
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, serviceClass);
				startService(serviceIntent);
			}
		} else if (viewId != R.id.stop) {
			if (viewId == R.id.prev) {
				// isPlayingCurrentPlaylist implies a non-null audioService, so its class can be
				// read here.
				if (isPlayingCurrentPlaylist()) {
					Class serviceClass = audioService.getClass();
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, serviceClass);
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Class serviceClass = audioService.getClass();
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, serviceClass);
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles the persisted shuffle mode: SEQUENTIAL becomes SHUFFLE and any other
				// mode becomes SEQUENTIAL, with a toast either way.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					initShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					initShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles the persisted repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to
				// OFF.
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
		} else {
			if (audioService != null) {
				Class serviceClass = audioService.getClass();
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, serviceClass);
				startService(serviceIntent);
			}
		}
	}

	/**
	 * A negative position, such as RecyclerView.NO_POSITION, starts nothing.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * Adds nothing for an invalid position. An existing item gets its title as header and a track
	 * info entry; a null item gets the generic header and only the share entry.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Items are added with the playlist position as their id and the action as their
				// group. onContextItemSelected depends on both.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean useDefault = false;

		// The menu item id is the playlist position and the group id selects the action (see
		// onCreateTrackContextMenu). An id of -1 carries no position and goes to the default handling.
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 4:
					// share
					AudioItem audioItem;
					// Stays null when the playlist or the item is missing, so only the error toast
					// shows.
					Intent sendIntent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String listening = buildNowPlayingText(audioItem);
							if (listening.length() == 0) {
								listening = getString(R.string.listening_to,
										DefaultLabels.getLabel(this, currentColorIndex));
							}
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, listening);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
					break;
				case 6:
					// track info: dialog 3 starts the lookup for the pending item
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Set before showDialog(3), because onPrepareDialog(3) runs within
							// that call and reads this field to start the lookup.
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				default:
					useDefault = true;
			}
		} else
			useDefault = true;

		return (useDefault) ? super.onContextItemSelected(item) : true;
	}

	/**
	 * The refresh item survives only when refreshNeeded is set; a refresh requested before the
	 * menu existed is expanded now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem shareMenuItem = menu.findItem(R.id.share);
		if (shareMenuItem != null) {
			shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Expands the refresh item's action view. With no menu yet, it records the request in
	 * refreshPending for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Collapses the refresh item if there is one and drops any pending request, so a later menu
	 * build does not expand it.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Here a set useDefault means the item was handled and true is returned; otherwise the super
	 * class handles it. The shuffle items, and repeat items when there is no playlist, leave it
	 * unset and so also reach the super class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean useDefault = false;

		int id = item.getItemId();
		if (id == R.id.refresh) {
			// Stores the list position before a fresh expansion replaces the playlist.
			savePlaylistState();
			expandPlaylist();
			useDefault = true;
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			useDefault = true;
		} else if (id == R.id.share) {
			// Share text starts with the service's now playing text, skipped when empty or equal
			// to the no-track string, then a space and the item's uri when shareable. For example,
			// text "Song" and uri "u" give the listening_to string for "Song" followed by " u".
			// With no service track the local current item is described, and an empty result falls
			// back to the screen label.
			String message = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)) ) {
					message = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to, DefaultLabels.getLabel(this, currentColorIndex));
			}
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(sendIntent);
			useDefault = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Class serviceClass = audioService.getClass();
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, serviceClass);
				startService(serviceIntent);
			}
			useDefault = true;
		} else if (id == R.id.repeat_mode_all) {
			// Repeat items act only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				useDefault = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				useDefault = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				useDefault = true;
			}
		} else if (id == R.id.shuffle_mode_off) {
			initShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			initShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}

		return useDefault? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the persisted modes each time the
	 * menu is shown; a repeat mode outside the three known ones checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int itemToCheck
						= shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
							R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem itemToSelect = subMenu.findItem(itemToCheck);
				if (itemToSelect != null) {
					itemToSelect.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int itemToCheck;
				switch (repeatMode) {
					case ALL_TRACKS:
						itemToCheck = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						itemToCheck = R.id.repeat_mode_single;
						break;

					case OFF:
					default:
						itemToCheck = R.id.repeat_mode_off;
						break;
				}
				MenuItem itemToSelect = subMenu.findItem(itemToCheck);
				if (itemToSelect != null) {
					itemToSelect.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A fixed playlist needs nothing on restart. An expandable one is expanded again when the
	 * manager reports EXPANDED. It is reloaded from its file when the manager reports SAVED, with
	 * a max age of 86400000 ms (24 × 60 × 60 × 1000, one day).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (!playlistExpandable) {
			return;
		}

		AdManager.refresh();

		PlaylistStatus playlistStatus = Audio297857_PlaylistManager.readStatus(this);
		if (playlistStatus == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (playlistStatus == PlaylistStatus.SAVED) {
			loadPlaylist(86400000L);
		}
	}

	/**
	 * The service's playlist decides what happens on connection. A missing or empty one receives
	 * this screen's playlist without autostart. One that isSameAs ours replaces the local
	 * instance, so its play state and current track are kept and the adapter shows it. A different
	 * one is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A paused service makes the elapsed time blink at once.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						// maintain selected play state
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A refresh that was waiting for the service starts track 0 now.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Each tick flips the elapsed time between visible and invisible, so it blinks while paused.
	 * Paused states start it; other states and onStop stop it and leave the time visible.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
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
	 * Order matters: the controls stub is inflated before buttons are looked up, the recycler is
	 * set up before any playlist reaches refreshList, and saved state is restored before the
	 * playlist load picks its max age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio297857_activity_title);

		// With View.NO_ID the inflated root keeps the id set in its layout instead of taking one
		// from the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleToggle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleToggle != null) {
			shuffleToggle.setOnClickListener(this);
		}
		ImageButton repeatToggle = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatToggle != null) {
			repeatToggle.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Keys match those written in onSaveInstanceState; missing strings read as null and the
		// scroll offset as 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// A pending refresh never survives recreation.
		pendingRefresh = false;

		// While the playlist manager is still loading or expanding, for example after a rotation,
		// no second load is started. Its broadcast will deliver the result to
		// PlaylistManagerReceiver.
		if (!Audio297857_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio297857_track_types, R.array.Audio297857_track_files);
			if (playlistExpandable) {
				refreshNeeded = true; // show action to allow manual refresh of list
				// Shown or pending track info selects a max age of 0 for the saved playlist;
				// otherwise the max age is 86400000 ms, one day.
				long maxAge = showingTrackInfo || pendingTrackInfoItem != null
						? 0L : 86400000L;
				loadPlaylist(maxAge);
			} else {
				// initialize from static resource arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A fixed playlist is built at once from the resource arrays with the persisted
				// modes and shown, without the manager.
				expander.path = "Audio297857/playlist_779773_710560_297857";
				Playlist.PlaylistExpander configured = expander.addTracks(
						this, R.array.Audio297857_track_files, R.array.Audio297857_track_titles,
						R.array.Audio297857_track_descriptions, R.array.Audio297857_track_types);
				configured.expandMode = Playlist.ExpandMode.AUTOMATIC;
				configured.shuffleMode = loadShuffleMode();
				configured.repeatMode = loadRepeatMode();
				configured.ownerClassName = getClass().getName();
				playlist = configured.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes the expandable flag here; a recreated screen keeps its
			// saved flags. An expansion in progress shows the refresh action until its broadcast
			// hides it.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio297857_track_types, R.array.Audio297857_track_files);
			}
			if (Audio297857_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		// -1 makes applyThemeColors take the tint from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * With a title, the present tags follow in parentheses: title "Intro", artist "A", no album
	 * and year "1999" give "Intro (A, 1999)", then a space and the uri when shareable. With no
	 * title only the uri is used, or nothing. A null item yields an empty prompt. The result is
	 * wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String prompt = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				prompt = title;
				if (audioItem.hasShareableUri()) {
					if (prompt.length() > 0) {
						prompt += " ";
					}
					prompt += audioItem.uri;
				}
			} else {
				String file = audioItem.uri;
				prompt = file != null && file.length() > 0 ? audioItem.uri : "";
			}
		}
		return getString(R.string.listening_to, prompt);
	}

	/**
	 * A playlist with path, modes and owner set goes to the manager as current. The EXPAND intent
	 * carries the resource ids of the four track arrays, the file name and a request to save
	 * afterwards. PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides the refresh action shown
	 * here.
	 */
	private void expandPlaylist() {
		// expand a fresh playlist
		Class serviceClass = Audio297857_PlaylistManager.class;
		Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297857.PlaylistManager.action.EXPAND", null
				, getApplicationContext(), serviceClass);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio297857/playlist_779773_710560_297857";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio297857_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio297857_track_files);
		intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio297857_track_titles);
		intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio297857_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio297857_track_types);

		intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297857_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Asks the manager to load the saved file. The answer arrives as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which starts a fresh expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Class serviceClass = Audio297857_PlaylistManager.class;
		Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297857.PlaylistManager.action.LOAD", null
				, this, serviceClass);
		intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297857_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the playlist is published to the manager before
	 * the service starts.
	 */
	private void savePlaylist() {
		Class serviceClass = Audio297857_PlaylistManager.class;
		Intent intent = new Intent("com.mivorio.dev710560.app779773.Audio297857.PlaylistManager.action.SAVE", null
				, this, serviceClass);
		intent.putExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.FILENAME", "Audio297857_playlist.json");
		Audio297857_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// A service without a playlist simply receives the new one. If the service's playlist is
		// not isIdenticalTo the old local one but isSameAs the new one, the new one's current
		// index becomes the service's track. That track is found first by the service playlist's
		// own index, when its item matches the service's current item, then by item, then by uri.
		// A service holding an unrelated playlist keeps it through the early return.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state before the handover.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the row that savePlaylistState stored as listIndex.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this, this, this
						, playlist
						, R.layout.audio_list_row_audio297857));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int selectedItemPositionInList = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(selectedItemPositionInList);
				}
			}

			// A pending refresh plays track 0 when the service is stopped, or when it is paused on
			// another playlist. && binds tighter than ||, so a service paused on this playlist is
			// left alone.
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingSamePlaylist) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScroller != null) {
				trackInfoScrollY = trackInfoScroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Class serviceClass = AudioService.class;
			Intent serviceIntent
					= new Intent("com.mivorio.dev710560.app779773.audio.action.START", null
					, this, serviceClass);
			serviceIntent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev710560.app779773.Audio297857.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app779773.Audio297857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app779773.Audio297857.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app779773.Audio297857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app779773.Audio297857.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Uses whatever service reference is held; the connection callback updates the seek bar
		// again once bound.
		updateSeekBar();
	}

	/**
	 * Looks the seek bar up on every call, since onStop drops it. It is enabled only while the
	 * service plays this playlist, and its max is the service duration. A position or duration of
	 * -1 shows 0:00. While playing, a progress update is scheduled 1000 ms later, and user drags
	 * seek the service and update the elapsed time.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// playTrack and onStop drop trackTitleView, which makes this reload the title
					// from the service.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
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
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								//Update Track's playing position using progress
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
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * True only when a service and a local playlist exist and the local one isSameAs the
	 * service's. Transport controls, the seek bar and service broadcasts depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Shows exactly one of play and pause: pause only while playing this screen's playlist, so
	 * another playlist playing in the service shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Moves the seek bar and elapsed time to the service position and posts itself again 1000 ms
	 * later while the service plays. The updates end once playback stops or onStop drops the seek
	 * bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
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
	 * Undoes onStart by unbinding, unregistering both receivers and dropping cached views so they
	 * are looked up again after a restart. It also leaves the elapsed time visible and collapses
	 * the refresh action.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved when leaving the screen, unless the manager is already
		// saving one or expanding (which ends in a save).
		if (playlistExpandable && !Audio297857_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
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
		trackTitleView = null;
		seekBar = null;
		// onServiceConnected starts the blinking again when the service is still paused.
		blinkHandler.stop();
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		hideRefreshAction();
	}

	/**
	 * Cancels a running lookup and forgets the pending item and the service reference.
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

	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
	}

	/**
	 * Stores the first fully visible row as listIndex, or 0 when none is, for refreshList to
	 * scroll back to. It also stores the playlist's player state name and current index; commit
	 * writes before returning.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == -1) {
				firstVisibleItemPosition = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemPosition);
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
	 * A bar colour of -1 leaves the controls background alone. The default colour goes to
	 * applyThemeColors, where -1 means resolve it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int barColor, int defaultColor) {
		if (barColor != -1) {
			toolbarColor = barColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(defaultColor);
	}

	/**
	 * With -1, defaultTint becomes the toolbar theme's primary text colour, or stays unchanged
	 * when the theme attribute is missing; any other value is used as given. activeTint is the
	 * theme's secondary text colour for that tint. Transport buttons, title and times get
	 * defaultTint and the indicators get activeTint, until the indicator updates recolour them by
	 * mode.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				defaultTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			defaultTint = color;
		}
		activeTint = defaultTint;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultTint);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(defaultTint);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(defaultTint);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(defaultTint);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the text survives a state save.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(time);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Moves the local playlist to index, then plays only when the adapter has an item there and a
	 * service reference exists: the service receives this playlist and a play intent for the
	 * index. Dropping trackTitleView makes updateSeekBar reload the title. Without a bound service
	 * the play intent is reused to bind, and the connection refreshes the seek bar.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null
					, this
					, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * True for a non-null value that differs from lastBadHtml. onPrepareDialog(3) passes the
	 * stream uri and, when this is false, shows empty metadata without a fetch.
	 */
	boolean isNewHtml(final String infoHtml) {
		boolean fetchNeeded = false;
		if (infoHtml != null && !infoHtml.equals(lastBadHtml)) {
			fetchNeeded = true;
		}
		return fetchNeeded;
	}

	/**
	 * Shows the result of a stream's status fetch (Audio297857_StreamMetadataListener). An empty
	 * result, as after a failure or for a uri that returned bad HTML, shows only the title and the
	 * description.
	 */
	static void showTrackInfo(final Audio297857 activity, final AudioItem anItem, final StreamMetadata trackMetadata) {
		// Forgets the task at once on the caller's thread; the dialog work is posted to
		// mainHandler and runs on the main thread.
		clearTrackInfo(activity);
		activity.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The progress dialog is removed before the info dialog shows.
				activity.removeDialog(3);
				String newline = System.getProperty("line.separator");
				// A reference comparison with StreamMetadata.empty(). Only real metadata fills
				// the stream section.
				if (trackMetadata != null && trackMetadata != StreamMetadata.empty()) {
					if (trackMetadata.getSongTitle().length() > 0) {
						// The song follows the title after a blank line, for example "Intro", a
						// blank line, then "Morning show".
						activity.trackInfoTitle = anItem.title + newline + newline + trackMetadata.getSongTitle();
					} else {
						activity.trackInfoTitle = anItem.title;
					}
					// Status 0 reads as offline and any other value as online. Lines follow for
					// current and unique listeners, peak, maximum and bitrate.
					activity.trackInfoShoutcast = (trackMetadata.status != 0 ?
							activity.getString(R.string.metadata_status_online) :
							activity.getString(R.string.metadata_status_offline))
							+ newline
							+ activity.getString(R.string.metadata_current_listeners
							, trackMetadata.currentListeners, trackMetadata.uniqueListeners)
							+ newline
							+ activity.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)
							+ newline
							+ activity.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)
							+ newline
							+ activity.getString(R.string.metadata_bitrate, trackMetadata.bitrate);

				} else {
					activity.trackInfoTitle = anItem.title;
					activity.trackInfoShoutcast = "";
				}
				// Stream results carry no tags, so the tag sections are hidden.
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
				activity.trackInfoDescription = anItem.description;
				updateTrackInfoText(activity);
				activity.showingTrackInfo = true;
				activity.showDialog(2);
			}
		});
	}

	// Steps of track info, shared with the listener and the fallback
	// (Audio297857_TrackInfoListener, Audio297857_TrackInfoFallback).

	/**
	 * Forgets the finished lookup, so a state save no longer records one in progress.
	 */
	static void clearTrackInfo(Audio297857 activity) {
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
	}

	/**
	 * New text always opens scrolled to the top. Only a recreated dialog restores the saved
	 * scroll offset.
	 */
	static void updateTrackInfoText(Audio297857 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Drops the info dialog built for earlier values, so showDialog(2) builds its views anew.
	 */
	static void refreshTrackViews(Audio297857 activity) {
		activity.removeDialog(2);
	}

	/**
	 * Dialog 2 inflates a fresh trackInfoView each time it is created and leaves the text to
	 * onPrepareDialog; its OK button and a cancel both clear showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops a running lookup and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: // track info
				trackInfoView = LayoutInflater.from(Audio297857.this)
						.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				AlertDialog.Builder dialogBuilder = builder
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// close button click handling
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = dialogBuilder.create();
				break;
			case 3: // getting info
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Without a running task, a cancel only closes the dialog and keeps the
						// pending item.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingTrackInfoItem = null;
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
	 * A section of the info dialog is hidden when its text is null or empty, and shown with its
	 * heading and divider otherwise.
	 */
	private void showSection(int headingId, int lineId, int textId, String text) {
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		View heading = trackInfoView.findViewById(headingId);
		if (heading != null) {
			heading.setVisibility(visibility);
		}
		View line = trackInfoView.findViewById(lineId);
		if (line != null) {
			line.setVisibility(visibility);
		}
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		if (textView != null) {
			textView.setVisibility(visibility);
			if (visibility == View.VISIBLE) {
				textView.setText(text);
			}
		}
	}

	/**
	 * Runs on each showDialog. For dialog 2 the view is filled from the trackInfo fields and
	 * scrolled to trackInfoScrollY; for dialog 3 the lookup for pendingTrackInfoItem starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
						trackInfoDescription);
				final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				if (scroll != null) {
					// Posted so the scroll happens after the dialog lays out its text. scrollTo
					// before layout would be limited by a zero content height.
					scroll.post(new Runnable() {
						@Override
						public void run() {
							scroll.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		} else if (id == 3) {
			// With no pending item, for example after it was cleared by a failure, only the error
			// toast is posted (Audio297857_TrackInfoError).
			if (pendingTrackInfoItem != null) {
				AudioItem item = pendingTrackInfoItem;
				// Live streams fetch their status through MetadataTask, unless their uri last came
				// back bad, in which case empty metadata is shown at once. Other items read tags
				// from an asset file descriptor or a file path.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						MetadataTask task = new MetadataTask(new Audio297857_StreamMetadataListener(this, item));
						// Stored before execute so that a cancel of dialog 3 can reach it.
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(this, item, StreamMetadata.empty());
					}
				} else {
					TrackInfoListener listener = new Audio297857_TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try {
							String absolutePath = item.uri;
							// An asset uri is resolved under the playlist folder when one is set:
							// folder "music" and uri "a.mp3" give "music/a.mp3".
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								absolutePath = playlist.folder + "/" + item.uri;
							}
							// openFd throws for a missing asset and also for one stored compressed
							// in the package. Both show the item's own title and description
							// (Audio297857_TrackInfoFallback).
							task.execute(getAssets().openFd(absolutePath));
						} catch (IOException e) {
							e.printStackTrace();
							// The pending state is cleared before the fallback runs, so no lookup
							// appears to be in progress.
							clearTrackInfo(this);
							mainHandler.post(new Audio297857_TrackInfoFallback(this, item));
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				mainHandler.post(new Audio297857_TrackInfoError(this));
			}
		}
	}

	/**
	 * Sets the mode on the local playlist and reshuffles it for SHUFFLE, then does the same for
	 * the service's playlist. The mode name is persisted under PLAYLIST_MODE, and the toast shows
	 * only when a message is given; menu choices pass null.
	 */
	private void initShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// skip reshuffling when the service already holds the same playlist
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity"
				, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Shuffle on uses defaultTint and keeps the current image; off and any other mode use the
	 * shuffle image with activeTint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleToggle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleToggle != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleToggle.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleToggle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleToggle.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleToggle.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleToggle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one image and ALL_TRACKS the plain repeat image, both ending in
	 * defaultTint. OFF and any other mode show the plain image in activeTint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatToggle = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatToggle != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					repeatToggle.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatToggle.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatToggle.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatToggle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatToggle.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatToggle.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatToggle.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatToggle.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatToggle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator, persists the
	 * name under REPEAT_MODE and shows a toast when a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity"
				, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Reads the name stored by initShuffleMode, with SEQUENTIAL when none is stored; Enum.valueOf
	 * throws for text that names no mode. The fallbacks below apply only when no preferences
	 * object is returned.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity"
				, Context.MODE_PRIVATE);
		if (prefs != null) {
			String playlistModeName = prefs.getString("PLAYLIST_MODE"
					, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(playlistModeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Works like loadShuffleMode for the REPEAT_MODE key, defaulting to OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app779773.AudioActivity"
				, Context.MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE"
					, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Reuses one Toast and replaces its text instead of making one per message; null or empty
	 * messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Ignores every service broadcast unless the service plays this screen's playlist. State
	 * changes update buttons, seek bar and blinking and rebind the rows. Position changes move the
	 * seek bar, and now playing text and errors replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED".equals(action)) {
					String name = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.STATE");
					intent.getIntExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", 0);
					// A missing or unknown state name, as another app may send, is ignored.
					if (!AudioService.PlaybackState.isName(name))
						return;
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(name);
					switch (newState) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkHandler != null && currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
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
							if (blinkHandler != null && currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// After a stop the title is blanked, unless it already shows the
							// no-track string.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkHandler != null && currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							updatePlayPauseButtons(false);
							if (blinkHandler != null) {
								blinkHandler.start();
							}
							break;

						default:
							break;
					}
					// Rows are rebound after every known state name.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev710560.app779773.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int progress = intent.getIntExtra("com.mivorio.dev710560.app779773.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				} else if ("com.mivorio.dev710560.app779773.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String name = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no-track string. While the service is stopped and the
					// title is not that string, the new text is blanked instead.
					if (name == null || name.length() == 0) {
						name = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
						name = "";
					}
					setTrackTitle(name);
				} else if ("com.mivorio.dev710560.app779773.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev710560.app779773.broadcast.ERROR".equals(action)) {
					String msg = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.ERROR_MESSAGE");
					if (msg != null) {
						setTrackTitle(msg);
					}
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's playlist, NOT_LOADED starts an expansion, and an
	 * ERROR with status ERROR_EXPANDING hides the refresh action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app779773.Audio297857.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced. It is true when the service has
				// no playlist, or one that isSameAs the old local playlist; in that case the new
				// playlist is handed over below.
				boolean playingSamePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist aPlaylist = Audio297857_PlaylistManager.getCurrentPlaylist();
				if (aPlaylist != null) {
					playlist = aPlaylist;
					// The persisted modes override the loaded playlist's own.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// Publishes the loaded playlist to the manager and asks for a save of the same
					// file.
					savePlaylist();
					if (playingSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
			} else if ("com.mivorio.dev710560.app779773.Audio297857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app779773.Audio297857.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same as PLAYLIST_LOADED, without a save here, since the expansion request asked
				// the manager to save afterwards.
				boolean playingSamePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist aPlaylist = Audio297857_PlaylistManager.getCurrentPlaylist();
				if (aPlaylist != null) {
					playlist = aPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (playingSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Hidden even when no playlist came back, ending the refresh shown by
				// expandPlaylist.
				hideRefreshAction();
			} else if ("com.mivorio.dev710560.app779773.Audio297857.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev710560.app779773.Audio297857.PlaylistManager.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev710560.app779773.PlaylistManager.extra.STATUS");
				if (msg != null) {
					// PlaylistStatus.valueOf throws for a status name it does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(msg);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}
}
