package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies one HTTP resource into a file on the caller's thread (FileDownloader's worker).
 */
public final class DownloadEngine {

    public interface ProgressCallback {
        /** Bytes read between two onProgress calls. */
        int getUpdateThreshold();

        /** Content-Length of the response, 0 when the server sent none. */
        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long readBytes);
    }

    private DownloadEngine() {
    }

    /**
     * An HTTP error status or a Content-Type in unacceptableContentTypes throws IOException before
     * anything is written. A failed or stopped download leaves no partial file behind.
     */
    static void download(String fromUri, File toFile, String accept, Collection<String> unacceptableContentTypes,
                         ProgressCallback cb) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (null != accept)
                connection.setRequestProperty("Accept", accept);
            final int status = connection.getResponseCode();
            if (status < 200 || status >= 300)
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            final String contentType = connection.getContentType();
            if (null != contentType && null != unacceptableContentTypes) {
                // Parameters such as "; charset=UTF-8" don't change the type.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String refused : unacceptableContentTypes) {
                    if (null != refused && mimeType.equals(refused.trim().toLowerCase(Locale.US)))
                        throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
                }
            }
            final long totalBytes = connection.getContentLength();
            // An unknown length (-1) is reported as 0.
            cb.setTotalBytes(Math.max(totalBytes, 0));
            final int threshold = cb.getUpdateThreshold();
            final InputStream in = new BufferedInputStream(connection.getInputStream());
            boolean complete = false;
            try {
                boolean stopped = false;
                final OutputStream out = new BufferedOutputStream(new FileOutputStream(toFile));
                try {
                    final byte[] buffer = new byte[8192];
                    long readBytes = 0;
                    long nextReport = threshold;
                    int count;
                    while (!stopped && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        readBytes += count;
                        if (readBytes >= nextReport) {
                            stopped = cb.onProgress(readBytes);
                            nextReport = readBytes + threshold;
                        }
                    }
                } finally {
                    out.close();
                }
                complete = !stopped;
            } finally {
                // Whether it failed or was stopped, a partial file must not pass for a download.
                if (!complete)
                    toFile.delete();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
