package com.dradevan.music;

/*
 * A track of a playlist.
 */
public class AudioItem {

    public final String title;
    /** The track's URL or file path. */
    public final String location;
    public final String description;
    public final String type;

    public AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }

}
