/*
 * Runs an Android service that keeps one current AudioCacheMap of downloaded audio, keyed by
 * source URL, and coordinates the worker services that download files, save and load cache maps,
 * and update other caches. Requests arrive as start intents or as direct calls from bound clients.
 * Work goes to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and their
 * results come back as local broadcasts to four inner receivers registered in onCreate. Those
 * receivers update item status, the pending URL set, the download counter that keeps the
 * foreground notification up, and the saving and loading name guards, then rebroadcast AudioCache
 * events to the rest of the app. A static registry maps cache filenames to maps so they outlive
 * one service instance, and change and save timestamps decide when the current map needs saving.
 */
package com.dradevan.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Obtained in onCreate. Every broadcast method and every receiver registration goes through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of downloads started by download() and not yet finished; the foreground notification
     * stays up while it is above zero. Only showForegroundNotification raises it and only
     * finishDownload lowers it.
     */
    private int activeDownloadCount;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose map is cacheMap, empty until setCurrentFile picks one.
     * Downloads are tagged with it, and the receivers compare tags against it to tell whether a
     * result belongs to the current map.
     */
    private String currentFilename="";
    /**
     * Name of the save in flight, or empty. startSaving skips a name equal to it, and the saver
     * receiver acts only on results that carry this name.
     */
    private String savingFilename;
    /**
     * Names a load to run once the current save ends. The saver receiver starts it, and
     * startLoading clears it when that name is loaded.
     */
    private String queuedFilename = "";
    /**
     * Wall-clock milliseconds compared by hasUnsavedChanges; set only from savingStartTime when a
     * save is confirmed.
     */
    private long lastSaveTime;
    /**
     * Taken just before a save starts, so any change made while the save runs stays newer than
     * lastSaveTime.
     */
    private long savingStartTime;
    /**
     * Moved forward by item status changes and by completed loads.
     */
    private long lastChangeTime;
    /**
     * Name of the load in flight, or empty. startLoading won't start a second load of it, and the
     * loader's CANCELLED, FILE_NOT_FOUND and ERROR branches act only on this name.
     */
    private String loadingFilename;
    /**
     * URLs whose download this service started, or saw begin, and whose end it has not handled
     * yet. The set is null when empty.
     */
    private Set<String> pendingUrls;
    private ItemStatusListener statusListener;

    /**
     * Declared before cacheMap because field initializers run in order, so this listener is
     * already non-null when the map below is built. A true result becomes a DELETED broadcast and
     * a false one an ERROR broadcast that names the value.
     */
    private AudioCacheMap.EntryRemovalListener mapRemovalListener = new AudioCacheMap.EntryRemovalListener(){

        @Override
        public final void onEntryRemoved(String key, String value, boolean result) {
            if (result) {
                broadcastDeleted(key,value);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, value));
            }
        }
    };

    /**
     * Built at construction with the removal listener but no item status listener.
     * itemStatusCallback is declared further down and is still null at this point, so onCreate
     * attaches it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(),mapRemovalListener);

    /*
    ===========================================================================================
                                    Initialization
    ===========================================================================================
     */

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands clients this instance through ServiceBinder, so they call the public
        // methods directly instead of sending intents.
        return  new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. The id "audio_cache" must match the one used in
        // getNotificationBuilder, and low importance with lights, vibration, badge and lock-screen
        // display turned off keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(
                    defaultCapacity(),mapRemovalListener);
        }
        // Attached here rather than at the field because itemStatusCallback is initialized after
        // cacheMap. Without it, status changes would neither move lastChangeTime nor be broadcast.
        cacheMap.itemStatusListener = itemStatusCallback;

        // Each receiver listens on the local broadcast manager for the actions its worker service
        // sends, with CATEGORY_DEFAULT added to the filter. Worker results reach this instance
        // only while these registrations last, from here until onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.dradevan.music.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dradevan.music.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dradevan.music.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dradevan.music.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dradevan.music.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.dradevan.music.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dradevan.music.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dradevan.music.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loadedFilter = new IntentFilter("com.dradevan.music.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.dradevan.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.dradevan.music.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.dradevan.music.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loadedFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradevan.music.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dradevan.music.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dradevan.music.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Only the action decides the work; START does nothing beyond keeping the service started.
        String action = intent.getAction();
        if (!action.equals("com.dradevan.music.AudioCache.action.START")) {
            if (action.equals("com.dradevan.music.AudioCache.action.SAVE_CACHE")) {
                // A missing or empty FILENAME falls back to currentFilename. If both are empty,
                // startSaving skips the save.
                String filename = intent.getStringExtra("com.dradevan.music.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
                // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the
                // last confirmed save. Without the flag, saveCache is called regardless of
                // changes.
                if (!intent.getBooleanExtra("com.dradevan.music.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.dradevan.music.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.dradevan.music.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
                // startLoading ignores an empty name and a name that is already loading.
                startLoading(filename);
            } else if (action.equals("com.dradevan.music.AudioCache.action.SET_ITEM")) {
                // SET_ITEM needs no handling here
            } else if (action.equals("com.dradevan.music.AudioCache.action.DOWNLOAD")) {
                String url = intent.getStringExtra("com.dradevan.music.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.dradevan.music.extra.OVERWRITE",false);
                boolean autoplay = intent.getBooleanExtra("com.dradevan.music.extra.AUTOPLAY", false);
                // If AUTOPLAY is set, the downloader receiver or the updater receiver sends this
                // pending intent once the file is in place.
                PendingIntent pendingIntent = intent.getParcelableExtra("com.dradevan.music.extra.AUTOPLAY_INTENT");
                download(url, overwrite, autoplay, pendingIntent);
            } else if (action.equals("com.dradevan.music.AudioCache.action.DELETE")) {
                String url = intent.getStringExtra("com.dradevan.music.extra.FROM_URI");
                // Removes the downloaded file for the URL; the entry stays in the map, reset to
                // READY.
                deleteItem(url);
            }
        }
        // With START_NOT_STICKY, the system does not restart the service after its process is
        // killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // onRebind() is called when clients bind again
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no worker result arrives while the map is being
        // detached.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared so the final save below is not skipped as a duplicate of a save of the same
            // name that is still running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a separate saver if changes are unsaved. Its SAVED result is not received,
        // because the saver receiver is already gone. startSaving also registers the map under the
        // filename, which keeps it reachable through getCache after this instance lets go of it.
        saveCurrentCacheIfChanged();
        if (cacheMap != null) {
            // Listeners are cleared so a map kept in the static registry holds no reference back
            // to this destroyed service. switchToFile and unloadCache reattach them when a later
            // instance takes the map.
            cacheMap.itemStatusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /*
    ===========================================================================================
                                Static (registry) methods
    ===========================================================================================
     */

    private static Map<String,AudioCacheMap> caches;

    /**
     * Null or empty names are ignored. A null cache removes the entry instead, since
     * ConcurrentHashMap accepts no null values.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                // Created lazily on the first registration. The map is static, so its entries
                // survive service restarts for as long as the process lives.
                caches = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    static int defaultCapacity() {
        // Initial capacity passed to every AudioCacheMap this service creates.
        return 1024;
    }

    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        // Returns null for a null or empty name, before any registration, and for an unknown name.
        // Callers treat null as not loaded.
        if (filename != null && filename.length() > 0 && caches != null) {
            cache = caches.get(filename);
        }
        return cache;
    }

    /*
    ===========================================================================================
                                    Accessors
    ===========================================================================================
     */

    public final String getCacheDirectory() {
        // Empty string when there is no current map, for example after onDestroy.
        String dir = "";
        if (cacheMap != null) {
            dir = cacheMap.getDirectory();
        }
        return dir;
    }

    public final void setCurrentFile(String filename) {
        // Expects a non-null name. If there is no map, the file is loaded. If a map exists, there
        // are three cases. The same name as the current one does nothing. If another file is
        // current, that map is registered and saved under its own name, then the new file is
        // switched to without carrying items over. If no file was current yet, the switch uses
        // retainCurrent true, so items gathered before any file was chosen are merged into the
        // target's registered map. Example: with "a" current, passing "b" saves "a" and then loads
        // or reuses "b".
        if (filename.length() > 0) {
            boolean load = true;
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    load = false;
                } else if (currentFilename != null && currentFilename.length() > 0) {
                    // Registered before saving so the outgoing map stays reachable through
                    // getCache after switchToFile replaces cacheMap.
                    registerCache(currentFilename, cacheMap);
                    saveCache(currentFilename);
                } else {
                    load = false;
                    switchToFile(filename,true);
                }
            }
            if (load) {
                switchToFile(filename,false);
            }

        }
    }

    public final void setItemStatus(String fileName, CacheItem.Status status) {
        // These setters do nothing once onDestroy has cleared cacheMap.
        if (cacheMap != null) {
            cacheMap.setStatus(fileName,status);
        }
    }
    public final void setItemProgress(String key, int pctProgress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key,pctProgress);
        }
    }

    public final void setItemProgressStatus(final String fromUri, int pctProgress, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(fromUri,pctProgress,status);
        }
    }

    public final void setItemSaved(String key, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(key, saved);
        }
    }

    public final boolean hasItem(String key) {
        boolean has = false;
        if (cacheMap != null) {
            has = cacheMap.contains(key);
        }
        return has;
    }

    public final boolean isDownloaded(String key) {
        boolean downloaded = false;
        if (cacheMap != null) {
            downloaded = cacheMap.isDownloaded(key);
        }
        return downloaded;
    }

    public final CacheItem getCacheItem(String key) {
        CacheItem item;
        // Without a map this returns CacheItem.empty() rather than null, so callers need no null
        // check.
        if (cacheMap != null) {
            item = cacheMap.get(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final String getFilePath(String key) {
        String filePath = "";
        // Empty string when there is no map; getTempPath below follows the same rule.
        if (cacheMap != null) {
            filePath = cacheMap.getFilePath(key);
        }
        return filePath;
    }

    public final String getTempPath(String key) {
        String tempPath = "";
        if (cacheMap != null) {
            tempPath = cacheMap.getTempPath(key);
        }
        return tempPath;
    }

    /*
    ===========================================================================================
                                Load and Save Cache Maps
    ===========================================================================================
     */

    private void switchToFile(String filename, boolean retainCurrent) {
        // A name with no registered map gets a new empty map, which becomes current at once while
        // startLoading asks AudioCacheLoader for the file. The LOADED result later calls this
        // again with retainCurrent true. A registered map is reused after its listeners are
        // reattached, since onDestroy clears them. With retainCurrent, the current map is merged
        // into the target so items gathered meanwhile are kept. The identity check avoids merging
        // a map into itself.
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(
                defaultCapacity(),mapRemovalListener);
            cacheMap.itemStatusListener = itemStatusCallback;
            registerCache(filename,cacheMap);
            startLoading(filename);
        } else {
            cache.removalListener = mapRemovalListener;
            cache.itemStatusListener = itemStatusCallback;
            if (retainCurrent && cacheMap != null && cache != cacheMap) {
                cache.mergeFrom(cacheMap);
            }
            cacheMap = cache;
        }
        currentFilename = filename;

    }

    private void saveCurrentCacheIfChanged() {
        // Saves under currentFilename only. With no current file, startSaving skips the empty
        // name.
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    private void startSaving(String filename, AudioCacheMap cache) {
        // Skips an empty name, a missing map, and a second save of a name that is already being
        // saved. Nothing queues a skipped call for later.
        if (filename != null && filename.length() > 0 &&
                cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename,cache);
            intent.putExtra("com.dradevan.music.extra.FILENAME", filename);
            savingFilename = filename;
            // Recorded before the saver starts, so a change made during the save is later than
            // lastSaveTime and still counts as unsaved.
            savingStartTime = System.currentTimeMillis();
            // On API 26 and later, a service started this way must call startForeground soon after
            // it starts, or the system stops it.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            // Drops a repeat request for a load already in flight. The loader receiver clears
            // loadingFilename again on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for that name.
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dradevan.music.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // A queued load that is being started now is no longer queued.
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Both values are wall-clock milliseconds and start at 0, so this is false until something
     * changes. Example: a change at 1000 and a save started at 1500 gives false once confirmed;
     * another change at 1600 gives true. lastSaveTime only moves on a SAVED broadcast, to the time
     * that save started, so a cancelled or failed save leaves the changes counted as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    public final void requestMergeAndDelete(String filename) {
        // Asks AudioCacheLoader to load another cache file only so its items can be folded into
        // the current map and the file removed; the LOADED result ends in unloadCache. A name
        // already marked not found in preferences is skipped, and so is the current name. A file
        // is therefore requested again only until a merge-only LOADED or FILE_NOT_FOUND result has
        // marked it.
        if (filename.length() > 0) {
            boolean notfound = false;
            SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                notfound = sp.getBoolean("notfound_" + filename, false);
            }
            if (!notfound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dradevan.music.extra.FILENAME", filename);
                intent.putExtra("com.dradevan.music.extra.MERGE_AND_DELETE",true);
                startService(intent);
            }
        }
    }


    /*
    ===========================================================================================
                            Foreground service methods
    ===========================================================================================
     */

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. Progress updates change this same builder, so the content text
        // and progress set for one file remain until they are overwritten. setOnlyAlertOnce keeps
        // repeated updates silent, and the channel id matches the one created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void finishDownload() {
        // Balances one showForegroundNotification call. Example: two downloads raise the count to
        // 2. The first finish leaves 1 and the notification stays; the second reaches 0, saves the
        // map if it changed, and removes the notification. The clamp keeps an extra finish from
        // pushing the count below zero.
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveCurrentCacheIfChanged();
            stopForeground(true);
        }
    }

    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        // Each call reposts under the same id, so concurrent downloads share one notification.
        startForeground(R.id.audio_download_notification, notification);
    }


    /*
    ===========================================================================================
                                    Cache item queries and updates
    ===========================================================================================
     */

    public final boolean downloadItem(String url) {
        // A plain download: no overwrite and no autoplay.
        return download(url, false, false, null);
    }

    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        boolean ok = false;
        // A URL already in flight returns true without starting a second download.
        if (isPending(fromUri)) {
            ok = true;
        } else {
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                boolean needsDownloading = overwrite; // caller might want to reload
                String downloadedPath = null;
                // Without overwrite, a download is needed when the map does not count the item as
                // downloaded, or when it does but its file is gone. Example: an item marked
                // downloaded whose file was deleted gives needsDownloading true. An item marked
                // downloaded whose file is present gives false, and downloadedPath holds that
                // file's path.
                if (!needsDownloading) {
                    needsDownloading = !cacheMap.isDownloaded(fromUri);
                    if (!needsDownloading) {
                        downloadedPath = cacheMap.getFilePath(fromUri);
                        needsDownloading = !new File(downloadedPath).exists();
                    }
                }
                // If the item is already cached, nothing starts: it is set READY, listeners get
                // ALREADY_IN_CACHE with the file path, and the result is true. If a download is
                // needed but NetworkUtils.isOnline() is false, nothing changes and the result is
                // false.
                if (!needsDownloading) {
                    ok = true;
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri,downloadedPath);
                } else if (NetworkUtils.isOnline()) {
                    // Only a started download shows the notification. This increments
                    // activeDownloadCount; each increment is balanced only by a finishDownload call.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                    // Stays QUEUED until the downloader's DOWNLOADING broadcast moves it to
                    // DOWNLOADING.
                    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                    // The cache directory may not exist yet; mkdirs changes nothing when it
                    // already does.
                    new File(cacheMap.getDirectory()).mkdirs();
                    // A temp path is recorded on the item, while TO_PATH below carries the final
                    // file path.
                    String tempPath = cacheMap.newTempPath(fromUri);
                    cacheMap.setTempPath(fromUri, tempPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.dradevan.music.extra.FROM_URI", fromUri);
                    intent.putExtra("com.dradevan.music.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                    intent.putExtra("com.dradevan.music.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.dradevan.music.extra.AUTOPLAY",autoplay);
                    // Tags the request with the current cache's name. If a different file becomes
                    // current before the download ends, the receiver sees a name that no longer
                    // matches and hands the result to AudioCacheUpdater.
                    intent.putExtra("com.dradevan.music.extra.AUDIO_CACHE_FILENAME",currentFilename);
                    intent.putExtra("com.dradevan.music.extra.TIMESTAMP",System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.dradevan.music.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always told not to overwrite; the caller's overwrite only
                    // forces the request to be made.
                    intent.putExtra("com.dradevan.music.extra.OVERWRITE", false);
                    ArrayList<String> unaccepted = new ArrayList<>();
                    unaccepted.add("text/html");
                    intent.putStringArrayListExtra("com.dradevan.music.extra.UNACCEPTABLE_MIME_TYPES",unaccepted);
                    startService(intent);
                    ok = true;
                    // Marked pending only after the start, so isPending blocks repeat requests
                    // until a receiver removes the URL.
                    addPendingUrl(fromUri);
                }
            }
        }
        return ok;
    }

    public final void cancelDownload(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Only a queued or running download is cancelled. Status, the pending set and the
            // counter are updated when the downloader's CANCELLED broadcast arrives, not here.
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.dradevan.music.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dradevan.music.extra.FROM_URI", fromUri);
                intent.putExtra("com.dradevan.music.extra.TIMESTAMP",System.currentTimeMillis());
                intent.putExtra("com.dradevan.music.extra.AUDIO_CACHE_FILENAME",currentFilename);

                startService(intent);
            }
        }

    }

    public final boolean deleteItem(final String url) {
        boolean ok = false;
        // Needs a map, a non-empty URL and NetworkUtils.isOnline() returning true; otherwise the
        // result is false and nothing changes.
        if (cacheMap != null && url != null && url.length() > 0 && NetworkUtils.isOnline()) {
            boolean inCache = cacheMap.isDownloaded(url);
            // Returns true for any item the map counts as downloaded, even when its path is empty
            // and nothing is done. Returns false for items not downloaded.
            if (inCache) {
                final String path = cacheMap.getFilePath(url);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        // The map outlives a service destroyed before the delete ends.
                        final AudioCacheMap map = cacheMap;
                        // Runs after the background delete. On success the item stays in the map
                        // as READY and not saved, and DELETED is broadcast. On failure an ERROR
                        // broadcast names the path.
                        AsyncFileDeleter.DeleteCallback callback = new AsyncFileDeleter.DeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    map.setSaved(url, false);
                                    map.setStatus(url, CacheItem.Status.READY);
                                    broadcastDeleted(url, path);
                                } else {
                                    broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        };
                        AsyncFileDeleter deleter = new AsyncFileDeleter(callback);
                        deleter.execute(path);
                    } else {
                        // If the file is already gone, the entry is reset the same way at once,
                        // without a DELETED broadcast.
                        cacheMap.setSaved(url, false);
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                    }
                }
                ok = true;
            }
        }
        return ok;
    }

    boolean unloadCache(String cacheFilename) {
        boolean unloaded = false;
        // Only a non-current name with a map in the registry can be unloaded; the result tells
        // whether that happened.
        if (cacheFilename != null && cacheFilename.length()>0 && !cacheFilename.equals(currentFilename)) {
            AudioCacheMap cacheToUnload = getCache(cacheFilename);
            if (cacheToUnload != null) {
                // Listeners are attached first, as in switchToFile, because this map comes from
                // the registry.
                cacheToUnload.removalListener = mapRemovalListener;
                cacheToUnload.itemStatusListener = itemStatusCallback;
                // The unloaded file's map takes over as the current one, after mergeFrom is given
                // the current map so its items are kept. Example: with "a" current, unloading "b"
                // makes b's map absorb a's. It is then registered as "a" and becomes cacheMap,
                // while "b" leaves the registry.
                if (cacheToUnload != cacheMap && cacheMap != null) {
                    cacheToUnload.mergeFrom(cacheMap);
                }
                cacheMap = cacheToUnload;
                registerCache(currentFilename, cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The stored file is deleted in the background and the result is ignored.
                File file = getFileStreamPath(cacheFilename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    AsyncFileDeleter.DeleteCallback callback = new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                        }
                    };
                    AsyncFileDeleter deleter = new AsyncFileDeleter(callback);
                    deleter.execute(path);
                }
                // Marked so that requestMergeAndDelete won't ask for this file again.
                markNotFound(this,cacheFilename);
                if (cacheFilename != null && cacheFilename.length()>0) {
                    if (caches != null) {
                        caches.remove(cacheFilename);
                    }
                }
                unloaded = true;
            }
        }
        return unloaded;
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length()>0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes to disk asynchronously, but the in-memory preferences hold the
                    // flag at once, and that is what requestMergeAndDelete reads.
                    editor.apply();
                }
            }
        }
    }

    /*
    ===========================================================================================
                            Pending downloads
    ===========================================================================================
     */

    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            // ArraySet is a compact set, created only when the first URL arrives.
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    private void removePendingUrl(String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            // Dropped when empty, so isPending treats null and empty alike.
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    final boolean isPending(String url) {
        // Safe with a null set and with a null URL.
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /*
    ===========================================================================================
                                    Broadcasts
    ===========================================================================================
     */

    final void broadcastDownloaded(String fromUri, String toPath) {
        // All AudioCache broadcasts stay inside the app process through the local manager and
        // carry CATEGORY_DEFAULT. This one reports a finished download with its source URL and
        // file path.
        Intent intent = new Intent();
        intent.setAction("com.dradevan.music.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dradevan.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.dradevan.music.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a file deletion succeeds, from deleteItem or from the map's removal listener.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dradevan.music.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dradevan.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.dradevan.music.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dradevan.music.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dradevan.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.dradevan.music.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when a save, load or download fails without an
     * item-specific message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dradevan.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dradevan.music.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one URL, with the message under ERROR_MESSAGE and the URL under FILE.
     */
    final void broadcastErrorFor(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dradevan.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dradevan.music.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dradevan.music.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a normal load completes or a merge-only load has been folded in.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dradevan.music.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dradevan.music.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; only the filename tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dradevan.music.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dradevan.music.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for the save this service was waiting for.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dradevan.music.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dradevan.music.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastItemStatus(String filename, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.dradevan.music.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name, so receivers must map it back from that
        // string.
        intent.putExtra("com.dradevan.music.extra.STATUS", status.name());
        intent.putExtra("com.dradevan.music.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /*
    ===========================================================================================
                                    Helpers
    ===========================================================================================
     */

    static String fileNameOf(String path)
    {
        // Returns the part after the last '/', or after the last backslash when there is no '/'.
        // Examples: "/cache/a/song.mp3" gives "song.mp3", "dir\song.mp3" gives "song.mp3",
        // "song.mp3" stays as it is, and null gives the empty string.
        String fileName = path;
        if (fileName == null) {
            fileName = "";
        } else {
            int index = fileName.lastIndexOf('/');
            if (index < 0) {
                index = fileName.lastIndexOf('\\');
            }
            if (index >= 0) {
                fileName = fileName.substring(index + 1);
            }
        }
        return fileName;
    }


    /*
    ===========================================================================================
                                    Receivers
    ===========================================================================================
     */

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles FileDownloader results. A result counts for this service when its cache tag
         * equals currentFilename, or when the current map holds the URL anyway. Results that fail
         * both tests are ignored, except DOWNLOADED, which is forwarded to AudioCacheUpdater for
         * the tagged cache.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.dradevan.music.extra.AUDIO_CACHE_FILENAME");
            // False for untagged results.
            boolean currentCache = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.dradevan.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dradevan.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.dradevan.music.extra.TO_PATH");
                        // Added to the pending set here as well, so a download seen starting also
                        // blocks duplicate requests until its end is handled.
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingUrl(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            else if ("com.dradevan.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dradevan.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.dradevan.music.extra.TO_PATH");
                        cacheMap.setSaved(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // The autoplay intent is sent before DOWNLOADED goes out. A cancelled
                        // pending intent is skipped silently.
                        boolean autoplay = intent.getBooleanExtra("com.dradevan.music.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.dradevan.music.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before removePendingUrl, since isPending is false afterwards.
                        // It decides whether this result balances a counter increment.
                        boolean terminate = currentCache || isPending(fromUri);
                        removePendingUrl(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (terminate) {
                            finishDownload();
                        }
                    }
                    // For another cache, the result goes to AudioCacheUpdater with the tagged
                    // cache name. This runs even when the current map also handled the URL above.
                    if (!currentCache) {
                        String toPath = intent.getStringExtra("com.dradevan.music.extra.TO_PATH");
                        startUpdater(cacheFilename, fromUri, toPath, intent);
                    }
                }
            }
            else if ("com.dradevan.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dradevan.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.contains(fromUri)) {
                        // Byte counts are passed to setProgress as ints, and the content text
                        // shows only the file name from TO_PATH.
                        long progress = intent.getLongExtra("com.dradevan.music.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.dradevan.music.extra.TOTAL_BYTES", 0);
                        String tempPath = intent.getStringExtra("com.dradevan.music.extra.TO_PATH");
                        String fileName = "";
                        if (tempPath != null) {
                            fileName = fileNameOf(tempPath);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posting under the foreground id updates the notification shown by
                        // showForegroundNotification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.dradevan.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dradevan.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.contains(fromUri)) {
                        // Status becomes CANCELLED. The counter drops only for a download this
                        // service counted, as in the DOWNLOADED case.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (currentCache || isPending(fromUri)) {
                            removePendingUrl(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
            else if ("com.dradevan.music.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dradevan.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length()>0) {
                    if (currentCache || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.dradevan.music.extra.ERROR_MESSAGE");
                        if (message != null && message.length() >0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dradevan.music.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // A downloader message is forwarded in the FILE extra of the ERROR
                            // broadcast. Without a message, a generic error goes out.
                            errorIntent.putExtra("com.dradevan.music.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();

                        if (currentCache || isPending(fromUri)) {
                            removePendingUrl(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Tells listeners that a download began, with the target path the downloader reported.
     */
    void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dradevan.music.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dradevan.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.dradevan.music.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void startUpdater(String cacheFilename, String fromUri, String toPath, Intent intent) {
        // All three strings must be non-empty, or nothing is started.
        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                fromUri != null && !fromUri.isEmpty() &&
                toPath != null && !toPath.isEmpty()) {
            Intent updaterService = new Intent("com.dradevan.music.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                // Copies every downloader extra, AUTOPLAY and AUTOPLAY_INTENT included, so the
                // updater's SAVED result can trigger autoplay. The explicit extras below replace
                // any copies with the same keys.
                updaterService.putExtras(intent.getExtras());
            }
            updaterService.putExtra("com.dradevan.music.extra.AUDIO_CACHE_FILENAME",cacheFilename);
            updaterService.putExtra("com.dradevan.music.extra.KEY", fromUri);
            updaterService.putExtra("com.dradevan.music.extra.PATH", toPath);
            ContextCompat.startForegroundService(this, updaterService);
        }
    }


    /**
     * Handles AudioCacheUpdater results for downloads that finished under another cache name.
     * isPending decides whether a result still owes a finishDownload: if the downloader receiver
     * already removed the URL, the counter is not lowered twice. Example: a download tagged "a"
     * completes after the switch to "b", and b's map lacks the URL. The URL stays pending until
     * this receiver's SAVED removes it and ends the notification.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.dradevan.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dradevan.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dradevan.music.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dradevan.music.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.dradevan.music.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        removePendingUrl(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        // DOWNLOADED is broadcast whether or not this service counted the
                        // download.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.dradevan.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dradevan.music.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingUrl(key);
                    finishDownload();
                }
            } else if ("com.dradevan.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dradevan.music.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingUrl(key);
                    finishDownload();
                }
            }
        }
    }


    /**
     * Accepts saver results only for the save in flight, so late results for older saves are
     * dropped. Each outcome clears savingFilename, so a new save of that name can start, and then
     * starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradevan.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dradevan.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Uses the save's start time rather than now, so changes made during the save
                    // remain unsaved.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.dradevan.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dradevan.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.dradevan.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dradevan.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results, split by the MERGE_AND_DELETE flag that
     * requestMergeAndDelete sets.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradevan.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dradevan.music.extra.FILENAME");
                if (filename != null && filename.length()>0) {
                    boolean mergeAndDeleteOnly = intent.getBooleanExtra("com.dradevan.music.extra.MERGE_AND_DELETE", false);
                    // For a merge-only load, unloadCache folds the file's map into the current
                    // one, and the new change time makes the merged content count as unsaved.
                    if (mergeAndDeleteOnly) {
                        if (unloadCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load for a file that stopped being current in the meantime is ignored.
                        // switchToFile with retainCurrent merges items gathered while the load
                        // ran.
                        if (filename.equals(currentFilename)) {
                            switchToFile(filename,true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // A completed load counts as a change, so the next ONLY_IF_CHANGED
                            // save or saveCurrentCacheIfChanged writes the map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.dradevan.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dradevan.music.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.dradevan.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String name = intent.getStringExtra("com.dradevan.music.extra.FILENAME");
                boolean mergeAndDeleteOnly = intent.getBooleanExtra("com.dradevan.music.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge-only request is recorded, so requestMergeAndDelete
                // stops asking for it.
                if (mergeAndDeleteOnly) {
                   markNotFound(AudioCacheService.this, name);
                } else if (name != null && name.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.dradevan.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dradevan.music.extra.FILENAME");
                boolean mergeAndDeleteOnly = intent.getBooleanExtra("com.dradevan.music.extra.MERGE_AND_DELETE", false);
                // Errors in merge-only loads are dropped without a broadcast.
                if (!mergeAndDeleteOnly && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /*
    ===========================================================================================
                                    Item Status Listeners
    ===========================================================================================
     */

    private ItemStatusListener itemStatusCallback = new ItemStatusListener() {

        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            // Every item status change marks the map as changed, so hasUnsavedChanges turns true
            // and the next conditional save writes it. The change is also broadcast locally and
            // passed to statusListener when one is set.
            lastChangeTime = System.currentTimeMillis();
            broadcastItemStatus(filename,status);
            if (statusListener != null) {
                statusListener.onStatusChanged(filename,status);
            }
        }
    };

}
