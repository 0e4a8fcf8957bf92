package com.brilaRia.donbigg;

/**
 * One entry of the audio cache: the URI it came from, the name of its file in the cache folder,
 * its size, whether it is downloaded, and its status with the id of the request that set it.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fromUri;
    String fileName = "";
    int size;
    boolean downloaded;
    Status status = Status.READY;
    int statusId;

    CacheItem(String fromUri) {
        this.fromUri = fromUri;
    }

    /** An item of no URI, for where there is no cache. */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
