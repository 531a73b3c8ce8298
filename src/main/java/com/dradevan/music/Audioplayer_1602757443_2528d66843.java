/*
 * Binds the generic player screen to one album, naming its playlist manager, layout, title and
 * four resource arrays. It keeps the last load error and the fields of the info dialog, which the
 * base class reads back through lastError and setInfoText. The nested static classes hold explicit
 * references to the player and the track, and are created per tap or long press through the base
 * class's factory methods. They close dialog 3, end the pending tag request and fill the fields
 * before opening dialog 2, or show a message instead.
 */
package com.dradevan.music;

import android.content.Intent;
import android.widget.Toast;

/*
 * The audio player of the first album.
 */
public class Audioplayer_1602757443_2528d66843 extends AudioPlayerActivity {

    /**
     * Written only by TrackLoadListener.onFailure and shown in the status line by the base class.
     */
    String lastError;
    /**
     * These six fields are the arguments updateInfoText passes to setInfoText.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /** Whether an info dialog (2) has been built. */
    boolean showingInfo;

    public Audioplayer_1602757443_2528d66843() {
        // The four arrays go in the order files, titles, descriptions, types, which the base
        // class's EXPAND request relies on.
        super(R.layout.audioplayer_1602757443_2528d66843, Audioplayer_1602757443_2528d66843_PlaylistManager.class,
                "Audioplayer_1602757443_2528d66843", R.string.Audioplayer_1602757443_2528d66843_activity_title,
                R.array.Audioplayer_1602757443_2528d66843_files, R.array.Audioplayer_1602757443_2528d66843_titles,
                R.array.Audioplayer_1602757443_2528d66843_descriptions, R.array.Audioplayer_1602757443_2528d66843_types);
    }

    static void updateInfoText(Audioplayer_1602757443_2528d66843 player) {
        player.setInfoText(player.infoTitle, player.infoArtist, player.infoAlbum, player.infoGenre, player.infoComment,
                player.infoLocation);
    }

    /**
     * Once dialog 2 has been built it is dropped, so the next showDialog(2) rebuilds it from the
     * updated infoText instead of reusing the old text.
     */
    static void removeInfoDialog(Audioplayer_1602757443_2528d66843 player) {
        if (player.showingInfo) {
            player.removeDialog(2);
        }
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1602757443_2528d66843_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // The current playlist is held by the manager class, not by this screen instance.
        return Audioplayer_1602757443_2528d66843_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602757443_2528d66843_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String lastError() {
        return lastError;
    }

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
     * Static nested classes keep no hidden outer reference; each one reaches the screen only
     * through the player it was given.
     */
    static final class TrackLoadListener implements TrackLoader.LoadListener {

        final Audioplayer_1602757443_2528d66843 player;
        final AudioItem item;

        TrackLoadListener(Audioplayer_1602757443_2528d66843 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackData(TrackData trackData) {
            // Passes the item captured at construction, not whichever item the player holds now.
            player.play(item, trackData);
        }

        @Override
        public final void onFailure(String msg, int event) {
            // keep the message only for these event codes
            if ((event == TrackLoader.DOWNLOAD_FAILED) || (event == TrackLoader.NO_LOCATION)) {
                // Any other code leaves lastError unchanged, including an earlier message.
                player.lastError = msg;
            }
        }
    }

    static final class TrackInfoCallback implements InfoCallback {

        final Audioplayer_1602757443_2528d66843 player;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1602757443_2528d66843 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onInfoLoaded(TrackInfo trackInfo) {
            // Closes the progress dialog and clears the pending request, so no other answer for
            // this long press is accepted.
            player.removeDialog(3);
            player.endInfoRequest();
            player.infoTitle = item.title;
            // A null result still opens dialog 2, with artist, album and genre blanked instead of left
            // null.
            if (trackInfo != null) {
                player.infoArtist = trackInfo.artist;
                player.infoAlbum = trackInfo.album;
                player.infoGenre = trackInfo.genre;
            } else {
                player.infoArtist = "";
                player.infoAlbum = "";
                player.infoGenre = "";
            }
            // Title, location and the cleared comment never come from trackInfo.
            player.infoComment = "";
            player.infoLocation = item.location;
            // The text must be composed before dialog 2 is rebuilt, because the dialog copies
            // infoText when it is created.
            updateInfoText(player);
            player.showingInfo = true;
            removeInfoDialog(player);
            // With the cached dialog removed above, this builds a fresh dialog showing the new
            // fields.
            player.showDialog(2);
        }

    }

    static final class BlankInfo implements Runnable {

        final Audioplayer_1602757443_2528d66843 player;
        final AudioItem item;

        BlankInfo(Audioplayer_1602757443_2528d66843 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            // Shows the same blanked fields as a null result in TrackInfoCallback, but here
            // removeInfoDialog runs before the fields are filled.
            player.removeDialog(3);
            player.endInfoRequest();
            removeInfoDialog(player);
            player.infoTitle = item.title;
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
            player.infoComment = "";
            player.infoLocation = item.location;
            updateInfoText(player);
            player.showingInfo = true;
            // Dialog 2 was removed earlier in this method, so this shows a dialog built from the
            // blank fields.
            player.showDialog(2);
        }
    }

    /**
     * Leaves showingInfo and the info fields as they were, so the next info dialog starts from the
     * earlier state.
     */
    static final class InfoFailure implements Runnable {

        final Audioplayer_1602757443_2528d66843 player;

        InfoFailure(Audioplayer_1602757443_2528d66843 player) {
            this.player = player;
        }

        @Override
        public final void run() {
            // The pending request has already been cleared by the base class before this runs.
            player.removeDialog(3);
            // Dismisses dialog 3 and opens no info dialog. Toast needs a Looper thread, so this must
            // run on the UI thread.
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

}
