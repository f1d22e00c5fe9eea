package com.privilia.emily;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A playlist screen. It lists the tracks of the playlist that Audio371603_PlaylistManager loads;
 * on a first start it has the manager build that playlist from the app's playlist arrays and save
 * it. A tap caches a track, a long press shows its track info (dialog 2, after the progress
 * dialog 3). Audio371614 is the same screen for the other playlist manager: the methods it
 * overrides are the ones that name a manager or a track info callback.
 */
public class Audio371603 extends ListActivity {
	/** How long the tags of a track may take before its track info shows without them. */
	static final long TAGS_TIMEOUT_MILLIS = 5000;

	String lastBadHtml;
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";
	boolean showingTrackInfo;
	private View trackInfoView;
	private TrackInfo.Reader pendingTags;
	private Runnable pendingTimeout;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
				expandPlaylist();
			else
				listTracks();
		}
	};

	String actionPrefix() {
		return Audio371603_PlaylistManager.getActionPrefix();
	}

	String extraPrefix() {
		return "com.privilia.emily.PlaylistManager.extra.";
	}

	Intent createLoadIntent() {
		return Audio371603_PlaylistManager.createLoadIntent(this, playlistFile());
	}

	Playlist getCurrentPlaylist() {
		return Audio371603_PlaylistManager.getCurrentPlaylist();
	}

	void setCurrentPlaylist(Playlist playlist) {
		Audio371603_PlaylistManager.setCurrentPlaylist(playlist);
	}

	boolean isManagerLoading() {
		return Audio371603_PlaylistManager.isLoading(this);
	}

	StreamInfoFetcher.Listener detailsListener(AudioItem item) {
		return new Audio371603DetailsListener(this, item);
	}

	TrackInfoListener tagsListener(AudioItem item) {
		return new Audio371603TagsListener(this, item);
	}

	Runnable tagsTimeout(AudioItem item) {
		return new Audio371603TagsTimeout(this, item);
	}

	Runnable trackInfoFailure() {
		return new Audio371603TrackInfoFailure(this);
	}

	String playlistFile() {
		return getClass().getSimpleName() + ".playlist";
	}

	/** The load intent names the manager and the playlist file; this one asks for another action. */
	Intent managerIntent(String action) {
		return createLoadIntent().setAction(actionPrefix() + "action." + action);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" })
			filter.addAction(actionPrefix() + "broadcast." + broadcast);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		getListView().setOnItemLongClickListener((parent, view, position, id) -> {
			fetchTrackInfo((AudioItem) parent.getItemAtPosition(position));
			return true;
		});
		startService(createLoadIntent());
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		clearPendingTrackInfo(this);
		if (isManagerLoading())
			startService(managerIntent("CANCEL"));
		super.onDestroy();
	}

	/** A first start: a new playlist, filled from the app's arrays and saved for the next start. */
	void expandPlaylist() {
		String name = getClass().getSimpleName();
		setCurrentPlaylist(new Playlist.Expander(name, name).build());
		startService(managerIntent("EXPAND")
				.putExtra(extraPrefix() + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(extraPrefix() + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(extraPrefix() + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(extraPrefix() + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(extraPrefix() + "SAVE_AFTER_EXPANDING", true));
	}

	void listTracks() {
		Playlist playlist = getCurrentPlaylist();
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < playlist.files.length; i++)
			items.add(new AudioItem(playlist.titles[i], playlist.descriptions[i], playlist.files[i], playlist.trackTypes[i]));
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		AudioItem item = (AudioItem) list.getItemAtPosition(position);
		startService(new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class)
				.putExtra("com.example.audioapp.extra.FROM_URI", item.file));
	}

	void fetchTrackInfo(AudioItem item) {
		showDialog(3);
		new StreamInfoFetcher(detailsListener(item)).execute(item.file);
	}

	/**
	 * No info: the fetch failed. A stream that names itself shows at once; otherwise the tags are
	 * read, and the track info shows without them if they take too long.
	 */
	static void showTrackInfo(Audio371603 outer, AudioItem item, StreamInfo info) {
		if (info == null) {
			outer.runOnUiThread(outer.trackInfoFailure());
		} else if (info.icyName.length() > 0) {
			outer.tagsTimeout(item).run();
			outer.trackInfoShoutcast = info.icyName;
			refreshTrackInfoViews(outer);
		} else {
			clearPendingTrackInfo(outer);
			outer.pendingTags = new TrackInfo.Reader(outer.tagsListener(item));
			outer.pendingTimeout = outer.tagsTimeout(item);
			outer.pendingTags.execute(item.file);
			outer.handler.postDelayed(outer.pendingTimeout, TAGS_TIMEOUT_MILLIS);
		}
	}

	/** Whichever of the tags and the timeout comes first cancels the other. */
	static void clearPendingTrackInfo(Audio371603 outer) {
		if (outer.pendingTags != null)
			outer.pendingTags.cancel(true);
		if (outer.pendingTimeout != null)
			outer.handler.removeCallbacks(outer.pendingTimeout);
		outer.pendingTags = null;
		outer.pendingTimeout = null;
	}

	static void refreshTrackInfoViews(Audio371603 outer) {
		if (outer.trackInfoView == null)
			return;
		int[] views = { R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album,
				R.id.track_info_year, R.id.track_info_shoutcast, R.id.track_info_description };
		int[] labels = { R.string.track_info_title, R.string.track_info_artist, R.string.track_info_album,
				R.string.track_info_year, R.string.track_info_shoutcast, R.string.track_info_description };
		String[] values = { outer.trackInfoTitle, outer.trackInfoArtist, outer.trackInfoAlbum,
				outer.trackInfoYear, outer.trackInfoShoutcast, outer.trackInfoDescription };
		for (int i = 0; i < views.length; i++)
			((TextView) outer.trackInfoView.findViewById(views[i])).setText(outer.getString(labels[i], values[i]));
	}

	/** Drops the dialog built for the last track, so that showDialog builds it for this one. */
	static void prepareTrackInfoDialog(Audio371603 outer) {
		outer.trackInfoView = null;
		outer.removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			return progress;
		}
		if (id == 2) {
			View view = getLayoutInflater().inflate(R.layout.track_info, null);
			trackInfoView = view;
			refreshTrackInfoViews(this);
			return new AlertDialog.Builder(this)
					.setView(view)
					.setPositiveButton(android.R.string.ok, null)
					.setOnDismissListener(dialog -> {
						if (trackInfoView == view)
							showingTrackInfo = false;
					})
					.create();
		}
		return super.onCreateDialog(id);
	}
}
