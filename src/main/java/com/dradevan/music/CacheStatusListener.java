package com.dradevan.music;

/*
 * Takes the updates of a cache's items.
 */
public interface CacheStatusListener {

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String key, int pctProgress);

    void setItemProgressStatus(String key, int pctProgress, CacheItem.Status status);

    void setItemSaved(String key, boolean saved);

}
