package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.CacheItem.CacheState;

/**
 * Implemented by AudioCacheService. Bound clients reach the service itself through AudioBinder,
 * so the only member callers name here is the listener type.
 */
public interface CacheLoader {

    interface AudioCacheListener {
        void onStateChanged(String urlKey, CacheState state);
    }
}
