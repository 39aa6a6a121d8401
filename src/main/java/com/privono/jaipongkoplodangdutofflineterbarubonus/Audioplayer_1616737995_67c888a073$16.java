package com.privono.jaipongkoplodangdutofflineterbarubonus;

/**
 * The item is fixed at construction, so the callbacks act on the item that made the request.
 */
final class Audioplayer_1616737995_67c888a073$16 implements TrackDataRequest.TrackDataListener {

    final Audioplayer_1616737995_67c888a073 owner;
    final AudioItem item;

    Audioplayer_1616737995_67c888a073$16(Audioplayer_1616737995_67c888a073 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onLoadFailed(String message, int code) {
        // Only codes -3 and -1 record the message. Any other failure code is ignored.
        if(code == -3) {
            owner.lastTrackError = message;
        } else if (code == -1) {
            owner.lastTrackError = message;
        }
    }

    @Override
    public final void onTrackLoaded(TrackDetails trackDetails) {
        Audioplayer_1616737995_67c888a073.access$3300(owner, item, trackDetails);
    }

}
