/*
 * Shows the track info of one item without tags: closes the progress dialog, cancels the pending
 * tag read and opens dialog 2 with only title and description, either after the tags timeout or at
 * once for a named stream.
 */
package com.privilia.emily;

final class Audio371603TagsTimeout implements Runnable {
	final AudioItem item;
	final Audio371603 outer;

	Audio371603TagsTimeout(Audio371603 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio371603.clearPendingTrackInfo(outer);
		// The view is dropped here, so the refresh below finds none and showDialog(2) fills the
		// newly built dialog from these fields.
		Audio371603.prepareTrackInfoDialog(outer);
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		Audio371603.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
