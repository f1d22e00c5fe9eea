package com.privilia.emily;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a track's URL in the background, reading the headers and no more of an audio body, and
 * tells its listener on the main thread what answered: onPathResolved with code 0 for audio, -1
 * and the page for HTML, -2 when the URL can't be reached or answers an HTTP error, -3 and the
 * body for anything else; then onDetailsReceived with the audio's StreamInfo, or null.
 */
final class StreamInfoFetcher extends AsyncTask<String, Void, StreamInfo> {
	interface Listener {
		void onDetailsReceived(StreamInfo info);

		void onPathResolved(String html, int code);
	}

	private final Listener listener;
	private String html;
	private int code;

	StreamInfoFetcher(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			try {
				if (connection.getResponseCode() >= 400) {
					code = -2;
					return null;
				}
				String contentType = connection.getContentType();
				if (contentType != null && contentType.startsWith("audio/")) {
					code = 0;
					return new StreamInfo(urls[0], contentType, connection.getHeaderField("icy-name"));
				}
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; )
						body.write(buffer, 0, n);
				}
				html = body.toString("UTF-8");
				code = contentType != null && contentType.startsWith("text/html") ? -1 : -3;
				return null;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			code = -2;
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		listener.onPathResolved(html, code);
		listener.onDetailsReceived(info);
	}
}
