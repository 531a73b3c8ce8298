/*
 * Drives the audio cache service under Robolectric, collecting its broadcasts and checking the
 * order of actions and item statuses. The tests cover a full download from a local test server
 * with autoplay and a foreground notification, cancelling a stalled download, deleting, eviction
 * when the cache overflows, and a delete that outlives the service. They also cover saving,
 * loading and switching map files, merging another map file in, and a download that finishes after
 * the current map file has changed. The TestSupport host creates the services, and until() waits
 * for background work to meet a condition.
 */
package com.dradevan.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String CACHE = "com.dradevan.music.AudioCache.broadcast.";
    /**
     * Collection starts when the test object is built, so each test sees the service's broadcasts
     * from its first call, in arrival order.
     */
    private final List<Intent> broadcasts = TestSupport.collect(CACHE + "DOWNLOADING", CACHE + "STATUS_CHANGE",
            CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED",
            CACHE + "ERROR");
    private final TestSupport.Host host = new TestSupport.Host();
    /**
     * The service under test, created through the host instead of being started by the system.
     */
    private final AudioCacheService cache = host.service(AudioCacheService.class);
    private final AndromoApplication app = AndromoApplication.getInstance();

    private boolean received(String action) {
        return TestSupport.actions(broadcasts).contains(action);
    }

    /**
     * The STATUS extra of each status-change broadcast, in arrival order.
     */
    private List<String> statuses() {
        List<String> statuses = new java.util.ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) statuses.add(intent.getStringExtra("com.dradevan.music.extra.STATUS"));
        }
        return statuses;
    }

    /** A downloaded item, as a finished download leaves it. */
    private File downloaded(String url) throws Exception {
        // Marks the item downloaded and saved, then writes a three-byte file at its cache path, so
        // the tests have a real file without fetching anything.
        cache.setItemStatus(url, CacheItem.Status.DOWNLOADED);
        cache.setItemSaved(url, true);
        File file = new File(cache.getFilePath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    @Test
    public void downloadsIntoTheCacheThenAutoplaysAndAnswersFromTheCache() throws Exception {
        byte[] audio = TestSupport.bytes(1000);
        TestSupport.Server server = new TestSupport.Server(TestSupport.Server.serving(audio, "audio/mpeg"));
        String url = server.url("/episode.mp3");

        Intent play = new Intent(app, HomeActivity.class);
        // Once the download ends, the service is expected to start HomeActivity through this
        // intent.
        PendingIntent autoplay = PendingIntent.getActivity(app, 0, play, PendingIntent.FLAG_IMMUTABLE);
        cache.onStartCommand(new Intent("com.dradevan.music.AudioCache.action.DOWNLOAD")
                .putExtra("com.dradevan.music.extra.FROM_URI", url)
                .putExtra("com.dradevan.music.extra.AUTOPLAY", true)
                .putExtra("com.dradevan.music.extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        // The service runs in the foreground while the download is in progress.
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        host.until(() -> received("DOWNLOADED"));

        // Statuses go queued, downloading, downloaded, and a separate DOWNLOADING broadcast
        // follows the second status change, which makes DOWNLOADED the fifth broadcast (index 4),
        // read below.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"),
                TestSupport.actions(broadcasts));
        // The TO_PATH of the DOWNLOADED broadcast names the file, which must sit in the cache
        // directory and hold the served bytes.
        File file = new File(broadcasts.get(4).getStringExtra("com.dradevan.music.extra.TO_PATH"));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals(play.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());

        // A second request for the same URL is answered from the cache: ALREADY_IN_CACHE is sent
        // and the server still counts a single request.
        assertTrue(cache.download(url, false, false, null));
        host.until(() -> received("ALREADY_IN_CACHE"));
        assertEquals(1, server.requests.get());

        // With no active network, a new URL is refused outright: download returns false, no item
        // is added and no service is started.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(url + "?offline", false, false, null));
        assertFalse(cache.hasItem(url + "?offline"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelDownloadLeavesARunningDownloadCancelled() throws Exception {
        // The latch holds the server mid-response, so the download can be caught in DOWNLOADING.
        CountDownLatch release = new CountDownLatch(1);
        TestSupport.Server server = new TestSupport.Server(TestSupport.stalling(1024, release));
        String url = server.url("/long.mp3");
        assertTrue(cache.downloadItem(url));
        host.until(() -> cache.getCacheItem(url).status == CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(url);
        host.startRequested();
        // Once the server is released, the download must end as CANCELLED and never broadcast
        // DOWNLOADED.
        release.countDown();
        host.until(() -> cache.getCacheItem(url).status == CacheItem.Status.CANCELLED);
        assertFalse(received("DOWNLOADED"));
    }

    @Test
    public void deleteAndOverflowRemoveTheFiles() throws Exception {
        File file = downloaded("http://example.invalid/a.mp3");
        // A DELETE removes the file but keeps the item, reset to READY.
        cache.onStartCommand(new Intent("com.dradevan.music.AudioCache.action.DELETE")
                .putExtra("com.dradevan.music.extra.FROM_URI", "http://example.invalid/a.mp3"), 0, 1);
        host.until(() -> received("DELETED"));
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, cache.getCacheItem("http://example.invalid/a.mp3").status);
        assertFalse(cache.isDownloaded("http://example.invalid/a.mp3"));

        // Cleared so that the wait below can only see the eviction's DELETED.
        broadcasts.clear();
        File eldest = downloaded("http://example.invalid/eldest.mp3");
        // Adding as many new items as the default capacity pushes the eldest out, and both its
        // entry and its file must go.
        for (int i = 0; i < AudioCacheService.defaultCapacity(); i++) {
            cache.setItemStatus("http://example.invalid/" + i + ".mp3", CacheItem.Status.READY);
        }
        host.until(() -> received("DELETED"));
        assertFalse(eldest.exists());
        assertFalse(cache.hasItem("http://example.invalid/eldest.mp3"));

        // the service goes while a delete runs
        String url = "http://example.invalid/last.mp3";
        File last = downloaded(url);
        assertTrue(cache.deleteItem(url));
        // Destroying the service right after deleteItem must not stop the deletion: the DELETED
        // broadcast for this URL still arrives.
        cache.onDestroy();
        host.until(() -> broadcasts.stream().anyMatch(i -> url.equals(i.getStringExtra("com.dradevan.music.extra.FROM_URI"))
                && i.getAction().endsWith("DELETED")));
        assertFalse(last.exists());
    }

    @Test
    public void savesLoadsAndSwitchesMapFiles() throws Exception {
        cache.setCurrentFile("saved.map");
        // A map file that does not exist yet produces an ERROR broadcast when the service switches
        // to it; the later tests wait for it the same way before going on.
        host.until(() -> received("ERROR"));   // no such file yet
        downloaded("http://example.invalid/kept.mp3");
        cache.onStartCommand(new Intent("com.dradevan.music.AudioCache.action.SAVE_CACHE"), 0, 1);
        host.until(() -> received("SAVED"));
        // With ONLY_IF_CHANGED and no change since the last save, no service is started.
        cache.onStartCommand(new Intent("com.dradevan.music.AudioCache.action.SAVE_CACHE")
                .putExtra("com.dradevan.music.extra.ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(app).getNextStartedService());

        // another file: the old map is registered and saved, the new one loaded
        AudioCacheMap old = AudioCacheService.getCache("saved.map");
        // Leaving saved.map starts a saver for it and then a loader for other.map, while the old
        // map object stays registered under its name with its item.
        cache.setCurrentFile("other.map");
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(old == AudioCacheService.getCache("saved.map") && old.isDownloaded("http://example.invalid/kept.mp3"));

        // a fresh service reads the file back
        AudioCacheService.registerCache("saved.map", null);
        // Unregistering the in-memory map just above forces the fresh service to read saved.map
        // from disk.
        broadcasts.clear();
        AudioCacheService fresh = new TestSupport.Host().service(AudioCacheService.class);
        fresh.setCurrentFile("saved.map");
        host.until(() -> received("LOADED"));
        assertTrue(fresh.isDownloaded("http://example.invalid/kept.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getCacheItem("http://example.invalid/kept.mp3").status);
    }

    @Test
    public void mergeAndDeleteTakesInTheOtherMapOnce() throws Exception {
        // A second map with one saved item, written to merged.map to be folded into the current
        // map.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        other.setSaved("http://example.invalid/merged.mp3", true);
        File file = app.getFileStreamPath("merged.map");
        other.write(file);
        cache.setCurrentFile("current.map");
        host.until(() -> received("ERROR"));

        cache.requestMergeAndDelete("merged.map");
        // The merge brings the item into the current map and deletes merged.map.
        host.until(() -> received("LOADED") && !file.exists());
        assertTrue(cache.isDownloaded("http://example.invalid/merged.mp3"));
        // Merging the now-missing file again starts nothing.
        cache.requestMergeAndDelete("merged.map");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherMapFileIsWrittenIntoThatFile() throws Exception {
        TestSupport.Server server = new TestSupport.Server(TestSupport.Server.serving(new byte[100], "audio/mpeg"));
        String url = server.url("/later.mp3");
        // The download is requested under before.map; its downloader intent is held and only run
        // after the switch to after.map.
        cache.setCurrentFile("before.map");
        host.until(() -> received("ERROR"));
        cache.downloadItem(url);
        Intent downloader = shadowOf(app).getNextStartedService();
        cache.setCurrentFile("after.map");
        host.service(FileDownloader.class).onStartCommand(downloader, 0, 100);
        host.until(() -> received("DOWNLOADED"));
        // The finished download must be recorded in before.map on disk, not in the map now
        // current; the read is retried until the file shows it.
        host.until(() -> {
            try {
                return AudioCacheMap.read(app.getFileStreamPath("before.map")).isDownloaded(url);
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }
}
