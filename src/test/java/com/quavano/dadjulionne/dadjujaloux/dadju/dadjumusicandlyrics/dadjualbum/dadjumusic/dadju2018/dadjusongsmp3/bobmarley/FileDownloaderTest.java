/*
 * Runs the file downloader service through Robolectric and Host: a start intent with FROM_URI and
 * TO_PATH goes in, and DOWNLOADING, PROGRESS, DOWNLOADED or ERROR local broadcasts come out,
 * recorded in got. One test also calls DownloadEngine.download directly with a progress callback,
 * to check that a callback returning true stops the transfer and leaves no file behind.
 */
package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String Q = "com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.";
    static final String B = Q + "FileDownloader.broadcast.";

    Application app;
    List<Intent> got;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        got = Host.record(B + "DOWNLOADING", B + "PROGRESS", B + "DOWNLOADED", B + "ERROR");
    }

    @Test
    public void downloadsIntoAFolderWithProgressAndStopsWhenAsked() throws Exception {
        // 3 << 20 is 3,145,728 zero bytes, large enough that a progress report reaches 2 << 20 =
        // 2,097,152 bytes before the end.
        final int size = 3 << 20;
        final String url = Host.serve("/music/song.mp3", 200, "audio/mpeg", new byte[size]);
        final File dir = app.getCacheDir();
        // TO_PATH names a folder, so the file name song.mp3 comes from the last segment of the
        // URL.
        app.startService(new Intent(app, FileDownloader.class)
                .putExtra(Q + "extra.FROM_URI", url).putExtra(Q + "extra.TO_PATH", dir.getPath()));
        // A cancel for another download changes nothing.
        app.startService(new Intent(Q + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(Q + "extra.FROM_URI", url + "?other"));
        Host.runStartedServices();
        // Three broadcasts in all, so exactly one PROGRESS arrived before DOWNLOADED, and the
        // cancel for the other URI added none.
        assertEquals(3, got.size());
        final File file = new File(dir, "song.mp3");
        assertEquals(size, file.length());
        assertEquals(B + "PROGRESS", got.get(1).getAction());
        assertEquals(size, got.get(1).getLongExtra(Q + "extra.TOTAL_BYTES", 0));
        assertTrue(got.get(1).getLongExtra(Q + "extra.PROGRESS_BYTES", 0) >= 2 << 20);
        assertEquals(B + "DOWNLOADED", got.get(2).getAction());
        assertEquals(file.getPath(), got.get(2).getStringExtra(Q + "extra.TO_PATH"));

        // A progress callback answering true stops the download and leaves no partial file.
        final File part = new File(dir, "part.mp3");
        final int[] calls = {0};
        // Returning true from the very first onProgress call ends the download there, so the
        // callback runs once and part.mp3 is removed.
        DownloadEngine.download(url, part, "audio/*", null, new DownloadEngine.ProgressCallback() {
            public int getUpdateThreshold() {
                return 4096;
            }

            public void setTotalBytes(long totalBytes) {
            }

            public boolean onProgress(long readBytes) {
                calls[0]++;
                return true;
            }
        });
        assertEquals(1, calls[0]);
        assertFalse(part.exists());
    }

    @Test
    public void noUriIsAnError() throws Exception {
        app.startService(new Intent(app, FileDownloader.class).putExtra(Q + "extra.TO_PATH", app.getCacheDir().getPath()));
        Host.runStartedServices();
        // Only an ERROR broadcast arrives, with no DOWNLOADING before it, and it carries the app's
        // invalid-parameters message.
        assertEquals(1, got.size());
        assertEquals(B + "ERROR", got.get(0).getAction());
        assertEquals(app.getString(R.string.error_invalid_parameters), got.get(0).getStringExtra(Q + "extra.ERROR_MESSAGE"));
    }
}
