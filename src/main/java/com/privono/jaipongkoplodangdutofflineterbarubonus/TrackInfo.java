/*
 * Reads artist, album and genre with MediaMetadataRetriever in a single call to read. read opens
 * the file, copies the three tags into an immutable TrackInfo and releases the retriever on every
 * path.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and genre read from an audio file's tags. A missing tag is an empty string.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String genre;

	private TrackInfo(final String _artist, final String _album, final String _genre) {
		artist = _artist;
		album = _album;
		genre = _genre;
	}

	/**
	 * Throws a RuntimeException when the file cannot be opened as audio.
	 */
	static TrackInfo read(final String path) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// When setDataSource throws, nothing is returned, but the finally still releases the
			// retriever.
			retriever.setDataSource(path);
			return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
		} finally {
			try {
				// release can declare IOException on newer platform versions. A failed release is
				// ignored, so it cannot replace the result or the exception already thrown.
				retriever.release();
			} catch (final java.io.IOException ignored) {
			}
		}
	}

	private static String tag(final MediaMetadataRetriever retriever, final int key) {
		final String value = retriever.extractMetadata(key);
		return (null == value) ? "" : value;
	}
}
