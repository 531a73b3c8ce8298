/*
 * Configures the shared audio player screen with this player's layout, playlist manager class,
 * name, title and four resource arrays, and supplies the callbacks it requests through factory
 * methods. Track loading reports to TrackLoadListener, which passes data to play or keeps a
 * failure message for lastError. Track tags arrive through TrackInfoCallback, or through BlankInfo
 * when there are none. Both copy the item's title and location plus the tag text into the player's
 * fields, push them through setInfoText, set ready and show dialog 2.
 */
package com.dradevan.music;

import android.content.Intent;
import android.widget.Toast;

/*
 * The audio player of the second album.
 */
public class Audioplayer_1602757651_dbf8c1ffde extends AudioPlayerActivity {

    /**
     * Written only by TrackLoadListener and returned by lastError; it stays null until a matching
     * failure arrives.
     */
    String errorMessage;
    /**
     * Text shown by updateInfoText and rewritten by each info callback; an empty string stands for
     * a missing tag, and comment is always emptied.
     */
    String title;
    String artist;
    String album;
    String genre;
    String comment;
    String path;
    /** Whether an info dialog (2) has been built. */
    boolean ready;

    public Audioplayer_1602757651_dbf8c1ffde() {
        super(R.layout.audioplayer_1602757651_dbf8c1ffde, Audioplayer_1602757651_dbf8c1ffde_PlaylistManager.class,
                "Audioplayer_1602757651_dbf8c1ffde", R.string.Audioplayer_1602757651_dbf8c1ffde_activity_title,
                R.array.Audioplayer_1602757651_dbf8c1ffde_files, R.array.Audioplayer_1602757651_dbf8c1ffde_titles,
                R.array.Audioplayer_1602757651_dbf8c1ffde_descriptions, R.array.Audioplayer_1602757651_dbf8c1ffde_types);
    }

    /**
     * Static so the nested callbacks, which hold the player explicitly, can refresh the text; the
     * six fields are passed in setInfoText's parameter order.
     */
    static void updateInfoText(Audioplayer_1602757651_dbf8c1ffde player) {
        player.setInfoText(player.title, player.artist, player.album, player.genre, player.comment, player.path);
    }

    /**
     * ready records that dialog 2 has been shown once, so the first info request skips the
     * removal.
     */
    static void removeInfoDialog(Audioplayer_1602757651_dbf8c1ffde player) {
        if (player.ready) {
            player.removeDialog(2);
        }
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1602757651_dbf8c1ffde_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * The current playlist is read and replaced through static methods of the playlist manager
     * class rather than through a field of this activity.
     */
    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1602757651_dbf8c1ffde_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602757651_dbf8c1ffde_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String lastError() {
        return errorMessage;
    }

    /**
     * Each factory call returns a new callback bound to this player and, except for
     * newInfoFailure, to the given item.
     */
    @Override
    protected TrackLoader.LoadListener newLoadListener(AudioItem item) {
        return new TrackLoadListener(this, item);
    }

    @Override
    protected InfoCallback newInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newBlankInfo(AudioItem item) {
        return new BlankInfo(this, item);
    }

    @Override
    protected Runnable newInfoFailure() {
        return new InfoFailure(this);
    }

    /**
     * Static nested classes keep an explicit player reference instead of an implicit outer one.
     */
    static final class TrackLoadListener implements TrackLoader.LoadListener {
        final Audioplayer_1602757651_dbf8c1ffde player;
        final AudioItem item;

        TrackLoadListener(Audioplayer_1602757651_dbf8c1ffde outer, AudioItem item) {
            player = outer;
            this.item = item;
        }

        @Override
        public final void onFailure(String message, int code) {
            // Only DOWNLOAD_FAILED and NO_LOCATION store the message; any other code is ignored
            // and leaves errorMessage unchanged.
            if (code == TrackLoader.DOWNLOAD_FAILED || code == TrackLoader.NO_LOCATION)
                player.errorMessage = message;
        }

        @Override
        public final void onTrackData(TrackData trackdata) {
            // Track data goes straight to play, together with the item this listener was created
            // for.
            player.play(item, trackdata);
        }
    }

    static final class TrackInfoCallback implements InfoCallback {
        final Audioplayer_1602757651_dbf8c1ffde player;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1602757651_dbf8c1ffde outer, AudioItem item) {
            player = outer;
            this.item = item;
        }

        @Override
        public final void onInfoLoaded(TrackInfo trackinfo) {
            // Dialog 3 is removed and the info request ended before any field changes.
            player.removeDialog(3);
            player.endInfoRequest();
            player.title = item.title;
            // With a null trackinfo, the artist, album and genre fields become empty strings
            // rather than keeping the previous track's values.
            if (trackinfo != null) {
                player.artist = trackinfo.artist;
                player.album = trackinfo.album;
                player.genre = trackinfo.genre;
            } else {
                player.artist = "";
                player.album = "";
                player.genre = "";
            }
            player.comment = "";
            player.path = item.location;
            updateInfoText(player);
            // ready is set after updateInfoText and before removeInfoDialog. This order differs
            // from BlankInfo.
            player.ready = true;
            removeInfoDialog(player);
            // Because removeDialog dropped the managed dialog, showDialog creates it again from
            // the new text instead of reusing the old one.
            player.showDialog(2);
        }
    }

    static final class BlankInfo implements Runnable {
        final Audioplayer_1602757651_dbf8c1ffde player;
        final AudioItem item;

        BlankInfo(Audioplayer_1602757651_dbf8c1ffde outer, AudioItem item) {
            player = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // This version has no track info. Every tag field is blanked, and removeInfoDialog runs
            // before the fields are set.
            player.removeDialog(3);
            player.endInfoRequest();
            removeInfoDialog(player);
            player.title = item.title;
            player.artist = "";
            player.album = "";
            player.genre = "";
            player.comment = "";
            player.path = item.location;
            updateInfoText(player);
            player.ready = true;
            player.showDialog(2);
        }
    }

    static final class InfoFailure implements Runnable {
        final Audioplayer_1602757651_dbf8c1ffde player;

        InfoFailure(Audioplayer_1602757651_dbf8c1ffde outer) {
            player = outer;
        }

        @Override
        public final void run() {
            // Only dismisses dialog 3 and shows a toast; the tag fields and ready are left
            // unchanged, and endInfoRequest is not called.
            player.removeDialog(3);
            // Dialog 3 is removed before the toast is shown.
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

}
