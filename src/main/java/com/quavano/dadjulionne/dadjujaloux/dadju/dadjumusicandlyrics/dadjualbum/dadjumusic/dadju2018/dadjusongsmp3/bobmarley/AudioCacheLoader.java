package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file named by the FILENAME extra into a new map and registers it with
 * AudioCacheService under that name, then answers LOADED; or FILE_NOT_FOUND, CANCELLED or ERROR.
 * Every answer carries the request's extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent)
            return;
        final String filename = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FILENAME");
        if (null == filename || filename.length() == 0) {
            broadcast("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheLoader.broadcast.ERROR", intent);
            return;
        }
        final AudioCacheMap map;
        try {
            map = AudioCacheMap.readFile(this, filename);
        } catch (FileNotFoundException e) {
            broadcast("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheLoader.broadcast.ERROR", intent);
            return;
        }
        if (cancelled) {
            broadcast("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheLoader.broadcast.CANCELLED", intent);
            return;
        }
        // Registered before LOADED goes out: the service's receiver takes the map from the registry.
        AudioCacheService.registerMap(filename, map);
        broadcast("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheLoader.broadcast.LOADED", intent);
    }
}
