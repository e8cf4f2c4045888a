package com.mivorio.dev385961.app781303;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A background service that downloads a file from a server and saves it on the local file system.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.mivorio.dev385961.app781303.FileDownloader.action.CANCEL";

    public static final String BROADCAST_CANCELLED = "com.mivorio.dev385961.app781303.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev385961.app781303.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev385961.app781303.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.mivorio.dev385961.app781303.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev385961.app781303.FileDownloader.broadcast.PROGRESS";

    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev385961.app781303.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev385961.app781303.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev385961.app781303.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev385961.app781303.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev385961.app781303.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev385961.app781303.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev385961.app781303.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev385961.app781303.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev385961.app781303.extra.UNACCEPTABLE_MIME_TYPES";

    LocalBroadcastManager broadcastManager;

    /**
     * True if currently downloading will be cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The URI of the file that is currently downloading.
     */
    private volatile String fromUri;

    /**
     * A helper object that handles progress reporting.
     */
    volatile ProgressReporter progressReporter;

    /**
     * A timestamp indicating when the current transaction started. Used
     * to correctly identify cancellation messages that may have been received
     * late.
     */
    private volatile long timestamp;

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
        // Stops an in-flight download if the service is destroyed while the worker thread is still
        // running.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // CANCEL was acted on in onStartCommand; its queued copy does nothing here.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.fromUri = fromUri;
        // A missing timestamp becomes 0, which disables the staleness check in onStartCommand.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            final String errorMessage = getString(R.string.error_invalid_parameters);
            sendError(fromUri, errorMessage, intent);
            return;
        }

        // Do the actual download
        final File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation takes precedence, so no DOWNLOADED broadcast is sent even when a file was
        // returned.
        if (cancelled) {
            sendCancelled(fromUri, intent);
            return;
        }
        if (result != null) {
            // Call back with the downloaded file path
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_DOWNLOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                resultIntent.putExtras(intent.getExtras());
            }
            resultIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
            resultIntent.putExtra(FileDownloader.EXTRA_TO_PATH, result.getAbsolutePath());
            broadcastManager.sendBroadcast(resultIntent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel requests are handled here, on the main thread, because IntentService queues
        // intents for onHandleIntent on a single worker thread. Queued there, a cancel would only
        // run after the download it targets had finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    // Extract parameters from the message
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // Did we receive the notification in time?
                    final boolean timestampValid = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                    // A message without a URI cancels unconditionally; otherwise the URI must
                    // match the request that's currently executing and the timestamp must be valid
                    final boolean requestMatches = fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampValid);
                    if (requestMatches) {
                        // Both flags are set: the service flag decides which broadcast follows the
                        // download, and the reporter flag makes onProgress tell the downloader to
                        // stop.
                        cancelled = true;
                        if (progressReporter != null) {
                            progressReporter.cancelled = true;
                        }
                        sendCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // The cancel intent is also passed on to IntentService, which queues it for onHandleIntent
        // like any other intent; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Downloads a file.
     *
     * @param fromUri               The URI of the file to be downloaded
     * @param toPath                The local file system path where the downloaded file will be saved. This must
     *                              be a fully-qualified file or folder name.
     * @param acceptHeader          If non-null, an Accept header string for an HTTP request.
     * @param unacceptableMimeTypes A collection of MIME types that do not represent valid files. If the downloaded
     *                              file has one of these MIME types the download is aborted and an error is broadcast.
     * @param overwrite             If set to true then any previously existing file with the same name
     *                              will be overwritten.
     * @param originalIntent        The original intent used to start this service, so progress broadcast messages can
     *                              include any extra data from this intent that the caller needs.
     * @return The saved file, or null if the download failed.
     */
    private File downloadFile(final String fromUri,
                              final String toPath,
                              final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes,
                              final boolean overwrite,
                              final Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File result = new File(toPath);
        // When the target is a folder, the file name is guessed from the URI and the file is
        // placed inside that folder.
        if (result.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            result = new File(result, filename);
        }
        // If file already exists, and we were asked not to overwrite, just exit here
        if (!overwrite) {
            // Returns the existing file without a DOWNLOADING broadcast. The caller still
            // broadcasts DOWNLOADED for it.
            if (result.exists()) {
                return result;
            }
        }

        // Configure a wifi lock to ensure that wifi is not shut off during this download
        final Context context = getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            // Send a broadcast to indicate we're starting the download
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(BROADCAST_DOWNLOADING);
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                downloadingIntent.putExtras(originalIntent.getExtras());
            }
            // Set after the caller's extras are copied, so these values replace any the caller
            // supplied under the same keys.
            downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadingIntent.putExtra(EXTRA_TO_PATH, result.getAbsolutePath());
            broadcastManager.sendBroadcast(downloadingIntent);

            // Stored in a field so that onStartCommand and onDestroy, on other threads, can flag
            // it as cancelled. The intent is copied so later extras don't touch the caller's
            // instance.
            progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30 * 1000 /* 30 seconds */, 60 * 1000 /* 60 seconds */);
            if (connection != null) {
                // If the indicated content type is not acceptable, throw an exception
                if (unacceptableMimeTypes != null && HttpDownloader.hasContentType(connection, unacceptableMimeTypes)) {
                    // FileNotFoundException is an IOException, so this reaches the catch below and
                    // is broadcast as an error with this message.
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                // Do the actual download
                HttpDownloader.download(connection, result, progressReporter);
            }

            return result;
        } catch (final IOException ex) {
            ex.printStackTrace();
            sendError(fromUri, ex.getMessage(), originalIntent);
        } finally {
            // Released only if held, because the lock may never have been acquired.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Broadcasts a message indicating the download was cancelled.
     *
     * @param fromUri        The full uri of the file being downloaded.
     * @param originalIntent The original intent used to start this service. Any extra data in this intent
     *                       that the recipient needs will be sent along.
     */
    private void sendCancelled(final String fromUri,
                               final Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a message indicating an error occurred.
     *
     * @param fromUri        The full uri of the file being downloaded.
     * @param errorMessage   The text of the error
     * @param originalIntent The original intent used to start this service. Any extra data in this intent
     *                       that the recipient needs will be sent along.
     */
    private void sendError(final String fromUri,
                           final String errorMessage,
                           final Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receives progress messages from the networking class, broadcasts them and
     * tells the networking class when the download has been cancelled.
     */
    final class ProgressReporter implements HttpDownloader.ProgressCallback {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MB
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long totalBytesRead) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, totalBytesRead);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            // Returning true tells the downloader to stop. Once cancelled, no further progress
            // broadcasts are sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
