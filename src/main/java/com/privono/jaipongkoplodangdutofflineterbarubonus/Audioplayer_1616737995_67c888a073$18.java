package com.privono.jaipongkoplodangdutofflineterbarubonus;

/**
 * Fallback with title and path only. Artist, album, genre and comment are cleared.
 */
final class Audioplayer_1616737995_67c888a073$18 implements Runnable {

    final AudioItem item;
    final Audioplayer_1616737995_67c888a073 owner;

    Audioplayer_1616737995_67c888a073$18(Audioplayer_1616737995_67c888a073 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1616737995_67c888a073.access$5300(owner);
        Audioplayer_1616737995_67c888a073.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audioplayer_1616737995_67c888a073.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
