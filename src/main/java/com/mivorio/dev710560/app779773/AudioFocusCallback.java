package com.mivorio.dev710560.app779773;

/**
 * Told by AudioFocusHelper when audio focus comes or goes.
 */
public interface AudioFocusCallback {
    void onFocusGained();

    /**
     * @param canDuck - true when playback may go on at a lowered volume.
     */
    void onFocusLost(boolean canDuck);
}
