/*
 * Saves one cache file per intent on the IntentService worker thread. The map to save is not in
 * the intent: it is looked up by file name among the maps AudioCacheService has registered, so a
 * save only works after that map was registered. The outcome always goes out as a local broadcast
 * of PREFIX plus "broadcast." plus SAVED, CANCELLED or ERROR.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCacheMap) to that file in the
 * app's files dir, and broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheSaver.";
    private static final String EXTRA_FILENAME = "com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FILENAME";
    /**
     * Differs from AudioCacheUpdater's id 2, so the two services' foreground notifications are
     * tracked apart.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set when the service is stopped while a save is pending; that save is then not written.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification this service and AudioCacheUpdater show while in the foreground, on the
     * "audio_cache" channel AudioCacheService creates.
     */
    static Notification newNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so the service must enter the foreground.
        startForeground(NOTIFICATION_ID, newNotification(this));
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Null when no map is registered under the name, which is reported as ERROR rather than
        // writing an empty file.
        AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
        String result = "SAVED";
        // A stop before this check drops the save without writing; a stop after it does not
        // interrupt the write.
        if (this.cancelled)
            result = "CANCELLED";
        else if (map == null)
            result = "ERROR";
        else {
            try {
                AudioCacheMap.write(this, fileName, map);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PREFIX + "broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }
}
