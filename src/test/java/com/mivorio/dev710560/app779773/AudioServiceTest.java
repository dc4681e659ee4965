/*
 * Exercises AudioService and its subclass SoundboardService directly, with no activity. bind
 * builds a service through Robolectric, takes the instance from the binder and hands it a
 * three-track playlist; send delivers command intents through onStartCommand and then drains the
 * main looper so queued work and broadcasts arrive before any assertion. A receiver registered in
 * setUp logs every broadcast the service sends, and states() and last() read that log. As the
 * media player shadow gives every source a one-second length, moving the looper clock on by 1000
 * ms ends a track, which drives the track-end and repeat-mode tests.
 */
package com.mivorio.dev710560.app779773;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Binds AudioService the way the activities do and drives it with their command intents; every
 * sound plays for one second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The prefix, with its trailing dot, for every action, broadcast and extra key the service
     * uses.
     */
    static final String PKG = "com.mivorio.dev710560.app779773.";
    /**
     * The address of the third playlist entry; the failure test keys its exception to this data
     * source, so it must match what the service opens for the stream.
     */
    static final String STREAM = "http://localhost:8099/";

    final Application app = RuntimeEnvironment.getApplication();
    /** The audio broadcasts received, in order. */
    final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Rebuilt before each test, so its current index, player state and repeat mode start fresh.
     */
    Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) gives every source a 1000 ms duration and a 0 ms preparation delay,
        // so preparing finishes in the same idle that starts it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        // The five broadcasts the service sends, each named PKG + "broadcast." + name.
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"})
            filter.addAction(PKG + "broadcast." + name);
        // A broadcast matches only if all its categories are in the filter, so adding DEFAULT lets
        // intents that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // tone1.wav, tone2.wav (assets of Audio297827) and a live stream: its first three entries
        playlist = new Playlist.PlaylistExpander("Audio297827/playlist_test", "Tones").expand(
                firstThree(R.array.Audio297827_track_files), firstThree(R.array.Audio297827_track_titles),
                firstThree(R.array.Audio297827_track_descriptions), firstThree(R.array.Audio297827_track_types)).build();
    }

    /**
     * Truncating each array to three entries keeps the four parallel arrays aligned index by
     * index; a shorter array would be padded with nulls.
     */
    private String[] firstThree(int arrayRes) {
        return Arrays.copyOf(app.getResources().getStringArray(arrayRes), 3);
    }

    /**
     * onBind returns a ServiceBinder whose serviceReference holds the instance, which is cast to
     * the requested class. The playlist, start index and auto start are set afterwards, before any
     * command reaches the service.
     */
    static <T extends AudioService> T bind(Class<T> serviceClass, Playlist playlist) {
        AudioService created = Robolectric.buildService(serviceClass).create().get();
        ServiceBinder binder = (ServiceBinder) created.onBind(new Intent(PKG + "audio.action.START"));
        T service = serviceClass.cast(binder.serviceReference.get());
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoStart(false);
        return service;
    }

    /**
     * A trackIndex of -2 leaves the extra out entirely, unlike -1, which would be sent. The idle
     * afterwards delivers the broadcasts and posted work before the caller asserts.
     */
    void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex != -2)
            intent.putExtra(PKG + "extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void play(AudioService service, int trackIndex) {
        // Each service supplies its own play action, so the same helper drives AudioService and
        // SoundboardService.
        send(service, service.getPlayAction(), trackIndex);
    }

    /** The STATE extras of the STATE_CHANGED broadcasts received since the last call. */
    List<String> states() {
        // The whole log is cleared, not only the state broadcasts, so a last() call after states()
        // finds nothing until new broadcasts arrive.
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("STATE_CHANGED"))
                states.add(intent.getStringExtra(PKG + "extra.STATE"));
        broadcasts.clear();
        return states;
    }

    static Intent last(List<Intent> intents, String action) {
        // Scans the whole list and keeps the latest match, returning null when none matched;
        // unlike states(), it leaves the log as it was.
        Intent found = null;
        for (Intent intent : intents)
            if (intent.getAction().equals(PKG + "broadcast." + action))
                found = intent;
        return found;
    }

    @Test
    public void playPauseResumeSeekStopAndError() {
        // Before any command the service is stopped, has no track, reports a duration of -1 and
        // shows the no_track text.
        AudioService service = bind(AudioService.class, playlist);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getDuration());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());

        play(service, 1);
        assertEquals("High tone", last(broadcasts, "NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));
        assertNotNull(last(broadcasts, "TRACK_CHANGED"));
        // The default of -1 makes an absent PLAYER_TYPE extra fail instead of passing as 0.
        assertEquals(0, last(broadcasts, "STATE_CHANGED").getIntExtra(PKG + "extra.PLAYER_TYPE", -1));
        // With no preparation delay both states arrive within one send: Preparing, then Playing.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertTrue(service.isPlaying() && service.hasTrack());
        assertFalse(service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        // The foreground notification's text is the title followed by " (playing)".
        assertEquals("High tone (playing)", shadowOf(service).getLastForegroundNotification()
                .extras.getString("android.text"));

        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        // The seek is reported with the new position in SEEK_POSITION, and the player's position
        // is 400 ms afterwards.
        assertEquals(400, last(broadcasts, "POSITION_CHANGED").getIntExtra(PKG + "extra.SEEK_POSITION", -1));
        assertEquals(400, service.getCurrentPosition());

        send(service, service.getPauseAction(), -2);
        Intent paused = last(broadcasts, "STATE_CHANGED");
        assertEquals("Paused", paused.getStringExtra(PKG + "extra.STATE"));
        AudioItem item = paused.getParcelableExtra(PKG + "extra.CURRENT_ITEM");
        assertTrue(item.isSameAs(playlist.getItem(1)));
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlaybackState.Paused, playlist.playerState);
        // Cleared so the next checks see only what the resume sends.
        broadcasts.clear();

        // PLAY on the paused track resumes it where it was, without loading it again
        play(service, 1);
        assertNull(last(broadcasts, "TRACK_CHANGED"));
        assertEquals(List.of("Playing"), states());
        assertEquals(400, service.getCurrentPosition());
        // PLAY on the playing track leaves it be
        play(service, 1);
        // An empty list means no state broadcast at all was sent.
        assertEquals(List.of(), states());

        send(service, service.getStopAction(), -2);
        assertEquals(List.of("Stopped"), states());
        assertTrue(service.isStopped());
        // Stopping puts the duration back to -1 and takes the service out of the foreground.
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A source that cannot be opened stops and reports
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("refused"));
        // Index 2 is the live stream, whose data source now throws on open.
        play(service, 2);
        assertEquals("Failed to open " + STREAM, last(broadcasts, "ERROR")
                .getStringExtra(PKG + "extra.ERROR_MESSAGE"));
        assertEquals(List.of("Stopped"), states());
    }

    @Test
    public void nextPreviousAndTrackEndFollowTheRepeatMode() {
        // Before any playlist is handed over, next and previous leave the service stopped.
        AudioService empty = Robolectric.buildService(AudioService.class).create().get();
        send(empty, empty.getNextAction(), -2);
        send(empty, empty.getPreviousAction(), -2);
        assertTrue(empty.isStopped());

        AudioService service = bind(AudioService.class, playlist);
        // OFF: the end of a track moves on, the end of the last stops; previous stays on the first
        play(service, 1);
        // One second ends track 1; with repeat off the service moves on to index 2, the stream.
        // The stream is also one second long, so the next second ends it and, being the last
        // track, stops the service with index -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("Live stream", service.getNowPlayingText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());
        play(service, 0);
        // Previous on the first track keeps index 0 and goes on playing.
        send(service, service.getPreviousAction(), -2);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service, service.getNextAction(), -2);
        send(service, service.getNextAction(), -2);
        assertEquals(2, playlist.getCurrentIndex());
        // Discards the states logged so far, so only the next command's broadcasts are checked.
        states();
        send(service, service.getNextAction(), -2);
        // Next on the last track stops the service rather than moving on.
        assertEquals(List.of("Stopped"), states());

        // ONE_TRACK: a finished track plays again, next still moves on
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Setting the mode on the service writes it through to the playlist.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        play(service, 1);
        states();
        // The finished track loads again from the start, so Preparing and Playing come once more
        // and the index stays 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(1, playlist.getCurrentIndex());
        send(service, service.getNextAction(), -2);
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS: next and previous wrap round, so does the end of the last track
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // From index 2 next wraps to 0, previous from 0 wraps to 2, and the end of track 2 wraps
        // to 0 again.
        send(service, service.getNextAction(), -2);
        assertEquals(0, playlist.getCurrentIndex());
        send(service, service.getPreviousAction(), -2);
        assertEquals(2, playlist.getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Low tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void focusLossPausesAndGainResumes() {
        AudioService service = bind(AudioService.class, playlist);
        play(service, 0);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener is the one carried by the latest focus request the shadow recorded, the one
        // play made.
        AudioManager.OnAudioFocusChangeListener system =
                shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        states();

        // A transient loss pauses and the gain resumes, while the duck loss sends no state, so
        // exactly Paused and Playing are logged.
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // ducking keeps it playing
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Paused", "Playing"), states());

        // a pause the user asked for outlasts the return of focus
        send(service, service.getPauseAction(), -2);
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());

        send(service, service.getStopAction(), -2);
        // assertSame checks that stop abandons the very request object that play made, not an
        // equal one.
        assertSame(shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest,
                shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void soundboardStartsAPlayingSoundOver() {
        SoundboardService service = bind(SoundboardService.class, playlist);
        // The soundboard uses its own action namespace, with SKIP in place of next.
        assertEquals(PKG + "soundboard.action.SKIP", service.getNextAction());
        play(service, 0);
        // Idling 600 ms puts the sound 600 ms into its one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(600, service.getCurrentPosition());
        states();

        play(service, 0);
        // Playing the same index again starts it over at 0 with no state broadcast, unlike
        // AudioService, which leaves a playing track be.
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());
        assertEquals(List.of(), states());
        assertEquals("Low tone (playing)", shadowOf(service).getLastForegroundNotification()
                .extras.getString("android.text"));

        send(service, service.getNextAction(), -2);
        // SKIP moves to index 1 and loads it afresh, hence Preparing and Playing.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(List.of("Preparing", "Playing"), states());
        send(service, service.getStopAction(), -2);
        assertEquals(List.of("Stopped"), states());
    }
}
