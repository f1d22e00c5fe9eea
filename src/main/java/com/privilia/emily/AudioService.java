package com.privilia.emily;

/**
 * The playback side. The playlist managers tell it of each playlist they load or expand, and it
 * keeps the last one for playback.
 */
public class AudioService {
	private static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	static Playlist getPlaylist() {
		return playlist;
	}
}
