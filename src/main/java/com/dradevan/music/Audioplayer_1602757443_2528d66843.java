package com.dradevan.music;

import android.content.Intent;

/*
 * The audio player of the first album.
 */
public class Audioplayer_1602757443_2528d66843 extends AudioPlayerActivity {

    String lastError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /** Whether an info dialog (2) has been built. */
    boolean showingInfo;

    public Audioplayer_1602757443_2528d66843() {
        super(R.layout.audioplayer_1602757443_2528d66843, Audioplayer_1602757443_2528d66843_PlaylistManager.class,
                "Audioplayer_1602757443_2528d66843", R.string.Audioplayer_1602757443_2528d66843_activity_title,
                R.array.Audioplayer_1602757443_2528d66843_files, R.array.Audioplayer_1602757443_2528d66843_titles,
                R.array.Audioplayer_1602757443_2528d66843_descriptions, R.array.Audioplayer_1602757443_2528d66843_types);
    }

    static void access$3300(Audioplayer_1602757443_2528d66843 player, AudioItem item, TrackData trackData) {
        player.play(item, trackData);
    }

    static void access$5300(Audioplayer_1602757443_2528d66843 player) {
        player.endInfoRequest();
    }

    static void access$5100(Audioplayer_1602757443_2528d66843 player) {
        player.setInfoText(player.infoTitle, player.infoArtist, player.infoAlbum, player.infoGenre, player.infoComment,
                player.infoLocation);
    }

    static void access$5500(Audioplayer_1602757443_2528d66843 player) {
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
        return new Audioplayer_1602757443_2528d66843$16(this, item);
    }

    @Override
    protected InfoCallback newInfoCallback(AudioItem item) {
        return new Audioplayer_1602757443_2528d66843$17(this, item);
    }

    @Override
    protected Runnable newBlankInfo(AudioItem item) {
        return new Audioplayer_1602757443_2528d66843$18(this, item);
    }

    @Override
    protected Runnable newInfoFailure() {
        return new Audioplayer_1602757443_2528d66843$19(this);
    }

}
