/*
 * An IntentService that loads, expands and saves a single Playlist on its worker thread. It keeps
 * the result in a static field that other code reads through getCurrentPlaylist. Each step records
 * a PlaylistStatus both in a volatile field and under the key STATUS in private SharedPreferences,
 * so the static readStatus helpers can report progress without a reference to the service. Results
 * go out as local broadcasts whose extras carry the file name, playlist id or status name. A
 * CANCEL intent is acted on in onStartCommand on the main thread by flagging the service and the
 * running loader or expander.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1616737995_2500ed1470_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile; it
     * is never reset, so it affects the rest of this instance's work.
     */
    private volatile boolean cancelled;
    /**
     * The in-memory copy of the persisted status; broadcastError and the not-loaded broadcast read
     * it, so callers set a status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared across instances and threads: a LOAD or EXPAND that succeeds replaces it, EXPAND and
     * SAVE read it, and setCurrentPlaylist lets other code replace it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Replaced for every load and save so onStartCommand and onDestroy can flag the one currently
     * reading or writing.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1616737995_2500ed1470_PlaylistManager() {
        super("Audioplayer_1616737995_2500ed1470_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist, whereas a LOAD intent without that extra gets the default of 86,400,000 ms,
     * one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_2500ed1470.PlaylistManager.action.LOAD", null, context, Audioplayer_1616737995_2500ed1470_PlaylistManager.class);
        intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, failure, staleness or I/O error. If the loader reports
     * cancelled, the status is left as the caller set it (LOADING); the other cases set STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Stored in the field before reading so a CANCEL arriving during read can reach this
        // loader.
        this.loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if(this.loader != null) {
            try {
                // The clock is sampled before the read, so the age is measured against when
                // loading began.
                long now = System.currentTimeMillis();
                this.loader.read(this, fileName);
                if(this.loader.isCancelled() || this.loader.hasFailed()) {
                    if(this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // For example, with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                // now, age is 90,000,000, above the limit, so the result is STALE.
                long age = now - this.loader.timestamp;
                // A positive max age rejects playlists that are too old or dated in the future
                if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Status becomes FRESH and AudioService is told before onHandleIntent stores the
                // playlist in currentPlaylist and sends the loaded broadcast.
                playlist = this.loader.createPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_2500ed1470.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS")) {
            // Maps the stored enum name back to a PlaylistStatus; with no STATUS key the result
            // stays UNKNOWN.
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        return "com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_2500ed1470.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the given playlist to fileName and ends in SAVED with a saved broadcast, or in
     * ERROR_SAVING with an error broadcast when the playlist or name is null, the name is empty,
     * or the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if(playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy can see a write in progress; since status is SAVING
            // at that point, onDestroy leaves it uncancelled.
            this.loader = new Playlist.PlaylistFile(playlist);
            if(this.loader == null) {
                return;
            }

            try {
                this.loader.write(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Every status change goes through here, so the field and the SharedPreferences copy read by
     * readStatus stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        this.saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_2500ed1470.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call right after setStatus sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = this.getSharedPreferences("com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_2500ed1470.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }

        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_2500ed1470.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which stage failed, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.STATUS", this.status.name());
        if(fileName != null) {
            intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.FILENAME", fileName);
        }

        if(playlistId != null) {
            intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the instance field, so they work from any
     * ContextWrapper in the app.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this, so it has to be created before any intent is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is flagged cancelled unless a save is under way, so a
        // save is not interrupted when the service is destroyed.
        if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }

        if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_2500ed1470.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so a loader that returns null because it was
                // cancelled leaves this status in place until CANCELLED_LOADING replaces it.
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(fileName != null && !"".equals(fileName)) {
                    Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // A null playlist can mean cancellation or failure; any cancel flag, on the
                    // service, loader or expander, sends the flow to CANCELLED_LOADING instead of
                    // PLAYLIST_NOT_LOADED.
                    if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if(playlist != null) {
                            if(playlist != null) {
                                intent = new Intent();
                                intent.setAction("com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_2500ed1470.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only after a load that was
                                // neither cancelled nor failed.
                                currentPlaylist = playlist;
                                intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.FILENAME", fileName);
                                intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcaster.sendBroadcast(intent);
                            }

                            return;
                        }

                        // The STATUS extra holds whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_2500ed1470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcaster.sendBroadcast(notLoadedIntent);
                        return;
                    }

                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }

                // Reached only when the FILENAME extra is null or empty; no read is attempted.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
            } else {
                if("com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_2500ed1470.PlaylistManager.action.EXPAND".equals(action)) {
                    this.setStatus(PlaylistStatus.EXPANDING);
                    // EXPAND works on whatever LOAD, EXPAND or setCurrentPlaylist last stored and
                    // fails with ERROR_EXPANDING if nothing is there.
                    Playlist playlist = currentPlaylist;
                    if(playlist == null) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                        return;
                    }

                    String playlistId = playlist.id;
                    // Each id names a string array resource and defaults to 0 when the extra is
                    // missing.
                    int filesResId = intent.getIntExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.FILENAME");
                    // An empty file name turns saving off; a null one passes this check and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expanded;
                    // A CANCEL received before this point stops the expansion before any resources
                    // are read.
                    if(this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        expanded = null;
                        return;
                    } else {
                        expanded = null;
                        if(playlist != null) {
                            Resources resources = this.getResources();
                            if(resources != null) {
                                // Kept in the field so a CANCEL or onDestroy can call cancel on it
                                // while tracks are added.
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if(this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The shuffle, repeat, current track and position settings are
                                    // copied so the expanded playlist resumes where the source one
                                    // was.
                                    this.expander.shuffleMode = playlist.shuffleMode;
                                    this.expander.repeatMode = playlist.repeatMode;
                                    this.expander.currentTrack = playlist.currentTrack;
                                    this.expander.currentPosition = playlist.currentPosition;
                                    // The four arrays are handed to addTracks together, in files,
                                    // titles, descriptions, track types order.
                                    expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked after build, so a cancel during addTracks discards
                    // any result and reports CANCELLED_EXPANDING.
                    if(this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if(expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and the broadcast goes out.
                        AudioService.onPlaylistExpanded(expanded);
                        if(expanded != null) {
                            intent = new Intent();
                            intent.setAction("com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_2500ed1470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            intent.putExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcaster.sendBroadcast(intent);
                        }

                        // The save runs only after the expanded broadcast and replaces EXPANDED
                        // with SAVING and then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            this.savePlaylist(expanded, fileName);
                            return;
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }

                    return;
                }

                if("com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_2500ed1470.PlaylistManager.action.SAVE".equals(action)) {
                    // SAVING is set here and again inside savePlaylist; the playlist saved is
                    // currentPlaylist as it stands when this intent is handled.
                    this.setStatus(PlaylistStatus.SAVING);
                    Playlist playlist = currentPlaylist;
                    String fileName = intent.getStringExtra("com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.FILENAME");
                    this.savePlaylist(playlist, fileName);
                    return;
                }

                // Cancelling is handled in onStartCommand
                "com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_2500ed1470.PlaylistManager.action.CANCEL".equals(action);
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_2500ed1470.PlaylistManager.action.CANCEL".equals(action)) {
                // Runs on the main thread while onHandleIntent may be working, so it flags the
                // service, loader and expander in place rather than waiting for the queue.
                this.cancelled = true;
                if(this.loader != null) {
                    this.loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }

                if(this.expander != null) {
                    this.expander.cancel();
                }

                // stopSelf ends the service; super.onStartCommand still queues this intent, and
                // onHandleIntent takes no action for CANCEL.
                this.stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent and returns its usual start mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
