/*
 * Immutable result handed from TrackDataRequest to its listener.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

/**
 * What a TrackDataRequest found for a track: the local file holding its data, or null when the
 * track is only at a remote address.
 */
final class TrackDetails {
	final String localPath;

	TrackDetails(final String _localPath) {
		localPath = _localPath;
	}
}
