package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

/** Told on the main thread of a local file's tags once they are read. */
interface TrackTagsListener {

    /** @param tags the file's tags, or null when it holds none */
    void onTagsLoaded(SongTags tags);
}
