/*
 * Immutable value for one track; AudioPlayer uses path both as the audio cache key and as the
 * description in the info dialog, and title as the grid label.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

/**
 * One track of a playlist: where its audio is (a file path or URL), its title and description,
 * and its type.
 */
public class AudioItem {
	public final String path;
	public final String title;
	public final String description;
	public final String type;

	public AudioItem(final String path, final String title, final String description, final String type) {
		this.path = path;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
