/*
 * Drives the download service under Robolectric by calling onStartCommand directly and reading the
 * broadcasts it sends, which the broadcasts list holds for the five action names given to
 * TestSupport.collect. A local HTTP server from TestSupport serves the body, redirect or error
 * status that each case needs. Each run notes how many broadcasts already exist, starts the
 * service, and idles until one of the named closing actions shows up among the new ones. The tests
 * cover a download with progress, skipping a file that already exists, following a redirect,
 * errors for bad input, excluded MIME types and HTTP failures, and cancels matched by URI and
 * timestamp.
 */
package com.dradevan.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * The assertions compare TestSupport.actions against the bare suffixes such as "DOWNLOADING",
     * so each action the service sends must be this prefix followed by one of the five suffixes
     * listed below.
     */
    private static final String PREFIX = "com.dradevan.music.FileDownloader.broadcast.";
    /**
     * JUnit 4 makes a new instance for each test method, so each test starts with an empty list
     * and its own service.
     */
    private final List<Intent> broadcasts = TestSupport.collect(PREFIX + "DOWNLOADING", PREFIX + "PROGRESS",
            PREFIX + "DOWNLOADED", PREFIX + "CANCELLED", PREFIX + "ERROR");
    /**
     * The tests call onStartCommand on this service themselves instead of going through
     * startService, so each intent reaches it exactly as it was built.
     */
    private final FileDownloader service = Robolectric.buildService(FileDownloader.class).create().get();
    /**
     * Pre-incremented before every start, so each command gets a distinct id starting at 1, as
     * Android would give.
     */
    private int startId;

    /**
     * Either extra may be null; the error test passes a null URI to get the invalid-parameters
     * error.
     */
    private Intent download(String fromUri, String toPath) {
        return new Intent(AndromoApplication.getInstance(), FileDownloader.class)
                .putExtra("com.dradevan.music.extra.FROM_URI", fromUri)
                .putExtra("com.dradevan.music.extra.TO_PATH", toPath);
    }

    /** Starts the service with the intent, as Android does, and waits for its closing broadcast. */
    private Intent run(Intent intent, String... closing) throws InterruptedException {
        // Only broadcasts from this index on are searched, so a closing action left by an earlier
        // run in the same test cannot end the wait early. For example, the second run in the first
        // test starts with four broadcasts already in the list, so it searches only from index 4.
        int before = broadcasts.size();
        service.onStartCommand(intent, 0, ++startId);
        List<String> ends = Arrays.asList(closing);
        TestSupport.idleUntil(() -> TestSupport.actions(broadcasts.subList(before, broadcasts.size()))
                .stream().anyMatch(ends::contains));
        // This is the closing broadcast only while nothing arrives after it; callers read
        // DOWNLOADED or ERROR extras from it.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void downloadsIntoTheFolderUnderTheUrlsNameWithProgress() throws Exception {
        // A 3 MiB body. The test expects exactly two PROGRESS broadcasts, and the first one
        // reports 2 MiB out of the 3 MiB total.
        byte[] song = TestSupport.bytes(3 * 1024 * 1024);
        TestSupport.Server server = new TestSupport.Server(exchange -> {
            // "/moved" answers 302 with no body (length -1) and a Location of /song.mp3. Any other
            // path checks the Accept header and then serves the song.
            if (exchange.getRequestURI().getPath().equals("/moved")) {
                exchange.getResponseHeaders().set("Location", "/song.mp3");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            } else {
                // This is how the ACCEPT_HEADER extra is checked: it must arrive as the request's
                // Accept header.
                assertEquals("audio/*", exchange.getRequestHeaders().getFirst("Accept"));
                TestSupport.Server.serving(song, "audio/mpeg").handle(exchange);
            }
        });
        File folder = AndromoApplication.getInstance().getCacheDir();

        Intent done = run(download(server.url("/song.mp3"), folder.getPath())
                .putExtra("com.dradevan.music.extra.ACCEPT_HEADER", "audio/*"), "DOWNLOADED", "ERROR");
        // The order is fixed, so index 1 below is the first PROGRESS broadcast.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), TestSupport.actions(broadcasts));
        assertEquals(2 * 1024 * 1024, broadcasts.get(1).getLongExtra("com.dradevan.music.extra.PROGRESS_BYTES", 0));
        assertEquals(song.length, broadcasts.get(1).getLongExtra("com.dradevan.music.extra.TOTAL_BYTES", 0));
        File file = new File(folder, "song.mp3");
        // TO_PATH named a folder. The service puts the URL's last path segment inside it and
        // reports the absolute file path back.
        assertEquals(file.getAbsolutePath(), done.getStringExtra("com.dradevan.music.extra.TO_PATH"));
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));

        // not to be overwritten and already there: no request
        run(download(server.url("/song.mp3"), file.getPath()).putExtra("com.dradevan.music.extra.OVERWRITE", false),
                "DOWNLOADED");
        // One request so far, from the first download: with OVERWRITE false and the file already
        // present, the second run reported DOWNLOADED without contacting the server.
        assertEquals(1, server.requests.get());

        // a redirect is followed
        File moved = new File(folder, "moved.mp3");
        // The target is a file path that does not exist yet, and the file must appear under that
        // name (moved.mp3), not under song.mp3, the name the redirect points at.
        run(download(server.url("/moved"), moved.getPath()).putExtra("com.dradevan.music.extra.ACCEPT_HEADER", "audio/*"),
                "DOWNLOADED", "ERROR");
        assertArrayEquals(song, Files.readAllBytes(moved.toPath()));
    }

    @Test
    public void missingParametersExcludedTypesAndErrorStatusesReportErrors() throws Exception {
        // All three error cases write to this one path, and the last assertion checks that none of
        // them left a file there.
        String path = new File(AndromoApplication.getInstance().getCacheDir(), "page").getPath();
        // With a null source URI, the service reports the error_invalid_parameters string.
        Intent error = run(download(null, path), "ERROR");
        assertEquals(AndromoApplication.getInstance().getString(R.string.error_invalid_parameters),
                error.getStringExtra("com.dradevan.music.extra.ERROR_MESSAGE"));

        // The Content-Type carries a charset parameter while the excluded list holds only
        // "text/html", so the type must match even with the parameter attached.
        TestSupport.Server html = new TestSupport.Server(TestSupport.Server.serving(new byte[10], "text/html; charset=utf-8"));
        ArrayList<String> excluded = new ArrayList<>(Arrays.asList("text/html"));
        error = run(download(html.url("/page"), path)
                .putStringArrayListExtra("com.dradevan.music.extra.UNACCEPTABLE_MIME_TYPES", excluded), "ERROR", "DOWNLOADED");
        assertTrue(error.getStringExtra("com.dradevan.music.extra.ERROR_MESSAGE").contains("text/html"));

        TestSupport.Server missing = new TestSupport.Server(exchange -> {
            // A 404 with no body; the error message must include the status code.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        error = run(download(missing.url("/gone.mp3"), path), "ERROR", "DOWNLOADED");
        assertTrue(error.getStringExtra("com.dradevan.music.extra.ERROR_MESSAGE").contains("404"));
        // None of the three runs may have produced a DOWNLOADED broadcast.
        assertFalse(TestSupport.actions(broadcasts).contains("DOWNLOADED"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void cancelStopsOnlyTheRunningUriAndLeavesNoFile() throws Exception {
        // The test counts this latch down only after all cancels are queued, so the 1 MiB stalling
        // response keeps the download running while they arrive.
        CountDownLatch release = new CountDownLatch(1);
        TestSupport.Server server = new TestSupport.Server(TestSupport.stalling(1024 * 1024, release));
        String uri = server.url("/long.mp3");
        File file = new File(AndromoApplication.getInstance().getCacheDir(), "long.mp3");
        // The download carries this timestamp; a cancel with an older timestamp must not match it.
        long now = System.currentTimeMillis();
        service.onStartCommand(download(uri, file.getPath()).putExtra("com.dradevan.music.extra.TIMESTAMP", now), 0, ++startId);
        // Waiting for DOWNLOADING ensures every cancel below arrives while the transfer is
        // running.
        TestSupport.idleUntil(() -> TestSupport.actions(broadcasts).contains("DOWNLOADING"));

        Intent cancel = new Intent("com.dradevan.music.FileDownloader.action.CANCEL");
        // Adding a query to the URI makes it a different URI, so this cancel must not match.
        service.onStartCommand(new Intent(cancel).putExtra("com.dradevan.music.extra.FROM_URI", uri + "?other"), 0, ++startId);
        // Same URI, but the timestamp is one millisecond earlier than the download's, so this
        // cancel must not match either.
        service.onStartCommand(new Intent(cancel).putExtra("com.dradevan.music.extra.FROM_URI", uri)
                .putExtra("com.dradevan.music.extra.TIMESTAMP", now - 1), 0, ++startId);
        // One idle pass lets any broadcast caused by the two cancels arrive before the test checks
        // that none was CANCELLED.
        TestSupport.idleUntil(() -> true);
        assertFalse(TestSupport.actions(broadcasts).contains("CANCELLED"));

        // Matching URI and no timestamp: this one cancels the download.
        service.onStartCommand(new Intent(cancel).putExtra("com.dradevan.music.extra.FROM_URI", uri), 0, ++startId);
        service.onStartCommand(new Intent(cancel), 0, ++startId);   // no extras: it cancels the running one
        release.countDown();
        // Waits for three CANCELLED broadcasts in total. The sleep and the idle pass after it give
        // late broadcasts time to arrive, so the exact list check below also catches extra ones.
        TestSupport.idleUntil(() -> TestSupport.actions(broadcasts).stream().filter("CANCELLED"::equals).count() == 3);
        Thread.sleep(200);
        TestSupport.idleUntil(() -> true);
        // The final broadcast names the cancelled download's URI.
        assertEquals(uri, broadcasts.get(broadcasts.size() - 1).getStringExtra("com.dradevan.music.extra.FROM_URI"));
        // the cancels, queued behind the download, report nothing more
        assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED", "CANCELLED", "CANCELLED"), TestSupport.actions(broadcasts));
        // The partly written file must be removed on cancel.
        assertFalse(file.exists());
    }
}
