package com.privilia.emily;

/**
 * Takes the tags of a track, or null when it has none, on the main thread.
 */
interface TrackInfoListener {
	void onInfoReady(TrackInfo trackInfo);
}
