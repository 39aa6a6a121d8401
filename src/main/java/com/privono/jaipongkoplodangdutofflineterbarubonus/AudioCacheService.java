/*
 * Keeps one current in-memory cache map of audio entries keyed by source URI, and drives helper
 * services (loader, saver, downloader, updater) by intents, reacting to their local broadcasts. A
 * download starts in startDownload, which marks the entry QUEUED, raises a shared
 * foreground-notification counter and records the URI as pending. FileDownloaderReceiver and
 * AudioCacheUpdaterReceiver then update the map, re-broadcast the outcome and lower the counter;
 * when it reaches zero the map is saved if it changed. Status changes stamp lastChangeTime, and
 * SAVED results advance lastSaveTime, which together decide whether a save is needed. Maps are
 * also kept in a static registry by cache file name, and selectCacheFile, the loader callbacks and
 * the merge-and-delete path swap which of them is current.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends android.app.Service implements AudioCacheController {

    /**
     * Passed as the size argument to every AudioCacheMap the service creates itself, in the
     * constructor, in onCreate and in switchCurrentFile.
     */
    private final static int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Name of the cache file the current map belongs to. While it is empty, selectCacheFile adopts
     * the current map for the first chosen file instead of saving it.
     */
    private String currentFileName = "";
    /**
     * Name of a load to start once a running save ends. The saver receiver starts it and clears
     * it, and startLoader clears it when that name is loaded directly.
     */
    private String queuedFileName = "";
    /**
     * Name of the load in progress, so startLoader does not start a second load of the same file.
     * It stays null until onCreate registers the loader receiver; a null value never equals a
     * requested name, so the first load is not blocked.
     */
    private String loadingFileName;
    /**
     * Name of the save in progress, so startSave skips a repeat request for the same file. Each
     * SAVED, CANCELLED or ERROR broadcast for that name clears it.
     */
    private String savingFileName;

    /**
     * Map that all entry queries, status updates and downloads use. It is null only after
     * onDestroy, and the accessors then return empty defaults.
     */
    private AudioCacheMap currentCacheMap;
    /**
     * URIs whose download was started or seen as downloading and has not finished. The set is
     * created on first use and dropped again once empty, so null means none are pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Time of the last status change or load. A save is needed only while this is later than
     * lastSaveTime; both start at zero, so nothing is saved before a change is recorded.
     */
    private long lastChangeTime;
    /**
     * Set on SAVED to the time that save started, not to when it ended. Example: a save starts at
     * 1000, a status changes at 1500, and SAVED arrives at 2000; lastSaveTime becomes 1000, which
     * is below 1500, so the map still counts as changed.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Set in onCreate. Every broadcast the service sends and every receiver it registers goes
     * through this manager.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Optional extra listener. When it is non-null, each status change is passed to it after the
     * STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheController.StatusListener listener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to each map the service makes current. A delete result becomes a DELETED broadcast, or
     * an ERROR broadcast whose message names the path that could not be deleted.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean deleted) {
            if (deleted)
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            else
                AudioCacheService.this.broadcastErrorMessage(fromUri,
                        AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Attached to the current map so that every status change is both recorded as a change and
     * broadcast, with the status sent as its enum name.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.Status value) {
            // Stamped before broadcasting, so a status change always counts toward
            // hasChangedSinceSave, even if a receiver of the broadcast asks for a save straight
            // away.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.STATUS", value.name());
            intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FILE", file);
            localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null)
                AudioCacheService.this.listener.onStatusChanged(file, value);
        }
    };

    /**
     * Exposes the size that the service passes to the maps it creates.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    public AudioCacheService() {
        super();
        this.currentFileName = "";
        this.queuedFileName = "";
        // Created here so the accessors work even before onCreate. The status listener is only
        // attached in onCreate.
        this.currentCacheMap = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, mapListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this same service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for clients that bind again later,
        // rather than onBind.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers below are registered and before anything is broadcast,
        // because every broadcast method uses it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. The id "audio_cache" is the same one
        // the notification builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new
                    NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The download notification is kept quiet: low importance, hidden on the lock screen,
            // and no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map is replaced only when it is null or the shared EMPTY instance; a map set up
        // before onCreate is kept.
        if ((this.currentCacheMap == null) || (this.currentCacheMap == AudioCacheMap.EMPTY))
            this.currentCacheMap = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, mapListener);
        // Attaching the listener here makes status changes in the current map broadcast and
        // counted as changes.
        this.currentCacheMap.statusListener = this.statusListener;

        // Each receiver is registered only once per instance. onDestroy unregisters it and nulls
        // the field, so a later onCreate would register a fresh receiver.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privono.jaipongkoplodangdutofflineterbarubonus.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.privono.jaipongkoplodangdutofflineterbarubonus.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.privono.jaipongkoplodangdutofflineterbarubonus.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.privono.jaipongkoplodangdutofflineterbarubonus.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.privono.jaipongkoplodangdutofflineterbarubonus.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Starting with an empty name means the first startSave is never mistaken for a
                // repeat.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Same as for saving: an empty name means the first startLoader call is not
                // blocked.
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null)
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // Every receiver is removed before the final save. Clearing savingFileName means that save
        // is not skipped even when an earlier save is still running.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must run while currentCacheMap is still set, because saveCache hands that map to
        // startSave.
        saveIfChanged();
        if (this.currentCacheMap != null) {
            // Maps in the static registry outlive this instance, so their listeners are detached
            // to stop them calling back into a destroyed service.
            this.currentCacheMap.statusListener = null;
            this.currentCacheMap.deleteListener = null;
        }
        this.currentCacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action selects the work. START and SET_ITEM do nothing beyond getting the service
        // started.
        String intentAction = intent.getAction();

        if (intentAction.equals("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCache.action.START")) {
        } else if (intentAction.equals("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If that is empty too,
            // startSave ignores the request.
            if (((fileName == null) || (fileName.length() == 0))
                    && (this.currentFileName != null) && (this.currentFileName.length() > 0))
                fileName = this.currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped while lastChangeTime is not later than
            // lastSaveTime.
            if (!onlyIfChanged || hasChangedSinceSave())
                saveCache(fileName);
        } else if (intentAction.equals("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0))
                    && (this.currentFileName != null) && (this.currentFileName.length() > 0))
                fileName = this.currentFileName;
            // The same fallback as for saving applies; startLoader then drops empty names and
            // names that are already being loaded.
            startLoader(fileName);
        } else if (intentAction.equals("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCache.action.SET_ITEM")) {
        } else if (intentAction.equals("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.AUTOPLAY_INTENT");
            // The extras are passed through unchanged, so a missing FROM_URI arrives as null and
            // startDownload returns false for it.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (intentAction.equals("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new intents are pending.
        return Service.START_NOT_STICKY;
    }

    private void saveCache(String file) {
        // Always saves the current map, registered under the given name, whatever map that name
        // was registered with before.
        startSave(file, this.currentCacheMap);
    }

    /**
     * Sent when a finished download is recorded, either in the current map or by the updater for
     * another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FROM_URI", fromUri);
        intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the entry is already downloaded and its file
     * exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FROM_URI", fromUri);
        intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error that carries a readable message and the entry or file it concerns.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load has been applied, either as a switch to the current file or as a merge.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads; the FILENAME extra tells them apart.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a cached file was removed, both from the delete listener and from deleteCache.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FROM_URI", fromUri);
        intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void startLoader(String fileName) {
        // Null or empty names are ignored, as is a name that is already loading, so repeated
        // requests start one load only.
        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FILENAME", fileName);
            // Recorded before the loader service is started, so a second request made in the
            // meantime is already seen as a repeat.
            this.loadingFileName = fileName;
            startService(intent);
            // A load started directly clears the queued name, so the saver receiver does not start
            // the same load again when a save ends.
            if (fileName.equals(this.queuedFileName))
                this.queuedFileName = "";
        }
    }

    private void startSave(String fileName, AudioCacheMap map) {
        // Requires a name and a map, and skips the request when the same name is already being
        // saved.
        if ((fileName != null) && (fileName.length() > 0) && (map != null) && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the file name, so the map is put into the static
            // registry under that name first.
            registerCacheMap(fileName, map);
            intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            // Captured before the saver starts, so changes made while the save runs count as
            // unsaved once SAVED moves lastSaveTime to this value.
            this.saveStartTime = System.currentTimeMillis();
            // The saver is started as a foreground service, as on newer platforms a service
            // started from the background must be.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Runs when a load started by loadCacheFile reports LOADED. Another cache file is folded into
     * the current one, the file itself is deleted, and its name is marked not found. Returns true
     * only when fileName is non-empty, differs from the current file and has a map registered; the
     * caller then stamps a change so the merged map is saved later.
     */
    private boolean mergeAndDelete(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(this.currentFileName)) {
            AudioCacheMap loadedMap = findCacheMap(fileName);
            if (loadedMap != null) {
                if (loadedMap != null) {
                    loadedMap.deleteListener = this.mapListener;
                    loadedMap.statusListener = this.statusListener;
                    if ((loadedMap != this.currentCacheMap) && (this.currentCacheMap != null))
                        loadedMap.mergeFrom(this.currentCacheMap);
                    this.currentCacheMap = loadedMap;
                    // Registers the merged map under the current file name, replacing whatever map
                    // that name had.
                    registerCacheMap(this.currentFileName, this.currentCacheMap);
                }

                // The file is resolved in the app's private files directory; the delete runs as a
                // background task.
                File file = this.getFileStreamPath(fileName);
                String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    DeleteFilesTask task = new DeleteFilesTask(new DeleteFilesTask.Callback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                            // the result of deleting the merged file is not used
                        }
                    });
                    task.execute(absolutePath);
                }

                // Marked so that later loadCacheFile calls for this name skip it without starting
                // a loader.
                markNotFound(this, fileName);
                if ((fileName != null) && (fileName.length() > 0) && (caches != null))
                    caches.remove(fileName);
                return true;
            }
        }
        return false;
    }

    /**
     * Records "notfound_" plus the name as true in the private "AudioCacheService" preferences,
     * the same key loadCacheFile reads. apply writes it asynchronously. Empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void saveIfChanged() {
        // Saves under the current file name; startSave ignores the call when no file is selected
        // yet.
        if (hasChangedSinceSave())
            saveCache(this.currentFileName);
    }

    private boolean hasChangedSinceSave() {
        // A strict comparison: a change stamped in the same millisecond as the start of the last
        // save is treated as saved.
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * When no map is registered under the name, the current map (when merging) or an empty one is
     * registered and a load is started.
     * The loader's LOADED broadcast for the current file calls back here with merge set. If a
     * different map is registered under the name by then, the entries collected in the meantime
     * are merged into it.
     */
    private void switchCurrentFile(String fileName, boolean merge) {
        // Looks up the map registered under the new name, if any.
        AudioCacheMap map = findCacheMap(fileName);
        if (map == null) {
            // Without merge, or with no current map, a fresh empty map becomes current. The old
            // map stays in the registry under any name it was registered with.
            if (!merge || (this.currentCacheMap == null))
                this.currentCacheMap = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, this.mapListener);
            this.currentCacheMap.statusListener = this.statusListener;
            // Registered before the load starts, so the LOADED callback finds this very map and,
            // unless the loader registered another one, keeps it as it is.
            registerCacheMap(fileName, this.currentCacheMap);
            startLoader(fileName);
        } else {
            // A map found in the registry may have had its listeners detached by onDestroy, so
            // both are attached again here.
            map.deleteListener = this.mapListener;
            map.statusListener = this.statusListener;
            if (merge && (this.currentCacheMap != null) && (map != this.currentCacheMap))
                map.mergeFrom(this.currentCacheMap);

            this.currentCacheMap = map;
        }
        // Set in both branches, so the next LOADED broadcast for this name counts as being for the
        // current file.
        this.currentFileName = fileName;
    }

    private static String baseName(String path) {
        // Null gives an empty name, so the notification text is empty when no path is known.
        if (path == null)
            return "";
        // A forward slash wins; a backslash is only used when there is no slash at all. Examples:
        // "a/b/song.mp3" gives "song.mp3", "dir\\x.mp3" gives "x.mp3", and "a/b\\c" gives "b\\c".
        int i = path.lastIndexOf('/');
        if (i < 0)
            i = path.lastIndexOf('\\');
        if (i >= 0)
            path = path.substring(i + 1);
        return path;
    }

    /**
     * Set in onCreate and used to update the download notification in place.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update changes the same notification rather than
     * building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads started or seen by this instance that are not finished yet. While it is
     * above zero, the service stays in the foreground.
     */
    private int activeDownloadCount;

    private void startForegroundNotification(Notification notification) {
        // Raised once for each call. All downloads share one notification id, so each later call
        // replaces the same notification rather than adding another.
        ++this.activeDownloadCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        NotificationCompat.Builder nb = this.notificationBuilder;
        if (nb == null) {
            // Uses the "audio_cache" channel created in onCreate. The notification is ongoing and
            // alerts only once, so progress updates stay silent.
            nb = this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return nb;
    }

    private void removePendingDownload(String fromUri) {
        // Removing a URI that is not pending does nothing. The set is dropped once it is empty, so
        // isPending sees null.
        Set<String> pending = this.pendingDownloads;
        if (pending != null) {
            pending.remove(fromUri);
            if (pending.isEmpty())
                this.pendingDownloads = null;
        }
    }

    private void sendSetDownloaded(String audioCacheFilename, String fromUri, String path, Intent initIntent) {
        // Tells the updater service to record a finished download in a cache file other than the
        // current one. All three strings must be non-empty, or nothing is sent.
        if ((audioCacheFilename != null) && !audioCacheFilename.isEmpty() && (fromUri != null) && !fromUri.isEmpty() && (path != null) && !path.isEmpty()) {
            Intent intent = new Intent("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
            // The downloader's extras are copied first, so the three explicit extras below
            // override any keys of the same name.
            if (initIntent != null)
                intent.putExtras(initIntent.getExtras());
            intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.KEY", fromUri);
            intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.PATH", path);
            // Started as a foreground service, like the saver.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void onDownloadFinished() {
        // Called once per finished, cancelled or failed download. Example: with a count of 2 it
        // drops to 1 and the notification stays; from 1 it reaches 0, the map is saved if it
        // changed, and the notification is removed.
        --this.activeDownloadCount;
        if (this.activeDownloadCount <= 0) {
            // Clamped because a download this instance never counted can still finish here and
            // call this method.
            this.activeDownloadCount = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }
    }

    /**
     * Static, so it is shared by every instance and survives onDestroy. It is created on first
     * registration as a ConcurrentHashMap, which cannot hold null values.
     */
    private static Map<String, AudioCacheMap> caches;

    public static AudioCacheMap findCacheMap(String key) {
        // Returns null for a null or empty key, or when nothing has been registered yet.
        return ((key != null) && (key.length() > 0) && (caches != null) ? caches.get(key) : null);
    }

    public static void registerCacheMap(String key, AudioCacheMap map) {
        // Empty keys are ignored. A null map removes the key, since the concurrent map does not
        // accept null values.
        if ((key != null) && (key.length() > 0)) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (map != null)
                    caches.put(key, map);
                else
                    caches.remove(key);
            }
        }
    }

    @Override
    public final void setEntryProgress(String fromUri, int progress) {
        // Like the other entry setters here, this is ignored once the map is gone after onDestroy.
        if (this.currentCacheMap != null)
            this.currentCacheMap.setProgress(fromUri, progress);
    }

    @Override
    public final void updateEntryProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        if (this.currentCacheMap != null)
            this.currentCacheMap.setProgressAndStatus(fromUri, progress, status);
    }

    @Override
    public final void updateEntryStatus(String fromUri, CacheItem.Status status) {
        if (this.currentCacheMap != null)
            this.currentCacheMap.setStatus(fromUri, status);
    }

    @Override
    public final void loadCacheFile(String fileName) {
        // Starts a loader for another cache file with MERGE_AND_DELETE set, so that its LOADED
        // result is folded into the current map by mergeAndDelete.
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
            // Skipped for names already marked not found and for the current file. loadingFileName
            // is not touched, so these merge loads neither block nor are blocked by startLoader.
            if (!notFound && !fileName.equals(this.currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FILENAME", fileName);
                intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public final void selectCacheFile(String audioCacheFilename) {
        // An empty name is ignored.
        if (audioCacheFilename.length() > 0) {
            if (this.currentCacheMap != null) {
                // Selecting the file that is already current does nothing.
                if (audioCacheFilename.equals(this.currentFileName))
                    return;
                if ((this.currentFileName == null) || (this.currentFileName.length() <= 0)) {
                    // With no file chosen yet, the entries gathered so far are kept. If the name
                    // has no map, the current map itself is registered under it and loaded into;
                    // otherwise it is merged into the registered map.
                    switchCurrentFile(audioCacheFilename, true);
                    return;
                }
                // Otherwise the old file's map is registered under its name and saved in the
                // background before the switch. The switch does not wait for the save.
                registerCacheMap(this.currentFileName, this.currentCacheMap);
                saveCache(this.currentFileName);
            }
            // Reached also when there is no current map; the switch then starts from a fresh map,
            // without saving.
            switchCurrentFile(audioCacheFilename, false);
        }
    }

    final boolean isPending(String fromUri) {
        Set<String> pending = this.pendingDownloads;
        // False for a null URI and when nothing is pending.
        return ((pending != null) && (fromUri != null) && pending.contains(fromUri));
    }

    private void markPending(String fromUri) {
        Set<String> pending = this.pendingDownloads;
        if (pending == null)
            this.pendingDownloads = pending = new ArraySet<>();
        // Adding a URI that is already there leaves the set unchanged, so marking twice is
        // harmless.
        pending.add(fromUri);
    }

    @Override
    public final boolean downloadFile(String fromUri) {
        // A plain download: cached files are reused, nothing plays afterwards, and no callback is
        // sent.
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING entries are cancelled. The status changes only later, when
        // the downloader broadcasts CANCELLED.
        if ((this.currentCacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.Status status = this.currentCacheMap.getStatus(fromUri);
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                Intent intent = new Intent("com.privono.jaipongkoplodangdutofflineterbarubonus.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FROM_URI", fromUri);
                intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                this.startService(intent);
            }
        }
    }

    @Override
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending URI reports success without starting a second download or raising the count
        // again.
        if (this.isPending(fromUri))
            return true;

        if ((this.currentCacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // Reused only when the entry is flagged downloaded and its file still exists. If the
            // file is gone, the code falls through and downloads it again.
            if (!overwrite && this.currentCacheMap.isDownloaded(fromUri)) {
                String path = this.currentCacheMap.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    // Setting READY fires a status change, so the map counts as changed even
                    // though no download happens.
                    this.currentCacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            // When storage is not writable, the map is missing or the URI is empty, the method
            // returns false without raising the count.
            if (StorageHelper.isWritable()) {
                // QUEUED is set and the new file name is stored before TO_PATH is read, so getPath
                // below returns the newly assigned location.
                this.currentCacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                File file = new File(this.currentCacheMap.getDirectory());
                // Makes sure the cache directory exists. The result is not checked.
                file.mkdirs();
                String fileName = this.currentCacheMap.newFileName(fromUri);
                this.currentCacheMap.setFileName(fromUri, fileName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FROM_URI", fromUri);
                intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.TO_PATH", this.currentCacheMap.getPath(fromUri));
                intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader is always asked not to overwrite. The overwrite argument only
                // decides whether the cached-file check above is skipped.
                intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a download that is started raises activeDownloadCount by one.
                this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
                this.startService(intent);
                // Marked after the start, so a DOWNLOADING broadcast for this URI marks it again
                // without any effect.
                this.markPending(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final void setEntryFlag(String path, boolean downloaded) {
        // Passes the argument to the map as the entry key.
        if ((this.currentCacheMap != null)) { this.currentCacheMap.setDownloaded(path, downloaded);  }
    }

    @Override
    public final String getCacheDirectory() {
        if ((this.currentCacheMap != null)) { return this.currentCacheMap.getDirectory();  }
        return "";
    } // returns the cache directory for the current cache file

    @Override
    public final boolean deleteCache(final String entryKey) {
        // Only acts when storage is writable and the entry is flagged downloaded. It returns true
        // even if the path is empty and nothing is deleted.
        if ((this.currentCacheMap != null) && (entryKey != null) && (entryKey.length() > 0) && StorageHelper.isWritable() && this.currentCacheMap.isDownloaded(entryKey)) {
            final String path = this.currentCacheMap.getPath(entryKey);
            final AudioCacheMap map = this.currentCacheMap;
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    DeleteFilesTask task = new DeleteFilesTask(new DeleteFilesTask.Callback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                            // The map the delete was asked of is updated, even if the selection
                            // changed or the service was destroyed in the meantime.
                            if (deleted) {
                                map.setDownloaded(entryKey, false);
                                map.setStatus(entryKey, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(entryKey, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(entryKey, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }

                        }
                    });
                    task.execute(path);
                } else {
                    // When the file is already gone, the flags are cleared at once and no DELETED
                    // broadcast is sent.
                    this.currentCacheMap.setDownloaded(entryKey, false);
                    this.currentCacheMap.setStatus(entryKey, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public final CacheItem getCacheItem(String entryKey) {
        // Once the map is gone after onDestroy, an empty item is returned rather than null.
        if (this.currentCacheMap != null) { return this.currentCacheMap.getItem(entryKey);  }
        return CacheItem.empty();
    } // returns the CacheItem object

    @Override
    public final boolean hasEntry(String entryKey) {
        if (this.currentCacheMap != null) { return this.currentCacheMap.contains(entryKey);  }
        return false;
    } // returns true if the item exists in the cache

    @Override
    public final boolean isDownloaded(String entryKey) {
        if (this.currentCacheMap != null) { return this.currentCacheMap.isDownloaded(entryKey);  }
        return false;
    } // returns true if the item was downloaded

    @Override
    public final String getCachePath(String entryKey) {
        if (this.currentCacheMap != null) { return this.currentCacheMap.getPath(entryKey);  }
        return "";
    } // returns the item path, or an empty string

    @Override
    public final String getCacheFileName(String entryKey) {
        if (this.currentCacheMap != null) { return this.currentCacheMap.getFileName(entryKey);  }
        return "";
    } // returns the file name of the item, or an empty string

    /**
     * Handles the downloader's broadcasts. An event is applied to the current map when its
     * AUDIO_CACHE_FILENAME is the current file or its URI is already in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.AUDIO_CACHE_FILENAME");
            // A missing file name never counts as the current file.
            boolean currentFile = ((file != null) && file.equals(AudioCacheService.this.currentFileName));

            if ("com.privono.jaipongkoplodangdutofflineterbarubonus.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                    if (currentFile || AudioCacheService.this.currentCacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.TO_PATH");
                        AudioCacheService.this.currentCacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Marking here means a later DOWNLOADED counts this URI as pending even if
                        // this instance did not start it. The clamp in onDownloadFinished keeps
                        // the count from going below zero.
                        markPending(fromUri);
                        AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                    }
            } else if ("com.privono.jaipongkoplodangdutofflineterbarubonus.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentFile || AudioCacheService.this.currentCacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.TO_PATH");
                        // The downloaded flag is set before the status, so listeners that react to
                        // DOWNLOADED already see the entry as downloaded.
                        AudioCacheService.this.currentCacheMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.currentCacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, so a failed autoplay
                                    // does not stop the entry from being recorded.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) { }
                            }
                        }
                        // Worked out before removePendingDownload, which would otherwise make
                        // isPending false and skip the wind-down.
                        boolean woundDown = currentFile || isPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (woundDown)
                            onDownloadFinished();
                    }
                    // downloads for another cache file are recorded in that file
                    if (!currentFile) {
                        String toPath = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.TO_PATH");
                        // When the URI is also in the current map, both this and the branch above
                        // run, so the entry is recorded in both maps. For a download in another
                        // file only, the URI stays pending until the updater answers.
                        sendSetDownloaded(file, fromUri, toPath, intent);
                    }
                }
            } else if ("com.privono.jaipongkoplodangdutofflineterbarubonus.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                    if (currentFile || AudioCacheService.this.currentCacheMap.contains(fromUri)) {
                        // Missing extras default to zero. Both byte counts are narrowed to int for
                        // the progress bar, so counts above Integer.MAX_VALUE do not fit.
                        long progressBytes = intent.getLongExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.TO_PATH");
                        String fileName = "";
                        if (toPath != null)
                            fileName = baseName(toPath);

                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as the foreground notification, so the download
                        // notification is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
            } else if ("com.privono.jaipongkoplodangdutofflineterbarubonus.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                    if (currentFile || AudioCacheService.this.currentCacheMap.contains(fromUri)) {
                        AudioCacheService.this.currentCacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // The count is lowered only for current-file or pending downloads, so a
                        // cancel for one never counted leaves it unchanged.
                        if (currentFile || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
            } else if ("com.privono.jaipongkoplodangdutofflineterbarubonus.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                    if (currentFile || AudioCacheService.this.currentCacheMap.contains(fromUri)) {
                        AudioCacheService.this.currentCacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.ERROR_MESSAGE");
                        // With a message, the ERROR broadcast carries it but no FILE extra;
                        // without one, the generic error with an empty FILE is sent.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else
                            AudioCacheService.this.broadcastError();
                        // The same rule as for cancellation: only current-file or pending
                        // downloads lower the count.
                        if (currentFile || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
            }
        }
    }

    /**
     * Re-broadcasts the downloader's start event with the source URI and target path.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FROM_URI", fromUri);
        intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saveFileName = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FILENAME");
                // Broadcasts for any name other than the one being saved are ignored. Only SAVED
                // advances lastSaveTime, to when that save started, so changes made while it ran
                // stay unsaved. Every outcome frees savingFileName and starts any queued load.
                if ((saveFileName != null) && saveFileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.broadcastSaved(saveFileName);
                    AudioCacheService.this.savingFileName = "";
                    // A queued load starts only after a save has ended, whether it was saved,
                    // cancelled or failed.
                    if ((AudioCacheService.this.queuedFileName != null) && (AudioCacheService.this.queuedFileName.length() > 0)) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String saveFileName = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FILENAME");
                if ((saveFileName != null) && saveFileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(saveFileName);
                    AudioCacheService.this.savingFileName = "";
                    if ((AudioCacheService.this.queuedFileName != null) && (AudioCacheService.this.queuedFileName.length() > 0)) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String saveFileName = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FILENAME");
                if ((saveFileName != null) && saveFileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if ((AudioCacheService.this.queuedFileName != null) && (AudioCacheService.this.queuedFileName.length() > 0)) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Reports a completed save of the named cache file.
     */
    private void broadcastSaved(String saveFileName) {
        Intent intent = new Intent();
        intent.setAction("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FILENAME", saveFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the loader's broadcasts. Loads flagged MERGE_AND_DELETE come from loadCacheFile; the
     * others come from startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadFileName = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FILENAME");
                if ((loadFileName != null) && (loadFileName.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // If mergeAndDelete refuses, because the name is now current or has no
                        // registered map, nothing further happens and no LOADED is broadcast.
                        if (AudioCacheService.this.mergeAndDelete(loadFileName)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(loadFileName);
                            return;
                        }
                    } else if (loadFileName.equals(AudioCacheService.this.currentFileName)) {
                        // merge is true, so entries collected while loading are folded into any
                        // different map the loader registered.
                        AudioCacheService.this.switchCurrentFile(loadFileName, true);
                        if (loadFileName.equals(AudioCacheService.this.queuedFileName))
                            AudioCacheService.this.queuedFileName = "";
                        // Stamped so the loaded or merged map is saved by the next saveIfChanged.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(loadFileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadFileName = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FILENAME");
                // Only the load in progress is reported as cancelled; other names are ignored.
                if ((loadFileName != null) && loadFileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(loadFileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loadFileName = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing merge source is marked so loadCacheFile stops asking for it.
                    // loadingFileName is untouched, since merge loads never set it.
                    AudioCacheService.markNotFound(AudioCacheService.this, loadFileName);
                } else if ((loadFileName != null) && loadFileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadFileName = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently; only the tracked load sends an
                // error and frees loadingFileName.
                if (!mergeAndDelete && (loadFileName != null) && loadFileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles the updater's answers to sendSetDownloaded, and finishes downloads that were
     * recorded in a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // As with the downloader, a cancelled autoplay PendingIntent is
                                // ignored.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) { }
                        }
                    }
                    // Pending keys also wind down the foreground count. A key the downloader
                    // receiver already finished gets only the DOWNLOADED broadcast.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else
                        broadcastDownloaded(key, path);
                }
            } else if ("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // A cancelled or failed update only winds down a still-pending key; no
                    // broadcast is sent.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            } else if ("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }
}
