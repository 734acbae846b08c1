package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under the FILENAME extra to the app's private
 * file of that name, and answers SAVED, CANCELLED or ERROR with the request's extras, that name
 * among them.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    // Its own id, so stopping its foreground state leaves the download notification alone.
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver", NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent)
            return;
        final String filename = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getMap(filename);
        if (null == map) {
            broadcast("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheSaver.broadcast.ERROR", intent);
            return;
        }
        if (cancelled) {
            broadcast("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheSaver.broadcast.CANCELLED", intent);
            return;
        }
        try {
            map.writeFile(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheSaver.broadcast.ERROR", intent);
            return;
        }
        broadcast("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheSaver.broadcast.SAVED", intent);
    }
}
