/*
 * Keeps the last playlist handed over, loaded or expanded; the newer call wins. The field is
 * volatile so getPlaylist on any thread sees what a worker thread stored, and it is null until the
 * first call.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

/**
 * Playback itself is not in this code: these hooks only keep the playlist the player would play.
 */
public class AudioService {
	private static volatile Playlist playlist;

	/**
	 * Called by the playlist services on their worker thread after a fresh playlist was read.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * Called by the playlist services on their worker thread when an expansion has finished.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		playlist = expanded;
	}

	static Playlist getPlaylist() {
		return playlist;
	}
}
