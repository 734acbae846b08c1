package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part that Android plays and Robolectric leaves out, shared by the tests. */
final class Host {

    private static HttpServer server;

    private Host() {
    }

    /** LocalBroadcastManager keeps one static instance, and with it the last test's receivers. */
    static void reset() throws ReflectiveOperationException {
        final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs every recorded started service as Android would, until none is left. */
    static int runStartedServices() throws ClassNotFoundException {
        final Application app = RuntimeEnvironment.getApplication();
        int ran = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final Class<? extends Service> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, ++ran);
            drain();
        }
        return ran;
    }

    /** Idles the IntentService worker loopers and the main looper until nothing is due. */
    static void drain() {
        boolean busy = true;
        while (busy) {
            busy = false;
            for (final Looper looper : ShadowLooper.getAllLoopers()) {
                final ShadowLooper shadow = shadowOf(looper);
                if (!shadow.isIdle()) {
                    shadow.idle();
                    busy = true;
                }
            }
        }
    }

    /** Drains until cond holds, waiting for real threads (AsyncTask pools, HTTP) in between. */
    static void until(final BooleanSupplier cond) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10_000;
        while (true) {
            drain();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            Thread.sleep(10);
        }
    }

    /** The local broadcasts of these actions, as they are delivered. */
    static List<Intent> record(final String... actions) {
        final List<Intent> got = Collections.synchronizedList(new ArrayList<>());
        final IntentFilter filter = new IntentFilter();
        for (final String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    /** Serves body at path from a loopback HTTP server; returns its URL. */
    static synchronized String serve(final String path, final int status, final String contentType, final byte[] body)
            throws java.io.IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.start();
        }
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException notServedYet) {
            // first time this path is served
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }
}
