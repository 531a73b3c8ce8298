package com.dradevan.music;

final class Audioplayer_1602757443_2528d66843$18 implements Runnable {

    final Audioplayer_1602757443_2528d66843 player;
    final AudioItem item;

    Audioplayer_1602757443_2528d66843$18(Audioplayer_1602757443_2528d66843 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the same blanked fields as a null result in $17, but here access$5500 runs before
        // the fields are filled.
        player.removeDialog(3);
        Audioplayer_1602757443_2528d66843.access$5300(player);
        Audioplayer_1602757443_2528d66843.access$5500(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoLocation = item.location;
        Audioplayer_1602757443_2528d66843.access$5100(player);
        player.showingInfo = true;
        player.showDialog(2);
    }
}
