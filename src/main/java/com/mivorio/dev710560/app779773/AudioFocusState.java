package com.mivorio.dev710560.app779773;

/**
 * Whether the audio service holds audio focus.
 */
public enum AudioFocusState {
    Focused, NoFocus
}
