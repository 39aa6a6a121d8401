/*
 * Loads one cache file per intent on the IntentService worker thread, so intents queued together
 * are handled in order, never in parallel. The map read from disk is seen by others only once
 * AudioCacheService.registerCacheMap stores it. The outcome always reaches listeners as a local
 * broadcast whose action is PREFIX, then "broadcast.", then the result word, e.g. PREFIX +
 * "broadcast.FILE_NOT_FOUND". The merge flag is never acted on here; it is only carried through
 * for the receiver.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name
 * (AudioCacheService.registerCacheMap) and broadcasts LOADED, or FILE_NOT_FOUND, CANCELLED or
 * ERROR. Every broadcast echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheLoader.";
    private static final String EXTRA_FILENAME = "com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.privono.jaipongkoplodangdutofflineterbarubonus.extra.MERGE_AND_DELETE";

    /**
     * Set when the service is stopped while a load is pending; the map read is then not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheMap map = AudioCacheMap.read(this, fileName);
            // The flag is checked only after the read has finished, so a stop during the read
            // still reads the whole file and then throws the map away.
            if (this.cancelled)
                result = "CANCELLED";
            else
                AudioCacheService.registerCacheMap(fileName, map);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so this clause must stay first.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }
}
