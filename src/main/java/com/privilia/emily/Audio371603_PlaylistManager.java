/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Each step's status is persisted to private shared preferences, and results go out as local
 * broadcasts. LOAD reads a stored playlist through Playlist.Storage, checks its age and on success
 * makes it the static currentPlaylist. EXPAND rebuilds currentPlaylist with tracks from four
 * string-array resources through Playlist.Expander and may then save it, while SAVE writes
 * currentPlaylist to a file. CANCEL is caught in onStartCommand on the main thread, which flags
 * the running storage or expander for the worker to see after loading or expanding.
 */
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

public class Audio371603_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, so volatile
	 * keeps the flag visible across both.
	 */
	private volatile boolean cancelled;
	/**
	 * The expander and storage of the job now in progress, kept so onStartCommand and onDestroy
	 * can cancel them from the main thread.
	 */
	private volatile Playlist.Expander expander;
	private volatile Playlist.Storage storage;
	/**
	 * In-memory copy of the last status; setStatus also persists it, and the broadcasts read this
	 * copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio371603_PlaylistManager() {
		super("Audio371603_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service carrying the given filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.privilia.emily.Audio371603.PlaylistManager.action.LOAD", null,
				context, Audio371603_PlaylistManager.class);
		intent.putExtra("com.privilia.emily.PlaylistManager.extra.FILENAME", filename);
		// a max age of 0 accepts a saved playlist of any age
		intent.putExtra("com.privilia.emily.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on any failure, and the status records why. If the loader ends cancelled, no
	 * status is set here, so the caller can report CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		storage = new Playlist.Storage();
		if (storage != null)
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if ((!storage.isCancelled()) && (!storage.isFailed())) {
					long age = now - storage.timestamp;
					// With maxAge 86400000 (the default when the extra is missing), a file stamped
					// 90000000 ms ago is STALE. A timestamp in the future gives a negative age and
					// is also STALE, unless maxAge is 0 or less, which accepts any age.
					if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
						playlist = storage.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told here, before onHandleIntent sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
					setStatus(PlaylistStatus.STALE);
				} else if (storage.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return null;
	}

	/**
	 * Reads the status that setStatus persisted to the same preferences file, or UNKNOWN if none
	 * was stored. Enum valueOf throws IllegalArgumentException if the stored name is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.privilia.emily.Audio371603.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS")))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
		return status;
	}

	/**
	 * Broadcast actions are this prefix plus a name such as broadcast.ERROR or
	 * broadcast.PLAYLIST_LOADED.
	 */
	public static String getActionPrefix() {
		return "com.privilia.emily.Audio371603.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
	 * ERROR broadcast; success gives SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.Storage(playlist);
			if (storage == null)
				return;
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.privilia.emily.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
				// Returning here skips the error path below, which both the failed guard and the
				// IOException fall through to.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right afterwards, from any component,
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.privilia.emily.Audio371603.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The ERROR broadcast carries the current status so receivers can tell which step failed or
	 * was cancelled; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.privilia.emily.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("com.privilia.emily.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.privilia.emily.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as saving here too, just as it counts in isLoading.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

	@Override
	public void onCreate() {
		super.onCreate();

		// The broadcaster is created here, and the system runs onCreate before any intent reaches
		// onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Storage that is saving is not marked cancelled, so a save in progress can finish.
		if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && ((this.storage.isRunning()) || (this.storage.isQueued())))
			this.storage.state = Playlist.Storage.State.CANCELLED;
		// A running or queued expander is cancelled as the service goes away.
		if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isQueued())))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if ("com.privilia.emily.Audio371603.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is persisted first, so readStatus shows the load from the start, even when
			// the filename check then fails.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.privilia.emily.PlaylistManager.extra.FILENAME");
			// Without the extra, the max age defaults to one day (86400000 ms). createLoadIntent
			// sets 0, which accepts any age.
			long maxAge = intent.getLongExtra("com.privilia.emily.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation outranks the result: if CANCEL arrived during loadPlaylist, a playlist
			// it returned is dropped and CANCELLED_LOADING is reported instead.
			if ((this.cancelled) || ((this.storage != null) && (this.storage.isCancelled())) ||
					((this.expander != null) && (this.expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
                return;
			}

			// The status sent here is whatever loadPlaylist set, for example NOT_FOUND, STALE or
			// ERROR_LOADING.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.privilia.emily.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.privilia.emily.PlaylistManager.extra.FILENAME", filename);
				this.broadcaster.sendBroadcast(broadcastIntent);
			} else {
				if (playlist != null) {
					intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only on a successful load, so a failed load keeps
					// the previous playlist.
					currentPlaylist = playlist;
					intent.putExtra("com.privilia.emily.PlaylistManager.extra.FILENAME", filename);
					intent.putExtra("com.privilia.emily.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcaster.sendBroadcast(intent);
				}
			}
		}
		else
		{
			if ("com.privilia.emily.Audio371603.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// Each resource id must name a string array; a missing extra leaves 0.
				int filesResId = intent.getIntExtra("com.privilia.emily.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.privilia.emily.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.privilia.emily.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.privilia.emily.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.privilia.emily.PlaylistManager.extra.FILENAME");
				// saveAfter needs the SAVE_AFTER_EXPANDING extra set true and a filename that is
				// not empty. A null filename passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				boolean saveAfter = (!"".equals(filename)) &&
										intent.getBooleanExtra("com.privilia.emily.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
												false);
				Playlist expanded = null;
				if (this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The expander starts from the current playlist's id and title and copies
						// its description, artwork, category and options before the tracks are
						// added.
						this.expander = new Playlist.Expander(playlist.id, playlist.title);
						if (this.expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							this.expander.description = playlist.description;
							this.expander.artwork = playlist.artwork;
							this.expander.category = playlist.category;
							this.expander.options = playlist.options;
							expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked after building, so a cancelled expansion is reported as
				// CANCELLED_EXPANDING even when build returned a playlist.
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
					// AudioService hears of the expansion before the broadcast goes out, and any
					// requested save comes only after both.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expanded);

					if (expanded != null)
					{
						intent = new Intent();
						intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current, so a later SAVE writes it.
						currentPlaylist = expanded;
						intent.putExtra("com.privilia.emily.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						this.broadcaster.sendBroadcast(intent);
					}
					if (saveAfter)
						savePlaylist(expanded, filename);
				}
				return;
			}
			if ("com.privilia.emily.Audio371603.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVING is set here whatever the inputs; savePlaylist then moves the status on to
				// SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.privilia.emily.PlaylistManager.extra.FILENAME"));
				return;
			}
			// CANCEL intents reach this point too, because onStartCommand still queues them, but
			// their work was already done in onStartCommand.
			if ("com.privilia.emily.Audio371603.PlaylistManager.action.CANCEL".equals(action));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent runs jobs in order, so
		// a queued CANCEL would only arrive after the job it is meant to stop.
		if ((intent != null) && ("com.privilia.emily.Audio371603.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.storage != null)
				this.storage.state = Playlist.Storage.State.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		// Every intent, CANCEL included, is still passed to IntentService to be queued for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
