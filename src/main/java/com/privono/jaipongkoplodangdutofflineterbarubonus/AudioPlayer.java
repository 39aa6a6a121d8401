/*
 * onCreate wires three flows: it asks PlaylistManager to load the saved playlist and reacts to its
 * local broadcasts, it starts and binds AudioCacheService, and it fills the grid through
 * TrackAdapter. Tapping a track opens progress dialog 3 and starts a TrackDataRequest on its own
 * thread; handleTrackDetails then picks the track's path, reads its tags and posts back to the UI
 * thread, where a handler clears dialog 3, fills the track fields and shows dialog 2. The track
 * fields are state shared by those handlers and the dialog code, so they are set before dialog 2's
 * view is updated.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the current playlist's tracks in a grid. A tap shows the track's info, a long
 * press downloads the track into the audio cache for offline use.
 */
public class AudioPlayer extends AppCompatActivity {
	static final String PLAYLIST_FILENAME = "playlist.dat";
	static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final int GRID_COLUMNS = 2;
	/**
	 * Ids for showDialog: onCreateDialog builds a dialog only the first time its id is shown, and
	 * that instance is reused until removeDialog discards it.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/** The fields dialog 2 shows. The track handlers set them before showing it. */
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackGenre = "";
	String trackComment = "";
	String trackDescription = "";
	/**
	 * True while dialog 2 is shown or about to be; the dismiss listener clears it.
	 */
	boolean trackDialogRequested;
	String trackErrorMessage;

	private View trackInfoView;
	private final TrackAdapter trackAdapter = new TrackAdapter();
	/**
	 * Volatile because handleTrackDetails reads it on the request's thread while the connection
	 * sets it on the main thread; null until bound and after a disconnect.
	 */
	private volatile AudioCacheController audioCache;

