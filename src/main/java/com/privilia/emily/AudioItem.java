package com.privilia.emily;

/**
 * One track of a playlist screen.
 */
final class AudioItem {
	final String title;
	final String description;
	final String file;
	final String trackType;

	AudioItem(String title, String description, String file, String trackType) {
		this.title = title;
		this.description = description;
		this.file = file;
		this.trackType = trackType;
	}

	/** What the screen's list shows. */
	@Override
	public String toString() {
		return title;
	}
}
