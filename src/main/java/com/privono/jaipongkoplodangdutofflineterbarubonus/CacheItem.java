/*
 * Plain mutable record; AudioCacheMap reads and writes its fields under the map's lock. Each call
 * to empty returns a new object, so a caller that changes it never alters the cache or other
 * callers' results.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

/**
 * One entry of an AudioCacheMap. Only the file name and the downloaded flag are written to the
 * cache file; status and progress start again at READY and 0 when it is read back.
 */
public class CacheItem {

    public enum Status {
        QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    /**
     * The name of the downloaded file inside the cache directory, or "" when it has none yet.
     */
    public String fileName = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    /**
     * A fresh item standing for an entry that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
