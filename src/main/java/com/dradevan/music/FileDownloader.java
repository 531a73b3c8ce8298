/*
 * Downloads files one request at a time on the IntentService worker thread and reports each stage
 * as a local broadcast. onHandleIntent reads the request extras and calls downloadFile.
 * downloadFile holds a Wi-Fi lock, broadcasts DOWNLOADING and hands HttpDownloader a
 * ProgressReporter that broadcasts PROGRESS. onHandleIntent then sends DOWNLOADED, ERROR or
 * CANCELLED. Cancel requests are handled on the main thread in onStartCommand, which matches them
 * against the fromUri and timestamp of the running request. It stops the download by setting the
 * cancelled flags that the worker thread reads, which is why those fields are volatile.
 */
package com.dradevan.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/*
 * Service intent to handle file downloads.
 *
 */
public class FileDownloader extends IntentService {

    /**
     * Timestamp extra of the running request; onStartCommand uses it to ignore cancels older than
     * this download, and 0 turns that check off.
     */
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy and read on the worker thread once downloadFile
     * returns; nothing in this class clears it again.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download so a cancel can set the running reporter's own flag, which
     * reportProgress hands back to HttpDownloader.
     */
    ProgressReporter progressListener;
    /**
     * URI of the running request, compared with the FROM_URI extra of incoming cancel intents.
     */
    private volatile String fromUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /*
     * Kicks off a download of the specified path to the specified file.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> mimeTypeExcludes, boolean overwrite, Intent intent) {
        if ((fromUri == null) || (toPath == null)) {
            return null;
        }

        File outputFile = new File(toPath);
        // An existing directory gets a filename guessed from the URI, so a URI ending in song.mp3
        // with toPath pointing at a directory writes to that directory's song.mp3.
        if (outputFile.isDirectory()) {
            // no filename, so guess it
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // unable to guess filename
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            outputFile = new File(outputFile, filename);
        }

        // see if it already exists and if we should even download it again
        if ((!overwrite) && (outputFile.exists())) {
            return outputFile;
        }

        // Keep WIFI active during the download.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock however many times acquire was called.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged and the download goes on without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // let us continue, just report it
                    e.printStackTrace();
                }
            }

            // build output file details
            String returnToPath = outputFile.getAbsolutePath();

            // broadcast download starting
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dradevan.music.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // Copies the caller's extras so receivers can match the broadcast to their
                // request; FROM_URI and TO_PATH are written afterwards, so TO_PATH becomes the
                // absolute output path.
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.dradevan.music.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.dradevan.music.extra.TO_PATH", returnToPath);
            broadcastManager.sendBroadcast(broadcastIntent);

            // start download
            progressListener = new ProgressReporter(fromUri, new Intent(intent));
            HttpDownloader.download(fromUri, outputFile, acceptHeader, mimeTypeExcludes, progressListener);
            return outputFile;
        } catch (IOException e) {
            e.printStackTrace();
            // After an error, null is returned, so onHandleIntent sends no DOWNLOADED broadcast.
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // Runs on success, on IOException and on any unchecked exception, so the lock is never
            // left held by this method.
            if ((wifiLock != null) && (wifiLock.isHeld())) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Called from onStartCommand with the cancel intent and from onHandleIntent with the download
     * intent, so cancelling a running download sends a CANCELLED broadcast from each.
     */
    private void broadcastCancelled(String fromUri, Intent passThroughIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dradevan.music.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (passThroughIntent != null) {
            broadcastIntent.putExtras(passThroughIntent);
        }
        broadcastIntent.putExtra("com.dradevan.music.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * errorMessage comes from an exception message or a string resource and may be null.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent passThroughIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dradevan.music.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (passThroughIntent != null) {
            broadcastIntent.putExtras(passThroughIntent.getExtras());
        }
        broadcastIntent.putExtra("com.dradevan.music.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.dradevan.music.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any broadcast; onCreate runs before onStartCommand queues the first
        // intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Makes a download still in progress see the cancel, both through reportProgress and
        // through the check in onHandleIntent.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand; it is queued here only so that the service stops
        // once the requests before it are done.
        if ("com.dradevan.music.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.dradevan.music.extra.FROM_URI");
        // A missing timestamp reads as 0, which exempts this download from the stale-cancel check.
        timestamp = intent.getLongExtra("com.dradevan.music.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.dradevan.music.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.dradevan.music.extra.ACCEPT_HEADER");
        ArrayList<String> mimeTypeExcludes = intent.getStringArrayListExtra("com.dradevan.music.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so existing files are downloaded again unless the caller
        // says otherwise.
        boolean overwrite = intent.getBooleanExtra("com.dradevan.music.extra.OVERWRITE", true);

        // Missing extras produce an ERROR broadcast right away, possibly with a null FROM_URI.
        if ((fromUri == null) || (toPath == null)) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File outputFile = downloadFile(fromUri, toPath, acceptHeader, mimeTypeExcludes, overwrite, intent);
        // Checked before outputFile, so a cancelled request never reports DOWNLOADED even when
        // downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // Null here means an ERROR was already broadcast or the inputs were null.
        if (outputFile != null) {
            String returnToPath = outputFile.getAbsolutePath();

            // broadcast the file being downloaded
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dradevan.music.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.dradevan.music.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.dradevan.music.extra.TO_PATH", returnToPath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // check for cancelations
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so a cancel can act while the
            // worker thread is still inside a download.
            if ((action != null) && (action.equals("com.dradevan.music.FileDownloader.action.CANCEL"))) {
                String uri = intent.getStringExtra("com.dradevan.music.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.dradevan.music.extra.TIMESTAMP", 0);
                boolean doCancel = true;
                // Example: a cancel stamped 100 while the running request is stamped 200 is older
                // and is ignored; a cancel stamped 300 proceeds.
                if ((timestamp != 0) && (this.timestamp != 0) && (timestamp < this.timestamp)) {
                    // the timestamp is older
                    doCancel = false;
                }
                // The cancel is ignored if its URI is empty, names another download, or is stale;
                // a cancel without a URI always applies to the running request.
                if ((uri != null) && ((uri.length() <= 0) || (!uri.equals(fromUri)) || (!doCancel))) {
                    // the cancel is not for the current download, so ignore it
                    return super.onStartCommand(intent, flags, startId);
                }

                cancelled = true;
                if (progressListener != null) {
                    progressListener.cancelled = true;
                }
                broadcastCancelled(fromUri, intent);
                // stopSelf() without a start id stops the whole service, which triggers onDestroy.
                stopSelf();
            }
        }

        // Every intent, cancels included, is passed on so IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns HttpDownloader callbacks into PROGRESS broadcasts and carries its own cancelled flag
     * back to the downloader.
     */
    final class ProgressReporter implements HttpDownloader.ProgressListener {

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent passThroughIntent) {
            this.fromUri = fromUri;
            this.originalIntent = passThroughIntent;
        }

        /**
         * @see com.dradevan.music.HttpDownloader.ProgressListener#getChunkSize()
         */
        @Override
        public final int getChunkSize() {
            // Example: for 100 MB the chunk size is 5 MB, while 10 MB or an unset total of 0 gives
            // the 2 MiB floor.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        /**
         * @see com.dradevan.music.HttpDownloader.ProgressListener#reportProgress(long)
         */
        @Override
        public final boolean reportProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent.
            if (!cancelled) {
                // broadcast the download progress
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dradevan.music.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra("com.dradevan.music.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.dradevan.music.extra.PROGRESS_BYTES", progressBytes);
                broadcastIntent.putExtra("com.dradevan.music.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Returning the flag is how HttpDownloader learns of a cancel.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Sets both the chunk size and the TOTAL_BYTES extra of later progress broadcasts;
            // until it is called, the total is 0.
            this.totalBytes = totalBytes;
        }

    }

}
