package com.dradevan.music;

import android.app.Activity;
import android.content.Intent;

/*
 * Starts the screens that one screen opens.
 */
public final class Navigator {

    private Navigator() {
    }

    public static void startActivity(Activity source, Intent intent) {
        source.startActivity(intent);
    }

}
