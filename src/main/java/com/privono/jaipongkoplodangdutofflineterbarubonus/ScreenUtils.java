/*
 * Reads the two grid settings ColumnGridLayoutManager uses. Whether columns fit the screen comes
 * from the default SharedPreferences; the base width comes from the grid_base_width dimension
 * resource.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Grid settings for ColumnGridLayoutManager.
 */
final class ScreenUtils {
	/** Key of the settings switch that fits the grid columns to the screen width. */
	static final String KEY_FIT_COLUMNS = "fit_columns";

	private ScreenUtils() {
	}

	/**
	 * True when the switch has never been set, so fitting is on by default.
	 */
	static boolean shouldFitColumns(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_FIT_COLUMNS, true);
	}

	/**
	 * The width in pixels that the requested number of columns share.
	 */
	static int getBaseWidthPx(final Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.grid_base_width);
	}
}
