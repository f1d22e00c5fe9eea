package com.privilia.emily;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A playlist: its details and its tracks, kept as four parallel arrays of equal length.
 */
public class Playlist {
	String id;
	String title;
	String description;
	String artwork;
	String category;
	String options;
	String[] files = new String[0];
	String[] titles = new String[0];
	String[] descriptions = new String[0];
	String[] trackTypes = new String[0];

	/**
	 * A load, save or expansion that runs on a worker thread while the main thread may set its
	 * state to CANCELLED.
	 */
	static class Job {
		enum State { QUEUED, RUNNING, DONE, FAILED, CANCELLED }

		volatile State state = State.QUEUED;

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean isFailed() {
			return state == State.FAILED;
		}

		boolean isRunning() {
			return state == State.RUNNING;
		}

		boolean isQueued() {
			return state == State.QUEUED;
		}

		void cancel() {
			state = State.CANCELLED;
		}

		/** Returns false when the job was cancelled before it began. */
		synchronized boolean begin() {
			if (isCancelled())
				return false;
			state = State.RUNNING;
			return true;
		}

		/** A cancel that came while the job ran is kept. */
		synchronized void end(State result) {
			if (isRunning())
				state = result;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in one of the app's private files, with the time it was
	 * saved.
	 */
	static class Storage extends Job {
		long timestamp;
		private Playlist playlist;

		/** To load. */
		Storage() {
		}

		/** To save. */
		Storage(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * A missing file throws FileNotFoundException; a file that is no playlist leaves the
		 * storage failed.
		 */
		void load(Context context, String filename) throws IOException {
			if (!begin())
				return;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					text.write(buffer, 0, n);
				JSONObject json = new JSONObject(text.toString("UTF-8"));
				Playlist loaded = new Playlist();
				loaded.id = json.getString("id");
				loaded.title = json.optString("title", null);
				loaded.description = json.optString("description", null);
				loaded.artwork = json.optString("artwork", null);
				loaded.category = json.optString("category", null);
				loaded.options = json.optString("options", null);
				loaded.files = strings(json.getJSONArray("files"));
				loaded.titles = strings(json.getJSONArray("titles"));
				loaded.descriptions = strings(json.getJSONArray("descriptions"));
				loaded.trackTypes = strings(json.getJSONArray("trackTypes"));
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				end(State.DONE);
			} catch (JSONException e) {
				// no playlist: the storage ends failed below
			} finally {
				end(State.FAILED);
			}
		}

		void save(Context context, String filename) throws IOException {
			if (!begin())
				return;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONObject json = new JSONObject()
						.put("id", playlist.id)
						.put("title", playlist.title)
						.put("description", playlist.description)
						.put("artwork", playlist.artwork)
						.put("category", playlist.category)
						.put("options", playlist.options)
						.put("files", new JSONArray(playlist.files))
						.put("titles", new JSONArray(playlist.titles))
						.put("descriptions", new JSONArray(playlist.descriptions))
						.put("trackTypes", new JSONArray(playlist.trackTypes))
						.put("timestamp", System.currentTimeMillis());
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				end(State.DONE);
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				end(State.FAILED);
			}
		}

		Playlist buildPlaylist(Context context) {
			return playlist;
		}

		private static String[] strings(JSONArray array) throws JSONException {
			String[] strings = new String[array.length()];
			for (int i = 0; i < strings.length; i++)
				strings[i] = array.getString(i);
			return strings;
		}
	}

	/**
	 * Builds a playlist from its details and the tracks added to it.
	 */
	static class Expander extends Job {
		final String id;
		final String title;
		String description;
		String artwork;
		String category;
		String options;
		String[] files = new String[0];
		String[] titles = new String[0];
		String[] descriptions = new String[0];
		String[] trackTypes = new String[0];

		Expander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.files = join(this.files, files);
			this.titles = join(this.titles, titles);
			this.descriptions = join(this.descriptions, descriptions);
			this.trackTypes = join(this.trackTypes, trackTypes);
			return this;
		}

		/** Null when cancelled or when the track arrays differ in length. */
		Playlist build() {
			if (!begin())
				return null;
			int count = files.length;
			if (titles.length != count || descriptions.length != count || trackTypes.length != count) {
				end(State.FAILED);
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.category = category;
			playlist.options = options;
			playlist.files = files;
			playlist.titles = titles;
			playlist.descriptions = descriptions;
			playlist.trackTypes = trackTypes;
			end(State.DONE);
			return isCancelled() ? null : playlist;
		}

		private static String[] join(String[] first, String[] second) {
			if (first == null)
				return second;
			if (second == null)
				return first;
			String[] joined = new String[first.length + second.length];
			System.arraycopy(first, 0, joined, 0, first.length);
			System.arraycopy(second, 0, joined, first.length, second.length);
			return joined;
		}
	}
}
