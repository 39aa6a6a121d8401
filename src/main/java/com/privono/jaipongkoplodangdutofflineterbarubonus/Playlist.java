/*
 * Holds a playlist's descriptive fields, its playback position and its ordered AudioItem tracks in
 * public mutable fields. PlaylistFile saves one to a private Properties file and reads it back.
 * PlaylistExpander builds one from parallel string arrays. Both keep volatile started, finished
 * and cancel flags, so the main thread can poll a job running on a worker thread and stop it
 * between tracks. read mirrors write key for key, so a key added to write must also be parsed in
 * read.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: what describes it, where playback stands in it, and its tracks. PlaylistFile
 * stores one in the app's files dir, PlaylistExpander builds one from string arrays.
 */
public class Playlist {
	public String id;
	public String name;
	public String author;
	public String category;
	public String description;
	public String version;
	public String artworkUrl;
	public int shuffleMode;
	public int repeatMode;
	/**
	 * Index into tracks, stored and read back as it is.
	 */
	public int currentTrack;
	/**
	 * Milliseconds into the current track.
	 */
	public long currentPosition;
	/**
	 * The reference is final but the list is not. List order is the track order, written as
	 * track.0, track.1 and so on.
	 */
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(final String id, final String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * A playlist file in the app's files dir, kept as java.util.Properties: the write time, every
	 * playlist field (a null text field is left out) and each track under "track.N.". Built
	 * with no playlist to read one, with a playlist to write it. Each instance does one job.
	 */
	public static class PlaylistFile {
		public enum CancelMode {
			NONE,
			CANCELLED
		}

		/**
		 * Set from the main thread; a read in progress checks it before each track and stops.
		 */
		public volatile CancelMode cancelMode = CancelMode.NONE;
		/**
		 * When the file was written, in System.currentTimeMillis() terms.
		 */
		public long timestamp;
		private Playlist playlist;
		/**
		 * started is set when read or write begins, finished in its finally, and failed only when
		 * it throws. isPending, isRunning and hasFailed read them from another thread.
		 */
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean failed;

		public PlaylistFile() {
		}

		public PlaylistFile(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its timestamp. A missing file throws FileNotFoundException, a file
		 * that is not a playlist file IOException. A cancel ends the read early, leaving no
		 * playlist.
		 */
		public void read(final Context context, final String filename) throws IOException {
			// Set even when the read is cancelled before it starts, so isPending turns false at
			// once.
			started = true;
			try {
				// A cancel set before the read returns before the file is opened. finished is
				// still set, failed stays false, and createPlaylist gives null on a fresh
				// instance.
				if (CancelMode.CANCELLED == cancelMode) {
					return;
				}
				final Properties properties = new Properties();
				try (InputStream in = context.openFileInput(filename)) {
					properties.load(in);
				}
				// A missing key gives null, and parsing null throws NumberFormatException, which
				// the IllegalArgumentException catch turns into "Not a playlist file".
				timestamp = Long.parseLong(properties.getProperty("timestamp"));
				// Text keys that write left out for null fields read back as null.
				final Playlist read = new Playlist(properties.getProperty("id"), properties.getProperty("name"));
				read.author = properties.getProperty("author");
				read.category = properties.getProperty("category");
				read.description = properties.getProperty("description");
				read.version = properties.getProperty("version");
				read.artworkUrl = properties.getProperty("artworkUrl");
				read.shuffleMode = Integer.parseInt(properties.getProperty("shuffleMode"));
				read.repeatMode = Integer.parseInt(properties.getProperty("repeatMode"));
				read.currentTrack = Integer.parseInt(properties.getProperty("currentTrack"));
				read.currentPosition = Long.parseLong(properties.getProperty("currentPosition"));
				// E.g. a count of 2 means keys track.0.* and track.1.* are read. A track key
				// absent from the file becomes a null AudioItem field.
				final int count = Integer.parseInt(properties.getProperty("tracks"));
				for (int i = 0; i < count; i++) {
					// Returning here drops the partly built playlist, so the field keeps its
					// earlier value.
					if (CancelMode.CANCELLED == cancelMode) {
						return;
					}
					final String key = "track." + i + ".";
					read.tracks.add(new AudioItem(properties.getProperty(key + "path"),
							properties.getProperty(key + "title"),
							properties.getProperty(key + "description"),
							properties.getProperty(key + "type")));
				}
				// Assigned only after every track is read, so a cancelled or failing read never
				// leaves a partial playlist here.
				playlist = read;
			} catch (final IllegalArgumentException _e_) {
				// A missing or non-numeric number, or a malformed unicode escape.
				failed = true;
				throw new IOException("Not a playlist file: " + filename, _e_);
			} catch (final IOException _e_) {
				failed = true;
				throw _e_;
			} finally {
				finished = true;
			}
		}

		/**
		 * The playlist the last read found, null when it was cancelled or failed.
		 */
		public Playlist createPlaylist(final Context context) {
			return playlist;
		}

		/**
		 * Sets timestamp to now and writes the playlist, replacing any file of that name.
		 */
		public void write(final Context context, final String filename) throws IOException {
			started = true;
			try {
				// Stamped before the file is written, so timestamp changes even when writing
				// fails.
				timestamp = System.currentTimeMillis();
				final Properties properties = new Properties();
				properties.setProperty("timestamp", Long.toString(timestamp));
				put(properties, "id", playlist.id);
				put(properties, "name", playlist.name);
				put(properties, "author", playlist.author);
				put(properties, "category", playlist.category);
				put(properties, "description", playlist.description);
				put(properties, "version", playlist.version);
				put(properties, "artworkUrl", playlist.artworkUrl);
				properties.setProperty("shuffleMode", Integer.toString(playlist.shuffleMode));
				properties.setProperty("repeatMode", Integer.toString(playlist.repeatMode));
				properties.setProperty("currentTrack", Integer.toString(playlist.currentTrack));
				properties.setProperty("currentPosition", Long.toString(playlist.currentPosition));
				// read uses this count to know how many track.N. groups to load.
				properties.setProperty("tracks", Integer.toString(playlist.tracks.size()));
				for (int i = 0; i < playlist.tracks.size(); i++) {
					final AudioItem track = playlist.tracks.get(i);
					final String key = "track." + i + ".";
					put(properties, key + "path", track.path);
					put(properties, key + "title", track.title);
					put(properties, key + "description", track.description);
					put(properties, key + "type", track.type);
				}
				// MODE_PRIVATE truncates any existing file of that name before store writes to it.
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					properties.store(out, null);
				}
			} catch (final IOException _e_) {
				failed = true;
				throw _e_;
			} finally {
				finished = true;
			}
		}

		/**
		 * Skips nulls, since Properties.setProperty rejects a null value; read then gets null back
		 * for that key.
		 */
		private static void put(final Properties properties, final String key, final String value) {
			if (null != value) {
				properties.setProperty(key, value);
			}
		}

		/**
		 * True until read or write starts; a cancel set on a pending file makes a later read
		 * return at once.
		 */
		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return started && !finished;
		}

		public boolean isCancelled() {
			return CancelMode.CANCELLED == cancelMode;
		}

		public boolean hasFailed() {
			return failed;
		}
	}

