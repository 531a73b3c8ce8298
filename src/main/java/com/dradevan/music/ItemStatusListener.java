package com.dradevan.music;

/*
 * Told when a cache item's status changes.
 */
public interface ItemStatusListener {

    void onStatusChanged(String key, CacheItem.Status status);

}
