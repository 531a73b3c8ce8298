/*
 * Turns an audio item into the URI a player should open, and reports through a listener. Absolute
 * paths and file: URIs resolve straight to an existing file, and streaming hands back the location
 * unchanged. Any other case downloads the track through the audio cache service, whose binding
 * starts in the constructor. Work that needs the cache waits in a queue until onServiceConnected,
 * which also points the service at the shared map file. Each download registers a local broadcast
 * receiver, which is removed when the download ends or fails, or when close() runs; close() also
 * unbinds.
 */
package com.dradevan.music;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
 * Loads what a player needs to play a track: the track's URL when streaming, the file in the
 * audio cache once downloaded, or the local file itself. It is bound to the audio cache while
 * open.
 */
public class TrackLoader implements ServiceConnection {

    /** The track has no usable location. */
    public static final int NO_LOCATION = -1;
    /** The download was cancelled. */
    public static final int CANCELLED = -2;
    /** The download failed. */
    public static final int DOWNLOAD_FAILED = -3;
    /** The audio cache's map file: one for the whole app, so that the players share one map. */
    static final String CACHE_FILE = "audio_cache.map";

    /**
     * Told the track's data, or why there is none.
     */
    public interface LoadListener {

        /**
         * For a download, this is called from the broadcast receiver once the cache reports the
         * file.
         */
        void onTrackData(TrackData trackData);

        /**
         * Called with a message for the user and one of the negative codes above.
         */
        void onFailure(String msg, int event);
    }

    private final Context context;
    private AudioCacheService cache;
    /**
     * Tasks queued by withCache before the service connects; onServiceConnected runs them in order
     * and then clears the list.
     */
    private final List<Runnable> waitingForCache = new ArrayList<Runnable>();
    /**
     * Receivers of downloads still waiting for a result, kept so that close() can unregister them.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

    public TrackLoader(Context context) {
        this.context = context;
        // Binding completes later, so cache stays null until onServiceConnected; until then
        // localFile cannot find cached downloads.
        context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
    }

    /**
     * The local file of the track: its own location, or its download in the audio cache; null
     * when it isn't on the device.
     */
    public File localFile(AudioItem item) {
        String location = item.location;
        if (location == null || location.length() == 0) {
            return null;
        }
        // Absolute paths and file: URIs map directly to a file; any other location counts only if
        // the cache reports it downloaded, in which case it maps to the cache's file path for it.
        File file = location.startsWith("/") ? new File(location)
                : location.startsWith("file:") ? new File(Uri.parse(location).getPath())
                : cache != null && cache.isDownloaded(location) ? new File(cache.getFilePath(location)) : null;
        // A path whose file no longer exists is treated as not on the device.
        return file != null && file.exists() ? file : null;
    }

    public void load(final AudioItem item, PlayMode mode, final LoadListener listener) {
        String location = item.location;
        if (location == null || location.length() == 0) {
            listener.onFailure(context.getString(R.string.track_has_no_location, item.title), NO_LOCATION);
        } else if (location.startsWith("/") || location.startsWith("file:")) {
            // Local locations never go through the cache, and a missing file fails the same way as
            // an empty location.
            File file = localFile(item);
            if (file != null) {
                listener.onTrackData(new TrackData(Uri.fromFile(file)));
            } else {
                listener.onFailure(context.getString(R.string.track_has_no_location, item.title), NO_LOCATION);
            }
        } else if (mode == PlayMode.STREAM) {
            // Streaming passes the remote location through unchanged; nothing is fetched here.
            listener.onTrackData(new TrackData(Uri.parse(location)));
        } else {
            // Downloading needs the bound service, so this may run later, from onServiceConnected.
            withCache(new Runnable() {
                @Override
                public void run() {
                    download(item, listener);
                }
            });
        }
    }

    private void download(final AudioItem item, final LoadListener listener) {
        final String url = item.location;
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A status change for another file is ignored; for this one, only ERROR or
                // CANCELLED ends the wait, and any other status leaves the receiver listening.
                if (action.endsWith(".STATUS_CHANGE")) {
                    if (!url.equals(intent.getStringExtra("com.dradevan.music.extra.FILE"))) {
                        return;
                    }
                    String status = intent.getStringExtra("com.dradevan.music.extra.STATUS");
                    if (CacheItem.Status.ERROR.name().equals(status)) {
                        // Every outcome unregisters this receiver before calling back, so later
                        // broadcasts for the same URL no longer reach it.
                        finish(this);
                        listener.onFailure(context.getString(R.string.download_failed, item.title), DOWNLOAD_FAILED);
                    } else if (CacheItem.Status.CANCELLED.name().equals(status)) {
                        finish(this);
                        listener.onFailure(context.getString(R.string.download_cancelled, item.title), CANCELLED);
                    }
                } else if (url.equals(intent.getStringExtra("com.dradevan.music.extra.FROM_URI"))) {
                    // Either of the other two actions, when its source URI matches, ends the wait
                    // with the path of the cached file.
                    finish(this);
                    listener.onTrackData(new TrackData(Uri.fromFile(
                            new File(intent.getStringExtra("com.dradevan.music.extra.TO_PATH")))));
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.dradevan.music.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.dradevan.music.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.dradevan.music.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the request is made, so the receiver is already listening when the
        // cache reports.
        receivers.add(receiver);
        broadcasts.registerReceiver(receiver, filter);
        // A false return means the cache refused the request (the service test shows this with no
        // active network), so no broadcast will follow and the receiver is dropped at once.
        if (!cache.download(url, false, false, null)) {
            finish(receiver);
            listener.onFailure(context.getString(R.string.download_failed, item.title), DOWNLOAD_FAILED);
        }
    }

    private void finish(BroadcastReceiver receiver) {
        receivers.remove(receiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Runs the task now if the service is bound, otherwise defers it; a disconnect leaves the
     * queue in place, so new tasks wait for the next connection.
     */
    private void withCache(Runnable task) {
        if (cache != null) {
            task.run();
        } else {
            waitingForCache.add(task);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        cache = ((ServiceBinder<AudioCacheService>) binder).getService();
        // Every loader points the service at the same map file, so downloads made through one
        // loader are known to the others.
        cache.setCurrentFile(CACHE_FILE);
        // Each queued task may call download, which now finds cache set.
        for (Runnable task : waitingForCache) {
            task.run();
        }
        waitingForCache.clear();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Later loads queue until a reconnection; receivers already registered stay registered.
        cache = null;
    }

    /**
     * Stops listening for downloads and lets go of the audio cache.
     */
    public void close() {
        // Iterates over a copy because finish removes entries from receivers while the loop runs.
        for (BroadcastReceiver receiver : new ArrayList<BroadcastReceiver>(receivers)) {
            finish(receiver);
        }
        // From here on, broadcasts from downloads still running are not received and their
        // listeners are never called back.
        context.unbindService(this);
    }

}
