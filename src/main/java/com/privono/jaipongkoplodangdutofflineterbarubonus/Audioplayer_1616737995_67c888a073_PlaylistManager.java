/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a named file,
 * expanding the currently loaded playlist with tracks taken from four string-array resources, and
 * writing a playlist to a file. Each intent is handled in turn, and every step records its status
 * both in a volatile field and under the "STATUS" key of private SharedPreferences, so the static
 * helpers can report progress to other components. Results go out as local broadcasts, and a
 * successful load or expand also puts the playlist in a static field that getLoadedPlaylist
 * returns. A CANCEL intent is caught in onStartCommand on the main thread, where it sets flags
 * that the worker checks after each long step.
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

public class Audioplayer_1616737995_67c888a073_PlaylistManager extends IntentService {
    /**
     * Also the start of the value returned by getActionPrefix, which is a leading substring of
     * every action and broadcast name below.
     */
    private static final String ACTION_BASE = "com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_67c888a073";
    private static final String ACTION_LOAD = "com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_67c888a073.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_67c888a073.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_67c888a073.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_67c888a073.PlaylistManager.action.CANCEL";
    /**
     * The broadcast names are sent through LocalBroadcastManager, so only receivers registered in
     * this app's process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_67c888a073.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_67c888a073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_67c888a073.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_67c888a073.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_67c888a073.PlaylistManager.broadcast.ERROR";
    /**
     * Name of the private SharedPreferences file that holds the status, shared by readStatus and
     * saveStatusPref.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737995_67c888a073.PlaylistManager";
    private static final String EXTRA_FILENAME = "com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It applies only when a LOAD intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while the worker
     * writes it. updateStatus keeps it equal to the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread and read by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * Holds the current reader, or the writer during a save, so that a cancel arriving on the main
     * thread can reach it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Receivers can match all of this service's action and broadcast names with one prefix test
     * against this value.
     */
    public static String getActionPrefix() {
        return ACTION_BASE + ".PlaylistManager.";
    }
    /**
     * Passes a max age of 0, which turns off the staleness check, so a playlist built with this
     * intent loads however old its file is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1616737995_67c888a073_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    /**
     * Static, so it outlives a single service instance. broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded set it, and EXPAND and SAVE read it.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * Gives UNKNOWN when the key is absent. valueOf would throw for an unknown name, but the
     * stored value is always written from an enum's name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }
    /**
     * IntentService uses the name given here for its worker thread.
     */
    public Audioplayer_1616737995_67c888a073_PlaylistManager() {
        super("Audioplayer_1616737995_67c888a073_PlaylistManager");
    }

    private static Playlist loadedPlaylist;
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is the writer, so it is not marked cancelled here. A pending or
        // running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels anything still pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before reading, so isLoadingOrExpanding is true for the whole read.
                updateStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours only when the extra is absent. An explicit 0 disables the
                // age check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // With a null name the error broadcast carries no filename extra. With "" it
                // carries the empty string.
                if (fileName == null || "".equals(fileName)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
                // Any one of the three cancel signals outranks the result. The outcome is reported
                // as cancelled even if loadPlaylist has already handed the playlist to
                // AudioService.
                if (!cancelled
                        && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                    // A null result means stale, missing or failed. The status set inside
                    // loadPlaylist travels in the not-loaded broadcast's status extra.
                    if (newPlaylist != null) {
                        broadcastPlaylistLoaded(newPlaylist, fileName);
                    } else {
                        broadcastPlaylistNotLoaded(fileName);
                    }
                } else {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion always starts from the static loaded playlist. When it is null,
                // execution drops to the ERROR_EXPANDING branch at the end.
                Playlist unexpandedPlaylist = getLoadedPlaylist();
                String unexpandedPlaylistId = null;
                if (unexpandedPlaylist != null) {
                    unexpandedPlaylistId = unexpandedPlaylist.id;
                    // Each resource id defaults to 0 when missing, and Resources.getStringArray
                    // throws NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Trace: a saveFileName of "" forces false. A null saveFileName reads the
                    // flag, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (("".equals(saveFileName)) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancelled expansion is reported once and ends here
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so that onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            expander =
                                    new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                                            unexpandedPlaylist.name);
                            if (expander != null) {
                                String[] fileURLs = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(typesResId);
                                // Carries over the playlist's metadata. The id and name were
                                // already passed to the constructor.
                                expander.description = unexpandedPlaylist.description;
                                expander.artworkUrl = unexpandedPlaylist.artworkUrl;
                                expander.author = unexpandedPlaylist.author;
                                expander.category = unexpandedPlaylist.category;
                                expandedPlaylist = expander.addTracks(fileURLs, titles, descs, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel that lands while the tracks are being built wins even when a
                    // playlist was produced.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before the broadcast swaps the
                        // static loaded playlist for it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        // The save runs in the same worker call, so the status goes EXPANDED →
                        // SAVING → SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                }
                else {
                    // Reached only when no playlist was loaded, so the error carries a null id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is statically loaded. If that is null, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = getLoadedPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if  (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    /**
     * Returns null for stale, missing, failed or cancelled reads. A cancelled read leaves the
     * status at LOADING. Age = now − timestamp. With a max of 86,400,000, a file
     * saved 25 h ago (90,000,000 ms) is STALE. A negative age is also STALE, and a max of 0 or
     * less skips the check.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before read starts, so a concurrent cancel can mark it.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before the read, so time spent reading does not add to the file's age.
                long now = System.currentTimeMillis();
                loader.read(this, playlistFileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long ageMillisecs = now - loader.timestamp;
                    if (maxAgeMillisecs > 0
                            && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist goes to AudioService here. It becomes the static loaded
                        // playlist only later, in broadcastPlaylistLoaded.
                        playlist = loader.createPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnf) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty name, fails at once. Otherwise the result is SAVED with
     * a saved broadcast, or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a writer. The status SAVING set just before is what
            // stops onDestroy from cancelling it.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, fileName);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * SharedPreferences.commit writes synchronously, so after this returns, readStatus in another
     * component sees the new value. The cost is one disk write per status change.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_KEY_STATUS, status);
    }

    /**
     * The status extra is read from the field at send time, so every caller sets the error status
     * first.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Stores the playlist statically before sending, so receivers can fetch it through
     * getLoadedPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist l, String fileName) {
        if (l != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(l);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, l.id);
            broadcaster.sendBroadcast(intent);
        }
    }
    /**
     * The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Swaps the static loaded playlist for the expanded one before notifying receivers, which get
     * only its id.
     */
    private void broadcastPlaylistExpanded(Playlist l) {
        if (l != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(l);
            intent.putExtra(EXTRA_PLAYLIST_ID, l.id);
            broadcaster.sendBroadcast(intent);
        }
    }
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    private static final String PREF_KEY_STATUS = "STATUS";

    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
}
