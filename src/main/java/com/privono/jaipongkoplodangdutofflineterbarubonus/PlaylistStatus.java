/*
 * Plain constants with no fields or behaviour of their own; what each step means is decided by the
 * services that set them.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

/**
 * The steps of the playlist services. Their names are stored in SharedPreferences and sent in
 * the STATUS extra, so they must not be renamed.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
