/*
 * Fills the owner's track fields from a TrackInfo result and shows the track info dialog, taking
 * the title and description from the AudioItem and the artist, album and genre from the result.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

final class TrackInfoHandler implements TrackInfoListener {
	final AudioItem item;
	final AudioPlayer owner;

	TrackInfoHandler(final AudioPlayer _owner,
	                 final AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(AudioPlayer.DIALOG_GETTING_TRACK_INFO);
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		// A null result still shows the dialog, with those three fields left empty.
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
		owner.trackDescription = item.description;
		owner.updateTrackDialog();
		owner.trackDialogRequested = true;
		owner.prepareTrackDialog();
		owner.showDialog(AudioPlayer.DIALOG_TRACK_INFO);
	}
}
