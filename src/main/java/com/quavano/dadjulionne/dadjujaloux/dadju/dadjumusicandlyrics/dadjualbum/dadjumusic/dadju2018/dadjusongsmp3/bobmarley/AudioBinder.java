package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import android.os.Binder;

/**
 * Handed out by onBind; clients in this process get the service object back from it.
 */
public class AudioBinder<T> extends Binder {
    private final T service;

    public AudioBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
