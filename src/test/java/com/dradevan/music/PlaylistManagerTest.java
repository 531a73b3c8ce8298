/*
 * Runs the same tests against each of three playlist manager service classes, driving them through
 * onStartCommand on a TestSupport.Host and reading their answers from local broadcasts collected
 * in arrival order. The managers' static methods, such as setCurrentPlaylist, getCurrentPlaylist,
 * createLoadIntent and readStatus, are reached by reflection, so the tests share the manager's
 * static current playlist. Action names and the preferences name are built from the class's simple
 * name, while extra keys use one fixed prefix for all three classes. Each request notes the
 * broadcast count before it starts, so a broadcast's index in the list equals the number of
 * answers that came before it.
 */
package com.dradevan.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each of the three playlist managers, started with intents as Android starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys do not vary with the class under test, unlike the action prefix built in the
     * constructor.
     */
    private static final String EXTRA = "com.dradevan.music.PlaylistManager.extra.";

    /**
     * The name pattern labels each run with the manager class it passes in.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {{Audioplayer_1602754665_f79d439727_PlaylistManager.class},
                {Audioplayer_1602757443_2528d66843_PlaylistManager.class},
                {Audioplayer_1602757651_dbf8c1ffde_PlaylistManager.class}});
    }

    private final Class<? extends Service> manager;
    private final String prefix;
    private final List<Intent> broadcasts;
    private final TestSupport.Host host = new TestSupport.Host();
    private final AndromoApplication app = AndromoApplication.getInstance();

    public PlaylistManagerTest(Class<? extends Service> manager) {
        this.manager = manager;
        // For Audioplayer_1602754665_f79d439727_PlaylistManager the prefix becomes
        // "com.dradevan.music.Audioplayer_1602754665_f79d439727.PlaylistManager.".
        this.prefix = "com.dradevan.music." + manager.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
        // collect first recreates the LocalBroadcastManager, so receivers registered for one
        // parameter's run do not also collect the next run's broadcasts.
        this.broadcasts = TestSupport.collect(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    /**
     * Matches on name and argument count only, taking the first match in getDeclaredMethods order,
     * and invokes with a null receiver, so only static methods can be called this way.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Starts the manager with the intent and returns the broadcast it answers with. */
    private Intent request(Intent intent) throws Exception {
        // The count is taken before the start so that a broadcast sent during onStartCommand
        // itself is still counted as the answer.
        int before = broadcasts.size();
        host.service(manager).onStartCommand(intent, 0, before + 1);
        // until also starts any services the manager asked for and idles the main looper, failing
        // with "timed out" after ten seconds.
        host.until(() -> broadcasts.size() > before);
        // Returns the first new broadcast, not the last, so later ones, such as the save that
        // follows an expansion, stay in the list for later checks.
        return broadcasts.get(before);
    }

    private Intent action(String action) {
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    /**
     * SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED broadcast follow the PLAYLIST_EXPANDED one;
     * tracks come from the photo gallery's file, title and caption arrays, and track types come
     * from the play mode values.
     */
    private Intent expand(String filename) {
        return action("EXPAND").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Photogallery_1602759755_c0a3338264_photo_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Photogallery_1602759755_c0a3338264_photo_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Photogallery_1602759755_c0a3338264_photo_captions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.play_mode_values);
    }

    /**
     * A null status skips the STATUS extra check, since success broadcasts are only checked by
     * action.
     */
    private static void assertBroadcast(String action, String status, Intent intent) {
        assertTrue(intent.getAction(), intent.getAction().endsWith(action));
        if (status != null) assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsSavesAndLoadsBackThenPlaysWithThePlaylistNamed() throws Exception {
        // The playlist starts with no tracks, so any tracks found afterwards came from the
        // expansion, while its author and artwork are expected to survive it.
        call("setCurrentPlaylist", new Playlist("album", "Album", "Artist", "cover.jpg", "About", "2020", null,
                java.util.Collections.<AudioItem>emptyList()));
        assertBroadcast("PLAYLIST_EXPANDED", null, request(expand("album.json")));
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        assertEquals(3, expanded.tracks.size());
        assertEquals("Green", expanded.tracks.get(1).title);
        assertEquals("photo_2.jpg", expanded.tracks.get(1).location);
        assertEquals("A green circle", expanded.tracks.get(1).description);
        assertEquals("DOWNLOAD", expanded.tracks.get(1).type);
        // The third track's type is expected to be empty, not a play mode name.
        assertEquals("", expanded.tracks.get(2).type);
        assertEquals("Artist", expanded.author);
        assertEquals("cover.jpg", expanded.artwork);
        // The save runs after the expansion's answer, at index 0, so the test waits for index 1.
        host.until(() -> broadcasts.size() > 1);
        assertBroadcast("PLAYLIST_SAVED", null, broadcasts.get(1));

        // Clearing the current playlist ensures that what getCurrentPlaylist returns next was read
        // back from album.json.
        call("setCurrentPlaylist", (Object) null);
        Intent loaded = request((Intent) call("createLoadIntent", app, "album.json"));
        assertBroadcast("PLAYLIST_LOADED", null, loaded);
        assertEquals("album.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        // "album" is the id given as the first Playlist constructor argument, so the id
        // round-trips through the file.
        assertEquals("album", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist read = (Playlist) call("getCurrentPlaylist");
        assertEquals(expanded.tracks.size(), read.tracks.size());
        for (int i = 0; i < read.tracks.size(); i++) {
            assertEquals(expanded.tracks.get(i).location, read.tracks.get(i).location);
            assertEquals(expanded.tracks.get(i).title, read.tracks.get(i).title);
        }
        assertEquals("About", read.description);
        assertEquals(PlaylistStatus.FRESH, call("readStatus", (ContextWrapper) app));

        // AudioService has been told: its notification names the loaded playlist
        Uri track = Uri.parse("http://127.0.0.1/track.mp3");
        // Duration 1000 ms and preparation delay 0 let the shadow media player prepare this URI
        // without any network.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, track), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService audio = host.service(AudioService.class);
        audio.onStartCommand(new Intent(AudioService.ACTION_PLAY, track).putExtra(AudioService.EXTRA_TITLE, "Green"), 0, 1);
        // A condition that is already true gives exactly one pass: requested services start and
        // the main looper idles once.
        host.until(() -> true);
        android.app.Notification playing = shadowOf(audio).getLastForegroundNotification();
        // "Album" is the playlist's title, the second constructor argument, so the notification
        // text shows that AudioService saw the loaded playlist.
        assertEquals("Album", shadowOf(playing).getContentText().toString());
        assertEquals("Green", shadowOf(playing).getContentTitle().toString());
        assertTrue((playing.flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audio.mediaPlayer).getState());
        audio.onStartCommand(new Intent(AudioService.ACTION_STOP), 0, 2);
        assertTrue(shadowOf(audio).isForegroundStopped() && shadowOf(audio).isStoppedBySelf());
    }

    @Test
    public void failedRequestsReportTheirStatus() throws Exception {
        // A missing file gives NOT_LOADED, a LOAD with no filename gives ERROR, and an unparseable
        // file gives NOT_LOADED with ERROR_LOADING.
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", request((Intent) call("createLoadIntent", app, "none.json")));
        assertBroadcast("ERROR", "ERROR_LOADING", request(action("LOAD")));
        java.nio.file.Files.write(app.getFileStreamPath("bad.json").toPath(), "not a playlist".getBytes());
        assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING", request((Intent) call("createLoadIntent", app, "bad.json")));
        call("setCurrentPlaylist", new Playlist("old", "Old"));
        assertBroadcast("PLAYLIST_SAVED", null, request(action("SAVE").putExtra(EXTRA + "FILENAME", "old.json")));
        assertTrue(app.getFileStreamPath("old.json").exists());
        // Sleeping 5 ms makes the saved file older than the 1 ms MAX_AGE, so the load reports
        // STALE.
        Thread.sleep(5);
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", request(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        // A SAVE without a filename fails, as does an expansion or a save once no current playlist
        // is set.
        assertBroadcast("ERROR", "ERROR_SAVING", request(action("SAVE")));
        call("setCurrentPlaylist", (Object) null);
        assertBroadcast("ERROR", "ERROR_EXPANDING", request(expand("none.json")));
        assertBroadcast("ERROR", "ERROR_SAVING", request(action("SAVE").putExtra(EXTRA + "FILENAME", "none.json")));

        // The preferences name is the action prefix without its trailing dot, so writing STATUS
        // here sets what readStatus returns.
        app.getSharedPreferences("com.dradevan.music." + manager.getSimpleName().replace("_PlaylistManager", "")
                + ".PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        assertEquals(PlaylistStatus.EXPANDING, call("readStatus", (ContextWrapper) app));
        assertTrue((Boolean) call("isExpanding", (ContextWrapper) app)
                && (Boolean) call("isLoadingOrExpanding", (ContextWrapper) app)
                && (Boolean) call("isSavingOrExpanding", (ContextWrapper) app));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        call("setCurrentPlaylist", new Playlist("album", "Album"));
        // CANCEL is sent directly, not through request, because it answers with no broadcast, as
        // the count of three at the end confirms.
        host.service(manager).onStartCommand(action("CANCEL"), 0, 1);
        assertBroadcast("ERROR", "CANCELLED_LOADING", request((Intent) call("createLoadIntent", app, "none.json")));
        assertBroadcast("ERROR", "CANCELLED_EXPANDING", request(expand("album.json")));
        assertFalse((Boolean) call("isLoadingOrExpanding", (ContextWrapper) app));
        // nothing more follows for the expansion: a save queued behind it answers next
        assertBroadcast("ERROR", "ERROR_SAVING", request(action("SAVE")));
        // The three broadcasts are the cancelled load, the cancelled expansion and the failed
        // save.
        assertEquals(3, broadcasts.size());
    }
}
