package com.mivorio.dev710560.app779773;

/**
 * Stand-in for the ad SDK's banner styles.
 */
final class AdConfig {
    private AdConfig() {
    }

    enum AdStyle {
        STANDARD_BANNER
    }
}
