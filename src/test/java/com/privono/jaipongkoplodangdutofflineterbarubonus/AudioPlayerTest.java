/*
 * Robolectric tests of the player screen. Each test launches the app through AppHost and then
 * works one part of it: the track grid, taps and long presses on it, the track info dialog, the
 * column-fitting layout manager or the settings screen. setUp resets static state and mounts
 * external storage before any launch, and tearDown closes the host. Tests that need particular
 * tracks write a playlist file before launching; the others start from the tracks the app builds
 * itself. A tap's result arrives later on the main thread, so tap polls the main looper until it
 * shows.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
	/**
	 * Created fresh in setUp and closed in tearDown, so each test gets its own app instance.
	 */
	private AppHost host;
	/**
	 * Set only by launch, so tests that never launch the screen must not touch it.
	 */
	private AudioPlayer player;
	private RecyclerView grid;

	/**
	 * Runs before the host is created, so the static state it resets is already in place when the
	 * app starts.
	 */
	@Before
	public void setUp() throws Exception {
		// The current playlist and the cache map are static, so they are set back to null here;
		// otherwise one test's playlist would carry into the next.
		PlaylistManager.setCurrentPlaylist(null);
		AudioCacheService.registerCacheMap(AudioPlayer.AUDIO_CACHE_FILENAME, null);
		// Code that checks the external storage state sees it as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * The AudioPlayer cast assumes that the host launches that activity; the grid lookup needs the
	 * launched view tree.
	 */
	private void launch() throws Exception {
		player = (AudioPlayer) host.launch().get();
		grid = player.findViewById(R.id.track_grid);
	}

	/** Launches with a saved playlist of local files, one per title. */
	private File[] launchWithLocalTracks(final String... titles) throws Exception {
		// The playlist is written to the player's playlist file before launch, so the screen
		// starts from these tracks and not from the ones it builds itself.
		final Playlist playlist = new Playlist("local", "Local");
		final File[] files = new File[titles.length];
		for (int i = 0; i < titles.length; i++) {
			files[i] = new File(host.app.getFilesDir(), titles[i] + ".mp3");
			// The files stay empty; any tag a test needs is registered on the shadow retriever
			// under the file's path.
			files[i].createNewFile();
			playlist.tracks.add(new AudioItem(files[i].getPath(), titles[i], titles[i] + " notes", "audio/mpeg"));
		}
		new Playlist.PlaylistFile(playlist).write(host.app, AudioPlayer.PLAYLIST_FILENAME);
		launch();
		return files;
	}

	private String text(final Dialog dialog, final int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Taps a track and waits for the lookup thread to hand its result to the main thread. */
	private void tap(final int position) throws Exception {
		grid.findViewHolderForAdapterPosition(position).itemView.performClick();
		// Ends as soon as the latest dialog is a support AlertDialog or any toast has been shown,
		// or after 500 rounds of 10 ms, about 5 s. Each round idles the main looper so that
		// results posted from the other thread run.
		for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog)
				&& ShadowToast.shownToastCount() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void startShowsTheExpandedTracksAndSavesThem() throws Exception {
		launch();
		// Without a saved playlist, the start builds three tracks from the resource arrays.
		assertEquals(3, grid.getAdapter().getItemCount());
		assertEquals("Track 2", ((TextView) grid.findViewHolderForAdapterPosition(1).itemView).getText().toString());
		assertTrue(new File(host.app.getFilesDir(), AudioPlayer.PLAYLIST_FILENAME).exists());
		// After start, the status reads SAVED rather than EXPANDED, so expanding was followed by a
		// save.
		assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(host.app));
	}

	@Test
	public void tapShowsTheTrackInfoFromTheTags() throws Exception {
		final File[] files = launchWithLocalTracks("Tagged", "Untagged");
		// Tags are registered only for the first file, keyed by its path, so the second track has
		// none.
		ShadowMediaMetadataRetriever.addMetadata(files[0].getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(files[0].getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(files[0].getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Jaipong");
		tap(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Tagged", text(dialog, R.id.info_title));
		assertEquals("Artist", text(dialog, R.id.info_artist));
		assertEquals("Album", text(dialog, R.id.info_album));
		assertEquals("Jaipong", text(dialog, R.id.info_genre));
		// The description comes from the AudioItem's third argument, not from the tags.
		assertEquals("Tagged notes", text(dialog, R.id.info_description));
		assertTrue(player.trackDialogRequested);

		// A track without tags leaves no field of the one before.
		dialog.dismiss();
		// The asserts after this tap read the same dialog object, so the second lookup has to
		// refill that dialog and clear the fields the first one set.
		tap(1);
		assertEquals("Untagged", text(dialog, R.id.info_title));
		assertEquals("", text(dialog, R.id.info_artist));
		assertEquals("", text(dialog, R.id.info_genre));
	}

	@Test
	public void tapOnARemoteTrackShowsItsTitleAndDescription() throws Exception {
		launch();
		tap(0);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Track 1", text(dialog, R.id.info_title));
		// The description is the one the resource arrays give the first track; a remote track has
		// no tags, so artist stays empty.
		assertEquals("First placeholder track", text(dialog, R.id.info_description));
		assertEquals("", text(dialog, R.id.info_artist));
	}

	@Test
	public void failedLookupClosesTheWaitAndShowsAToast() throws Exception {
		final File[] files = launchWithLocalTracks("Broken");
		// The shadow retriever throws for this path, so the lookup fails and the player shows the
		// toast instead of the dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[0].getPath()), new IllegalArgumentException());
		tap(0);
		assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// Robolectric's removeDialog only forgets the dialog, where Android also dismisses it.
		assertEquals(null, shadowOf(player).getDialogById(3));
	}

	@Test
	public void requestErrorsKeepOnlyTheMessagesOfTheirCodes() throws Exception {
		launch();
		// The request runs on the test thread through run(), so its error reaches the handler
		// before the next line. The empty path is the case under test.
		final TrackDataHandler handler = new TrackDataHandler(player, new AudioItem("", "No path", "", ""));
		new TrackDataRequest(new AudioItem("", "No path", "", ""), handler).run();
		// The message is built from the title, "No path" giving "No path for No path".
		assertEquals("No path for No path", player.trackErrorMessage);
		// An error with another code leaves the stored message unchanged.
		handler.onError("other", -2);
		assertEquals("No path for No path", player.trackErrorMessage);
	}

	@Test
	public void longPressDownloadsTheTrackIntoTheCache() throws Exception {
		launch();
		// performLongClick returns true only when a long-click listener handled the press.
		assertTrue(grid.findViewHolderForAdapterPosition(2).itemView.performLongClick());
		final AudioCacheService cache = host.cache.get();
		// The third track's URL is queued in the cache and a FileDownloader service start follows.
		assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem("http://localhost:8080/audio/track3.mp3").status);
		final Intent download = shadowOf(host.app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
	}

	@Test
	public void gridColumnsFollowTheWidthOnceLaidOut() {
		// The view is never attached to a window, so onAttachedToWindow is called by hand.
		final RecyclerView view = new RecyclerView(host.app);
		final ColumnGridLayoutManager layout = new ColumnGridLayoutManager(host.app, 2);
		view.setLayoutManager(layout);
		layout.onAttachedToWindow(view);
		// Before any layout the width is 0, so the requested 2 columns stay.
		assertEquals(2, layout.getSpanCount());
		// 1080 px over a 360 px base for 2 columns: 180 px items, so 6 columns.
		view.layout(0, 0, 1080, 100);
		// Fires the global layout listener by hand so the manager refits to the new width.
		view.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(6, layout.getSpanCount());
		// Attached again, it fits from the requested 2 columns, not from the 6 it fitted.
		layout.onAttachedToWindow(view);
		assertEquals(6, layout.getSpanCount());

		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(ScreenUtils.KEY_FIT_COLUMNS, false).commit();
		// The span is set back to 2 by hand, so the next check shows that attaching no longer
		// refits it.
		layout.setSpanCount(2);
		layout.onAttachedToWindow(view);
		assertEquals(2, layout.getSpanCount());
	}

	@Test
	public void settingsSwitchWrapsItsTitleAndTurnsFittingOff() throws Exception {
		launch();
		// The settings menu item starts SettingsActivity; it is built from that same intent so it
		// gets the same extras.
		player.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		final Intent intent = shadowOf(player).getNextStartedActivity();
		final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		final RecyclerView list = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
				.findFragmentById(android.R.id.content)).getListView();
		// The first row of the preference list is the fit-columns switch.
		final TextView title = list.getChildAt(0).findViewById(android.R.id.title);
		assertEquals(player.getString(R.string.fit_columns_title), title.getText().toString());
		// The title is not held to a single line, so a long title wraps.
		assertNotEquals(1, title.getMaxLines());
		// Fitting is on until the switch is clicked.
		assertTrue(ScreenUtils.shouldFitColumns(settings));
		list.getChildAt(0).performClick();
		assertTrue(!ScreenUtils.shouldFitColumns(settings));
	}
}
