package com.mivorio.dev710560.app779773;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    AudioFocusCallback callback;

    /**
     * Constructs an AudioFocusHelper object
     *
     * @param ctx      - Context used to obtain the AudioManager.
     * @param callback - Callback notified of audio focus changes.
     */
    public AudioFocusHelper(Context ctx, AudioFocusCallback callback) {
        // The service lookup happens once. Every request and abandon call below goes through this
        // same manager, with this object as the listener.
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        this.callback = callback;
    }

    /**
     * Abandons audio focus.
     *
     * @return - Boolean
     */
    public final boolean abandonFocus() {
        return 1 == audioManager.abandonAudioFocus(this);
    }

    /**
     * Requests audio focus for the music stream.
     *
     * @return - Boolean
     */
    public final boolean requestFocus(int durationHint) {
        int res = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);
        return 1 == res;
    }

    /**
     * Audio focus request for API level 26 and above
     *
     * @return Boolean
     */
    public final boolean requestFocus(AudioFocusRequest focusRequest) {
        // A null request returns false without contacting AudioManager.
        if (focusRequest != null) {
            int res = audioManager.requestAudioFocus(focusRequest);
            // A delayed grant also counts as success, so true does not mean focus is held yet.
            // Focus arrives later through onAudioFocusChange with a gain.
            return res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ||
                    res == AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
        } else {
            return false;
        }
    }

    /**
     * Abandon audio focus for API level 26 and above
     *
     * @return Boolean
     */
    public final boolean abandonFocus(AudioFocusRequest focusRequest) {
        // A null request returns false without contacting AudioManager.
        return focusRequest != null && 1 == audioManager.abandonAudioFocusRequest(focusRequest);
    }

    /*
     * Forwards audio focus changes to the callback.
     */
    @Override
    public final void onAudioFocusChange(int focusChange) {
        if (callback != null) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    callback.onFocusGained();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    callback.onFocusLost(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    callback.onFocusLost(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    callback.onFocusLost(true);
                    break;
                default:
                    break;
            }
        }
    }
}
