/*
 * Applies a finished tag lookup for one AudioItem to Audio371603: it removes dialog 3, fills the
 * track-info fields from the item and the tags, refreshes the views, then shows dialog 2.
 */
package com.privilia.emily;

final class Audio371603TagsListener implements TrackInfoListener {
	final AudioItem item;
	final Audio371603 outer;

	Audio371603TagsListener(Audio371603 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onInfoReady(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio371603.clearPendingTrackInfo(outer);
		outer.trackInfoTitle = this.item.title;
		// A null TrackInfo still opens the dialog, with empty strings rather than nulls for
		// artist, album and year.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		Audio371603.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Audio371603.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}
