package com.cydevia.lagucoldplay;

/**
 * Listener for cache item status changes.
 */
public interface CacheStatusListener {
    /**
     * Status callback.
     */
    interface StatusCallback {
        /**
         * Called when an item's status changes.
         *
         * @param key Item key.
         * @param status New status.
         */
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }
}
