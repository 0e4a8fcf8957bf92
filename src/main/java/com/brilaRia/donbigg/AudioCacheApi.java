package com.brilaRia.donbigg;

/**
 * What an audio cache tells those who watch it.
 */
interface AudioCacheApi {

    /** Hears of every status change of a cache item. */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
