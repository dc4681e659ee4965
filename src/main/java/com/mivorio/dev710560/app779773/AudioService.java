package com.mivorio.dev710560.app779773;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist that an activity hands it. Activities bind it for queries and send it the
 * command intents named by the get...Action methods. It reports through the broadcasts
 * STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR, all in
 * CATEGORY_DEFAULT.
 */
public class AudioService extends Service implements AudioFocusCallback,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused;

        /**
         * True when name names a state. A STATE_CHANGED broadcast is not protected, so another
         * app's may carry none or another name, on which valueOf throws.
         */
        public static boolean isName(String name) {
            for (PlaybackState state : values())
                if (state.name().equals(name))
                    return true;
            return false;
        }
    }

    private static final String NOTIFICATION_CHANNEL = "com.mivorio.dev710560.app779773.audio";
    private static final int NOTIFICATION_ID = 1;
    /** Volume while another app's sound has focus but lets this one play on quietly. */
    private static final float DUCK_VOLUME = 0.2f;

    /** Where setAutoStart starts; the activities reset it to 0 whenever they hand over a list. */
    public int startIndex;

    PlaybackState playbackState = PlaybackState.Stopped;
    /** Null while no track is loaded. */
    PlayerWrapper player;
    AudioFocusState focusState = AudioFocusState.NoFocus;
    AudioFocusHelper audioFocusHelper;

    /** Shared with the activity that handed it over, cursor and playerState included. */
    private Playlist playlist;
    /** Used while there is no playlist. */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private AudioItem currentItem;
    private String nowPlayingText;
    private String notificationText;
    /** Built once, so abandoning focus on O and later is matched against the granted request. */
    private AudioFocusRequest focusRequest;
    /** Set when focus loss paused the track, so that regaining focus resumes it. */
    private boolean resumeOnFocusGain;

    /**
     * Starts the player as soon as it is prepared, then lets onPrepared report the new state.
     */
    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            requestAudioFocus();
            player.start();
            AudioService.this.onPrepared(mp);
            onPlaybackStart();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                playFromIntent(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                rewind();
            }
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        releaseAudioFocus();
        super.onDestroy();
    }

    public String getPlayAction() {
        return "com.mivorio.dev710560.app779773.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev710560.app779773.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev710560.app779773.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.dev710560.app779773.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev710560.app779773.audio.action.PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the very object, so the activity and the service share one cursor. It may be null.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * With autoStart a stopped service plays its playlist from startIndex. The activities pass
     * false, so handing a playlist over never starts playback by itself.
     */
    public void setAutoStart(boolean autoStart) {
        if (autoStart && playbackState == PlaybackState.Stopped && playlist != null
                && playlist.isValidIndex(startIndex))
            playTrack(startIndex);
    }

    /**
     * The item loaded last; it stays after a stop. Null before anything was played.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * True while a track is preparing or playing, so the controls show Pause from the moment a
     * track is chosen.
     */
    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True when the current track comes from the network (a remote file or a live stream) rather
     * than from the app's assets.
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /**
     * True once the loaded track is prepared, so its duration and position can be read.
     */
    public boolean hasTrack() {
        return player != null && player.canPerform(PlayerWrapper.Operation.GET_DURATION);
    }

    /**
     * In ms; -1 when no track is prepared or the length is unknown (a live stream).
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /**
     * In ms; -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (player != null && player.canPerform(PlayerWrapper.Operation.SEEK_TO)) {
            player.seekTo(ms);
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra("com.mivorio.dev710560.app779773.extra.SEEK_POSITION", ms);
            sendBroadcast(intent);
            onProgress(getNowPlayingText(), ms);
        }
    }

    /**
     * The current track's title, or the "no track" text before anything was played.
     */
    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    /**
     * Shuffling is set by the activities on the shared playlist itself.
     */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at the intent's TRACK_INDEX in the playlist set just before; with no track
     * chosen (-1) it starts at the first. The paused current track resumes, and the current track
     * that is already preparing or playing goes on undisturbed.
     */
    void playFromIntent(Intent intent) {
        int index = intent.getIntExtra("com.mivorio.dev710560.app779773.extra.TRACK_INDEX", -1);
        if (index == -1)
            index = 0;
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null)
            return;
        boolean current = AudioItem.areSame(item, currentItem);
        if (current && playbackState == PlaybackState.Paused) {
            playlist.setCurrentIndex(index);
            resume();
        } else if (!current || playbackState == PlaybackState.Stopped) {
            playTrack(index);
        }
    }

    /**
     * Plays the url in the intent's data, outside the playlist.
     */
    void loadUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null)
            load(new AudioItem(url, url, null, AudioItem.TrackType.URL));
    }

    /**
     * Pauses a playing track. With keepPaused the track stays paused when audio focus comes back;
     * a pause for lost focus passes false.
     */
    void pause(boolean keepPaused) {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            resumeOnFocusGain = !keepPaused;
            setPlaybackState(PlaybackState.Paused);
            stopForeground(false);
            onPlaybackPause();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing)
            pause(true);
    }

    void resumeIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused)
            resume();
    }

    /**
     * Moves to the next track of the playlist; past the end it stops unless the playlist repeats
     * all tracks.
     */
    void skip() {
        if (playlist == null)
            return;
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        playCurrentTrack();
    }

    /**
     * Moves to the previous track of the playlist; the first track plays again unless the
     * playlist repeats all tracks and wraps to the last.
     */
    void rewind() {
        if (playlist == null)
            return;
        playlist.previous();
        playCurrentTrack();
    }

    void stop() {
        releasePlayer();
        releaseAudioFocus();
        resumeOnFocusGain = false;
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        onPlaybackStop();
    }

    /**
     * At a track's end the playlist picks the next one under its repeat mode; none left stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackEnd();
        if (playlist == null) {
            stop();
            return;
        }
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        playCurrentTrack();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.failed_to_open_url, currentItem.uri));
        return true;
    }

    /**
     * Called once the prepared player has started.
     */
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public void onFocusGained() {
        focusState = AudioFocusState.Focused;
        if (player != null)
            player.setVolume(1.0f);
        if (resumeOnFocusGain && playbackState == PlaybackState.Paused)
            resume();
        resumeOnFocusGain = false;
    }

    /**
     * A loss that allows ducking lowers the volume; any other loss pauses until focus returns.
     */
    @Override
    public void onFocusLost(boolean canDuck) {
        if (canDuck) {
            if (player != null)
                player.setVolume(DUCK_VOLUME);
        } else {
            focusState = AudioFocusState.NoFocus;
            pause(false);
        }
    }

    /**
     * The value of the PLAYER_TYPE extra on state broadcasts: 0, the player the activities bind.
     */
    int getPlaybackMode() {
        return 0;
    }

    /**
     * Nothing reads it; SoundboardService gives its own value.
     */
    int getPauseMode() {
        return 0;
    }

    /**
     * Hook called with the now-playing text and the new position after a seek.
     */
    protected void onProgress(String status, long progress) {
    }

    /**
     * Hook called with the state's name after every state change.
     */
    protected void onStatusUpdate(String status) {
    }

    protected void onPlaybackStart() {
    }

    protected void onPlaybackPause() {
    }

    protected void onPlaybackStop() {
    }

    protected void onPlaybackEnd() {
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest buildAudioFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    /**
     * focusState changes only when the helper reports success.
     */
    void requestAudioFocus() {
        if (focusState != AudioFocusState.Focused) {
            boolean granted;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                granted = audioFocusHelper.requestFocus(buildAudioFocusRequest());
            else
                granted = audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
            if (granted)
                focusState = AudioFocusState.Focused;
        }
    }

    void releaseAudioFocus() {
        if (focusState == AudioFocusState.Focused) {
            boolean abandoned;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                abandoned = audioFocusHelper.abandonFocus(buildAudioFocusRequest());
            else
                abandoned = audioFocusHelper.abandonFocus();
            if (abandoned)
                focusState = AudioFocusState.NoFocus;
        }
    }

    /**
     * Stores the state, marks it on the playlist for the rows, and broadcasts STATE_CHANGED; a
     * pause also carries the paused item.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null)
            playlist.playerState = state;
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra("com.mivorio.dev710560.app779773.extra.STATE", state.name());
        intent.putExtra("com.mivorio.dev710560.app779773.extra.PLAYER_TYPE", getPlaybackMode());
        if (state == PlaybackState.Paused)
            intent.putExtra("com.mivorio.dev710560.app779773.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
        onStatusUpdate(state.name());
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * Shows the now-playing notification and keeps the service in the foreground with it.
     */
    void updateNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else
            builder = new Notification.Builder(this);
        Notification notification = builder
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    private void playCurrentTrack() {
        int index = playlist.getCurrentIndex();
        if (playlist.isValidIndex(index))
            playTrack(index);
        else
            stop();
    }

    private void playTrack(int index) {
        playlist.setCurrentIndex(index);
        load(playlist.getItem(index));
    }

    /**
     * Loads the item into a new player and prepares it; the prepared listener starts it. An asset
     * is opened from the playlist's folder.
     */
    private void load(AudioItem item) {
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title != null ? item.title : item.uri;
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
        Intent textIntent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.mivorio.dev710560.app779773.extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(textIntent);

        player = new PlayerWrapper(preparedListener, this, this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd);
                fd.close();
            } else
                player.setDataSource(item.uri);
        } catch (IOException e) {
            e.printStackTrace();
            fail(getString(R.string.failed_to_open_url, item.uri));
            return;
        }
        setPlaybackState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    private void resume() {
        requestAudioFocus();
        player.start();
        setPlaybackState(PlaybackState.Playing);
        updateNotification();
        onPlaybackStart();
    }

    /**
     * Stops and reports the message with an ERROR broadcast after the Stopped one.
     */
    private void fail(String message) {
        stop();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra("com.mivorio.dev710560.app779773.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent("com.mivorio.dev710560.app779773.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