	/**
	 * Builds a playlist from parallel arrays, one track per index. The caller copies the fields it
	 * wants kept onto the expander before addTracks.
	 */
	public static class PlaylistExpander {
		private final String id;
		private final String name;
		public String author;
		public String category;
		public String description;
		public String version;
		public String artworkUrl;
		public int shuffleMode;
		public int repeatMode;
		public int currentTrack;
		public long currentPosition;
		/**
		 * Filled by addTracks and copied into each playlist that build makes.
		 */
		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;

		public PlaylistExpander(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * The arrays are indexed alike, so each needs at least files.length entries. A cancel
		 * stops adding at the next track.
		 */
		public PlaylistExpander addTracks(final String[] files, final String[] titles,
				final String[] descriptions, final String[] types) {
			// started and finished bracket the loop so isPending and isRunning report its stage.
			// finished is set even if an array index throws.
			started = true;
			try {
				// cancelled is read before each track, so a cancel keeps what was already added: a
				// cancel after 3 of 10 tracks leaves 3 for build.
				for (int i = 0; (i < files.length) && !cancelled; i++) {
					tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
				}
			} finally {
				finished = true;
			}
			// Returns this so a caller can chain addTracks(...).build().
			return this;
		}

		/**
		 * Makes a fresh Playlist on each call. Tracks are copied into its own list, so later
		 * addTracks calls do not change an earlier result, though the AudioItem objects are
		 * shared.
		 */
		public Playlist build() {
			final Playlist playlist = new Playlist(id, name);
			playlist.author = author;
			playlist.category = category;
			playlist.description = description;
			playlist.version = version;
			playlist.artworkUrl = artworkUrl;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.currentTrack = currentTrack;
			playlist.currentPosition = currentPosition;
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		/**
		 * Called from the main thread while addTracks may be running on the worker thread.
		 */
		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return started && !finished;
		}
	}
}
