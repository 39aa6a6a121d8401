package com.privono.jaipongkoplodangdutofflineterbarubonus;

final class Audioplayer_1616737995_67c888a073$17 implements TrackInfoListener {

    final AudioItem item;
    final AudioPlayer owner;

    Audioplayer_1616737995_67c888a073$17(AudioPlayer activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    /**
     * removeDialog discards dialog 3, so a later showDialog(3) creates it again. Every info field
     * is assigned before showDialog(2).
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackTitle = item.title;
        // A null result gives empty strings, so no artist, album or genre from an earlier track
        // remains.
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
        owner.trackDescription = item.path;
        owner.updateTrackDialog();
        owner.trackDialogRequested = true;
        owner.prepareTrackDialog();
        owner.showDialog(2);
    }

}
