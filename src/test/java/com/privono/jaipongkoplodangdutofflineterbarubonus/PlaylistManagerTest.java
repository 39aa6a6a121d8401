/*
 * Tests for the playlist services PlaylistManager,
 * Audioplayer_1616737995_67c888a073_PlaylistManager and
 * Audioplayer_1616737995_2500ed1470_PlaylistManager. Each test sets a service's static playlist,
 * sends it jobs through run, and compares the broadcasts collected into got. Each broadcast is
 * recorded as "ACTION STATUS PLAYLIST_ID", for example "PLAYLIST_LOADED null id1". Playlists are
 * compared through dump, one string per playlist, because that shows every field and track at
 * once. setUp clears all static playlists and registers one receiver for every service's
 * broadcasts, and tearDown unregisters it so no receiver outlives its test.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the three playlist services with intents and checks their local broadcasts, stored
 * status and current playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action names are built as prefix + "action." + name for jobs and prefix + "broadcast." +
	 * name for results; P ends with a dot.
	 */
	private static final String P = PlaylistManager.getPrefix();
	private static final String P67 = Audioplayer_1616737995_67c888a073_PlaylistManager.getActionPrefix();
	private static final String P25 = Audioplayer_1616737995_2500ed1470_PlaylistManager.getActionPrefix();
	/**
	 * All three services are sent extras under this one prefix.
	 */
	private static final String X = "com.privono.jaipongkoplodangdutofflineterbarubonus.PlaylistManager.extra.";
	private Application app;
	/**
	 * Filled on the main thread by the receiver; run clears it before each job and returns a copy.
	 */
	private final List<String> got = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// 11 is the length of ".broadcast.", so "…PlaylistManager.broadcast.PLAYLIST_SAVED"
			// yields "PLAYLIST_SAVED". An extra that is missing prints as "null".
			got.add(intent.getAction().substring(intent.getAction().indexOf(".broadcast.") + 11) + " "
					+ intent.getStringExtra(X + "STATUS") + " " + intent.getStringExtra(X + "PLAYLIST_ID"));
		}
	};

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every static playlist, including the one AudioService holds, starts as null, so the
		// assertSame checks cannot pass on a leftover from another test.
		PlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1616737995_67c888a073_PlaylistManager.setLoadedPlaylist(null);
		Audioplayer_1616737995_2500ed1470_PlaylistManager.setCurrentPlaylist(null);
		AudioService.onPlaylistLoaded(null);
		final IntentFilter filter = new IntentFilter();
		// Three prefixes times five result names gives 15 actions, so any service's broadcast
		// reaches the one receiver.
		for (String prefix : new String[] {P, P67, P25}) {
			for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(prefix + "broadcast." + b);
			}
		}
		// An intent only matches a filter that lists all of its categories. Adding the default
		// category lets broadcasts that carry it through, and intents with no category still
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	/** Runs one intent on a new service as Android would and returns the broadcasts it sent. */
	private List<String> run(final Class<? extends IntentService> service, final Intent intent) {
		got.clear();
		// handleIntent runs onHandleIntent right here on the test thread.
		Robolectric.buildIntentService(service, intent).create().handleIntent();
		// Local broadcasts are delivered through the main looper, so idling it runs the receiver
		// before got is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The copy keeps the result apart from later clears of got.
		return new ArrayList<>(got);
	}

	private List<String> run(final Intent intent) {
		return run(PlaylistManager.class, intent);
	}

	/**
	 * The filename may be null, as in an expand that does not save.
	 */
	private Intent job(final String prefix, final String action, final String filename) {
		return new Intent(prefix + "action." + action).putExtra(X + "FILENAME", filename);
	}

	private Intent expand(final String prefix, final String filename) {
		// The four resource-array ids tell the service where to read the paths, titles,
		// descriptions and types of the tracks it adds.
		return job(prefix, "EXPAND", filename)
				.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
				.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
				.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
				.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
	}

	private static Playlist sample() {
		final Playlist p = new Playlist("id1", "Jaipong");
		p.author = "a";
		p.category = "c";
		// The description holds '=' and a line break, and track B has a null description, so the
		// save/load round trip has to keep all three intact.
		p.description = "d=1\nline two";
		p.version = "2";
		p.artworkUrl = "http://127.0.0.1/art.png";
		p.shuffleMode = 1;
		p.repeatMode = 2;
		p.currentTrack = 1;
		p.currentPosition = 1234L;
		p.tracks.add(new AudioItem("/sdcard/a.mp3", "A", "first", "audio/mpeg"));
		p.tracks.add(new AudioItem("http://127.0.0.1/b.mp3", "B", null, "audio/ogg"));
		return p;
	}

	/** The playlist with the three tracks of the string arrays appended. */
	private Playlist withArrayTracks(final Playlist p) {
		final Resources r = app.getResources();
		final String[] f = r.getStringArray(R.array.track_files), t = r.getStringArray(R.array.track_titles),
				d = r.getStringArray(R.array.track_descriptions), y = r.getStringArray(R.array.track_types);
		for (int i = 0; i < f.length; i++) {
			p.tracks.add(new AudioItem(f[i], t[i], d[i], y[i]));
		}
		assertEquals(3, p.tracks.size());
		return p;
	}

	private static String dump(final Playlist p) {
		// String.join prints null fields as "null". The four numbers are joined with no separator,
		// so 1, 2, 1, 1234L give "1211234".
		final StringBuilder s = new StringBuilder(String.join("|", p.id, p.name, p.author, p.category,
				p.description, p.version, p.artworkUrl) + "|" + p.shuffleMode + p.repeatMode + p.currentTrack + p.currentPosition);
		for (AudioItem t : p.tracks) {
			s.append('|').append(String.join(",", t.path, t.title, t.description, t.type));
		}
		return s.toString();
	}

	@Test
	public void saveThenLoadGivesThePlaylistBack() {
		PlaylistManager.setCurrentPlaylist(sample());
		// A save broadcasts no playlist id, unlike a load.
		assertEquals(List.of("PLAYLIST_SAVED null null"), run(job(P, "SAVE", "list")));
		assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(app));

		// Cleared so that the load's result has to come from the file.
		PlaylistManager.setCurrentPlaylist(null);
		assertEquals(List.of("PLAYLIST_LOADED null id1"), run(PlaylistManager.createLoadIntent(app, "list")));
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
		assertEquals(dump(sample()), dump(PlaylistManager.getCurrentPlaylist()));
		// The loaded playlist is also handed to AudioService as the same object.
		assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.getPlaylist());
	}

	@Test
	public void expandAddsTheArrayTracks() {
		final Playlist start = sample();
		PlaylistManager.setCurrentPlaylist(start);
		// With a null filename the expand only broadcasts EXPANDED; no save follows.
		assertEquals(List.of("PLAYLIST_EXPANDED null id1"), run(expand(P, null)));
		assertEquals(PlaylistStatus.EXPANDED, PlaylistManager.getStatus(app));
		// This copy keeps author, category, description and version only.
		final Playlist want = new Playlist("id1", "Jaipong");
		want.author = "a";
		want.category = "c";
		want.description = start.description;
		want.version = "2";
		assertEquals(dump(withArrayTracks(want)), dump(PlaylistManager.getCurrentPlaylist()));
		assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.getPlaylist());
	}

	@Test
	public void expandSavesThenLoadsAndHelpersTrackEachStep() {
		final List<String> seen = new ArrayList<>();
		// Called on every change to the service's preferences, so it records each status step
		// along with the three helper flags.
		final SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> seen.add(
				PlaylistManager.getStatus(app) + " " + PlaylistManager.isExpanding(app) + " "
						+ PlaylistManager.isLoadingOrExpanding(app) + " " + PlaylistManager.isSavingOrExpanding(app));
		// The service's preference file is named like its prefix without the last dot.
		app.getSharedPreferences(P.substring(0, P.length() - 1), Context.MODE_PRIVATE)
				.registerOnSharedPreferenceChangeListener(listener);
		PlaylistManager.setCurrentPlaylist(new Playlist("id2", "Koplo"));

		assertEquals(List.of("PLAYLIST_EXPANDED null id2", "PLAYLIST_SAVED null null"),
				run(expand(P, "expanded").putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)));
		PlaylistManager.setCurrentPlaylist(null);
		// The file was written moments before, so a maximum age of 60000 ms still lets it load.
		assertEquals(List.of("PLAYLIST_LOADED null id2"), run(PlaylistManager.createLoadIntent(app, "expanded")
				.putExtra(X + "MAX_AGE_MILLISECS", 60000L)));
		assertEquals(dump(withArrayTracks(new Playlist("id2", "Koplo"))), dump(PlaylistManager.getCurrentPlaylist()));
		// Only isExpanding is true while EXPANDING. isLoadingOrExpanding is true while EXPANDING
		// or LOADING, and isSavingOrExpanding while EXPANDING or SAVING. The finished states clear
		// all three.
		assertEquals(List.of("EXPANDING true true true", "EXPANDED false false false", "SAVING false false true",
				"SAVED false false false", "LOADING false true false", "FRESH false false false"), seen);
	}

	@Test
	public void cancelEndsTheNextLoadAndExpand() {
		final Playlist start = sample();
		PlaylistManager.setCurrentPlaylist(start);
		// Writes the "list" file, so the later load fails through the cancel and not because the
		// file is missing.
		run(job(P, "SAVE", "list"));
		// As Android delivers it: onStartCommand on the main thread, then the queued jobs.
		final PlaylistManager service = Robolectric.buildIntentService(PlaylistManager.class).create().get();
		service.onStartCommand(job(P, "CANCEL", null), 0, 1);
		// Anything broadcast before the jobs start is dropped, so got holds only their results.
		got.clear();
		service.onHandleIntent(expand(P, null));
		service.onHandleIntent(PlaylistManager.createLoadIntent(app, "list"));
		shadowOf(Looper.getMainLooper()).idle();
		// Both jobs handled after the single cancel end in errors, and the load's error carries no
		// playlist id.
		assertEquals(List.of("ERROR CANCELLED_EXPANDING id1", "ERROR CANCELLED_LOADING null"), got);
		// Neither cancelled job replaced the current playlist.
		assertSame(start, PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void loadFailuresSayWhy() throws Exception {
		// A timestamp of 1 puts the file far past a maximum age of 60000 ms, so its load ends as
		// STALE.
		write("old", "timestamp=1\nshuffleMode=0\nrepeatMode=0\ncurrentTrack=0\ncurrentPosition=0\ntracks=0\n");
		write("bad", "not a playlist");
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND null"), run(PlaylistManager.createLoadIntent(app, "none")));
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE null"),
				run(PlaylistManager.createLoadIntent(app, "old").putExtra(X + "MAX_AGE_MILLISECS", 60000L)));
		// The load reports NOT_FOUND when there is no file, STALE when the file is too old, and
		// ERROR_LOADING when the file cannot be parsed. All three broadcast PLAYLIST_NOT_LOADED.
		assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING null"), run(PlaylistManager.createLoadIntent(app, "bad")));
		// An empty filename fails with an ERROR broadcast instead of PLAYLIST_NOT_LOADED.
		assertEquals(List.of("ERROR ERROR_LOADING null"), run(PlaylistManager.createLoadIntent(app, "")));
		// None of the failed loads set a current playlist.
		assertEquals(null, PlaylistManager.getCurrentPlaylist());
	}

	private void write(final String filename, final String text) throws Exception {
		try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
			// The text is written as single bytes in ISO-8859-1.
			out.write(text.getBytes("ISO-8859-1"));
		}
	}

	@Test
	public void saveAndExpandNeedAPlaylistAndAName() {
		// With no current playlist, save and expand both fail.
		assertEquals(List.of("ERROR ERROR_SAVING null"), run(job(P, "SAVE", "list")));
		assertEquals(List.of("ERROR ERROR_EXPANDING null"), run(expand(P, null)));
		PlaylistManager.setCurrentPlaylist(sample());
		// With a playlist but an empty filename, saving still fails, and the stored status is left
		// at ERROR_SAVING.
		assertEquals(List.of("ERROR ERROR_SAVING null"), run(job(P, "SAVE", "")));
		assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.getStatus(app));
	}

	@Test
	public void copy67c888a073SavesThenLoads() {
		// This service names its static accessors getLoadedPlaylist, setLoadedPlaylist and
		// readStatus.
		Audioplayer_1616737995_67c888a073_PlaylistManager.setLoadedPlaylist(sample());
		final Class<Audioplayer_1616737995_67c888a073_PlaylistManager> service = Audioplayer_1616737995_67c888a073_PlaylistManager.class;
		assertEquals(List.of("PLAYLIST_SAVED null null"), run(service, job(P67, "SAVE", "list")));
		Audioplayer_1616737995_67c888a073_PlaylistManager.setLoadedPlaylist(null);
		assertEquals(List.of("PLAYLIST_LOADED null id1"),
				run(service, Audioplayer_1616737995_67c888a073_PlaylistManager.createLoadIntent(app, "list")));
		assertEquals(dump(sample()), dump(Audioplayer_1616737995_67c888a073_PlaylistManager.getLoadedPlaylist()));
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1616737995_67c888a073_PlaylistManager.readStatus(app));
		// An expand run after the load broadcasts with the loaded playlist's id.
		assertEquals(List.of("PLAYLIST_EXPANDED null id1"), run(service, expand(P67, null)));
		assertSame(Audioplayer_1616737995_67c888a073_PlaylistManager.getLoadedPlaylist(), AudioService.getPlaylist());
	}

	@Test
	public void copy2500ed1470Expands() {
		Audioplayer_1616737995_2500ed1470_PlaylistManager.setCurrentPlaylist(sample());
		assertEquals(List.of("PLAYLIST_EXPANDED null id1"),
				run(Audioplayer_1616737995_2500ed1470_PlaylistManager.class, expand(P25, null)));
		// This copy keeps the playback state only.
		final Playlist want = new Playlist("id1", "Jaipong");
		want.shuffleMode = 1;
		want.repeatMode = 2;
		want.currentTrack = 1;
		want.currentPosition = 1234L;
		assertEquals(dump(withArrayTracks(want)), dump(Audioplayer_1616737995_2500ed1470_PlaylistManager.getCurrentPlaylist()));
		// readStatus reads this service's own stored status.
		assertEquals(PlaylistStatus.EXPANDED, Audioplayer_1616737995_2500ed1470_PlaylistManager.readStatus(app));
		assertSame(Audioplayer_1616737995_2500ed1470_PlaylistManager.getCurrentPlaylist(), AudioService.getPlaylist());
	}
}
