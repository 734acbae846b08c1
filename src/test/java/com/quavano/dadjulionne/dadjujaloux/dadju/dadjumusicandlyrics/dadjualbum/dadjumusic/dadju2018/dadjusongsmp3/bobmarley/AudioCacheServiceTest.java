/*
 * Drives the audio cache service through Robolectric as its clients do: intents passed to
 * onStartCommand, or calls on the bound service, go in, and the local broadcasts it sends come
 * out, recorded by Host.record. Each test serves audio from Host's loopback HTTP server, then
 * calls Host.runStartedServices so that the downloader and the other services the cache starts
 * actually run. setUp resets the broadcast manager before recording, and points java.io.tmpdir at
 * the app cache directory, which tearDown restores. The tests cover download, repeat and
 * overwrite, delete, error and cancel states, saving and loading the cache map, and a download
 * that finishes after another map was selected.
 */
package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix that every action, extra and broadcast name below is built from; the service
     * must use the same strings for these intents and filters to match.
     */
    static final String Q = "com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.";
    static final String B = Q + "AudioCache.broadcast.";
    /**
     * Payload served as the mp3; the cached file is compared byte for byte against it.
     */
    static final byte[] BODY = "ID3 some audio".getBytes();
    /**
     * Read once when the class loads, before setUp changes the property, so tearDown can put the
     * real value back.
     */
    static final String TMP = System.getProperty("java.io.tmpdir");

    AudioCacheService svc;
    /**
     * Broadcasts recorded in delivery order since setUp; actions() and last() read from it.
     */
    List<Intent> got;

    @Before
    public void setUp() throws Exception {
        // Must come before Host.record, so the receiver registers on a fresh broadcast manager and
        // not on one still holding an earlier test's receivers.
        Host.reset();
        // Android points java.io.tmpdir at the app's cache directory at process start.
        System.setProperty("java.io.tmpdir", RuntimeEnvironment.getApplication().getCacheDir().getPath());
        got = Host.record(B + "DOWNLOADED", B + "ALREADY_IN_CACHE", B + "ERROR", B + "DELETED", B + "SAVED", B + "LOADED");
        svc = bind();
    }

    @After
    public void tearDown() {
        // The property is JVM-wide, so it is restored for the test classes that run after this
        // one.
        System.setProperty("java.io.tmpdir", TMP);
    }

    /**
     * Creates the service with Robolectric and gets the instance through its binder. onBind is
     * called directly, so there is no connection to unbind and the service is only destroyed when
     * a test calls onDestroy.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheService bind() {
        return ((AudioBinder<AudioCacheService>) Robolectric.buildService(AudioCacheService.class).create().get()
                .onBind(new Intent())).getService();
    }

    /**
     * Recorded actions with the B prefix cut off, e.g. B + "SAVED" becomes "SAVED".
     */
    List<String> actions() {
        final List<String> names = new ArrayList<>();
        for (Intent i : got) names.add(i.getAction().substring(B.length()));
        return names;
    }

    /**
     * Most recent broadcast; throws when nothing was recorded.
     */
    Intent last() {
        return got.get(got.size() - 1);
    }

    /**
     * Sends one action with one string extra, using start id 1; e.g. command("DELETE", "FROM_URI",
     * url) sends Q + "AudioCache.action.DELETE" with Q + "extra.FROM_URI" set to url.
     */
    void command(String action, String extra, String value) {
        svc.onStartCommand(new Intent(Q + "AudioCache.action." + action).putExtra(Q + "extra." + extra, value), 0, 1);
    }

    @Test
    public void downloadsOnceIntoTheCacheThenDeletes() throws Exception {
        final String url = Host.serve("/one.mp3", 200, "audio/mpeg", BODY);
        final PendingIntent play = PendingIntent.getBroadcast(svc, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        svc.onStartCommand(new Intent(Q + "AudioCache.action.DOWNLOAD").putExtra(Q + "extra.FROM_URI", url)
                .putExtra(Q + "extra.AUTOPLAY", true).putExtra(Q + "extra.AUTOPLAY_INTENT", play), 0, 1);
        // Just after the start command the item is only QUEUED, because the downloader it started
        // has not run until runStartedServices.
        assertEquals(CacheState.QUEUED, svc.getItem(url).state);
        Host.runStartedServices();
        // With AUTOPLAY set, the pending intent given as AUTOPLAY_INTENT is sent once the download
        // completes, and Robolectric records it as an ordinary broadcast.
        assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        final String path = svc.getItemPath(url);
        assertEquals(CacheState.DOWNLOADED, svc.getItem(url).state);
        assertTrue(svc.isItemCached(url));
        assertTrue(path.startsWith(RuntimeEnvironment.getApplication().getCacheDir().getPath()));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        // The DOWNLOADED broadcast reports the same path in TO_PATH.
        assertEquals(path, last().getStringExtra(Q + "extra.TO_PATH"));

        // A repeat default download of a cached URL still returns true, but it starts no service
        // and answers with ALREADY_IN_CACHE instead.
        assertTrue(svc.downloadDefault(url));
        assertEquals(0, Host.runStartedServices());
        // Idling the loopers delivers that queued broadcast before the actions are read.
        Host.drain();
        assertEquals(List.of("DOWNLOADED", "ALREADY_IN_CACHE"), actions());
        // Nothing is downloading, so the service is out of the foreground.
        assertNull(shadowOf(svc).getLastForegroundNotification());

        // Overwrite fetches the file again over the cached one.
        final byte[] newer = "ID3 newer audio".getBytes();
        // Replaces the handler at the same path, so the same URL now returns the newer bytes.
        Host.serve("/one.mp3", 200, "audio/mpeg", newer);
        assertTrue(svc.download(url, true, false, null));
        Host.runStartedServices();
        assertArrayEquals(newer, Files.readAllBytes(new File(path).toPath()));

        command("DELETE", "FROM_URI", url);
        // Keeps the current map, because the checks after onDestroy go through this reference
        // rather than through the service.
        final AudioCacheMap map = svc.currentMap;
        // The service goes before the delete finishes.
        svc.onDestroy();
        // The delete finishes off the main looper, so the test polls with Host.until instead of a
        // single drain.
        Host.until(() -> actions().contains("DELETED"));
        assertFalse(new File(path).exists());
        // The item stays in the map, but it is back to READY and no longer cached.
        assertEquals(CacheState.READY, map.getItem(url).state);
        assertFalse(map.isCached(url));
    }

    @Test
    public void refusedTypeAndHttpErrorEndInError() throws Exception {
        final String page = Host.serve("/page", 200, "text/html; charset=utf-8", "<html/>".getBytes());
        final String gone = Host.serve("/gone.mp3", 404, "text/plain", "none".getBytes());
        svc.downloadDefault(page);
        svc.downloadDefault(gone);
        Host.runStartedServices();
        for (String url : new String[]{page, gone}) {
            assertEquals(CacheState.ERROR, svc.getItem(url).state);
            assertFalse(svc.isItemCached(url));
            assertFalse(new File(svc.getItemPath(url)).exists());
        }
        assertEquals(List.of("ERROR", "ERROR"), actions());
    }

    @Test
    public void cancelledDownloadIsMarkedCancelled() throws Exception {
        final String url = Host.serve("/cancel.mp3", 200, "audio/mpeg", BODY);
        svc.downloadDefault(url);
        // Takes the downloader's start intent off Robolectric's queue, so the test can hand it to
        // the same instance right after the cancel.
        final Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // A cancel without a URI cancels what the downloader runs, and stays set for it.
        Robolectric.buildService(FileDownloader.class, new Intent(Q + "FileDownloader.action.CANCEL"))
                .create().startCommand(0, 1).withIntent(download).startCommand(0, 2);
        Host.drain();
        // The cancel came with start id 1 and the download with start id 2, so the item ends
        // CANCELLED rather than DOWNLOADED.
        assertEquals(CacheState.CANCELLED, svc.getItem(url).state);
        assertFalse(svc.isItemCached(url));
    }

    @Test
    public void savesAndLoadsIntoANewInstance() throws Exception {
        final String url = Host.serve("/saved.mp3", 200, "audio/mpeg", BODY);
        svc.downloadDefault(url);
        Host.runStartedServices();
        // The SAVED broadcast gives back this file name in FILENAME.
        command("SAVE_CACHE", "FILENAME", "saved.dat");
        Host.runStartedServices();
        assertEquals("saved.dat", last().getStringExtra(Q + "extra.FILENAME"));
        assertEquals("SAVED", actions().get(1));
        // Nothing changed since: no second save.
        final Intent ifChanged = new Intent(Q + "AudioCache.action.SAVE_CACHE")
                .putExtra(Q + "extra.FILENAME", "saved.dat").putExtra(Q + "extra.ONLY_IF_CHANGED", true);
        // With ONLY_IF_CHANGED and no change since the last save, no service is started.
        svc.onStartCommand(ifChanged, 0, 2);
        assertEquals(0, Host.runStartedServices());
        // A change made while a save runs is saved by the next one.
        command("SAVE_CACHE", "FILENAME", "saved.dat");
        // Waits a few milliseconds so the state change comes after the save just sent.
        Thread.sleep(5);
        svc.setItemState(url, CacheState.DOWNLOADED);
        Host.runStartedServices();
        svc.onStartCommand(ifChanged, 0, 3);
        // Exactly one service runs, the save that picks up that change.
        assertEquals(1, Host.runStartedServices());

        // A new process starts with an empty registry.
        AudioCacheService.registerMap("saved.dat", null);
        svc = bind();
        svc.selectFile("saved.dat", false);
        Host.runStartedServices();
        // Index 4 is the fifth broadcast, after DOWNLOADED and three SAVED.
        assertEquals("LOADED", actions().get(4));
        assertTrue(svc.isItemCached(url));
        // The loaded item has the same path the first DOWNLOADED broadcast reported.
        assertEquals(got.get(0).getStringExtra(Q + "extra.TO_PATH"), svc.getItemPath(url));

        // A file that does not exist ends in an ERROR broadcast.
        command("LOAD_CACHE", "FILENAME", "missing.dat");
        Host.runStartedServices();
        assertEquals(List.of("DOWNLOADED", "SAVED", "SAVED", "SAVED", "LOADED", "ERROR"), actions());
    }

    @Test
    public void downloadForAnotherMapGoesIntoItsFile() throws Exception {
        final String url = Host.serve("/other.mp3", 200, "audio/mpeg", BODY);
        svc.selectFile("first.dat", false);
        svc.downloadDefault(url);
        svc.selectFile("second.dat", false);
        Host.runStartedServices();
        // The item never enters second.dat's map.
        assertFalse(svc.hasItem(url));
        // The updater's SAVED turns into DOWNLOADED; then the current map is saved.
        assertEquals(List.of("ERROR", "DOWNLOADED", "SAVED"), actions());
        final Intent done = got.get(1);
        assertEquals(url, done.getStringExtra(Q + "extra.FROM_URI"));
        // The file was still written to the reported path.
        assertTrue(new File(done.getStringExtra(Q + "extra.TO_PATH")).exists());

        // Reloading first.dat from disk shows that the finished download was recorded there, with
        // the same path.
        AudioCacheService.registerMap("first.dat", null);
        svc.selectFile("first.dat", false);
        Host.runStartedServices();
        assertTrue(svc.isItemCached(url));
        assertEquals(done.getStringExtra(Q + "extra.TO_PATH"), svc.getItemPath(url));
    }
}
