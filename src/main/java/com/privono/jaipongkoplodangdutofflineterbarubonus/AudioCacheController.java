/*
 * Declares what a client can ask of the audio cache once AudioCacheService is bound: changing an
 * entry's progress, status and downloaded flag, choosing or loading the cache file, starting and
 * cancelling downloads, and looking up or deleting entries. Every entry method takes the entry's
 * source URI as its key, and StatusListener is the way status changes come back out to the client.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService (through ServiceBinder) can ask of the audio cache.
 * Entries are keyed by the URI they are downloaded from and answered from the current cache file.
 */
public interface AudioCacheController {

    /**
     * Told about every status change of an entry; file is the entry's URI.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.Status value);
    }

    void setEntryProgress(String fromUri, int progress);

    void updateEntryProgressStatus(String fromUri, int progress, CacheItem.Status status);

    void updateEntryStatus(String fromUri, CacheItem.Status status);

    void loadCacheFile(String fileName);

    void selectCacheFile(String audioCacheFilename);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void setEntryFlag(String path, boolean downloaded);

    String getCacheDirectory();

    boolean deleteCache(String entryKey);

    CacheItem getCacheItem(String entryKey);

    boolean hasEntry(String entryKey);

    boolean isDownloaded(String entryKey);

    String getCachePath(String entryKey);

    String getCacheFileName(String entryKey);
}
