package com.mivorio.dev710560.app779773;

/**
 * Stand-in for the ad SDK's interstitial display states, the ints InterstitialHelperBase compares
 * with its currentState().
 */
final class DisplayState {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_STOPPED = 2;
    static final int ON_FINISHED = 3;

    private DisplayState() {
    }
}
