package com.dradevan.music;

/*
 * One entry of an audio cache map: where the URL's audio is stored and how far it got.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String filePath = "";
    String tempPath = "";
    Status status = Status.READY;
    int progress;
    boolean saved;

    public static CacheItem empty() {
        return new CacheItem();
    }

}
