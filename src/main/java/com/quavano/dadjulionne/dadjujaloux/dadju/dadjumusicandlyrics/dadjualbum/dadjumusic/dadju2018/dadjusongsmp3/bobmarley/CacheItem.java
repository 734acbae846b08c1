package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

/**
 * One entry of an AudioCacheMap, keyed there by the URL it is downloaded from.
 */
public class CacheItem {

    public enum CacheState {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public CacheState state = CacheState.READY;
    /** The local file the URL is (or is being) downloaded to, "" when none yet. */
    public String path = "";
    /** Set once a download has finished, cleared again when its file is deleted. */
    public boolean flag;
    public int progress;

    /** An item for a key the map doesn't hold: READY, no path, not cached. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
