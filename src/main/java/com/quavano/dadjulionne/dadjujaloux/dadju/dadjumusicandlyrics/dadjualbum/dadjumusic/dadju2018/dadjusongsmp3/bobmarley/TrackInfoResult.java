package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

/** What a stream tells of itself in its ICY headers and metadata. */
final class TrackInfoResult {

    /** The station's name (icy-name), "" when it sends none. */
    final String stationName;
    /** The now-playing text (StreamTitle), "" when the stream sends none. */
    final String nowPlaying;

    TrackInfoResult(final String stationName, final String nowPlaying) {
        this.stationName = stationName;
        this.nowPlaying = nowPlaying;
    }
}
