package com.mivorio.dev710560.app779773;

/**
 * How remote tracks are played.
 */
public enum PlaybackMode {
    /** Played straight from the network. */
    STREAM
}
