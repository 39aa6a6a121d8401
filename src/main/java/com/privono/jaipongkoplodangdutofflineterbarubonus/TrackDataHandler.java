/*
 * Passes a track-data result for one AudioItem to the owning AudioPlayer together with that item.
 * On error it stores the message in owner.trackErrorMessage for the unreadable and no-path codes
 * only, and any other code leaves the owner's earlier message unchanged.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

final class TrackDataHandler implements TrackDataRequest.TrackDataListener {
	final AudioItem item;
	final AudioPlayer owner;

	TrackDataHandler(final AudioPlayer _owner,
	                 final AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onTrackData(final TrackDetails trackDetails) {
		owner.handleTrackDetails(item, trackDetails);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only the messages of error codes -3 and -1 are kept
		if ((errorCode == TrackDataRequest.ERROR_UNREADABLE) ||
				(errorCode == TrackDataRequest.ERROR_NO_PATH)) {
			owner.trackErrorMessage = errorMessage;
		}
	}
}
