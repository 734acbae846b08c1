package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class CacheUtils {

    private CacheUtils() {
    }

    /** Shown by AudioCacheSaver and AudioCacheUpdater while they write in the foreground. */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    /**
     * Callers have no Context at hand, so ConnectivityManager is out of reach: the device counts
     * as connected while any network interface other than loopback is up.
     */
    public static boolean isConnected() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (null != interfaces && interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
