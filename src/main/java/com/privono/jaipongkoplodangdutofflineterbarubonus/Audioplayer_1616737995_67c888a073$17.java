package com.privono.jaipongkoplodangdutofflineterbarubonus;

final class Audioplayer_1616737995_67c888a073$17 implements TrackInfoListener {

    final AudioItem item;
    final Audioplayer_1616737995_67c888a073 owner;

    Audioplayer_1616737995_67c888a073$17(Audioplayer_1616737995_67c888a073 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    /**
     * removeDialog discards dialog 3, so a later showDialog(3) creates it again. Every info field
     * is assigned before showDialog(2).
     */
    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audioplayer_1616737995_67c888a073.access$5300(owner);
        owner.infoTitle = item.title;
        // A null result gives empty strings, so no artist, album or genre from an earlier track
        // remains.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audioplayer_1616737995_67c888a073.access$5100(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1616737995_67c888a073.access$5500(owner);
        owner.showDialog(2);
    }

}
