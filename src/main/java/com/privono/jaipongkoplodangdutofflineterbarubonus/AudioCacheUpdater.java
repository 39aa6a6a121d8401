/*
 * Handles one intent at a time on the IntentService worker thread. It prefers the live map
 * registered under the file name, so the change is seen at once by anyone using that map;
 * otherwise it reads the file into a fresh map, changes that and writes it back. The autoplay flag
 * and its PendingIntent are not used here; they are passed through to the broadcast for the
 * receiver.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one read
 * from the file) and saves that file. Broadcasts SAVED, CANCELLED or ERROR with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheUpdater.";
    private static final String EXTRA_PREFIX = "com.privono.jaipongkoplodangdutofflineterbarubonus.extra.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
    private static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    private static final int NOTIFICATION_ID = 2;

    /**
     * Set when the service is stopped while an update is pending; that update is then dropped.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so the service must enter the foreground.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.newNotification(this));
        // Any other action returns after entering the foreground and sends no broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "SAVED";
        if (this.cancelled)
            result = "CANCELLED";
        else {
            try {
                // With no registered map, a missing file throws FileNotFoundException, an
                // IOException, which gives ERROR.
                AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
                if (map == null)
                    map = AudioCacheMap.read(this, fileName);
                // The map keeps only the name; the cache directory is the same for every file.
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                // The whole map is written, not just this entry, so any other unsaved changes in a
                // registered map are saved too.
                AudioCacheMap.write(this, fileName, map);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // Sent for every SET_DOWNLOADED intent, whatever the result, with the key and the full
        // path as received.
        Intent broadcast = new Intent(PREFIX + "broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.putExtra(EXTRA_PATH, path);
        broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The cast picks the Parcelable overload of putExtra; a missing extra is passed on as
        // null.
        broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }
}
