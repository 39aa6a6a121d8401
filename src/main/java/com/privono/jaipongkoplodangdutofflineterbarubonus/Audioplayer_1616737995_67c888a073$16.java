package com.privono.jaipongkoplodangdutofflineterbarubonus;

/**
 * The item is fixed at construction, so the callbacks act on the item that made the request.
 */
final class Audioplayer_1616737995_67c888a073$16 implements TrackDataRequest.TrackDataListener {

    final AudioPlayer owner;
    final AudioItem item;

    Audioplayer_1616737995_67c888a073$16(AudioPlayer activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message. Any other failure code is ignored.
        if(code == -3) {
            owner.trackErrorMessage = message;
        } else if (code == -1) {
            owner.trackErrorMessage = message;
        }
    }

    @Override
    public final void onTrackData(TrackDetails trackDetails) {
        owner.handleTrackDetails(item, trackDetails);
    }

}
