/*
 * Robolectric tests of the Audio448564 activity: launching it with or without a saved
 * playlist.dat, and choosing tracks to see their info. A saved playlist is written through
 * PlaylistExpander and PlaylistStore, so in the format the app reads. Choosing clicks the list,
 * checks the progress dialog is up, waits for its removal and joins the info dialog's six fields
 * with "|", so an empty field shows as two bars.
 */
package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class Audio448564Test {

    /**
     * The expected strings follow this order: title, artist, album, year, shoutcast, description.
     */
    private static final int[] FIELDS = {R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album,
            R.id.track_info_year, R.id.track_info_shoutcast, R.id.track_info_description};

    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** Launches the screen as a launcher would and runs the services it starts. */
    private static Audio448564 launch() throws Exception {
        // setup() takes the activity through its lifecycle to resumed before the started services
        // are run.
        final Audio448564 screen = Robolectric.buildActivity(Audio448564.class).setup().get();
        Host.runStartedServices();
        return screen;
    }

    /** Saves a playlist of these tracks, titled "Track i", then launches. */
    private Audio448564 launchWithSaved(final String[] files, final String[] types) throws Exception {
        // Titles and descriptions come from the index, so expected values such as "Track 1" and
        // "About 1" can be written by hand.
        final String[] titles = new String[files.length];
        final String[] descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            descriptions[i] = "About " + i;
        }
        // Mode 0 is Context.MODE_PRIVATE; write puts the format int and a fresh timestamp before
        // the fields and items.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("playlist.dat", 0))) {
            new Playlist.PlaylistStore(new Playlist.PlaylistExpander("id", "Saved")
                    .expand(files, titles, descriptions, types).build()).write(out);
        }
        return launch();
    }

    private static List<String> listed(final Audio448564 screen) {
        final ListView list = screen.findViewById(R.id.playlist);
        final List<String> titles = new ArrayList<>();
        // Reads the adapter's items, not the visible rows, so rows off screen count too.
        for (int i = 0; i < list.getCount(); i++) {
            titles.add((String) list.getItemAtPosition(i));
        }
        return titles;
    }

    /** Chooses track i and waits until the progress dialog goes; returns the info dialog's fields. */
    private static String choose(final Audio448564 screen, final int i) throws Exception {
        ((ListView) screen.findViewById(R.id.playlist)).performItemClick(null, i, i);
        // Checked right after the click, before any waiting, so the dialog must be shown at once.
        assertTrue(shadowOf(screen).getDialogById(Audio448564.DIALOG_PROGRESS).isShowing());
        // Waits for removal: the tags listener, the untagged path and the error toast each call
        // removeDialog first.
        Host.until(() -> null == shadowOf(screen).getDialogById(Audio448564.DIALOG_PROGRESS));
        final Dialog info = shadowOf(screen).getDialogById(Audio448564.DIALOG_TRACK_INFO);
        final StringBuilder fields = new StringBuilder();
        for (final int id : FIELDS) {
            fields.append(((TextView) info.findViewById(id)).getText()).append('|');
        }
        return fields.toString();
    }

    @Test
    public void startListsThePlaylist() throws Exception {
        // Fresh install: the layout, its list expanded from the app's arrays, and saved.
        final Audio448564 screen = launch();
        assertTrue(screen.findViewById(R.id.audio448564_root) instanceof MaxTextureSizeLinearLayout);
        assertNotNull(((AspectRatioImageView) screen.findViewById(R.id.header_art)).getDrawable());
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.audio_titles)), listed(screen));
        assertTrue(app.getFileStreamPath("playlist.dat").exists());

        // A saved playlist is listed as it is.
        assertEquals(Arrays.asList("Track 0", "Track 1"),
                listed(launchWithSaved(new String[] {"/a.mp3", "http://localhost/b"}, new String[] {"file", "stream"})));
    }

    @Test
    public void choosingATrackShowsItsInfo() throws Exception {
        // Port 0 lets the stub pick a free port, read back with getPort; the text is what appears
        // later as its StreamTitle.
        final StreamServer station = new StreamServer(0, "Now On Air");
        station.start();
        final String stream = "http://localhost:" + station.getPort() + "/stream";
        // A real path, since the shadow retriever returns the metadata added below for exactly
        // this path.
        final String tagged = File.createTempFile("tagged", ".mp3").getPath();
        ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_YEAR, "1999");
        try {
            // One track per outcome: a stream, a tagged file, a missing file without tags, and a
            // stream source answering 404.
            final Audio448564 screen = launchWithSaved(
                    new String[] {stream, tagged, "/missing.mp3", Host.serve("/gone", 404, "text/plain", new byte[0])},
                    new String[] {"stream", "file", "file", "stream"});
            // Read after each choice: it shows the chosen title, or is hidden for the missing
            // file.
            final TextView banner = screen.findViewById(R.id.track_info_banner);

            // A stream: its station, the source its metadata came from, its StreamTitle.
            assertEquals("Track 0|" + StreamServer.STATION_NAME + "|" + stream + "||Now On Air|About 0|", choose(screen, 0));
            assertEquals("Info: Track 0", banner.getText().toString());
            // A file's tags.
            assertEquals("Track 1|An Artist|An Album|1999||About 1|", choose(screen, 1));
            assertEquals("Info: Track 1", banner.getText().toString());
            // A missing file: no tags, and the banner is told before the info is shown.
            assertEquals("Track 2|||||About 2|", choose(screen, 2));
            // GONE, not the title: the untagged path notifies while showingTrackInfo is still
            // false and the title not yet set.
            assertEquals(View.GONE, banner.getVisibility());
            // No info to be had: a toast.
            choose(screen, 3);
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        } finally {
            // In finally, so the server is stopped even when an assertion fails.
            station.stop();
        }
    }
}
