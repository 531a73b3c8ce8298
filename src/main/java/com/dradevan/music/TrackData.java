package com.dradevan.music;

import android.net.Uri;

/*
 * What a player needs to play a track: where its audio is.
 */
public class TrackData {

    public final Uri uri;

    public TrackData(Uri uri) {
        this.uri = uri;
    }

}
