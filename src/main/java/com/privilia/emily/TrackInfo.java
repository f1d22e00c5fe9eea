package com.privilia.emily;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of a track.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags of a track's URL in the background and hands them to its listener, unless it
	 * was cancelled first.
	 */
	static final class Reader extends AsyncTask<String, Void, TrackInfo> {
		private final TrackInfoListener listener;

		Reader(TrackInfoListener listener) {
			this.listener = listener;
		}

		/** Null when the track can't be read or has none of the tags. */
		@Override
		protected TrackInfo doInBackground(String... urls) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(urls[0], new HashMap<String, String>());
				String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				if (artist == null && album == null && year == null)
					return null;
				return new TrackInfo(artist != null ? artist : "", album != null ? album : "", year != null ? year : "");
			} catch (RuntimeException e) {
				return null;
			} finally {
				try {
					retriever.release();
				} catch (IOException e) {
					// nothing is left to release
				}
			}
		}

		@Override
		protected void onPostExecute(TrackInfo trackInfo) {
			listener.onInfoReady(trackInfo);
		}
	}
}
