package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import android.content.Intent;

import com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache map that is not the current one (action SET_DOWNLOADED):
 * the KEY is set downloaded at PATH in the map of the AUDIO_CACHE_FILENAME file, which is written
 * back. Answers SAVED, CANCELLED or ERROR with KEY, PATH and the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    // Its own id, so stopping its foreground state leaves the download notification alone.
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent)
            return;
        final String filename = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.KEY");
        final String path = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.PATH");
        if (null == filename || filename.length() == 0 || null == key || key.length() == 0 || null == path) {
            broadcast("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheUpdater.broadcast.ERROR", intent);
            return;
        }
        if (cancelled) {
            broadcast("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheUpdater.broadcast.CANCELLED", intent);
            return;
        }
        try {
            // A map still held in the registry is newer than its file and would be saved over it
            // later, so that one is updated; otherwise the file is read, and a missing file starts
            // a new map.
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (null == map) {
                try {
                    map = AudioCacheMap.readFile(this, filename);
                } catch (FileNotFoundException notFound) {
                    // nothing saved yet for this map
                    map = new AudioCacheMap(null);
                }
            }
            map.setFlag(key, true);
            map.setPath(key, path);
            map.setState(key, CacheState.DOWNLOADED);
            map.writeFile(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheUpdater.broadcast.ERROR", intent);
            return;
        }
        broadcast("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheUpdater.broadcast.SAVED", intent);
    }
}
