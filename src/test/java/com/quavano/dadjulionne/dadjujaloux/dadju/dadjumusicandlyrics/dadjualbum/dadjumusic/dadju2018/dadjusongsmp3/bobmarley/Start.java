/*
 * Opens the Audio448564 screen as a launcher would while a StreamServer stub listens on port 8000.
 * It runs the services the screen starts until the playlist shows items, prints every track,
 * clicks the last stream track, then prints the fields of the track info dialog that appears. The
 * stub is stopped in finally, whether or not the run succeeds.
 */
package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StreamServer;

/** The start: the screen as a launcher opens it, with the stub station on the playlist's port 8000. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Started before the screen, so the station is already listening when the stream track is
        // clicked.
        final StreamServer station = new StreamServer(8000, "Stub Artist - Stub Song");
        station.start();
        try {
            final Audio448564 screen = Robolectric.buildActivity(Audio448564.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            final ListView list = screen.findViewById(R.id.playlist);
            // The host's part: run the services the screen starts (load, then expand and save).
            while (list.getCount() == 0 && Host.runStartedServices() > 0) {
            }
            // Index of the last item whose isStream() is true; the loop overwrites it each time it
            // finds one.
            int stream = -1;
            for (int i = 0; i < list.getCount(); i++) {
                // List positions are read against the current playlist's items in the same order.
                final AudioItem item = Audio448564_PlaylistManager.getCurrentPlaylist().items.get(i);
                System.out.println("Track " + i + ": " + list.getItemAtPosition(i) + " (" + item.trackType + " " + item.file + ")");
                if (item.isStream()) {
                    stream = i;
                }
            }
            list.performItemClick(null, stream, stream);
            // Polls until the screen's showingTrackInfo flag is true, failing after Host.until's
            // 10 second limit.
            Host.until(() -> screen.showingTrackInfo);
            final Dialog info = ShadowDialog.getLatestDialog();
            // Labels paired by index with the dialog view ids on the next line.
            final String[] names = {"Title", "Artist", "Album", "Year", "Now playing", "Description"};
            final int[] ids = {R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album,
                    R.id.track_info_year, R.id.track_info_shoutcast, R.id.track_info_description};
            for (int i = 0; i < ids.length; i++) {
                System.out.println(names[i] + ": " + ((TextView) info.findViewById(ids[i])).getText());
            }
        } finally {
            station.stop();
        }
    }
}
