/*
 * Holds the entries of one cache file in a size-capped, insertion-ordered LinkedHashMap. Setters
 * create a missing entry through item(), which can push out the oldest entry and delete its
 * downloaded file on a DeleteFilesTask, with the outcome reported through deleteListener. Status
 * changes go out through statusListener. read and write move the persisted part of the entries
 * between the map and a private file in the app's files dir, while the downloaded files themselves
 * live under the external storage directory.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by the URI each was downloaded from, oldest first. The
 * methods are synchronized because the saver and updater services use a map on their worker
 * threads while the main thread changes it.
 */
public class AudioCacheMap {

    /**
     * Stands for "no map". Its size is 0, so it never keeps an entry.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Folder under the external storage directory that holds the downloaded files.
     */
    private static final String DIRECTORY = "AudioCache";

    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean deleted);
    }

    /**
     * Both listeners can be replaced at any time and are read without the map's lock, hence
     * volatile; a null listener just means nobody is told.
     */
    public volatile AudioCacheController.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * Largest number of entries kept; a put past it drops the oldest. Fixed for the map's
     * lifetime.
     */
    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        // Insertion order, not access order: reading or updating an entry never changes which
        // entry is the eldest.
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Past the size the eldest entry goes, and its downloaded file with it.
                if (size() <= AudioCacheMap.this.size)
                    return false;
                // Only an entry marked downloaded has a file to remove; the entry itself goes
                // either way, e.g. with size 3 a fourth new key evicts the first key put.
                if (eldest.getValue().downloaded)
                    deleteFile(eldest.getKey(), getPath(eldest.getValue()));
                return true;
            }
        };
    }

    /**
     * The listener is read when the delete has finished, so it reaches whoever holds the map then.
     */
    private void deleteFile(final String fromUri, final String path) {
        if (path.length() > 0) {
            new DeleteFilesTask(new DeleteFilesTask.Callback() {
                @Override
                public void onComplete(boolean deleted) {
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null)
                        listener.onDeleteResult(fromUri, path, deleted);
                }
            }).execute(path);
        }
    }

    /**
     * The entry for the key, added as the newest entry if missing.
     */
    private CacheItem item(String key) {
        // This put can evict the eldest entry, so any setter called with a new key may delete
        // another entry's file.
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    private void statusChanged(String key, CacheItem.Status status) {
        AudioCacheController.StatusListener listener = this.statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized boolean contains(String key) {
        return this.items.containsKey(key);
    }

    /**
     * A missing entry gives CacheItem.empty().
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The listener runs on the caller's thread while this map's lock is held, so it must not wait
     * on another thread that needs this map.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        statusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        CacheItem item = item(key);
        item.progress = progress;
        item.status = status;
        statusChanged(key, status);
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * The downloaded file's path in the cache directory, or "" while the entry has no file name.
     */
    public synchronized String getPath(String key) {
        return getPath(getItem(key));
    }

    private String getPath(CacheItem item) {
        return (item.fileName.length() > 0) ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /**
     * A name not yet taken in the cache directory: the hash of the URI, then its last path segment,
     * e.g. "5d2e7a1c_song.mp3"; a number goes in front while that file exists.
     */
    public synchronized String newFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = Integer.toHexString(key.hashCode()) + "_" + ((name != null) ? name : "");
        String fileName = name;
        for (int i = 1; new File(getDirectory(), fileName).exists(); i++)
            fileName = i + "_" + name;
        return fileName;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * Takes in the other map's entries as the newest ones, replacing those with the same keys.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock and merged under this one, so the two locks
        // are never held together and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // The copy is shallow, so both maps then share the same CacheItem objects. A key
            // already here keeps its old place in the order and only gets the new item; new keys
            // go at the end, and if the total passes size the oldest entries are evicted along
            // with their files.
            this.items.putAll(entries);
        }
    }

    /**
     * Reads a cache file from the app's files dir into a new map without listeners. A missing file
     * throws FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // Built with the default size, so a file holding more entries than that keeps only the
        // newest; the dropped ones marked downloaded go to deleteFile with nobody to report to,
        // since the map has no listener yet.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // A count of zero or less gives an empty map; a key repeated in the file ends up with
            // the last values read for it.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
            }
        }
        return map;
    }

    /**
     * The file holds the number of entries, then for each, oldest first, its URI, file name and
     * downloaded flag.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file. The lock is held for the whole
        // loop, so the count written always matches the entries that follow.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            synchronized (map) {
                out.writeInt(map.items.size());
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    out.writeUTF(entry.getKey());
                    out.writeUTF(entry.getValue().fileName);
                    out.writeBoolean(entry.getValue().downloaded);
                }
            }
        }
    }
}
