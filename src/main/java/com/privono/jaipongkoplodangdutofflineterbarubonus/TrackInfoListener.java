/*
 * Callback that receives a TrackInfo once a track's tags have been read.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

/**
 * Receives the tags read from a track's audio file.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
