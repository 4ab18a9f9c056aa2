/*
 * Downloads a URI to a file on the IntentService worker thread, one queued request at a time, and
 * reports each stage as a local broadcast that carries the request intent's extras. onStartCommand
 * runs on the main thread and handles cancel requests at once, matching them against the URI and
 * timestamp that onHandleIntent stored for the current download. A match sets the service flag and
 * the current DownloadCallback's flag; the callback hands that flag back to Downloader from
 * onProgress. A Wi-Fi lock is held around the Downloader.download call.
 */
package com.evretec.notification.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * A cancel intent may carry EXTRA_FROM_URI and EXTRA_TIMESTAMP; with no URI it cancels
     * whatever download is current.
     */
    public static final String ACTION_CANCEL = "com.evretec.notification.sounds.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.evretec.notification.sounds.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.evretec.notification.sounds.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.evretec.notification.sounds.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "com.evretec.notification.sounds.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.evretec.notification.sounds.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.evretec.notification.sounds.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.evretec.notification.sounds.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.evretec.notification.sounds.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE = "com.evretec.notification.sounds.extra.OVERWRITE";

    public static final String BROADCAST_DOWNLOADING = "com.evretec.notification.sounds.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.evretec.notification.sounds.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.evretec.notification.sounds.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.evretec.notification.sounds.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.evretec.notification.sounds.FileDownloader.broadcast.CANCELLED";

    /**
     * Assigned in onCreate, so every broadcast helper relies on onCreate having run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    /**
     * Set by a matching cancel or by onDestroy, and read after Downloader.download returns to
     * choose between the cancelled and downloaded broadcasts.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the current download; onStartCommand sets its flag, which is what onProgress
     * returns to Downloader.
     */
    DownloadCallback callback;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marking both flags means a download still running sees cancellation on its next
        // onProgress call.
        cancelled = true;
        if (callback != null) callback.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; its queued intent downloads nothing.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Stored before the download starts so that a cancel arriving meanwhile can be compared
        // against them.
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String destinationPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so an existing file is downloaded again unless the caller
        // passes false.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUri != null && destinationPath != null) {
            File file = downloadFile(sourceUri, destinationPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation wins even when a file was returned; a null file without cancellation
            // means downloadFile already sent an error broadcast.
            if (cancelled)
                sendCancelledBroadcast(sourceUri, intent);
            else if (file != null)
                sendDownloadedBroadcast(sourceUri, file.getAbsolutePath(), intent);
        } else {
            // sourceUri may itself be null in this error broadcast.
            sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private File downloadFile(String uri, String destinationPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (uri == null || destinationPath == null) return null;

        File destinationFile = new File(destinationPath);
        // A directory destination gets a file name guessed from the URI, for example a URI ending
        // in bell.mp3 with directory /sdcard/x gives /sdcard/x/bell.mp3; the
        // IllegalArgumentException is not caught here.
        if (destinationFile.isDirectory()) {
            String filename = URLUtil.guessFileName(uri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            else
                destinationFile = new File(destinationFile, filename);
        }

        // An existing file is returned untouched with no downloading broadcast, and onHandleIntent
        // then reports it as downloaded.
        if (!overwrite && destinationFile.exists()) {
            return destinationFile;
        } else {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Without reference counting, a single release frees the lock however many
                    // times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If acquiring is unsupported, the exception is logged and the download
                        // goes ahead without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String destinationFilePath = destinationFile.getAbsolutePath();

                Intent download = new Intent();
                download.setAction(BROADCAST_DOWNLOADING);
                download.addCategory(Intent.CATEGORY_DEFAULT);
                // The caller's extras are copied first, then FROM_URI and TO_PATH are replaced, so
                // TO_PATH now holds the resolved file path rather than a directory.
                if (intent != null) download.putExtras(intent.getExtras());
                download.putExtra(EXTRA_FROM_URI, uri);
                download.putExtra(EXTRA_TO_PATH, destinationFilePath);
                broadcastManager.sendBroadcast(download);

                // The callback is created before the blocking download so a cancel on the main
                // thread can reach it.
                callback = new DownloadCallback(uri, new Intent(intent));

                // Blocks this worker thread until the transfer ends; progress arrives through the
                // callback meanwhile.
                Downloader.download(uri, destinationFile, acceptHeader, unacceptableMimeTypes, callback);

                // Returned even after a cancel; onHandleIntent checks the flag to decide which
                // broadcast to send.
                return destinationFile;
            } catch (IOException e) {
                e.printStackTrace();
                sendErrorBroadcast(uri, e.getMessage(), intent);
                return null;
            } finally {
                // Runs on success, error and cancel alike; isHeld skips release when acquire
                // failed.
                if (wifiLock != null) {
                    if (wifiLock.isHeld()) wifiLock.release();
                }
            }
        }
    }

    private void sendDownloadedBroadcast(String uri, String path, Intent intent) {
        Intent complete = new Intent();
        complete.setAction(BROADCAST_DOWNLOADED);
        complete.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) complete.putExtras(intent.getExtras());
        complete.putExtra(EXTRA_FROM_URI, uri);
        complete.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(complete);
    }

    private void sendErrorBroadcast(String uri, String message, Intent intent) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) error.putExtras(intent.getExtras());
        error.putExtra(EXTRA_FROM_URI, uri);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(error);
    }

    private void sendCancelledBroadcast(String uri, Intent intent) {
        Intent complete = new Intent();
        complete.setAction(BROADCAST_CANCELLED);
        complete.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) complete.putExtras(intent.getExtras());
        complete.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(complete);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero on either side matches; otherwise the cancel must be as new as the
                // download, e.g. a cancel stamped 100 is ignored for a download stamped 200.
                boolean tsValid = ts == 0 || this.timestamp == 0 || ts >= this.timestamp;

                // An empty URI never matches, while a null URI cancels unconditionally.
                if (uri == null
                        || uri.length() > 0 && uri.equals(this.sourceUri) && tsValid) {
                    cancelled = true;
                    if (callback != null) callback.cancelled = true;
                    // onHandleIntent sends a second cancelled broadcast once Downloader returns,
                    // since cancelled is now true.
                    sendCancelledBroadcast(this.sourceUri, intent);
                    // Stopping leads to onDestroy, which sets the flags again.
                    stopSelf();
                }
            }
        }
        // Cancel intents are queued too, and onHandleIntent returns early for them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Per-download listener that turns Downloader progress into broadcasts and carries its own
     * cancel flag.
     */
    final class DownloadCallback implements Downloader.DownloadListener {
        private String fromUri;
        /**
         * Stays 0 until Downloader calls setTotalBytes, so earlier progress broadcasts report a
         * total of 0.
         */
        private long totalBytes;
        private Intent sourceIntent;
        volatile boolean cancelled;

        DownloadCallback(String fromUri, Intent sourceIntent) {
            super();
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final boolean onProgress(long progress) {
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PROGRESS);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null)
                    broadcast.putExtras(sourceIntent.getExtras());
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(EXTRA_PROGRESS_BYTES, progress);
                broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Chunk is 5% of the total but at least 2 MiB: 100 MiB gives 5 MiB chunks, while 10 MiB
         * gives 512 KiB, raised to 2 MiB, for about 5 updates.
         */
        @Override
        public final int getChunkSize() {
            //this will create a progress bar with 20 points
            return Math.max((int) (totalBytes * 0.05D), 2 * 1024 * 1024);
        }
    }
}
