/*
 * Points the playlist screen at Audio371614_PlaylistManager: the hooks that reach a manager or
 * build a track info callback are overridden here, and loading, listing, caching and the dialog
 * sequence run unchanged in Audio371603.
 */
package com.privilia.emily;

import android.content.Intent;

/**
 * The playlist screen of Audio371614_PlaylistManager, with its own playlist file and its own track
 * info callbacks.
 */
public class Audio371614 extends Audio371603 {
	@Override
	String actionPrefix() {
		return Audio371614_PlaylistManager.getActionPrefix();
	}

	@Override
	String extraPrefix() {
		// Expand extras are named with this prefix, so it must match what the other manager reads.
		return "com.example.player.PlaylistManager.extra.";
	}

	@Override
	Intent createLoadIntent() {
		return Audio371614_PlaylistManager.createLoadIntent(this, playlistFile());
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio371614_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio371614_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isManagerLoading() {
		// Counts expanding as busy too, so onDestroy also sends CANCEL while a first-start expand
		// runs.
		return Audio371614_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	StreamInfoFetcher.Listener detailsListener(AudioItem item) {
		return new Audio371614DetailsListener(this, item);
	}

	@Override
	TrackInfoListener tagsListener(AudioItem item) {
		return new Audio371614TagsListener(this, item);
	}

	@Override
	Runnable tagsTimeout(AudioItem item) {
		return new Audio371614TagsTimeout(this, item);
	}

	/**
	 * The callbacks below take an Audio371614, so showTrackInfo and the dialog state stay on this
	 * screen.
	 */
	@Override
	Runnable trackInfoFailure() {
		return new Audio371614TrackInfoFailure(this);
	}
}
