/*
 * Runs each of the two audio player activities, one per parameter, as a user reaches them from the
 * home screen's list. The test hosts the audio service and a bindable audio cache service. One
 * test checks that the first open builds the playlist from resources and writes a file that the
 * next open loads. Another checks that tracks play by stream or by download through the cache,
 * that a download stays known after the cache service goes away, and that a track with no location
 * leaves its error shown. A third checks that the long-press info dialog shows tags, blank tags or
 * a failure toast.
 */
package com.dradevan.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/** Each of the two audio players, started as the home screen starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPlayerTest {

    /**
     * Each run is labelled by the player class it opens.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> players() {
        return Arrays.asList(new Object[][] {{Audioplayer_1602757443_2528d66843.class},
                {Audioplayer_1602757651_dbf8c1ffde.class}});
    }

    private final Class<? extends AudioPlayerActivity> type;
    private final TestSupport.Host host = new TestSupport.Host();
    private final AndromoApplication app = AndromoApplication.getInstance();
    /**
     * Created through the host so that the tests can inspect its mediaPlayer directly.
     */
    private final AudioService audio = host.service(AudioService.class);
    private AudioCacheService cache;
    private java.util.List<Intent> loaded;
    private ActivityController<? extends AudioPlayerActivity> opened;

    public AudioPlayerTest(Class<? extends AudioPlayerActivity> type) {
        this.type = type;
    }

    @Before
    public void hostTheAudioCache() {
        // Collects the playlist manager's broadcast of a playlist loaded from file; the action
        // name contains the player class's simple name.
        loaded = TestSupport.collect("com.dradevan.music." + type.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
        // Made bindable instead of started, so the player's TrackLoader connects to this instance.
        cache = host.bindable(AudioCacheService.class);
    }

    private AudioPlayerActivity open() throws Exception {
        // Opens the player the way a user does: it clicks the home list at the index of the
        // player's class name in home_screen_classes, then builds the activity from the intent the
        // home screen started.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        int index = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes)).indexOf(type.getName());
        list.performItemClick(null, index, index);
        opened = Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup();
        return opened.get();
    }

    private static ListView tracks(AudioPlayerActivity player) {
        return (ListView) player.findViewById(R.id.tracks);
    }

    /** A saved playlist: a track on the test's server, one with no location, a local file, a stream. */
    private void savePlaylist(String serverUrl, File local) throws Exception {
        Playlist playlist = new Playlist("saved", "Saved", null, null, null, null, null, Arrays.asList(
                new AudioItem("Served", serverUrl, "", "audio/mpeg"), new AudioItem("Nowhere", "", "", "audio/mpeg"),
                new AudioItem("Local", local.getPath(), "", "audio/mpeg"),
                new AudioItem("Stream", "http://127.0.0.1:1/stream.mp3", "", "audio/mpeg")));
        // Written to the file the player loads its playlist from, named after the player class, so
        // the next open shows these four tracks in this order.
        new Playlist.PlaylistFile(playlist).write(app, type.getSimpleName() + ".playlist");
    }

    private String infoShown() throws Exception {
        // The info dialog appears after background work, so this waits until the latest dialog is
        // a showing AlertDialog.
        host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void listsTheAlbumBuiltFromItsArraysThenLoadsItFromTheSavedFile() throws Exception {
        String[] titles = app.getResources().getStringArray(
                app.getResources().getIdentifier(type.getSimpleName() + "_titles", "array", app.getPackageName()));
        AudioPlayerActivity first = open();
        // The first open builds the list from the titles array and saves it, without sending a
        // load broadcast.
        host.until(() -> tracks(first).getCount() == titles.length && app.getFileStreamPath(type.getSimpleName() + ".playlist").exists());
        assertEquals(titles[1], tracks(first).getItemAtPosition(1));
        assertTrue(loaded.isEmpty());

        // A second open reads the saved file, which sends exactly one load broadcast.
        AudioPlayerActivity again = open();
        host.until(() -> tracks(again).getCount() == titles.length && loaded.size() == 1);
        assertEquals(titles[2], tracks(again).getItemAtPosition(2));

        // The preferences menu item starts the podcast preferences screen.
        again.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playsByStreamOrDownloadAndKeepsTheErrorOfATrackWithNoLocation() throws Exception {
        byte[] song = TestSupport.bytes(2000);
        TestSupport.Server server = new TestSupport.Server(TestSupport.Server.serving(song, "audio/mpeg"));
        String url = server.url("/served.mp3");
        // The local path does not exist, so only tracks 0, 1 and 3 of this playlist have a usable
        // location.
        savePlaylist(url, new File("/nonexistent.mp3"));
        AudioPlayerActivity player = open();
        host.until(() -> tracks(player).getCount() == 4);

        // stream: the URL itself
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The shadow media player needs media info registered for a data source before it can
        // start; this click takes the default play mode.
        tracks(player).performItemClick(null, 0, 0);
        host.until(() -> audio.mediaPlayer != null && shadowOf(audio.mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(app, Uri.parse(url)), shadowOf(audio.mediaPlayer).getDataSource());
        // Streaming hands the URL straight to the media player, so the test server sees no
        // request.
        assertEquals(0, server.requests.get());

        // download: into the cache, then the cached file
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // In download mode the same track goes through the cache, and the player then opens the
        // cached file, which must hold the served bytes.
        Uri cached = Uri.fromFile(new File(cache.getFilePath(url)));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, cached), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tracks(player).performItemClick(null, 0, 0);
        host.until(() -> DataSource.toDataSource(app, cached).equals(shadowOf(audio.mediaPlayer).getDataSource()));
        assertTrue(Arrays.equals(song, Files.readAllBytes(new File(cached.getPath()).toPath())));

        // no location: the message is kept and shown, nothing plays
        Object playing = audio.mediaPlayer;
        // The track with no location must replace nothing: the media player kept just above must
        // still be current afterwards.
        tracks(player).performItemClick(null, 1, 1);
        host.until(() -> true);
        String error = app.getString(R.string.track_has_no_location, "Nowhere");
        assertEquals(error, player.lastError());
        assertEquals(error, ((TextView) player.findViewById(R.id.status)).getText().toString());
        assertTrue(playing == audio.mediaPlayer);

        // closed, the cache service and the process gone, opened again: the download is known
        host.until(() -> app.getFileStreamPath(TrackLoader.CACHE_FILE).exists());
        // Destroying the activity and the service, removing it from the host and unregistering its
        // map leaves only the map file on disk, which the new service must read back.
        opened.pause().stop().destroy();
        cache.onDestroy();
        host.services.remove(AudioCacheService.class.getName());
        AudioCacheService.registerCache(TrackLoader.CACHE_FILE, null);
        cache = host.bindable(AudioCacheService.class);
        AudioPlayerActivity again = open();
        host.until(() -> tracks(again).getCount() == 4 && cache.isDownloaded(url));
        // offline, a track fails; then the downloaded one: its tags, and it plays from the cache
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no network, the stream track at index 3 fails and sets the player's error.
        tracks(again).performItemClick(null, 3, 3);
        host.until(() -> again.lastError() != null);
        // The tags come from the cached file's path, because the served track's own location is a
        // URL; the dialog's last field is that URL.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(cached.getPath()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Served Artist");
        tracks(again).getOnItemLongClickListener().onItemLongClick(tracks(again), null, 0, 0);
        assertEquals(app.getString(R.string.track_info_text, "Served", "Served Artist", "", "", "", url), infoShown());
        // Even offline, the downloaded track plays from the cache: a new media player, still one
        // server request, an empty status line and no download notification.
        tracks(again).performItemClick(null, 0, 0);
        host.until(() -> audio.mediaPlayer != playing && DataSource.toDataSource(app, cached).equals(shadowOf(audio.mediaPlayer).getDataSource()));
        assertEquals(1, server.requests.get());
        assertEquals("", ((TextView) again.findViewById(R.id.status)).getText().toString());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void trackInfoShowsTagsBlankTagsOrTheFailureToast() throws Exception {
        File local = new File(app.getFilesDir(), "local.mp3");
        Files.write(local.toPath(), new byte[] {1});
        File broken = new File(app.getFilesDir(), "broken.mp3");
        Files.write(broken.toPath(), new byte[] {1});
        savePlaylist("http://127.0.0.1:1/served.mp3", local);
        // Tags registered for the local file's path are what the info dialog shows for track 2.
        DataSource source = DataSource.toDataSource(local.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        AudioPlayerActivity player = open();
        host.until(() -> tracks(player).getCount() == 4);

        tracks(player).getOnItemLongClickListener().onItemLongClick(tracks(player), null, 2, 2);
        // A progress dialog is shown at once while the tags are read.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        assertEquals(app.getString(R.string.track_info_text, "Local", "The Artist", "The Album", "Jazz", "", local.getPath()),
                infoShown());

        // The stream has no local file, so its tags are blank and only the title and location are
        // filled in.
        tracks(player).getOnItemLongClickListener().onItemLongClick(tracks(player), tracks(player).getChildAt(3), 3, 3);
        assertEquals(app.getString(R.string.track_info_text, "Stream", "", "", "", "", "http://127.0.0.1:1/stream.mp3"),
                infoShown());

        // A retriever that throws for the broken file makes the lookup fail, which shows a toast
        // instead of the info dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()), new IllegalArgumentException());
        savePlaylist("http://127.0.0.1:1/served.mp3", broken);
        AudioPlayerActivity failing = open();
        host.until(() -> tracks(failing).getCount() == 4);
        tracks(failing).getOnItemLongClickListener().onItemLongClick(tracks(failing), null, 2, 2);
        host.until(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
