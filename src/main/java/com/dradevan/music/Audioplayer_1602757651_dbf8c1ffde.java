package com.dradevan.music;

import android.content.Intent;

/*
 * The audio player of the second album.
 */
public class Audioplayer_1602757651_dbf8c1ffde extends AudioPlayerActivity {

    String errorMessage;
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

    static void access$3300(Audioplayer_1602757651_dbf8c1ffde player, AudioItem item, TrackData trackData) {
        player.play(item, trackData);
    }

    static void access$5300(Audioplayer_1602757651_dbf8c1ffde player) {
        player.endInfoRequest();
    }

    static void access$5100(Audioplayer_1602757651_dbf8c1ffde player) {
        player.setInfoText(player.title, player.artist, player.album, player.genre, player.comment, player.path);
    }

    static void access$5500(Audioplayer_1602757651_dbf8c1ffde player) {
        if (player.ready) {
            player.removeDialog(2);
        }
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1602757651_dbf8c1ffde_PlaylistManager.createLoadIntent(this, filename);
    }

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

    @Override
    protected TrackLoader.LoadListener newLoadListener(AudioItem item) {
        return new Audioplayer_1602757651_dbf8c1ffde$16(this, item);
    }

    @Override
    protected InfoCallback newInfoCallback(AudioItem item) {
        return new Audioplayer_1602757651_dbf8c1ffde$17(this, item);
    }

    @Override
    protected Runnable newBlankInfo(AudioItem item) {
        return new Audioplayer_1602757651_dbf8c1ffde$18(this, item);
    }

    @Override
    protected Runnable newInfoFailure() {
        return new Audioplayer_1602757651_dbf8c1ffde$19(this);
    }

}
