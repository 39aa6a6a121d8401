/*
 * A Runnable that replaces the getting-track-info dialog with the track info dialog. It fills only
 * the title and description from the AudioItem and blanks the artist, album, genre and comment
 * fields before showing the dialog.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

final class ShowTrackDialogRunnable implements Runnable {
	final AudioItem item;
	final AudioPlayer owner;
	ShowTrackDialogRunnable(final AudioPlayer _owner,
	                        final AudioItem _item) {
		owner = _owner;
		item = _item;
	}
	@Override
	public final void run() {
		owner.removeDialog(AudioPlayer.DIALOG_GETTING_TRACK_INFO);
		owner.resetTrackInfo();
		owner.prepareTrackDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;
		owner.updateTrackDialog();
		owner.trackDialogRequested = true;
		owner.showDialog(AudioPlayer.DIALOG_TRACK_INFO);
	}
}