	private final ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The cast holds only for a binder from this process; a binder from another process
			// would throw ClassCastException here.
			audioCache = (AudioCacheController) ((ServiceBinder<?>) binder).getService();
			// Tells the cache which file this screen's entries live in, as soon as the service can
			// be reached.
			audioCache.selectCacheFile(AUDIO_CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			audioCache = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// One receiver handles all three actions registered in onCreate; LOADED and EXPANDED
			// both just refresh the grid.
			if (PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				// Nothing saved yet: the app's own tracks make the playlist, saved for the next start.
				PlaylistManager.setCurrentPlaylist(new Playlist(getPackageName(), getString(R.string.app_name)));
				final Intent expand = new Intent(PlaylistManager.ACTION_EXPAND, null, AudioPlayer.this, PlaylistManager.class);
				expand.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
				expand.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
				expand.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
				expand.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
				expand.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
				expand.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
				startService(expand);
			} else {
				// The current playlist is read on the main thread, and the adapter copies its
				// track list.
				trackAdapter.setTracks(PlaylistManager.getCurrentPlaylist().tracks);
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_player);
		final RecyclerView grid = findViewById(R.id.track_grid);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, GRID_COLUMNS));
		grid.setAdapter(trackAdapter);

		// The receiver is registered before the load is started, so a fast answer from
		// PlaylistManager cannot be missed.
		final IntentFilter filter = new IntentFilter(PlaylistManager.ACTION_PLAYLIST_LOADED);
		filter.addAction(PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
		filter.addAction(PlaylistManager.ACTION_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));

		// Started as well as bound, so the cache service keeps running after this activity unbinds
		// in onDestroy.
		startService(new Intent("com.privono.jaipongkoplodangdutofflineterbarubonus.AudioCache.action.START",
				null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Unregistering first means a late playlist broadcast cannot reach the adapter of a
		// finished activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(audioCacheConnection);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.audio_player, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (R.id.settings == item.getItemId()) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		if (DIALOG_TRACK_INFO == id) {
			// prepareTrackDialog must run before setView, since it inflates trackInfoView on first
			// use; without it the dialog would get a null view.
			prepareTrackDialog();
			// The dialog keeps this one view for its lifetime, so later tracks reach it through
			// updateTrackDialog, not by rebuilding.
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null)
					.setOnDismissListener(dialog -> trackDialogRequested = false)
					.create();
		} else if (DIALOG_GETTING_TRACK_INFO == id) {
			// Indeterminate, shown only while waiting; the result handlers close it with
			// removeDialog.
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/** Clears the fields, so nothing of an earlier track is shown. */
	void resetTrackInfo() {
		trackTitle = "";
		trackArtist = "";
		trackAlbum = "";
		trackGenre = "";
		trackComment = "";
		trackDescription = "";
	}

	/** Makes the view that dialog 2 shows, filled with the current fields. */
	void prepareTrackDialog() {
		// Inflated once with no parent and kept across showings, so every dialog 2 uses the same
		// view.
		if (null == trackInfoView) {
			trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
		}
		updateTrackDialog();
	}

	/** Puts the current fields into dialog 2's view, once it exists. */
	void updateTrackDialog() {
		if (null != trackInfoView) {
			((TextView) trackInfoView.findViewById(R.id.info_title)).setText(trackTitle);
			((TextView) trackInfoView.findViewById(R.id.info_artist)).setText(trackArtist);
			((TextView) trackInfoView.findViewById(R.id.info_album)).setText(trackAlbum);
			((TextView) trackInfoView.findViewById(R.id.info_genre)).setText(trackGenre);
			((TextView) trackInfoView.findViewById(R.id.info_comment)).setText(trackComment);
			((TextView) trackInfoView.findViewById(R.id.info_description)).setText(trackDescription);
		}
	}

	/**
	 * Runs on the request's thread. Tags come from the track's downloaded copy, or else from its
	 * local file; a track with neither is shown from its own title and description.
	 */
	void handleTrackDetails(final AudioItem item, final TrackDetails trackDetails) {
		// A local copy, so a disconnect after the null check cannot null it mid-use.
		final AudioCacheController cache = audioCache;
		String path = trackDetails.localPath;
		if ((null != cache) && cache.isDownloaded(item.path)) {
			path = cache.getCachePath(item.path);
		}
		if (null == path) {
			runOnUiThread(new ShowTrackDialogRunnable(this, item));
			return;
		}
		final TrackInfo trackInfo;
		try {
			// Parsing runs on the request thread; a RuntimeException from it becomes the error
			// runnable on the UI thread instead of escaping to the request.
			trackInfo = TrackInfo.read(path);
		} catch (final RuntimeException e) {
			runOnUiThread(new TrackInfoErrorRunnable(this));
			return;
		}
		// The listener is built here but only called on the UI thread, where the dialogs may be
		// touched.
		final TrackInfoListener listener = new TrackInfoHandler(this, item);
		runOnUiThread(() -> listener.onTrackInfo(trackInfo));
	}

	private void showTrackInfo(final AudioItem item) {
		// Dialog 3 is shown before the request starts, so every result path has to remove it.
		showDialog(DIALOG_GETTING_TRACK_INFO);
		new TrackDataRequest(item, new TrackDataHandler(this, item)).start();
	}

	private void downloadForOffline(final AudioItem item) {
		final AudioCacheController cache = audioCache;
		if (null != cache) {
			// A long press before the service is bound does nothing; the boolean result is not
			// checked.
			cache.downloadFile(item.path);
		}
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.Holder> {
		private final List<AudioItem> tracks = new ArrayList<>();

		final class Holder extends RecyclerView.ViewHolder {
			final TextView title;

			Holder(final View view) {
				super(view);
				title = view.findViewById(R.id.track_title);
			}
		}

		/**
		 * The list is copied, so later changes to the playlist's list do not reach the grid until
		 * setTracks runs again.
		 */
		void setTracks(final List<AudioItem> newTracks) {
			tracks.clear();
			tracks.addAll(newTracks);
			notifyDataSetChanged();
		}

		@Override
		public Holder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
		}

		@Override
		public void onBindViewHolder(final Holder holder, final int position) {
			final AudioItem item = tracks.get(position);
			holder.title.setText(item.title);
			// Listeners are set on every bind because holders are recycled; each lambda captures
			// the item for this position.
			holder.itemView.setOnClickListener(view -> showTrackInfo(item));
			holder.itemView.setOnLongClickListener(view -> {
				downloadForOffline(item);
				// Returning true consumes the long press, so no tap follows it.
				return true;
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	/**
	 * The item is fixed at construction, so the callbacks act on the item that made the request.
	 */
	static final class TrackDataForwarder implements TrackDataRequest.TrackDataListener {

		final AudioPlayer owner;
		final AudioItem item;

		TrackDataForwarder(AudioPlayer activity, AudioItem audioItem) {
			owner = activity;
			item = audioItem;
		}

		@Override
		public final void onError(String message, int code) {
			// Only codes -3 and -1 record the message. Any other failure code is ignored.
			if(code == TrackDataRequest.ERROR_UNREADABLE) {
				owner.trackErrorMessage = message;
			} else if (code == TrackDataRequest.ERROR_NO_PATH) {
				owner.trackErrorMessage = message;
			}
		}

		@Override
		public final void onTrackData(TrackDetails trackDetails) {
			// Runs on the request's thread, not the UI thread; handleTrackDetails does the switch.
			owner.handleTrackDetails(item, trackDetails);
		}

	}

	static final class TrackPathInfoHandler implements TrackInfoListener {

		final AudioItem item;
		final AudioPlayer owner;

		TrackPathInfoHandler(AudioPlayer activity, AudioItem audioItem) {
			owner = activity;
			item = audioItem;
		}

		/**
		 * removeDialog discards dialog 3, so a later showDialog(3) creates it again. Every info field
		 * is assigned before showDialog(2).
		 */
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			owner.resetTrackInfo();
			owner.trackTitle = item.title;
			// A null result gives empty strings, so no artist, album or genre from an earlier track
			// remains.
			if (trackInfo != null) {
				owner.trackArtist = trackInfo.artist;
				owner.trackAlbum = trackInfo.album;
				owner.trackGenre = trackInfo.genre;
			} else {
				owner.trackArtist = "";
				owner.trackAlbum = "";
				owner.trackGenre = "";
			}
			owner.trackComment = "";
			// The path doubles as the description, e.g. a track whose path is a URL shows that
			// URL.
			owner.trackDescription = item.path;
			owner.updateTrackDialog();
			// Set just before showDialog, so the dismiss listener that clears it always comes
			// after this assignment.
			owner.trackDialogRequested = true;
			// updateTrackDialog above does nothing if the view is not yet inflated;
			// prepareTrackDialog inflates it and fills it again.
			owner.prepareTrackDialog();
			owner.showDialog(DIALOG_TRACK_INFO);
		}

	}

	/**
	 * Fallback with title and path only. Artist, album, genre and comment are cleared.
	 */
	static final class ShowTrackPathDialogRunnable implements Runnable {

		final AudioItem item;
		final AudioPlayer owner;

		ShowTrackPathDialogRunnable(AudioPlayer activity, AudioItem audioItem) {
			owner = activity;
			item = audioItem;
		}

		@Override
		public final void run() {
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			owner.resetTrackInfo();
			// prepareTrackDialog runs before the fields are set and fills the view with cleared
			// values; updateTrackDialog below then writes this track's title and path.
			owner.prepareTrackDialog();
			owner.trackTitle = item.title;
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
			owner.trackComment = "";
			owner.trackDescription = item.path;
			owner.updateTrackDialog();
			owner.trackDialogRequested = true;
			owner.showDialog(DIALOG_TRACK_INFO);
		}

	}

	/**
	 * Failure path: closes dialog 3 and shows a long toast instead of the info dialog.
	 */
	static final class TrackInfoFailureToast implements Runnable {

		final AudioPlayer owner;

		TrackInfoFailureToast(AudioPlayer activity) {
			owner = activity;
		}

		@Override
		public final void run() {
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			// Dialog 2 is not shown on this path, so trackDialogRequested stays as it was.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

	}
}
