package com.privilia.emily;

/**
 * A stand-in for the playback side, which is not part of this app: the playlist managers tell it
 * of each playlist they load or expand, and it keeps the last one. It plays nothing.
 */
public class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
