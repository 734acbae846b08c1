package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the cache's saver, loader and updater share: local broadcasts, the cancelled flag that
 * onDestroy sets, and, for those started with startForegroundService, the foreground state.
 */
abstract class AudioCacheWorker extends IntentService {
    // Zero for a worker that is started without the foreground.
    private final int notificationId;

    volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;

    AudioCacheWorker(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once; the
        // channel is the one AudioCacheService creates.
        if (0 != notificationId)
            startForeground(notificationId, CacheUtils.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Work not begun yet, or a load still running, is answered CANCELLED.
        cancelled = true;
        // The queue is done: the foreground state and its notification go.
        if (0 != notificationId)
            stopForeground(true);
        super.onDestroy();
    }

    /** Sends action with all of the request's extras. */
    void broadcast(String action, Intent requestIntent) {
        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != requestIntent.getExtras())
            broadcastIntent.putExtras(requestIntent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
