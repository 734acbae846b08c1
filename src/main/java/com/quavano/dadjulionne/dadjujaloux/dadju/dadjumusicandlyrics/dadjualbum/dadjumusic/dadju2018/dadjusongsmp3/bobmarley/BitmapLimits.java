package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

/**
 * The largest bitmap size the hardware canvas accepts, recorded by MaxTextureSizeLinearLayout on
 * its first hardware-accelerated draw. 0 until then.
 */
final class BitmapLimits {

    static int maxWidth;
    static int maxHeight;

    private BitmapLimits() {
    }
}
