/*
 * Resolves an AudioItem's path on a new thread started by start(). An empty path is an error. A
 * plain path or file: URI naming an existing readable file yields its absolute path, and anything
 * else yields a TrackDetails with no local path. The listener gets one call, onTrackData or
 * onError, on that thread, so it has to post to the main thread before touching views.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import android.net.Uri;

import java.io.File;

/**
 * Finds, off the main thread, where a track's data can be read. The listener is called on the
 * request's own thread.
 */
final class TrackDataRequest implements Runnable {
	/** The track has no path to look at. */
	static final int ERROR_NO_PATH = -1;
	/** The track's local file exists but cannot be read. */
	static final int ERROR_UNREADABLE = -3;

	interface TrackDataListener {
		void onTrackData(TrackDetails trackDetails);

		void onError(String errorMessage, int errorCode);
	}

	private final AudioItem item;
	private final TrackDataListener listener;

	TrackDataRequest(final AudioItem _item, final TrackDataListener _listener) {
		item = _item;
		listener = _listener;
	}

	void start() {
		new Thread(this, "TrackDataRequest").start();
	}

	@Override
	public void run() {
		if ((null == item.path) || item.path.isEmpty()) {
			listener.onError("No path for " + item.title, ERROR_NO_PATH);
			return;
		}
		// A path with a scheme other than file: is remote and has no local data.
		final Uri uri = Uri.parse(item.path);
		final String scheme = uri.getScheme();
		File file = null;
		if (null == scheme) {
			file = new File(item.path);
		} else if ("file".equals(scheme)) {
			file = new File(uri.getPath());
		}
		if ((null != file) && file.exists()) {
			if (!file.canRead()) {
				listener.onError("Cannot read " + file.getAbsolutePath(), ERROR_UNREADABLE);
				return;
			}
			listener.onTrackData(new TrackDetails(file.getAbsolutePath()));
		} else {
			// A local path whose file is missing also ends here, so it is treated like a remote
			// track rather than as an error.
			listener.onTrackData(new TrackDetails(null));
		}
	}
}
