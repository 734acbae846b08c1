package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** A local file's tags, as Android's MediaMetadataRetriever reads them. */
final class SongTags {

    final String artist;
    final String album;
    final String year;

    private SongTags(final String artist, final String album, final String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the file at path. It may take a while: call it off the main thread.
     * @return the tags, or null when the file holds none of them
     * @throws IllegalArgumentException (from the retriever) when the file can't be read
     */
    static SongTags read(final String path) throws IOException {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (null == artist && null == album && null == year) {
                return null;
            }
            return new SongTags(artist, album, year);
        } finally {
            retriever.release();
        }
    }
}
