package com.privono.jaipongkoplodangdutofflineterbarubonus;

/**
 * Fallback with title and path only. Artist, album, genre and comment are cleared.
 */
final class Audioplayer_1616737995_67c888a073$18 implements Runnable {

    final AudioItem item;
    final AudioPlayer owner;

    Audioplayer_1616737995_67c888a073$18(AudioPlayer activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = item.path;
        owner.updateTrackDialog();
        owner.trackDialogRequested = true;
        owner.showDialog(2);
    }

}
