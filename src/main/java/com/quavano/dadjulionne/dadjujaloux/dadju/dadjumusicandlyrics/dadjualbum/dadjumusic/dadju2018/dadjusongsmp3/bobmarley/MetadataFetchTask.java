package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a stream's ICY (Shoutcast/Icecast) metadata over HTTP, off the main thread: asks for it with
 * Icy-MetaData: 1, takes the station's name from icy-name, skips icy-metaint bytes of audio and reads
 * StreamTitle from the metadata block that follows. Execute with the stream's URL.
 */
final class MetadataFetchTask extends AsyncTask<String, Object, TrackInfoResult> {

    /** Told on the main thread. */
    interface ResultListener {

        /** @param source the URL that code is about, one of the STATUS_ codes */
        void onStatus(String source, int code);

        /** @param result the stream's info, or null when it could not be had */
        void onResult(TrackInfoResult result);
    }

    /** Connected: the metadata comes from source. */
    static final int STATUS_CONNECTED = -1;
    /** Failed at source: no metadata from it. */
    static final int STATUS_FAILED = -2;
    /** Redirected: the stream has moved to source. */
    static final int STATUS_REDIRECTED = -3;

    private static final int MAX_REDIRECTS = 5;
    private static final int TIMEOUT_MILLIS = 15000;
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    private final ResultListener listener;

    MetadataFetchTask(final ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfoResult doInBackground(final String... urls) {
        String source = urls[0];
        try {
            for (int redirects = 0; ; redirects++) {
                final HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                try {
                    // Followed here rather than by the connection, so each new source is reported.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("Icy-MetaData", "1");
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    final int code = connection.getResponseCode();
                    final String location = connection.getHeaderField("Location");
                    if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                        source = new URL(new URL(source), location).toString();
                        publishProgress(source, STATUS_REDIRECTED);
                        continue;
                    }
                    // Throws for an HTTP error status.
                    final DataInputStream in = new DataInputStream(connection.getInputStream());
                    publishProgress(source, STATUS_CONNECTED);
                    return read(connection, in);
                } finally {
                    // A stream never ends by itself: drop it once the metadata is read.
                    connection.disconnect();
                }
            }
        } catch (IOException ex) {
            publishProgress(source, STATUS_FAILED);
            return null;
        }
    }

    private static TrackInfoResult read(final HttpURLConnection connection, final DataInputStream in) throws IOException {
        final String name = connection.getHeaderField("icy-name");
        final int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
        String nowPlaying = "";
        // Without icy-metaint the stream sends no metadata blocks, only its name.
        if (metaInt > 0) {
            in.readFully(new byte[metaInt]);
            // The length byte counts 16-byte units.
            final byte[] metadata = new byte[in.readUnsignedByte() * 16];
            in.readFully(metadata);
            final Matcher title = STREAM_TITLE.matcher(new String(metadata, StandardCharsets.UTF_8));
            if (title.find()) {
                nowPlaying = title.group(1);
            }
        }
        return new TrackInfoResult(null == name ? "" : name, nowPlaying);
    }

    @Override
    protected void onProgressUpdate(final Object... status) {
        listener.onStatus((String) status[0], (Integer) status[1]);
    }

    @Override
    protected void onPostExecute(final TrackInfoResult result) {
        listener.onResult(result);
    }
}
