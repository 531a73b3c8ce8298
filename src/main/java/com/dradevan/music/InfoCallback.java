package com.dradevan.music;

/*
 * Given a track's tags once they are read.
 */
public interface InfoCallback {

    void onInfoLoaded(TrackInfo trackInfo);

}
