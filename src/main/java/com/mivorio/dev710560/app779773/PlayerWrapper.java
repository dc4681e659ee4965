package com.mivorio.dev710560.app779773;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Wraps a MediaPlayer and follows its state machine, so that an operation the player allows only
 * in some states can be checked with canPerform before it is called.
 */
final class PlayerWrapper {

    enum Operation {
        /** Legal once prepared: Prepared, Started, Paused, PlaybackCompleted. */
        SEEK_TO,
        /** Legal once prepared, as for SEEK_TO. */
        GET_DURATION
    }

    /** The states of MediaPlayer's state diagram that this service reaches. */
    private enum State {
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED, ERROR, END
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private State state = State.IDLE;

    /**
     * The listeners are called after the wrapper has recorded the new state.
     */
    PlayerWrapper(final MediaPlayer.OnPreparedListener preparedListener,
                  final MediaPlayer.OnCompletionListener completionListener,
                  final MediaPlayer.OnErrorListener errorListener) {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                state = State.PREPARED;
                preparedListener.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = State.PLAYBACK_COMPLETED;
                completionListener.onCompletion(mp);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                state = State.ERROR;
                return errorListener.onError(mp, what, extra);
            }
        });
    }

    boolean canPerform(Operation operation) {
        switch (operation) {
            case SEEK_TO:
            case GET_DURATION:
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                        || state == State.PLAYBACK_COMPLETED;
            default:
                return false;
        }
    }

    void setDataSource(String path) throws IOException {
        mediaPlayer.setDataSource(path);
        state = State.INITIALIZED;
    }

    /**
     * The player keeps its own copy of the descriptor, so the caller may close it afterwards.
     */
    void setDataSource(AssetFileDescriptor fd) throws IOException {
        mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        state = State.INITIALIZED;
    }

    void prepareAsync() {
        mediaPlayer.prepareAsync();
        state = State.PREPARING;
    }

    void start() {
        mediaPlayer.start();
        state = State.STARTED;
    }

    void pause() {
        mediaPlayer.pause();
        state = State.PAUSED;
    }

    void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }

    int getDuration() {
        return mediaPlayer.getDuration();
    }

    int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    void release() {
        mediaPlayer.release();
        state = State.END;
    }
}
