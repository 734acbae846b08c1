package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

// Playback is not in the app yet: only the playlist manager's two hooks exist, nothing plays.
final class AudioService {

    /** The playlist the player would play. */
    static Playlist playlist;

    private AudioService() {
    }

    static synchronized void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    /** The expanded playlist replaces the old one. */
    static synchronized void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
