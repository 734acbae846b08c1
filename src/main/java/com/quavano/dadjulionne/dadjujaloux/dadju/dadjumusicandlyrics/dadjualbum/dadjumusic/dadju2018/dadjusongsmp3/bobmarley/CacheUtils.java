package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class CacheUtils {

    private CacheUtils() {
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
