package com.privono.jaipongkoplodangdutofflineterbarubonus;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audioplayer_1616737995_67c888a073$19 implements Runnable {

    final AudioPlayer owner;

    Audioplayer_1616737995_67c888a073$19(AudioPlayer activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
