package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

/** One track of a playlist. */
public class AudioItem {

    /** A local file path or a stream URL, as trackType says. */
    public final String file;
    public final String title;
    public final String description;
    /** "stream" or "file". */
    public final String trackType;

    public AudioItem(final String file, final String title, final String description, final String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** A stream's track info comes from its metadata, a file's from its tags. */
    public boolean isStream() {
        return "stream".equals(trackType);
    }
}
