package com.privilia.emily;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. Each status
 * change is also written to shared preferences, so other components can query progress through
 * readStatus without binding.
 */
public class Audio371603_PlaylistManager extends IntentService {
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * the worker thread reads them.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.Expander expander;
	private volatile Playlist.Storage loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio371603_PlaylistManager() {
		super("Audio371603_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent localIntent = new Intent("com.privilia.emily.Audio371603.PlaylistManager.action.LOAD", null,
				context, Audio371603_PlaylistManager.class);
		localIntent.putExtra("com.privilia.emily.PlaylistManager.extra.FILENAME", filename);
		// a max age of 0 accepts a saved playlist of any age
		localIntent.putExtra("com.privilia.emily.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return localIntent;
	}

	/**
	 * Returns null on any failure, and the status records why. If the loader ends cancelled, no
	 * status is set here, so the caller can report CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.Storage();
		if (loader != null)
			try {
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if ((!loader.isCancelled()) && (!loader.isFailed())) {
					long age = currentTimeMillis - loader.timestamp;
					// A maxAge of zero or less accepts any age. Otherwise the age must lie within
					// 0..maxAge. For example, with maxAge 86400000 a file saved 25 hours ago is
					// STALE. A timestamp later than now gives a negative age and is also STALE.
					if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
						playlist = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
					setStatus(PlaylistStatus.STALE);
				} else if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return (null);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. A stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences localSharedPreferences = contextWrapper.getSharedPreferences(
				"com.privilia.emily.Audio371603.PlaylistManager", 0);
		if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
			localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", localPlaylistStatus.name()));
		return localPlaylistStatus;
	}

	public static String getActionPrefix() {
		return "com.privilia.emily.Audio371603.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast,
	 * the same as an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.Storage(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				localIntent.addCategory("android.intent.category.DEFAULT");
				localIntent.putExtra("com.privilia.emily.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(localIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows.
	 * A receiver calling readStatus therefore sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences localSharedPreferences = getSharedPreferences("com.privilia.emily.Audio371603.PlaylistManager", 0);
		if (localSharedPreferences != null) {
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null) {
				localEditor.putString("STATUS", status.name());
				localEditor.commit();
			}
		}
	}

	/**
	 * The intent carries the current status, so setStatus must run before this call for receivers
	 * to learn which failure occurred.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.privilia.emily.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			localIntent.putExtra("com.privilia.emily.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			localIntent.putExtra("com.privilia.emily.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as saving here, just as it counts as loading in isLoading.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled, so a save in progress can finish.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isQueued())))
			this.loader.state = Playlist.Storage.State.CANCELLED;
		if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isQueued())))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String s = intent.getAction();
		if ("com.privilia.emily.Audio371603.PlaylistManager.action.LOAD".equals(s)) {
			setStatus(PlaylistStatus.LOADING);
			s = intent.getStringExtra("com.privilia.emily.PlaylistManager.extra.FILENAME");
			// When the extra is absent the maximum age defaults to 86400000 ms, which is 24 hours.
			long longExtra = intent.getLongExtra("com.privilia.emily.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (s == null || "".equals(s)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(s, null);
				return;
			}

			Playlist playlist = loadPlaylist(s, longExtra);
			// Cancellation takes precedence: a playlist that loaded successfully is still
			// discarded if cancel arrived meanwhile.
			if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) ||
					((this.expander != null) && (this.expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(s, null);
                return;
			}

			if (playlist == null) {
				Intent intent2 = new Intent();
				intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				intent2.addCategory("android.intent.category.DEFAULT");
				intent2.putExtra("com.privilia.emily.PlaylistManager.extra.STATUS", status.name());
				intent2.putExtra("com.privilia.emily.PlaylistManager.extra.FILENAME", s);
				this.broadcaster.sendBroadcast(intent2);
			} else {
				if (playlist != null) {
					intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					intent.addCategory("android.intent.category.DEFAULT");
					currentPlaylist = playlist;
					intent.putExtra("com.privilia.emily.PlaylistManager.extra.FILENAME", s);
					intent.putExtra("com.privilia.emily.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcaster.sendBroadcast(intent);
				}
			}
		}
		else
		{
			if ("com.privilia.emily.Audio371603.PlaylistManager.action.EXPAND".equals(s))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist localPlaylist = currentPlaylist;
				if (localPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = localPlaylist.id;
				int filesResId = intent.getIntExtra("com.privilia.emily.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.privilia.emily.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.privilia.emily.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.privilia.emily.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.privilia.emily.PlaylistManager.extra.FILENAME");
				// A null filename still passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING after the expansion has succeeded.
				boolean saveAfter = (!"".equals(filename)) &&
										intent.getBooleanExtra("com.privilia.emily.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
												false);
				Playlist expanded = null;
				if (this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, localPlaylist.id);
					return;
				}
				else if (localPlaylist != null)
				{
					Resources localResources = getResources();
					if (localResources != null)
					{
						this.expander = new Playlist.Expander(localPlaylist.id, localPlaylist.title);
						if (this.expander != null)
						{
							// Any resource id left at the default 0 makes getStringArray throw
							// Resources.NotFoundException.
							String[] files = localResources.getStringArray(filesResId);
							String[] titles = localResources.getStringArray(titlesResId);
							String[] descriptions = localResources.getStringArray(descriptionsResId);
							String[] trackTypes = localResources.getStringArray(trackTypesResId);
							this.expander.description = localPlaylist.description;
							this.expander.artwork = localPlaylist.artwork;
							this.expander.category = localPlaylist.category;
							this.expander.options = localPlaylist.options;
							expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if ((this.expander != null) && (this.expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expanded);

					if (expanded != null)
					{
						intent = new Intent();
						intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						intent.addCategory("android.intent.category.DEFAULT");
						// The expanded playlist replaces currentPlaylist, so a later SAVE or
						// EXPAND works on it.
						currentPlaylist = expanded;
						intent.putExtra("com.privilia.emily.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						this.broadcaster.sendBroadcast(intent);
					}
					if (saveAfter)
						savePlaylist(expanded, filename);
				}
				return;
			}
			if ("com.privilia.emily.Audio371603.PlaylistManager.action.SAVE".equals(s))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.privilia.emily.PlaylistManager.extra.FILENAME"));
				return;
			}
			if ("com.privilia.emily.Audio371603.PlaylistManager.action.CANCEL".equals(s));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, on the main thread, because onHandleIntent would only see it
		// after the running intent finished. The CANCEL branch in onHandleIntent is therefore
		// empty.
		if ((intent != null) && ("com.privilia.emily.Audio371603.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.Storage.State.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
