package com.mivorio.dev710560.app779773;

/**
 * The largest bitmap a hardware canvas draws, as MaxTextureSizeLinearLayout records it on its
 * first draw; 0 until then.
 */
final class TextureLimits {
    static int maxWidth;
    static int maxHeight;

    private TextureLimits() {
    }
}
