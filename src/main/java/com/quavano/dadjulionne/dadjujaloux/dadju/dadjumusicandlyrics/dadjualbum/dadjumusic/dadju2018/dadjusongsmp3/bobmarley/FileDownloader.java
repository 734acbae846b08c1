/*
 * Downloads one URI per queued intent into a file, holding a Wi-Fi lock during the transfer, and
 * reports each stage by local broadcast (downloading, progress, downloaded, cancelled, error).
 * Each broadcast copies the request intent's extras and then sets EXTRA_FROM_URI. onHandleIntent
 * runs each request on the worker thread, stores its URI and timestamp in fields, and calls
 * downloadFile, which hands the transfer to DownloadEngine with a ProgressReporter. Cancel intents
 * are handled in onStartCommand on the main thread; it sets the volatile cancelled flags that the
 * worker and the reporter read, and onDestroy sets them too.
 */
package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley";
    private static final String ACTION_CANCEL = PREFIX + ".FileDownloader.action.CANCEL";
    private static final String ACTION_DOWNLOADING = PREFIX + ".FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED = PREFIX + ".FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_CANCELLED = PREFIX + ".FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = PREFIX + ".FileDownloader.broadcast.ERROR";
    private static final String ACTION_PROGRESS = PREFIX + ".FileDownloader.broadcast.PROGRESS";
    private static final String EXTRA_FROM_URI = PREFIX + ".extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + ".extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = PREFIX + ".extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + ".extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + ".extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = PREFIX + ".extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + ".extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + ".extra.TOTAL_BYTES";

    /**
     * Timestamp of the running task, 0 when the request had none; onStartCommand compares a
     * cancel's timestamp with it, which is why it is volatile.
     */
    private volatile long timestamp;
    /**
     * Set on the main thread by a matching cancel or by onDestroy; read by the worker once
     * downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * URI of the running task, matched against a cancel's EXTRA_FROM_URI and reported in the
     * cancelled broadcast.
     */
    private volatile String fromUri;
    /**
     * Replaced for each download so that a cancel can flag the transfer now in progress.
     */
    ProgressReporter progressListener;
    /**
     * Created in onCreate; every send method uses it.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null for a null URI or path or after an IOException, which it reports by error
     * broadcast. It returns the existing file untouched when overwrite is false, and otherwise the
     * downloaded file.
     */
    private File downloadFile(String fromUri, String toPath, String accept, Collection<String> unacceptableContentTypes,
                              boolean overwrite, Intent taskIntent) {
        if (null == fromUri || null == toPath)
            return null;
        File toFile = new File(toPath);
        // A directory path gets a file name guessed from the URI; the IllegalArgumentException
        // thrown when none is found leaves this method and onHandleIntent.
        if (toFile.isDirectory()) {
            String name = URLUtil.guessFileName(fromUri, null, null);
            if (null == name) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, name);
        }
        // No downloading broadcast is sent here, but onHandleIntent still sends a downloaded
        // broadcast for the file it returns.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (null != wifiLock) {
                // Not reference-counted, so one release frees the lock however many times it was
                // acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            // Sent before the transfer starts, with the resolved absolute path.
            sendDownloadingBroadcast(fromUri, toFile.getAbsolutePath(), taskIntent);
            progressListener = new ProgressReporter(fromUri, new Intent(taskIntent));
            DownloadEngine.download(fromUri, toFile, accept, unacceptableContentTypes, progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), taskIntent);
            return null;
        } finally {
            // Checking isHeld covers the case where acquire threw.
            if (null != wifiLock && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return toFile;
    }

    /**
     * fromUri comes from the service field and is written after the copied extras. When called
     * from onStartCommand, the broadcast therefore names the running download, not the URI in the
     * cancel intent.
     */
    private void sendCancelledBroadcast(String fromUri, Intent taskIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != taskIntent && null != taskIntent.getExtras())
            broadcastIntent.putExtras(taskIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Tells listeners the resolved target path before any bytes arrive.
     */
    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent taskIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != taskIntent)
            broadcastIntent.putExtras(taskIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by onHandleIntent only when the task was not cancelled and a file came back.
     */
    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent taskIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != taskIntent)
            broadcastIntent.putExtras(taskIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * errorMessage may be null, since it comes from an exception message.
     */
    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent taskIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != taskIntent && null != taskIntent.getExtras())
            broadcastIntent.putExtras(taskIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any broadcast; in the Service lifecycle onCreate runs before
        // onStartCommand and onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the reporter so its next onProgress call returns true to DownloadEngine.
        cancelled = true;
        if (null != progressListener)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are answered in onStartCommand; queued here they are not downloads.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Stored in fields rather than locals so onStartCommand can match a cancel against the
        // running task.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // With no overwrite extra, an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (null == fromUri || null == toPath) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(fromUri, toPath, accept, unacceptableContentTypes, overwrite, intent);
        // Cancellation is checked first, so a download that finished after a cancel still reports
        // cancelled. A null file without a cancel has already had its error broadcast.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
        } else if (null != file) {
            sendDownloadedBroadcast(fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if (null != action && action.equals(ACTION_CANCEL)) {
                String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request older than the running task does not apply to it
                boolean sameTasks = true;
                // For example, a running task stamped 2000 ignores a cancel stamped 1500. A 0 on
                // either side skips the comparison.
                if (0 != cancelTimestamp && 0 != timestamp && cancelTimestamp < timestamp) {
                    sameTasks = false;
                }
                // A null URI cancels whatever is running and an empty one cancels nothing. Any
                // other URI must equal the running task's URI and pass the timestamp test.
                if (null == cancelFromUri || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && sameTasks)) {
                    cancelled = true;
                    if (null != progressListener)
                        progressListener.cancelled = true;
                    sendCancelledBroadcast(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is queued as well, which is why onHandleIntent skips ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives the total size and read counts from DownloadEngine, turns them into progress
     * broadcasts, and returns its cancelled flag after each update.
     */
    private final class ProgressReporter implements DownloadEngine.ProgressCallback {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;

        ProgressReporter(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getUpdateThreshold() {
            // The larger of 5% of the total and 2 MiB. For example, 100 MiB gives 5,242,880, and
            // 10 MiB or an unknown total of 0 gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long readBytes) {
            if (!cancelled) {
                sendProgressBroadcast(fromUri, readBytes, totalBytes, requestIntent);
            }
            // Once flagged, no further progress broadcasts are sent.
            return cancelled;
        }

        private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent taskIntent) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PROGRESS);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (null != taskIntent)
                broadcastIntent.putExtras(taskIntent.getExtras());
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(broadcastIntent);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called, totalBytes stays 0, and progress broadcasts report a total of
            // 0.
            this.totalBytes = totalBytes;
        }
    }
}
