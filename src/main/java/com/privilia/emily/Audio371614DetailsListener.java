/*
 * Passes fetched stream details for one AudioItem to Audio371614.showTrackInfo, and keeps the HTML
 * from path codes -3 or -1 in outer's lastBadHtml.
 */
package com.privilia.emily;

final class Audio371614DetailsListener implements StreamInfoFetcher.Listener {
	final AudioItem item;
	final Audio371614 outer;

	Audio371614DetailsListener(Audio371614 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onDetailsReceived(StreamInfo info) {
		Audio371614.showTrackInfo(outer, item, info);
	}

	@Override
	public final void onPathResolved(String html, int code) {
		if ((code == -3) || (code == -1))
			outer.lastBadHtml = html;
	}
}
