package com.cydevia.lagucoldplay;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries by item key, least recently used dropped first.
 */
public class AudioCacheMap {
    /**
     * Callback for files deleted by the map.
     */
    public interface MapDeleteCallback {
        /**
         * Called when the map has deleted an entry's file.
         *
         * @param key Item key.
         * @param path File path.
         * @param success true if the file was deleted, otherwise false.
         */
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Empty map, holding nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Status listener.
     */
    CacheStatusListener.StatusCallback statusListener;

    /**
     * Delete callback.
     */
    MapDeleteCallback deleteCallback;

    /**
     * Max entries.
     */
    private final int size;

    /**
     * Entries, in access order.
     */
    final LinkedHashMap<String, CacheItem> entries;

    /**
     * Ctor.
     *
     * @param size Max entries.
     * @param deleteCallback Delete callback.
     */
    public AudioCacheMap(int size, MapDeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
        entries = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.size) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Delete the file of a dropped entry.
     */
    private void deleteFile(String key, CacheItem item) {
        if (item.fileName != null && item.fileName.length() > 0) {
            String path = getDirectory() + File.separator + item.fileName;
            File file = new File(path);
            if (file.exists()) {
                boolean success = file.delete();
                if (deleteCallback != null) {
                    deleteCallback.onDeleted(key, path, success);
                }
            }
        }
    }

    /**
     * Entry for key, created when missing.
     */
    private CacheItem entry(String key) {
        String itemKey = AudioItem.keyOf(key);
        CacheItem item = entries.get(itemKey);
        if (item == null) {
            item = new CacheItem();
            entries.put(itemKey, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return entries.containsKey(AudioItem.keyOf(key));
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = entries.get(AudioItem.keyOf(key));
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).persistent;
    }

    public synchronized CacheItem.ItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.ItemStatus status) {
        synchronized (this) {
            entry(key).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        entry(key).persistent = cached;
    }

    public synchronized void setValue(String key, int value) {
        entry(key).value = value;
    }

    public void setValueAndStatus(String key, int value, CacheItem.ItemStatus status) {
        synchronized (this) {
            entry(key).value = value;
        }
        setStatus(key, status);
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    /**
     * New unique file name for key, keeping the extension of its last path segment.
     */
    public String createFileName(String key) {
        String name = AudioItem.keyOf(key);
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        String extension = dot > slash && name.length() - dot <= 5 ? name.substring(dot) : "";
        return UUID.randomUUID().toString() + extension;
    }

    /**
     * Cached file path for key.
     *
     * @return Directory and file name, or empty string if the item has no file.
     */
    public synchronized String getPath(String key) {
        String fileName = getFileName(key);
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        return getDirectory() + File.separator + fileName;
    }

    /**
     * The app's external cache folder for audio.
     */
    public String getDirectory() {
        Context context = AndromoApplication.getContext();
        File root = context != null ? context.getExternalCacheDir() : null;
        return root != null ? new File(root, "audio").getAbsolutePath() : "";
    }

    /**
     * Put all entries of |other| into this map, replacing those with the same key.
     */
    public void merge(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                entries.putAll(other.entries);
            }
        }
    }

    /**
     * Write all entries, least recently used first, to the app's private file |filename|.
     *
     * @param context Context.
     * @param filename Private file name.
     * @throws IOException if the file can't be written.
     */
    public synchronized void write(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeUTF(item.status.name());
                out.writeBoolean(item.persistent);
                out.writeInt(item.value);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Read a map written by {@link #write}.
     *
     * @param context Context.
     * @param filename Private file name.
     * @return New map holding the file's entries.
     * @throws java.io.FileNotFoundException if there is no such file.
     * @throws IOException if the file can't be read.
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
                item.persistent = in.readBoolean();
                item.value = in.readInt();
                map.entries.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
        return map;
    }
}
