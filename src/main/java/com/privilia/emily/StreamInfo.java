package com.privilia.emily;

/**
 * What fetching a track's URL learned of it; icyName is the name a stream gives itself, or "".
 */
final class StreamInfo {
	final String url;
	final String contentType;
	final String icyName;

	StreamInfo(String url, String contentType, String icyName) {
		this.url = url;
		this.contentType = contentType;
		this.icyName = icyName != null ? icyName : "";
	}
}
