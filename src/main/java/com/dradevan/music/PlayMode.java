package com.dradevan.music;

/*
 * How the players play a track.
 */
public enum PlayMode {
    /** Play from the track's URL. */
    STREAM,
    /** Download into the audio cache first, then play the file. */
    DOWNLOAD
}
