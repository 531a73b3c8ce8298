package com.dradevan.music;

final class Audioplayer_1602757443_2528d66843$17 implements InfoCallback {

    final Audioplayer_1602757443_2528d66843 player;
    final AudioItem item;

    Audioplayer_1602757443_2528d66843$17(Audioplayer_1602757443_2528d66843 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        player.removeDialog(3);
        Audioplayer_1602757443_2528d66843.access$5300(player);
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
        Audioplayer_1602757443_2528d66843.access$5100(player);
        player.showingInfo = true;
        Audioplayer_1602757443_2528d66843.access$5500(player);
        player.showDialog(2);
    }

}
