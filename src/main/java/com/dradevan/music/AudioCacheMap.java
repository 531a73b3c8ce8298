package com.dradevan.music;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * The audio cache: URL to cached file and status, least recently used first. Past its capacity
 * the eldest entry goes, and its file with it.
 */
public class AudioCacheMap {

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FORMAT_VERSION = 1;

    /**
     * Told when an entry has left the map past its capacity: its key, its file and whether that
     * file is gone.
     */
    public interface EntryRemovalListener {
        void onEntryRemoved(String key, String value, boolean result);
    }

    public ItemStatusListener itemStatusListener;
    public EntryRemovalListener removalListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, EntryRemovalListener removalListener) {
        this.capacity = capacity;
        this.removalListener = removalListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                File file = new File(eldest.getValue().filePath);
                boolean deleted = file.delete() || !file.exists();
                EntryRemovalListener listener = AudioCacheMap.this.removalListener;
                if (listener != null) {
                    listener.onEntryRemoved(eldest.getKey(), eldest.getValue().filePath, deleted);
                }
                return true;
            }
        };
    }

    /**
     * The folder of the cached audio, in the app's storage.
     */
    public String getDirectory() {
        return new File(AndromoApplication.getInstance().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The key's entry, or an empty one.
     */
    public synchronized CacheItem get(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            item.filePath = getDirectory() + File.separator
                    + Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Where the key's audio is stored.
     */
    public synchronized String getFilePath(String key) {
        return entry(key).filePath;
    }

    public String newTempPath(String key) {
        return getFilePath(key) + "." + System.currentTimeMillis() + ".tmp";
    }

    public synchronized void setTempPath(String key, String tempPath) {
        entry(key).tempPath = tempPath;
    }

    public synchronized String getTempPath(String key) {
        return get(key).tempPath;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return get(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            changed = item.status != status;
            item.status = status;
        }
        ItemStatusListener listener = itemStatusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int pctProgress) {
        entry(key).progress = pctProgress;
    }

    public void setProgressStatus(String key, int pctProgress, CacheItem.Status status) {
        setProgress(key, pctProgress);
        setStatus(key, status);
    }

    public synchronized void setSaved(String key, boolean saved) {
        entry(key).saved = saved;
    }

    /**
     * Whether the key's audio has been downloaded into the cache.
     */
    public synchronized boolean isDownloaded(String key) {
        return get(key).saved;
    }

    /**
     * Takes in every entry of the other map; its entries replace this map's under the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }

    /**
     * Writes the map (keys, files, statuses and whether downloaded) into the file, in the form
     * that read gives back.
     */
    public synchronized void write(File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            out.writeInt(FORMAT_VERSION);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().filePath);
                out.writeUTF(entry.getValue().status.name());
                out.writeBoolean(entry.getValue().saved);
            }
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Reads a map that write wrote, with the default capacity; FileNotFoundException when the
     * file is missing.
     */
    public static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readInt() != FORMAT_VERSION) {
                throw new IOException("Unknown audio cache format in " + file);
            }
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = CacheItem.empty();
                String key = in.readUTF();
                item.filePath = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.saved = in.readBoolean();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown status in " + file, e);
        } finally {
            in.close();
        }
        return map;
    }

}
