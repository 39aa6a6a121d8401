/*
 * Closes the getting-track-info dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final AudioPlayer owner;

	TrackInfoErrorRunnable(final AudioPlayer _owner) {
		owner = _owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(AudioPlayer.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
