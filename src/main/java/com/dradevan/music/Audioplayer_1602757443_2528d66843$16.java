package com.dradevan.music;

final class Audioplayer_1602757443_2528d66843$16 implements TrackLoader.LoadListener {

    final Audioplayer_1602757443_2528d66843 player;
    final AudioItem item;

    Audioplayer_1602757443_2528d66843$16(Audioplayer_1602757443_2528d66843 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        // Passes the item captured at construction, not whichever item the player holds now.
        Audioplayer_1602757443_2528d66843.access$3300(player, item, trackData);
    }

    @Override
    public final void onFailure(String msg, int event) {
        // keep the message only for these event codes
        if ((event == -3) || (event == -1)) {
            // Any other code leaves lastError unchanged, including an earlier message.
            player.lastError = msg;
        }
    }
}
