package com.cydevia.lagucoldplay;

/**
 * One entry of the download cache.
 */
public class CacheItem {
    /**
     * Item status.
     */
    public enum ItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Empty item, for keys the cache does not hold.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * Name of the cached file in the cache directory.
     */
    public String fileName = "";

    /**
     * Item status.
     */
    public ItemStatus status = ItemStatus.NONE;

    /**
     * True when the cached file is kept.
     */
    public boolean persistent;

    /**
     * Stored value: the play position in milliseconds.
     */
    public int value;

    /**
     * Empty item.
     *
     * @return Shared item with no file and status NONE.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
