/*
 * Runs load, save and expand requests for a playlist one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. The latest status is also written to a
 * private SharedPreferences file, so the static helpers can read it from any context. A load reads
 * a file, checks its age and places the result in the static currentPlaylist. A save writes
 * currentPlaylist, and an expand builds a new playlist from currentPlaylist plus four string-array
 * resources, so both need an earlier load or setCurrentPlaylist. A cancel intent is handled in
 * onStartCommand on the main thread, which flags and stops the running reader or expander.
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

public class PlaylistManager extends IntentService {
	/**
	 * Prefix for the action and broadcast names, so senders and receivers must build them from
	 * this same value; extras use EXTRA_PREFIX instead.
	 */
	private static final String PREFIX =
			"com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737988_c61aaf5375.PlaylistManager.";
	private static final String EXTRA_PREFIX =
			"com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.";
	private static final String PREFS_NAME =
			"com.privono.jaipongkoplodangdutofflineterbarubonus.Audioplayer_1616737988_c61aaf5375.PlaylistManager";
	/**
	 * In-memory copy of the last status set. The error and not-loaded broadcasts send it as their
	 * status extra, and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel intent in onStartCommand and read by the worker between steps.
	 */
	private volatile boolean cancelled;

	public PlaylistManager() {
		// Name given to the IntentService worker thread.
		super("Audioplayer_1616737988_c61aaf5375_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		Intent _intent =
				new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		_intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, which runs only when maxAge > 0. Without
		// this extra, onHandleIntent would use its one-day default.
		_intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return _intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. All but a
	 * cancel set a status here.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		if (null != playlistFile) {
			try {
				// Taken before read() so the time spent opening does not add to the file's age.
				final long curMillis = System.currentTimeMillis();

				playlistFile.read(this, filename);
				// After a cancelled read no status is set here; onHandleIntent sets
				// CANCELLED_LOADING afterwards.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long ageInMillisecs = curMillis - playlistFile.timestamp;
					// Example: with maxAge 86400000 and a timestamp 90000000 ms old, the age
					// exceeds maxAge, so the status is STALE and null is returned. A timestamp in
					// the future gives a negative age, which also counts as stale.
					if ((maxAge > 0) && ((ageInMillisecs < 0) || (ageInMillisecs > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it in
						// currentPlaylist and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

			catch (FileNotFoundException _e_) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}

			catch (IOException _e_) {
				_e_.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (playlist);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A missing playlist or filename is reported as ERROR_SAVING. setStatus runs first because
		// sendErrorBroadcast reads currentStatus.
		if ((null == playlist) || (null == filename) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);

			if (null == playlistFile) {
				return;
			}

			try {
				playlistFile.write(this, filename);

				// SAVED is recorded only after write() returns without throwing.
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
			} catch (final IOException _e_) {
				_e_.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service. Values are written as enum names by saveStatus, which valueOf maps back; a missing
	 * key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs =
				contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((null != sharedPrefs) && (sharedPrefs.contains(KEY_STATUS))) {
			ret = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return (ret);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (PlaylistStatus.EXPANDING == getStatus(contextWrapper));
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}

	static void setCurrentPlaylist(final Playlist curPlaylist) {
		currentPlaylist = curPlaylist;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Updates both copies. commit() writes synchronously on the worker thread, so a receiver that
	 * calls getStatus after the next broadcast sees this value.
	 */
	private void setStatus(final PlaylistStatus status) {
		currentStatus = status;
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void sendSavedBroadcast(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat both extras
	 * as optional.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, currentStatus.name());
		if (null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	//==================================================================
	//	SERVICE METHODS
	//==================================================================

	@Override
	public void onCreate() {
		super.onCreate();

		// Get and save a reference to the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				final Playlist playlist;
				if ((null == filename) || ("".equals(filename))) {
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null result, because a cancelled load
					// also returns null but sets no status of its own.
					if ((cancelled)
							|| ((null != playlistFile) && (playlistFile.isCancelled()))
							|| ((null != playlistExpander) && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (null == playlist) {
						// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						broadcast.putExtra(EXTRA_STATUS, currentStatus.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcast);
					} else {
						if (null != playlist) {
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist is replaced only by a successful load; a stale or
							// failed load keeps the previous one.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever currentPlaylist holds; if none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist curPlaylist = currentPlaylist;

				if (null == curPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				} else {
					final String playlistId = curPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent, so callers must
					// supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					final Playlist expandedPlaylist;
					// A cancel that arrived before expansion began ends the request with
					// CANCELLED_EXPANDING and the current playlist's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, curPlaylist.id);
						expandedPlaylist = null;
						return;
					} else {
						final Resources resources = getResources();
						if (null == resources) {
							expandedPlaylist = null;
						} else {
							// The expander starts from the current playlist's id and name; the
							// remaining metadata is copied below.
							playlistExpander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.name);
							if (null == playlistExpander) {
								expandedPlaylist = null;
							} else {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(trackTypesResId);

								playlistExpander.author = curPlaylist.author;
								playlistExpander.category = curPlaylist.category;
								playlistExpander.description = curPlaylist.description;
								playlistExpander.version = curPlaylist.version;

								// The four arrays are passed as parallel lists, presumably indexed
								// together per track.
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, types)
										.build();
							}
						}
					}

					// A cancel that arrived during addTracks() discards the result and skips saving.
					if ((null != playlistExpander) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					}

					if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then broadcastExpansion makes the expanded
						// playlist the current one.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						broadcastExpansion(expandedPlaylist);

						// Example: with a null filename, !"".equals(null) is true, so a save is
						// still attempted when the extra is set, and savePlaylist then reports
						// ERROR_SAVING.
						final boolean saveAfterExpanding =
								(!"".equals(filename) && (intent.getBooleanExtra
										(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)));
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Reached when getResources() returned null and no expansion took place.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy; the intent still reaches onHandleIntent, which ignores it.
		if ((null != intent)
				&& (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;

			if (null != playlistFile) {
				playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}

			if (null != playlistExpander) {
				playlistExpander.cancel();
			}

			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the file write can finish; pending or running
		// reads and expansions are.
		if ((currentStatus != PlaylistStatus.SAVING)
				&& (null != playlistFile)
				&& ((playlistFile.isPending())
				|| playlistFile.isRunning())) {
			playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}

		if ((null != playlistExpander)
				&& ((playlistExpander.isPending())
				|| playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Also replaces currentPlaylist with the expanded playlist, so a later SAVE request writes the
	 * expanded version.
	 */
	private void broadcastExpansion(final Playlist playlist) {
		if (null != playlist) {
			final Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(broadcast);
		}
	}

	//==================================================================
	//	INTENT ACTIONS, KEYS AND EXTRAS
	//==================================================================
	private static final String ACTION_LOAD =
			PREFIX + "action.LOAD";
	/**
	 * Package-visible so callers can build expand intents; load intents come from
	 * createLoadIntent, and the cancel and save actions stay private.
	 */
	static final String ACTION_EXPAND =
			PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL =
			PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE =
			PREFIX + "action.SAVE";
	/**
	 * Package-visible so receivers can register for the loaded, not-loaded and expanded
	 * broadcasts.
	 */
	static final String ACTION_PLAYLIST_LOADED =
			PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED =
			PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR =
			PREFIX + "broadcast.ERROR";
	static final String ACTION_PLAYLIST_EXPANDED =
			PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
			PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Key in the PREFS_NAME preferences under which setStatus stores the status name.
	 */
	private static final String KEY_STATUS =
			"STATUS";

	static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

}
