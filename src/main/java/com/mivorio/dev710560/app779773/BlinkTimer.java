package com.mivorio.dev710560.app779773;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second between start() and stop(); the audio screens
 * blink the current time with it while playback is paused.
 */
final class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts the ticks; a timer that is already running goes on as it was. */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    /** Stops the ticks; the task is not run again until the next start(). */
    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
