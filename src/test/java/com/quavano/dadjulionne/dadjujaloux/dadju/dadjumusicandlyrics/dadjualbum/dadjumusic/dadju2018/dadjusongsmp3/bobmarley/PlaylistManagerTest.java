/*
 * Runs the playlist manager service one command at a time: each intent is handled by a service
 * built with Robolectric, the loopers are drained, and heard() reads the broadcasts back as one
 * compact string. The current playlist is held statically on the manager, so setUp and tearDown
 * clear it and each test sets the playlist it needs. The tests cover expanding from resource
 * arrays and saving, loading under age limits and from bad or missing files, errors when there is
 * no playlist, and a cancel that affects later commands to the same instance.
 */
package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.List;

/** Audio448564_PlaylistManager as the app runs it: intents in, local broadcasts out. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the manager's actions and broadcasts; extras use X instead.
     */
    private static final String PRE = "com.exampleapps.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.Audio448564.PlaylistManager.";
    private static final String X = "com.exampleapps.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.PlaylistManager.extra.";
    private static final String B = PRE + "broadcast.";

    private Application app;
    private List<Intent> got;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        Audio448564_PlaylistManager.setCurrentPlaylist(null);
        got = Host.record(B + "PLAYLIST_LOADED", B + "PLAYLIST_NOT_LOADED", B + "PLAYLIST_EXPANDED",
                B + "PLAYLIST_SAVED", B + "ERROR");
    }

    @After
    public void tearDown() {
        Audio448564_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Every command carries the file name p.dat.
     */
    private Intent intent(final String action) {
        return new Intent(PRE + "action." + action, null, app, Audio448564_PlaylistManager.class)
                .putExtra(X + "FILENAME", "p.dat");
    }

    /**
     * Four resource arrays that give the file, title, description and track type of each item by
     * index.
     */
    private Intent expand() {
        return intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.audio_files)
                .putExtra(X + "TITLES_RES_ID", R.array.audio_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.audio_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.audio_track_types);
    }

    /**
     * Adds a maximum age in milliseconds; e.g. load("p.dat", 1L) allows 1 ms, which a file saved
     * 20 ms earlier exceeds.
     */
    private Intent load(final String filename, final long maxAge) {
        return Audio448564_PlaylistManager.buildLoadIntent(app, filename).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Each call builds a new instance with start id 1, so nothing kept inside an instance carries
     * over between calls; the cancel test reuses one instance instead.
     */
    private Audio448564_PlaylistManager run(final Intent intent) {
        final Audio448564_PlaylistManager service =
                Robolectric.buildService(Audio448564_PlaylistManager.class, intent).create().startCommand(0, 1).get();
        Host.drain();
        return service;
    }

    /** The broadcasts since the last call, as "ACTION STATUS;". */
    private String heard() {
        final StringBuilder s = new StringBuilder();
        for (final Intent i : got) {
            // A missing STATUS prints as "null", e.g. "PLAYLIST_SAVED null;".
            s.append(i.getAction().substring(B.length())).append(' ').append(i.getStringExtra(X + "STATUS")).append(';');
        }
        got.clear();
        return s.toString();
    }

    /**
     * Joins the id, the name and each item's fields with | and , so that two playlists can be
     * compared as one string.
     */
    private static String dump(final Playlist p) {
        final StringBuilder s = new StringBuilder(p.id + '|' + p.name);
        for (final AudioItem item : p.items) {
            s.append('|').append(item.file).append(',').append(item.title).append(',').append(item.description)
                    .append(',').append(item.trackType).append(',').append(item.isStream());
        }
        return s.toString();
    }

    private Playlist empty() {
        return new Playlist(new Playlist.PlaylistStore(), app);
    }

    @Test
    public void expandSavesAndLoadReadsTheSavedPlaylistBack() {
        final Playlist old = empty();
        Audio448564_PlaylistManager.setCurrentPlaylist(old);
        // SAVE_AFTER_EXPANDING makes one command broadcast both EXPANDED and SAVED.
        run(expand().putExtra(X + "SAVE_AFTER_EXPANDING", true));
        assertEquals("PLAYLIST_EXPANDED null;PLAYLIST_SAVED null;", heard());
        final Playlist expanded = Audio448564_PlaylistManager.getCurrentPlaylist();
        // Expanding keeps the playlist's id and also makes it AudioService's playlist.
        assertEquals(old.id, expanded.id);
        assertSame(expanded, AudioService.playlist);
        final String[] files = app.getResources().getStringArray(R.array.audio_files);
        final String[] titles = app.getResources().getStringArray(R.array.audio_titles);
        final String[] descriptions = app.getResources().getStringArray(R.array.audio_descriptions);
        assertEquals(3, expanded.items.size());
        for (int i = 0; i < 3; i++) {
            final AudioItem item = expanded.items.get(i);
            assertEquals(files[i] + titles[i] + descriptions[i], item.file + item.title + item.description);
        }
        // Of the three items, the first is a stream and the second is not.
        assertTrue(expanded.items.get(0).isStream());
        assertFalse(expanded.items.get(1).isStream());

        Audio448564_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, loading p.dat rebuilds one equal to the expanded playlist,
        // field by field.
        run(Audio448564_PlaylistManager.buildLoadIntent(app, "p.dat"));
        assertEquals("PLAYLIST_LOADED null;", heard());
        assertEquals(PlaylistStatus.FRESH, Audio448564_PlaylistManager.readStatus(app));
        assertEquals(dump(expanded), dump(Audio448564_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void loadRefusesStaleBrokenMissingAndUnnamedFiles() throws Exception {
        Audio448564_PlaylistManager.setCurrentPlaylist(empty());
        run(intent("SAVE"));
        assertEquals("PLAYLIST_SAVED null;", heard());
        Audio448564_PlaylistManager.setCurrentPlaylist(null);
        // The pause makes the saved file older than the 1 ms limit, so the load reports STALE.
        Thread.sleep(20);
        run(load("p.dat", 1L));
        // bad.dat holds five bytes that the loader reports as ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput("bad.dat", 0)) {
            out.write(new byte[] {0, 0, 0, 1, 0});
        }
        run(load("bad.dat", 0L));
        run(load("none.dat", 0L));
        // An empty name gives an ERROR broadcast instead of PLAYLIST_NOT_LOADED.
        run(load("", 0L));
        assertEquals("PLAYLIST_NOT_LOADED STALE;PLAYLIST_NOT_LOADED ERROR_LOADING;"
                + "PLAYLIST_NOT_LOADED NOT_FOUND;ERROR ERROR_LOADING;", heard());
        // None of the failed loads set a current playlist.
        assertNull(Audio448564_PlaylistManager.getCurrentPlaylist());
        // within the age limit the same file loads
        run(load("p.dat", 60_000L));
        assertEquals("PLAYLIST_LOADED null;", heard());
    }

    @Test
    public void expandAndSaveWithoutAPlaylistReportErrors() {
        // Without a current playlist, expand and save each broadcast an error, and no file is
        // written.
        run(expand());
        run(intent("SAVE"));
        assertEquals("ERROR ERROR_EXPANDING;ERROR ERROR_SAVING;", heard());
        assertFalse(app.getFileStreamPath("p.dat").exists());
    }

    @Test
    public void cancelIsReportedByTheNextLoadAndExpandOfThatService() {
        // The cancel goes to a fresh instance, which then takes the next two commands with start
        // ids 2 and 3.
        final Audio448564_PlaylistManager service = run(intent("CANCEL"));
        service.onStartCommand(Audio448564_PlaylistManager.buildLoadIntent(app, "p.dat"), 0, 2);
        Host.drain();
        final Playlist old = empty();
        Audio448564_PlaylistManager.setCurrentPlaylist(old);
        service.onStartCommand(expand(), 0, 3);
        Host.drain();
        assertEquals("ERROR CANCELLED_LOADING;ERROR CANCELLED_EXPANDING;", heard());
        // The cancelled expand leaves the current playlist untouched and stores
        // CANCELLED_EXPANDING as the status.
        assertSame(old, Audio448564_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio448564_PlaylistManager.readStatus(app));
    }
}
