/*
 * Loads, expands and saves one playlist on the IntentService worker thread. Each step is reported
 * two ways: as a PlaylistStatus kept in a field and in shared preferences, and as local
 * broadcasts. onHandleIntent dispatches on the action. LOAD goes through loadPlaylist and
 * Playlist.Storage. EXPAND adds string-array resources to the static currentPlaylist through
 * Playlist.Expander and can then save. SAVE writes currentPlaylist through savePlaylist. CANCEL is
 * handled in onStartCommand on the main thread, which flags the work in flight through the
 * volatile fields, while the static helpers let other components read the stored status.
 */
package com.privilia.emily;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio371614_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and reachable through getCurrentPlaylist and setCurrentPlaylist; a
     * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus keeps it in step with the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand and cleared nowhere here, so once a CANCEL arrives, later LOAD
     * and EXPAND work in this same service instance also reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Replaced on each load and save; volatile so onStartCommand and onDestroy, on the main
     * thread, see the object currently in use when they mark it cancelled.
     */
    private volatile Playlist.Storage storage;
    /**
     * Set for each EXPAND; the LOAD cancel check also reads it, so a cancelled builder left over
     * from an earlier expand counts as a cancelled load.
     */
    private volatile Playlist.Expander builder;

    /**
     * Assigned in onCreate; every broadcast from this service goes through it, so they stay inside
     * the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio371614_PlaylistManager() {
        super("Audio371614_PlaylistManager");
    }

    /**
     * Passes a maximum age of 0, which turns off the staleness check in loadPlaylist; a LOAD
     * intent without that extra falls back to the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadPlaylist = new Intent("com.example.player.Audio371614.PlaylistManager.action.LOAD", null, context, Audio371614_PlaylistManager.class);
        loadPlaylist.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        loadPlaylist.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadPlaylist;
    }

    /**
     * Returns the built playlist or null. On null, the status records why (STALE, NOT_FOUND or
     * ERROR_LOADING), except that a cancelled storage leaves it at LOADING for the caller to
     * replace.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        storage = new Playlist.Storage();
        if (storage != null) {
            try {
                // Taken before loading so the age is measured against when the load began.
                final long now = System.currentTimeMillis();
                storage.load(Audio371614_PlaylistManager.this, filename);
                // Returns null; only a failure sets a status. The caller decides between
                // CANCELLED_LOADING and PLAYLIST_NOT_LOADED.
                if (storage.isCancelled() || storage.isFailed()) {
                    if (storage.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // check age of loaded playlist
                long age = now - storage.timestamp;
                if ((maxAge > 0) && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it in currentPlaylist and sends PLAYLIST_LOADED.
                    playlist = storage.buildPlaylist(Audio371614_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the key that setStatus writes and returns UNKNOWN when nothing is stored; Enum.valueOf
     * throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.example.player.Audio371614.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * The common prefix of the action strings used in this class; callers add the final name such
     * as LOAD or SAVE.
     */
    public static String getActionPrefix() {
        return "com.example.player.Audio371614.PlaylistManager.";
    }

    /**
     * Lets other code choose which playlist the next EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio371614_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Success sends PLAYLIST_SAVED with the
     * filename. A failed check or an IOException ends in ERROR_SAVING and an error broadcast that
     * carries the filename, if any.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // PreRequisite checks
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.Storage(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // broadcast intent
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.example.player.Audio371614.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save from falling through to the failure path
                // below.
                return;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        // failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the calling thread, so readStatus in another component sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // persist current status
        final SharedPreferences prefs = getSharedPreferences("com.example.player.Audio371614.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The extra carries the current status name, so receivers can tell which failure happened;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // broadcast failure
        final Intent err = new Intent();
        err.setAction("com.example.player.Audio371614.PlaylistManager.broadcast.ERROR");
        err.addCategory(Intent.CATEGORY_DEFAULT);
        err.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            err.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            err.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(err);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These static checks read the stored status, so they report the last value written whether or
     * not the service is still running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get an instance of the broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // let save operations finish, otherwise abort
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isQueued()))
            storage.state = Playlist.Storage.State.CANCELLED;
        if (builder != null && (builder.isRunning() || builder.isQueued()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD AUDIO PLAYLIST FILE ACTION
            if ("com.example.player.Audio371614.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day limit; createLoadIntent sends 0 to turn the
                // limit off.
                final long maxAge = intent.getLongExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                Playlist playlist = null;
                // PreRequisite checks
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority over whatever loadPlaylist returned or recorded,
                    // replacing its status with CANCELLED_LOADING.
                    if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcast intent
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // broadcast intent
                    broadcastError(filename, null);
                    return;
                }
                // if playlist is there
                if (playlist != null) {
                    // broadcast intent
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.player.Audio371614.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // broadcast intent
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.player.Audio371614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason, for example STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            // EXPAND AUDIO PLAYLIST ACTION
            else if ("com.example.player.Audio371614.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so a setCurrentPlaylist call from elsewhere does
                // not change the playlist partway through expansion.
                final Playlist loadedPlaylist = currentPlaylist;
                // PreRequisite checks
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;
                    // All four resource ids must be supplied; a missing extra leaves 0, which
                    // getStringArray does not accept as an id.
                    final int files_id = intent.getIntExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titles_id = intent.getIntExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptions_id = intent.getIntExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int track_types_id = intent.getIntExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // Only an empty filename blocks the save flag; a null filename passes here,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expandedPlaylist = null;

                    // expand playlist
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // broadcast intent
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            builder = new Playlist.Expander(loadedPlaylist.id, loadedPlaylist.title);
                            if (builder != null) {
                                final String[] track_files = resources.getStringArray(files_id);
                                final String[] titles = resources.getStringArray(titles_id);
                                final String[] descriptions = resources.getStringArray(descriptions_id);
                                final String[] track_types = resources.getStringArray(track_types_id);
                                // The builder starts from the loaded playlist's id, title and
                                // track arrays before addTracks receives the four resource arrays.
                                builder.files = loadedPlaylist.files;
                                builder.descriptions = loadedPlaylist.descriptions;
                                builder.titles = loadedPlaylist.titles;
                                builder.trackTypes = loadedPlaylist.trackTypes;
                                expandedPlaylist = builder.addTracks(track_files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during the build wins even when build
                    // still returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // broadcast intent
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the expanded playlist before currentPlaylist is
                        // replaced and PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // broadcast intent
                        broadcastError(null, playlistId);
                        return;
                    }
                    // if playlist is there
                    if (expandedPlaylist != null) {
                        // broadcast intent
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.player.Audio371614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio371614_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    // save expanded playlist
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // broadcast intent
                    broadcastError(null, null);
                }
            }

            // SAVE AUDIO PLAYLIST FILE ACTION
            else if ("com.example.player.Audio371614.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist expandedPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
                savePlaylist(expandedPlaylist, filename);
            }

            // CANCEL AUDIO PLAYLIST ACTION
            else if ("com.example.player.Audio371614.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null) ? intent.getAction() : null;
        if (action != null && "com.example.player.Audio371614.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.Storage.State.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
