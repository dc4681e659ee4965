/*
 * Runs soundboard playback as an Android service on top of AudioService. onStartCommand maps each
 * custom action string of an incoming Intent to a playback call such as playFromIntent, pause,
 * skip, stop or rewind. Playing while a sound is already playing first seeks the player back to
 * zero. Audio focus is requested and released through audioFocusHelper, and focusState records the
 * outcome: API 26 and later use one cached AudioFocusRequest, older versions use the stream and
 * listener calls. onPrepared marks playback as Playing and refreshes the notification.
 */
package com.mivorio.dev710560.app779773;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	/**
	 * Built lazily by buildAudioFocusRequest and then reused, so the request passed when
	 * abandoning focus is the same object that was passed when requesting it.
	 */
	protected AudioFocusRequest audioFocusRequest = null;
	
    @Override
    final void playFromIntent(Intent operation) {
        // a sound that is already playing starts over from the beginning
        if (playbackState == PlaybackState.Playing) {
            // The seek runs only when the wrapper reports SEEK_TO as allowed; super.playFromIntent
            // then runs with the position already reset, so the sound restarts instead of
            // continuing.
            if (player != null && player.canPerform(PlayerWrapper.Operation.SEEK_TO)) {
                player.seekTo(0);
            }
        }

        super.playFromIntent(operation);
    }

    @Override
    protected final void onProgress(String status, long progress) {
    }

    @Override
    final int getPlaybackMode() {
        return 1;
    }

    @Override
    final int getPauseMode() {
        return 2;
    }

    @Override
    protected final void onStatusUpdate(String status) {
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev710560.app779773.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev710560.app779773.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev710560.app779773.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev710560.app779773.soundboard.action.SKIP";
    }

    @Override
    public final String getPreviousAction() {
        return "com.mivorio.dev710560.app779773.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
    	if (audioFocusRequest == null) {
			// Transient focus that lets other apps duck fits short sounds; delayed focus gain
			// requires a change listener, which audioFocusHelper supplies, and
			// setWillPauseWhenDucked makes the system call the listener instead of ducking this
			// app itself.
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
										.setAudioAttributes(getAudioAttributes())
										.setAcceptsDelayedFocusGain(true)
										.setWillPauseWhenDucked(true)
										.setOnAudioFocusChangeListener(audioFocusHelper)
										.build();
		}
    	
    	return audioFocusRequest;
    }
    
    @Override
    final void releaseAudioFocus() {
    	// focusState changes to NoFocus only when the helper reports success, so a failed abandon
    	// leaves the state Focused and a later call tries again.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    	if (focusState == AudioFocusState.Focused) {
	    		if (audioFocusHelper != null) {
	    			if (audioFocusHelper.abandonFocus(buildAudioFocusRequest())) {
	    				focusState = AudioFocusState.NoFocus;
	    			}
	    		}
	    	}
	    }
	    else {
	        if (focusState == AudioFocusState.Focused) {
	            if (audioFocusHelper != null) {
	                if (audioFocusHelper.abandonFocus()) {
	                    focusState = AudioFocusState.NoFocus;
	                }
	            }
	        }
	    }
    }

    @Override
    public IBinder onBind(Intent operation) {
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        // For example, a now-playing text of "Bell" gives a notification text of "Bell (" plus the
        // playing string plus ")".
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and any action string not listed below are ignored, and the service still
        // returns START_NOT_STICKY, so the system does not recreate it with a null intent after
        // killing it.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app779773.soundboard.action.PLAY".equals(action)) {
                this.playFromIntent(intent);
            } else if ("com.mivorio.dev710560.app779773.soundboard.action.PAUSE".equals(action)) {
                this.pause(true);
            } else if ("com.mivorio.dev710560.app779773.soundboard.action.SKIP".equals(action)) {
                this.skip();
            } else if ("com.mivorio.dev710560.app779773.soundboard.action.STOP".equals(action)) {
                this.stop();
            } else if ("com.mivorio.dev710560.app779773.soundboard.action.REWIND".equals(action)) {
                this.rewind();
            } else if ("com.mivorio.dev710560.app779773.soundboard.action.URL".equals(action)) {
                this.loadUrl(intent);
            } else if ("com.mivorio.dev710560.app779773.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                this.pauseIfPlaying();
            } else if ("com.mivorio.dev710560.app779773.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                this.resumeIfPaused(intent);
            }
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    protected final void onPlaybackStart() {
    }

    @Override
    protected final void onPlaybackPause() {
    }

    @Override
    protected final void onPlaybackStop() {
    }

    @Override
    protected final void onPlaybackEnd() {
    }

    @Override
    final void requestAudioFocus() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        // Checking focusState first keeps repeated play calls from sending another focus
	        // request while focus is already held; a refused request leaves the state unchanged.
	        if (focusState != AudioFocusState.Focused) {
	            if (audioFocusHelper != null) {
	                if (audioFocusHelper.requestFocus(buildAudioFocusRequest())) {
	                    focusState = AudioFocusState.Focused;
	                }
	            }
	        }
	    }
	    else {
	        if (focusState != AudioFocusState.Focused) {
	            if (audioFocusHelper != null) {
	                if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
	                    focusState = AudioFocusState.Focused;
	                }
	            }
	        }    
	    }
    }
}
