/*
 * Runs a background Android service that owns the selected audio cache map and drives downloads,
 * cache-file saves and cache-file loads. It does this by starting separate worker services and
 * reacting to the local broadcasts they send back. A caller selects a cache file and then asks for
 * downloads, either through download or through a DOWNLOAD intent action. Each accepted download
 * raises a counter and keeps the service in the foreground. The downloader or updater outcome
 * broadcasts bring the counter back to zero, and at that point a save starts if anything changed
 * since the last completed save. Cache maps live in a static registry keyed by file name, and map
 * state changes are rebroadcast locally.
 */
package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheMap.FileDeleteListener;
import com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.CacheItem.CacheState;
import com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.CacheLoader.AudioCacheListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Name of the selected cache file. Downloader broadcasts carry this name back in
     * AUDIO_CACHE_FILENAME, and the receiver compares the two to decide whether the download
     * belongs to the current map. SAVE_CACHE and LOAD_CACHE intents that give no name fall back to
     * it.
     */
    String currentFileName = "";
    /**
     * Name of the save this service last started, or "" when none is running. It starts as null
     * until onCreate sets it. startSaving refuses a second save under the same name while it is
     * set. The saver receiver ignores outcomes for any other name and clears this field on SAVED,
     * CANCELLED and ERROR.
     */
    private String savingFileName;
    /**
     * Name of the load this service last started, or "" when none is running. loadFile refuses to
     * restart a load of the same name while it is set. The loader receiver clears it on a normal
     * LOADED for the current file, and on CANCELLED, FILE_NOT_FOUND and ERROR for that name.
     */
    private String loadingFileName;
    /**
     * When non-empty, names a load to start once the running save ends. The saver receiver loads
     * it after any save outcome and resets it to "". loadFile and the loader receiver also clear
     * it once that same name is loaded.
     */
    private String queuedFileName = "";
    LocalBroadcastManager localBroadcastManager;
    /**
     * The same id is passed to startForeground and to the progress notify calls. Because the id
     * matches, progress updates replace the foreground notification instead of adding a second
     * one.
     */
    private static final int PROGRESS_DOWNLOAD_ID = R.id.audio_download_notification;
    private NotificationManager notificationManager;

    /**
     * Created lazily and then reused for every build, so values set by one progress update stay on
     * the builder for the next build. download resets only the content text.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys handed to the downloader that have not finished yet. It is null whenever empty:
     * addPendingUrl creates it, and each removal site sets it back to null once the last key is
     * gone, so every reader checks for null first. Being a set, a key added twice is stored once,
     * whereas activeDownloads counts every accepted download.
     */
    private Set<String> pendingUrls;
    /**
     * Count of downloads this service put in the foreground. download raises it by one for each
     * accepted request, and the outcome receivers lower it. It is clamped at zero, and reaching
     * zero triggers saveIfChanged followed by stopForeground(true).
     */
    private int activeDownloads;
    private long lastSaveTime;
    /**
     * Start time of the save now in flight. It is copied into lastSaveTime only when that save
     * reports SAVED, so the save's duration never hides changes made while it ran.
     */
    private long savingStartTime;
    private long lastActivityTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Optional listener told of each item state change after the STATUS_CHANGE broadcast has gone
     * out. A null value simply skips the call.
     */
    private AudioCacheListener externalListener;

    /**
     * Given to every map this service creates or adopts. It turns a deletion reported by the map
     * into a DELETED broadcast on success. On failure it sends an ERROR broadcast whose message is
     * the localized unable_to_delete_file text with the path filled in.
     */
    private FileDeleteListener deleteListener = (key, filePath, success) -> {
        if (success) {
            broadcastDeleted(key, filePath);
        } else {
            broadcastFileError(key, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Attached as the status listener of the current map. Each reported state change counts as
     * activity for the save check and is rebroadcast as STATUS_CHANGE. That broadcast carries the
     * state's enum name and the item key.
     */
    private AudioCacheListener mapStatusListener = (urlKey, state) -> {
        // Raising this value makes isChangedSinceSave true, so the next saveIfChanged, for example
        // when the last download ends or in onDestroy, writes the map.
        lastActivityTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.STATUS",
                state.name());
        intent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FILE",
                urlKey);
        localBroadcastManager.sendBroadcast(intent);

        if (externalListener != null) externalListener.onStateChanged(urlKey, state);
    };

    /**
     * Static registry mapping cache file names to maps, shared by every instance of the service.
     * It stays null until the first valid registerMap call creates it as a ConcurrentHashMap, and
     * getMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null or empty names are ignored. A null map removes the entry for that name, and a non-null
     * map replaces any earlier entry. For example, registerMap("cache.dat", null) drops
     * "cache.dat" from the registry.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        else
            return null;
    }

    /**
     * filename must not be null, and an empty name returns false. The private preferences file
     * "AudioCacheService" is read under "notfound_" plus the name, e.g. "notfound_cache.dat".
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() <= 0) return false;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return false;

        return prefs.getBoolean("notfound_" + filename, false);
    }

    /**
     * Writes to the same preferences file and key scheme that isNotFound reads, so afterwards
     * isNotFound returns true for that name. apply updates the in-memory preferences at once and
     * writes them to disk in the background. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor e = prefs.edit();
        if (e == null) return;

        e.putBoolean("notfound_" + filename, true);
        e.apply();
    }

    /**
     * Saves the current map under currentFileName, but only when activity has happened since the
     * last completed save. startSaving silently skips an empty name, a null map, or a name already
     * being saved; in those cases the changes stay counted as unsaved.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaving(currentFileName, currentMap);
        }
    }

    /**
     * Both values come from System.currentTimeMillis(). lastActivityTime is set on item state
     * changes and loads; lastSaveTime is set to the start of a save this service started, once that
     * save reports SAVED.
     */
    private boolean isChangedSinceSave() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * The builder uses the "audio_cache" channel, which onCreate creates on Android 8 and later.
     * It is ongoing and alerts only once, so the repeated progress updates that rebuild it do not
     * make sound or vibration again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            final String channelId = "audio_cache";

            Context context = getApplicationContext();

            notificationBuilder = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Creates the set on first use, matching the rule that pendingUrls is null whenever it is
     * empty.
     */
    private void addPendingUrl(String urlKey) {
        if (pendingUrls == null) pendingUrls = new ArraySet<>();

        pendingUrls.add(urlKey);
    }

    /**
     * Sends an ERROR broadcast that carries the given message together with the key in the FILE
     * extra.
     */
    final void broadcastFileError(String urlKey, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.ERROR_MESSAGE",
                msg);
        intent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FILE",
                urlKey);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast with no message and an empty FILE extra. It is used when no error
     * text is available, and for save and load failures.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FILE",
                "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends CANCELLED with the name in the FILENAME extra rather than FILE. Both the save and the
     * load cancellation paths use it.
     */
    final void broadcastCancelled(String urlKey) {
        Intent intent = new Intent();
        intent.setAction("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FILENAME",
                urlKey);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends LOADED with the cache file name. Both the normal load path and the merge path use it.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FILENAME",
                filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends DOWNLOADED with the source key in FROM_URI and the local file in TO_PATH. The same
     * extras are used by ALREADY_IN_CACHE and DELETED.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FROM_URI",
                key);
        intent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.TO_PATH",
                path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FROM_URI",
                key);
        intent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.TO_PATH",
                path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Always writes the current map, even when the given name is not currentFileName, because
     * startSaving registers the current map under whatever name it is given.
     */
    final void saveFile(String filename) {
        startSaving(filename, currentMap);
    }

    /**
     * The saver intent carries only the file name, so the map is registered under that name first.
     * startForegroundService is used, which on Android 8 and later requires the started service to
     * call startForeground within the platform's time limit.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        // For example, while "cache.dat" is being saved, another save of "cache.dat" is dropped. A
        // save of "other.dat" starts and replaces savingFileName, and from then on a SAVED
        // broadcast for "cache.dat" no longer matches and is ignored by the saver receiver.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            registerMap(filename, map);

            intent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FILENAME",
                    filename);

            savingFileName = filename;
            // Changes made while the save runs come after this time, so they still count as
            // unsaved.
            savingStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts the loader as an ordinary service, unlike the saver, and guards against restarting a
     * load of the same name the same way startSaving does. A matching queued name is cleared
     * because this call starts that load now.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FILENAME",
                    filename);

            loadingFileName = filename;

            startService(intent);

            if (filename.equals(queuedFileName)) queuedFileName = "";
        }
    }

    /**
     * When the registry holds no map under the name, a fresh map is created, registered and filled
     * by a load. When the LOADED broadcast for the current name arrives, the receiver calls this
     * method again with merge true. If the registry then holds a different map object under that
     * name, mergeFrom is called on it with the interim map, which becomes the one left behind.
     */
    final void selectFile(String filename, boolean merge) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(deleteListener);
            currentMap.statusListener = mapStatusListener;
            registerMap(filename, currentMap);
            // The new map is already current and registered before the load begins. Callers can
            // therefore set items on it straight away instead of waiting for the load to finish.
            loadFile(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = mapStatusListener;
            // mergeFrom is called only when merge is requested and the two are different objects.
            // Selecting the map that is already current changes nothing here.
            if (merge && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        currentFileName = filename;
    }

    /**
     * Answers false while pendingUrls is null, which is its state whenever nothing is pending.
     */
    final boolean isPending(String urlKey) {
        return (pendingUrls != null && urlKey != null && pendingUrls.contains(urlKey));
    }

    /**
     * Returns true when the key is already pending, already cached with its file on disk, or newly
     * queued. Returns false when no map is current, the key is null or empty, or
     * CacheUtils.isConnected() reports no connection. For example, a key marked as cached whose
     * file is gone from disk falls through and is downloaded again.
     */
    public final boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Checking this first means a repeated request for the same key returns before the counter
        // is raised, so it does not count as a second active download.
        if (isPending(key)) return true;

        if (currentMap == null || key == null || key.length() <= 0) return false;

        // Passing overwrite as true skips this shortcut and always re-downloads the file.
        if (!overwrite && currentMap.isCached(key)) {
            String to = currentMap.getPath(key);
            File check = new File(to);
            if (check.exists()) {
                // The cache shortcut sets READY and sends ALREADY_IN_CACHE. It does not go to the
                // foreground and does not touch the counter.
                currentMap.setState(key, CacheState.READY);

                Intent intent = new Intent();
                intent.setAction("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FROM_URI",
                        key);
                intent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.TO_PATH",
                        to);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        // The connection check comes after the cache shortcut, so items already on disk still
        // resolve while offline.
        if (!CacheUtils.isConnected()) return false;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Every download handed to the downloader counts as one active download and puts the
        // service in the foreground with an empty progress text. The count is lowered only by the
        // completion broadcasts handled in the receivers below.
        activeDownloads += 1;

        // startForeground is called for every accepted download, and each call rebuilds the
        // notification with the same id.
        startForeground(PROGRESS_DOWNLOAD_ID, notification);

        currentMap.setState(key, CacheState.QUEUED);

        String directory = currentMap.getDirectory();
        // mkdirs returns false when the directory already exists, and that result is not checked.
        new File(directory).mkdirs();

        // The target path is stored in the map before the downloader starts, so the TO_PATH extra
        // below reads it back from the map.
        String saveTo = currentMap.buildPath(key);
        currentMap.setPath(key, saveTo);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FROM_URI",
                key);
        intent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.TO_PATH",
                currentMap.getPath(key));
        intent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.ACCEPT_HEADER",
                "audio/*");
        intent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.AUTOPLAY",
                autoPlay);
        // Carrying the selected file name lets the receiver tell later whether the finished
        // download still belongs to the current map. The selection may have changed by the time
        // the download ends.
        intent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.AUDIO_CACHE_FILENAME",
                currentFileName);
        intent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.TIMESTAMP",
                System.currentTimeMillis());
        if (autoPlayIntent != null)
            intent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.AUTOPLAY_INTENT",
                    autoPlayIntent);

        intent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.OVERWRITE",
                overwrite);

        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptable);

        startService(intent);

        // The key is added only after the downloader has started. The early return at the top of
        // this method is what keys off this set.
        addPendingUrl(key);

        return true;
    }

    /**
     * Returns a new binder wrapping this service on each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind, rather than onBind, when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the intent action. The intent and its action are dereferenced directly, so
     * each start intent must carry an action. START_NOT_STICKY means Android does not recreate the
     * service after killing it, unless start intents are still pending delivery.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCache.action.START")) {
            // starting the service is all that is needed
        } else if (action.equals("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName. If both are empty,
            // saveFile reaches startSaving, which ignores the request.
            if ((filename == null || filename.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0))
                filename = currentFileName;
            boolean onlyChanged = intent.getBooleanExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.ONLY_IF_CHANGED",
                    false);
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves even when nothing has
            // changed.
            if (!onlyChanged || isChangedSinceSave()) saveFile(filename);
        } else if (action.equals("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0))
                filename = currentFileName;
            // The name may still be null or empty here, and loadFile ignores such a name.
            loadFile(filename);
        } else if (action.equals("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCache.action.DOWNLOAD")) {
            String urlKey = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.OVERWRITE",
                    false);
            boolean autoPlay = intent.getBooleanExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.AUTOPLAY",
                    false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.AUTOPLAY_INTENT");
            // The download result is not reported back to whoever sent the intent. Outcomes reach
            // listeners only through the local broadcasts.
            download(urlKey, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FROM_URI");
            deleteCachedFile(key);
        } else if (action.equals("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCache.action.SET_ITEM")) {
            // not handled here
        }

        return START_NOT_STICKY;
    }

    /**
     * Each receiver is created and registered only while its field is null, and onDestroy resets
     * those fields to null. A later onCreate on the same instance therefore registers each
     * receiver again exactly once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on Android 8 and later, so on older versions the
        // builder's channel id is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);

            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            // Low importance and no lights, vibration, badge or lock-screen display keep the
            // download notification quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer has already created a map, because deleteListener is declared
        // earlier in the class and is set by the time it runs. The map is replaced here only when
        // it is null or the shared EMPTY map.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(deleteListener);
        // The initializer attaches only the delete listener, so the status listener is attached
        // here.
        currentMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting savingFileName to "" marks that no save is in flight when the service
                // starts.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * The receivers are unregistered before the final save, so no outcome broadcast for that save
     * reaches this instance. Clearing savingFileName first stops the same-name guard in
     * startSaving from blocking the save. The listeners are then detached because the map may stay
     * in the static registry after the service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save runs only if activity happened after the last completed save, and
        // startSaving still skips an empty currentFileName.
        saveIfChanged();

        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }

        currentMap = null;

        super.onDestroy();
    }

    /**
     * Handles downloader broadcasts. A key is always required. Each branch handles the broadcast
     * when the AUDIO_CACHE_FILENAME extra matches currentFileName or when the current map already
     * contains the key; DOWNLOADED additionally forwards downloads of other cache files to the
     * updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            String otherFileName = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.AUDIO_CACHE_FILENAME");

            // the download belongs to the currently selected cache map
            boolean recognizedMap = otherFileName != null && otherFileName.equals(currentFileName);

            if ("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                String key = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FROM_URI");
                // A key that matches neither the current file nor the current map is dropped, so
                // the broadcast is ignored.
                if (key == null || key.length() <= 0 ||
                        (!recognizedMap && !currentMap.containsItem(key))) return;

                String path = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.TO_PATH");

                // Adding the key here makes isPending true for it, so a download call for the same
                // key during the transfer returns true at once.
                currentMap.setState(key, CacheState.DOWNLOADING);

                addPendingUrl(key);

                Intent activityIntent = new Intent();
                activityIntent.setAction("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCache.broadcast.DOWNLOADING");
                activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
                activityIntent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FROM_URI",
                        key);
                activityIntent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.TO_PATH",
                        path);
                localBroadcastManager.sendBroadcast(activityIntent);
            }

            else if ("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {
                String key = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;

                // The current map is updated only when the download belongs to it by file name or
                // by key.
                if (recognizedMap || currentMap.containsItem(key)) {
                    String path = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.TO_PATH");

                    // The flag is set to true on a successful download, and deleteCachedFile sets
                    // it back to false.
                    currentMap.setFlag(key, true);

                    currentMap.setState(key, CacheState.DOWNLOADED);

                    boolean autoPlay = intent.getBooleanExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.AUTOPLAY",
                            false);
                    // The play intent is sent only when AUTOPLAY is true. A PendingIntent that has
                    // been cancelled throws, and that exception is ignored.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // This has to be computed before the key is removed below, because isPending
                    // would answer false afterwards.
                    boolean removePending = recognizedMap || isPending(key);

                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    broadcastDownloaded(key, path);

                    // The counter is lowered only for downloads judged to be this service's own.
                    // When it reaches zero, the map is saved if it changed and the foreground
                    // notification is removed.
                    if (removePending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // downloads of another cache map are written into that map's file
                if (!recognizedMap) {
                    String path = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.TO_PATH");

                    // Without a file name, key and path, the updater would have nothing to record,
                    // so the broadcast ends here.
                    if (otherFileName == null || otherFileName.isEmpty() ||
                            key == null || key.isEmpty() ||
                            path == null || path.isEmpty()) return;

                    Intent updaterIntent = new Intent("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);

                    // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied
                    // first. The updater receiver reads those extras from the updater's SAVED
                    // broadcast.
                    if (intent != null) updaterIntent.putExtras(intent.getExtras());

                    updaterIntent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.AUDIO_CACHE_FILENAME",
                            otherFileName);
                    updaterIntent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.KEY",
                            key);
                    updaterIntent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.PATH",
                            path);

                    // Both blocks can run for one broadcast. A download for another cache file
                    // whose key also exists in the current map updates the current map and is also
                    // passed to the updater.
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }

            else if ("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.FileDownloader.broadcast.PROGRESS"
                    .equals(action)) {
                String key = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FROM_URI");
                if (key == null || key.length() <= 0 ||
                       (!recognizedMap && !currentMap.containsItem(key))) return;

                // Both values default to 0 when the extras are missing. A total of 0 with
                // indeterminate set to false removes the progress bar from the notification.
                long progress = intent.getLongExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.PROGRESS_BYTES",
                        0);
                long total = intent.getLongExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.TOTAL_BYTES",
                        0);

                String saveTo = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.TO_PATH");

                // file name part of the target path
                String shortName = "";
                if (saveTo != null) {
                    shortName = saveTo;
                    int slash = saveTo.lastIndexOf('/');
                    if (slash < 0) slash = saveTo.lastIndexOf('\\');
                    if (slash >= 0) shortName = saveTo.substring(slash + 1);
                }

                Notification notification = getNotificationBuilder()
                        .setContentText(shortName)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                // Using the same id replaces the foreground notification that download posted.
                notificationManager.notify(PROGRESS_DOWNLOAD_ID, notification);
            }

            else if ("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                String key = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FROM_URI");
                if (key == null || key.length() <= 0 || (!recognizedMap && !currentMap.containsItem(key))) return;

                // Unlike DOWNLOADED, the key is removed from pendingUrls only inside the
                // removePending block below.
                currentMap.setState(key, CacheState.CANCELLED);

                boolean removePending = recognizedMap || isPending(key);

                if (removePending) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            else if ("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                String key = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FROM_URI");
                if (key == null || key.length() <= 0 || (!recognizedMap && !currentMap.containsItem(key))) return;

                currentMap.setState(key, CacheState.ERROR);

                String errorMessage = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.ERROR_MESSAGE");
                // With a message, the ERROR broadcast carries it and the key. Without one,
                // broadcastError sends a bare ERROR with an empty FILE extra.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent activityIntent = new Intent();
                    activityIntent.setAction("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCache.broadcast.ERROR");
                    activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    activityIntent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.ERROR_MESSAGE",
                            errorMessage);
                    activityIntent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FILE",
                            key);
                    localBroadcastManager.sendBroadcast(activityIntent);
                }
                else
                    broadcastError();

                boolean removePending = recognizedMap || isPending(key);

                if (removePending) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes from the updater, which records downloads that belonged to another cache
     * file. No file name is checked, only the KEY extra. The counter is lowered only when the key
     * was still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheUpdater.broadcast.SAVED"
                    .equals(action)) {
                String key = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.KEY");
                if (key == null || key.length() <= 0) return;

                String path = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.PATH");

                boolean autoPlay = intent.getBooleanExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.AUTOPLAY",
                        false);
                if (autoPlay) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // Read before the removal below, since isPending answers false once the key is
                // gone.
                boolean wasPending = isPending(key);
                if (pendingUrls != null) {
                    pendingUrls.remove(key);
                    if (pendingUrls.isEmpty()) pendingUrls = null;
                }

                // The DOWNLOADED broadcast goes out even when the key was not pending, for example
                // after the downloader receiver already removed it.
                broadcastDownloaded(key, path);

                if (wasPending) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            else if ("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(action)) {
                String key = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.KEY");
                if (key == null || key.length() <= 0) return;

                boolean wasPending = isPending(key);

                if (wasPending) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            else if ("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheUpdater.broadcast.ERROR"
                    .equals(action)) {
                String key = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.KEY");
                if (key == null || key.length() <= 0) return;

                boolean wasPending = isPending(key);

                if (wasPending) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Acts only on outcomes whose FILENAME equals savingFileName. Each matched outcome clears that
     * field, which lets a new save of the same name start, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheSaver.broadcast.SAVED"
                    .equals(action)) {
                String filename = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The save's start time is stored, not the current time. For example, a save
                    // starts at 1000, the map changes at 1500, and SAVED arrives at 2000.
                    // lastSaveTime becomes 1000 while lastActivityTime is 1500, so the map still
                    // counts as changed.
                    lastSaveTime = savingStartTime;

                    Intent activityIntent = new Intent();
                    activityIntent.setAction("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCache.broadcast.SAVED");
                    activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    activityIntent.putExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FILENAME",
                            filename);
                    localBroadcastManager.sendBroadcast(activityIntent);

                    savingFileName = "";

                    // A load queued while the save ran starts only now that the save has ended.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            else if ("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                String filename = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            else if ("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheSaver.broadcast.ERROR"
                    .equals(action)) {
                String filename = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader broadcasts. MERGE_AND_DELETE marks loads that fold another cache file into
     * the current one. All other loads are matched against currentFileName or loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheLoader.broadcast.LOADED"
                    .equals(action)) {
                String filename = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;

                boolean loadedForMerge = intent.getBooleanExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.MERGE_AND_DELETE",
                        false);
                // Merge path: the loaded file must differ from currentFileName and must have a map
                // registered under its name. That map receives mergeFrom with the current map and
                // then becomes current under currentFileName. The source file is then deleted in
                // the background, marked as not found, and removed from the registry.
                if (loadedForMerge) {
                    boolean merged = false;
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                        AudioCacheMap map = getMap(filename);
                        if (map != null) {
                            map.deleteListener = deleteListener;
                            map.statusListener = mapStatusListener;
                            if (map != currentMap && currentMap != null) {
                                map.mergeFrom(currentMap);
                            }
                            currentMap = map;
                            // From here the loaded map is reached under the current name, and the
                            // entry under the loaded name is removed a few lines below.
                            registerMap(currentFileName, currentMap);

                            // the merged file is deleted, the result is ignored
                            File loadedFile = getFileStreamPath(filename);
                            String loadedPath = loadedFile.getAbsolutePath();
                            if (loadedFile.exists()) {
                                // The delete callback ignores its result, so a failed delete is
                                // neither broadcast nor retried.
                                new FileDeleteTask((boolean success) -> {
                                }).execute(loadedPath);
                            }

                            // Marking the merged name lets isNotFound return true for it from now
                            // on.
                            markNotFound(AudioCacheService.this, filename);

                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }

                            merged = true;
                        }
                    }

                    // LOADED is broadcast only when a merge actually happened. A merge load whose
                    // map is not in the registry produces no broadcast at all.
                    if (merged) {
                        lastActivityTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                    }
                }
                else if (filename.equals(currentFileName)) {
                    // Selecting with merge true keeps changes made to the interim map created by
                    // selectFile while the load ran.
                    selectFile(filename, true);

                    if (filename.equals(queuedFileName)) queuedFileName = "";

                    // Loading counts as activity, so a later saveIfChanged writes the loaded and
                    // merged state back.
                    lastActivityTime = System.currentTimeMillis();

                    broadcastLoaded(filename);

                    loadingFileName = "";
                }
            }

            else if ("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {
                String filename = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);

                    loadingFileName = "";
                }
            }

            else if ("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                String filename = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FILENAME");
                boolean loadedForMerge = intent.getBooleanExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.MERGE_AND_DELETE",
                        false);

                // A missing file on a merge load is only recorded with markNotFound, and no error
                // is broadcast.
                if (loadedForMerge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            }

            else if ("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.AudioCacheLoader.broadcast.ERROR"
                    .equals(action)) {
                String filename = intent.getStringExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.FILENAME");
                boolean loadedForMerge = intent.getBooleanExtra("com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.extra.MERGE_AND_DELETE",
                        false);
                // Errors on merge loads are not broadcast. Other errors are reported only when the
                // name matches the load in flight.
                if (!loadedForMerge && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * The map that every item method below works on. Its initializer runs when the service object
     * is constructed, and it is null after onDestroy.
     */
    AudioCacheMap currentMap = new AudioCacheMap(deleteListener);

    /**
     * Shorthand for download with no overwrite, no autoplay and no play intent.
     */
    public final boolean downloadDefault(String from) {
        return download(from, false, false, null);
    }

    /**
     * Returns CacheItem.empty() instead of null when no map is current.
     */
    public final CacheItem getItem(String urlKey) {
        if (currentMap != null)
            return currentMap.getItem(urlKey);
        else
            return CacheItem.empty();
    }

    public final boolean hasItem(String urlKey) {
        if (currentMap != null)
            return currentMap.containsItem(urlKey);
        else
            return false;
    }

    public final boolean isItemCached(String urlKey) {
        if (currentMap != null)
            return currentMap.isCached(urlKey);
        else
            return false;
    }

    /**
     * Returns "" when no map is current.
     */
    public final String getItemPath(String urlKey) {
        if (currentMap != null)
            return currentMap.getPath(urlKey);
        else
            return "";
    }

    /**
     * Returns false when no map is current, the key is null or empty, CacheUtils.isConnected()
     * reports no connection, or the item is not cached. Returns true in every other case. An empty
     * stored path returns true without changing the flag or state.
     */
    public final boolean deleteCachedFile(String key) {
        if (currentMap == null || key == null || key.length() <= 0 || !CacheUtils.isConnected() ||
                !currentMap.isCached(key))
            return false;

        final String path = currentMap.getPath(key);
        if (path == null || path.length() <= 0) {
            return true;
        }

        File check = new File(path);
        if (check.exists()) {
            // Deletion runs asynchronously. True is returned before it finishes, and the outcome
            // arrives as a DELETED or ERROR broadcast.
            // The map is kept for the callback, as the service may select another or go first.
            final AudioCacheMap map = currentMap;
            new FileDeleteTask((boolean success) -> {
                if (success) {
                    map.setFlag(key, false);
                    map.setState(key, CacheState.READY);
                    broadcastDeleted(key, path);
                } else {
                    broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                }
            }).execute(path);

            return true;
        }

        // The file is already gone, so the flag and state are reset at once. No DELETED broadcast
        // is sent from this method on this path.
        currentMap.setFlag(key, false);
        currentMap.setState(key, CacheState.READY);
        return true;
    }

    /**
     * Forwards to the current map and does nothing when no map is current, as after onDestroy.
     * setItemProgress and setItemFlag follow the same pattern.
     */
    public final void setItemState(String urlKey, CacheState state) {
        if (currentMap != null) currentMap.setState(urlKey, state);
    }

    public final void setItemProgress(String urlKey, int progress) {
        if (currentMap != null) currentMap.setProgress(urlKey, progress);
    }

    public final void setItemFlag(String urlKey, boolean flag) {
        if (currentMap != null) currentMap.setFlag(urlKey, flag);
    }
}
