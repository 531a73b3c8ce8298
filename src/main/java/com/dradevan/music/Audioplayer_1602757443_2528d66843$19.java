package com.dradevan.music;

import android.widget.Toast;

final class Audioplayer_1602757443_2528d66843$19 implements Runnable {

    final Audioplayer_1602757443_2528d66843 player;

    Audioplayer_1602757443_2528d66843$19(Audioplayer_1602757443_2528d66843 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        // Dismisses dialog 3 and opens no info dialog. Toast needs a Looper thread, so this must
        // run on the UI thread.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
