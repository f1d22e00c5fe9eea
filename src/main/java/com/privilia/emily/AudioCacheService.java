/*
 * Keeps a cache map of audio items, keyed by source URI, for one named cache file at a time. It
 * does the work by starting separate downloader, saver, loader and updater services with intents
 * and reacting to their local broadcasts. Maps are shared with those services through a static
 * registry keyed by file name. Each download start raises activeDownloads and adds the key to
 * pendingSet, and each end broadcast lowers the count; at zero, the map is saved if it changed and
 * the foreground notification is removed. Item status changes stamp lastChangeTime, which is
 * compared with the start time of the last finished save to decide whether a save is due.
 */
package com.privilia.emily;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Besides the Service callbacks, it implements AudioCacheControl so a bound client can call it
 * directly. Every path that touches cacheMap checks it for null, because onDestroy clears it.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Name of the private SharedPreferences file that holds the "notfound_" flags written by
     * markNotFound and read by ensureLoaded.
     */
    private static final String PREF_NAME = "AudioCacheService";
    /**
     * Registry of cache maps by file name, shared by every instance in the process. It starts as
     * null and is created on the first putCacheMap, so readers must allow for a missing registry.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * URIs whose download this service is counting in activeDownloads. It is created lazily and
     * set back to null when it empties, so isPending handles a null set.
     */
    private Set<String> pendingSet;
    private AudioCacheControl.CacheStatusListener statusListener;

    /**
     * Registers a map under a file name, or removes that name when map is null. A null or empty
     * name is ignored. For example, putCacheMap("a", null) drops the entry for "a".
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0)
            return;
        // The registry is created on first use, so a static write can happen before any service
        // instance exists.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (map != null)
                cacheMaps.put(fileName, map);
            else
                cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns the registered map, or null when the name is empty, the registry has not been
     * created yet, or nothing is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return null;
        return cacheMaps != null ? cacheMaps.get(fileName) : null;
    }

    /**
     * Tracks the downloader's broadcasts. It acts on a key only if the broadcast names the current
     * cache file or the current map already holds the key, so downloads for other cache files do
     * not change this map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioFileName = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
            // The file name the download was started under; download() and cancelDownload() stamp
            // currentFile into the same extra.
            boolean forCurrentFile = audioFileName != null && audioFileName.equals(currentFile);

            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                // A null or empty URI is dropped before any map lookup.
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                    // Keys reported as downloading join pendingSet even when started elsewhere, so
                    // a later download() call for them returns early. Such a key raises the count
                    // that its end broadcast lowers.
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                    // download() has already counted the key and added it to pendingSet before
                    // this broadcast arrives, so the count goes up only for keys seen here for the
                    // first time. Without this check, one download would need two end broadcasts
                    // to return the count to zero.
                    if (!isPending(fromUri))
                        activeDownloads++;
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            // A finished download can do two separate things: update the current map, and hand the
            // result to the updater when it belongs to another cache file. Both parts can run for
            // one broadcast.
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        // A downloaded item is pinned as well as marked DOWNLOADED. deleteItem
                        // unpins it again when the file is removed.
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The play request travels with the download, so playback starts as soon
                        // as the file is in place.
                        if (intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored: the autoplay intent was cancelled.
                                }
                            }
                        }

                        // This is worked out before the key leaves pendingSet, since isPending
                        // would be false after the removal. It is also true for a current-file
                        // download this service never counted; the clamp below keeps the count
                        // from going negative in that case.
                        boolean decrement = forCurrentFile || isPending(fromUri);
                        if (pendingSet != null) {
                            pendingSet.remove(fromUri);
                            if (pendingSet.isEmpty())
                                pendingSet = null;
                        }

                        // Listeners hear about the completion before the map is saved.
                        broadcastDownloaded(fromUri, toPath);

                        if (decrement) {
                            // For example, with two downloads running, the first end takes the
                            // count from 2 to 1 and nothing else happens. The second takes it to
                            // 0, which triggers a save and removes the notification. A count that
                            // would fall below zero is reset to zero.
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The broadcast names another cache file, so that file's stored map must
                    // record the result. This also runs when the current map holds the same key,
                    // which means both maps end up marked.
                    if (!forCurrentFile) {
                        String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        // Every value the updater needs has to be present; a download with a
                        // missing name, key or path is not passed on.
                        if (audioFileName != null && !audioFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent svcIntent = new Intent(
                                    "com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );

                            if (intent != null)
                                svcIntent.putExtras(intent.getExtras());
                            svcIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", audioFileName);
                            svcIntent.putExtra("com.example.audioapp.extra.KEY", fromUri);
                            svcIntent.putExtra("com.example.audioapp.extra.PATH", toPath);

                            // The updater is started as a foreground service, so it can run while
                            // the app is in the background on newer platforms.
                            ContextCompat.startForegroundService(AudioCacheService.this, svcIntent);
                        }
                    }
                }
            }

            // Progress only updates the notification. It does not change the item state or the
            // download count.
            if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

                    // The notification shows only the last path segment, with either slash kind as
                    // the separator. For example, "/data/cache/a.mp3" becomes "a.mp3". A path with
                    // no separator is shown whole, and a null path gives an empty text.
                    String name = (toPath != null) ? toPath : "";
                    if (toPath != null) {
                        int delim1 = toPath.lastIndexOf('/');
                        if (delim1 < 0)
                            delim1 = toPath.lastIndexOf('\\');
                        if (delim1 >= 0)
                            name = toPath.substring(delim1 + 1);
                    }

                    // The shared builder keeps these settings between calls. Total and progress
                    // are cast to int for setProgress, and a zero total comes from missing extras,
                    // since both extras default to 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // This is the same id download() passes to startForeground, so the foreground
                    // notification is updated instead of a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // A cancelled download is marked CANCELLED. Like the other end events, it releases the
            // key from pendingSet and lowers the count only when this service was tracking the
            // download.
            if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.contains(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    if (forCurrentFile || isPending(fromUri)) {
                        if (pendingSet != null) {
                            pendingSet.remove(fromUri);
                            if (pendingSet.isEmpty())
                                pendingSet = null;
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // An error marks the item ERROR and sends one AudioCache error broadcast before the
            // key is released.
            if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.contains(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
                    // A non-empty message is sent in the FILE extra. Otherwise broadcastError
                    // sends the same action with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.audioapp.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();

                    // Same release and count-down as for a finished download, so a failed download
                    // still lets the service save and leave the foreground once it was the last
                    // one.
                    if (forCurrentFile || isPending(fromUri)) {
                        if (pendingSet != null) {
                            pendingSet.remove(fromUri);
                            if (pendingSet.isEmpty())
                                pendingSet = null;
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Completes a save started by startSaving. A broadcast counts only when its file name equals
     * savingFile, so results for other files are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // savingFile is "" after onCreate, and a missing extra gives null, so a broadcast
                // with no name never matches.
                if (fileName != null && fileName.equals(savingFile)) {
                    // lastSaveTime is the time the save started, so a change made while it ran is
                    // still newer.
                    lastSaveTime = savingTime;
                    broadcastSaved(fileName);
                    // Clearing savingFile lets startSaving accept this file again. Any load
                    // waiting in pendingFile runs only after the save has settled.
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            // A cancelled save leaves lastSaveTime unchanged, so hasChanges stays true and a later
            // saveIfChanged tries again.
            if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            // A failed save also leaves lastSaveTime unchanged. It is reported through the generic
            // error broadcast.
            if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater that writes downloads into other cache files. A key this
     * service counted is released and the count lowered; any other key is only rebroadcast as
     * downloaded.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioapp.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.audioapp.extra.PATH");

                    // The AUTOPLAY extras read here are the ones the downloader receiver copied
                    // into the updater intent.
                    if (intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored: the autoplay intent was cancelled.
                            }
                        }
                    }

                    // A key counted here is removed from pendingSet before the broadcast and the
                    // count-down, matching the order used for the downloader's own DOWNLOADED
                    // event.
                    if (isPending(key)) {
                        if (pendingSet != null) {
                            pendingSet.remove(key);
                            if (pendingSet.isEmpty())
                                pendingSet = null;
                        }

                        broadcastDownloaded(key, path);

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Keys this service never counted are still announced, but they leave
                        // activeDownloads unchanged.
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // A cancelled or failed update only releases a counted key. No broadcast goes out and
            // the item state is not changed.
            if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioapp.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingSet != null) {
                            pendingSet.remove(key);
                            if (pendingSet.isEmpty())
                                pendingSet = null;
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.audioapp.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingSet != null) {
                            pendingSet.remove(key);
                            if (pendingSet.isEmpty())
                                pendingSet = null;
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the loader. A MERGE_AND_DELETE load, started by ensureLoaded, folds an
     * older cache file into the current one and then removes that file. A plain load, started by
     * loadFile, installs the map for currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                        // The current file is never merged into itself and then deleted.
                        if (fileName.equals(currentFile))
                            return;
                        // This local variable hides the cacheMap field, so the field is named
                        // through AudioCacheService.this.
                        AudioCacheMap cacheMap = getCacheMap(fileName);
                        if (cacheMap != null) {
                            if (cacheMap != null) {
                                cacheMap.deleteListener = mapListener;
                                cacheMap.statusListener = itemStatusListener;
                                if (cacheMap != AudioCacheService.this.cacheMap) {
                                    if (AudioCacheService.this.cacheMap != null)
                                        cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                // The merged map is registered under the current file name, not
                                // the loaded one, so the next save writes the result to the
                                // current file.
                                putCacheMap(currentFile, AudioCacheService.this.cacheMap);
                            }
                            File file = getFileStreamPath(fileName);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // The old file is deleted in the background once its entries live
                                // in the current map. The callback ignores the result.
                                new FileRemover(new FileRemover.RemoveCallback() {
                                    @Override
                                    public void onRemoveResult(boolean success) {
                                        // The merged file is removed; the result is not needed.
                                    }
                                }).execute(path);
                            }

                            // The flag makes ensureLoaded skip this name from now on. Dropping the
                            // registry entry stops the old map from being found by name.
                            markNotFound(AudioCacheService.this, fileName);
                            removeCacheMap(fileName);

                            // Stamping a change marks the merge result as unsaved, so the next
                            // saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A load for a file that is no longer current is ignored, because
                        // switchFile may have moved on while it ran.
                        if (fileName.equals(currentFile)) {
                            // The merge flag folds whatever the service held in memory into the
                            // loaded map, so changes made before the load finished are kept.
                            openFile(fileName, true);

                            if (fileName.equals(pendingFile))
                                pendingFile = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFile = "";
                        }
                    }
                }
            }

            // Cancellation and the error cases below only report something when the name matches
            // loadingFile. Clearing loadingFile lets loadFile start that file again.
            if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }

            if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // A merge source that does not exist is flagged, so ensureLoaded does not ask for
                // it again. No error is reported, because the current map is not affected.
                if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // A failed merge load is ignored. The name is not flagged, so a later ensureLoaded
                // call retries it.
                if (!intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * The four receivers are created and registered in onCreate and unregistered in onDestroy,
     * each only while its field is non-null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Local broadcasts stay within this app's process. Every send below relies on onCreate having
     * set this first.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;

    /**
     * currentFile starts as "" and becomes non-empty only through openFile. savingFile and
     * loadingFile become "" in onCreate and hold the name of the save or load in flight.
     */
    private String currentFile = "";
    private String savingFile;
    private String loadingFile;
    private String pendingFile = "";

    /**
     * Never goes below zero: every decrement that reaches zero or less resets it to zero.
     */
    private int activeDownloads;
    /**
     * Millisecond timestamps. lastSaveTime is the start time of the last confirmed save, and
     * lastChangeTime is the time of the last change to the map.
     */
    private long lastSaveTime;
    private long savingTime;
    private long lastChangeTime;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * The set is created lazily and set back to null when it empties. Adding a key that is already
     * present changes nothing.
     */
    private void addPending(String fromUri) {
        if (pendingSet == null)
            pendingSet = new ArraySet<>();
        pendingSet.add(fromUri);
    }

    /**
     * False for a null key or when no set exists, so callers need no null checks.
     */
    final boolean isPending(String fromUri) {
        return pendingSet != null && fromUri != null && pendingSet.contains(fromUri);
    }

    /**
     * Writes the "notfound_" flag for a file name. apply() writes in the background, and the
     * in-memory preferences see the flag at once. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reports the result of deletions started by the map itself. A failure is sent with a
     * localized message that includes the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String fromUri, String path, boolean success) {
            if (success)
                broadcastDeleted(fromUri, path);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The map exists from construction on. onCreate attaches the status listener, or replaces the
     * map when it is null or the shared EMPTY instance.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * A single builder is created lazily and reused. Callers change its content text, so every
     * later build() shows the last text set. The "audio_cache" channel id matches the channel that
     * onCreate creates on newer platforms.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache"
            )
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);

        return notificationBuilder;
    }

    /**
     * Saves without checking for changes. This is used by an explicit SAVE_CACHE and by switchFile
     * before it moves to another file.
     */
    private void saveFile(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Saves the current file only when a change is newer than the start of the last confirmed
     * save.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Ignores an empty name, a null map, or a save already running for the same file. Because of
     * that last rule, changes made while a save runs are kept only through the timestamps, and
     * they need another saveIfChanged afterwards.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cacheMap == null)
            return;
        if (fileName.equals(savingFile))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map goes into the shared registry before the saver starts, since the intent carries
        // only the file name.
        putCacheMap(fileName, cacheMap);
        intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
        savingFile = fileName;
        // The start time is recorded here and copied into lastSaveTime only when SAVED arrives.
        // For example, a save starting at t=100 with a change at t=150 leaves hasChanges true
        // after the save.
        savingTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts the loader for a file unless that same file is already loading. It uses a plain
     * startService, not a foreground start.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (fileName.equals(loadingFile))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
        loadingFile = fileName;

        startService(intent);

        // A load that has been started is no longer waiting, so pendingFile is cleared when it
        // names this file.
        if (fileName.equals(pendingFile))
            pendingFile = "";
    }

    /**
     * Makes fileName current. With no registered map, an empty one is registered and a load is
     * started to fill it. Otherwise the registered map is reused and gets both listeners, and with
     * merge set the map held so far is merged into it.
     */
    private void openFile(String fileName, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            // The placeholder is registered before the load starts, so the loader's LOADED result
            // for this name finds an entry and openFile reuses it instead of starting another
            // load.
            this.cacheMap = new AudioCacheMap(mapListener);
            this.cacheMap.statusListener = itemStatusListener;
            putCacheMap(fileName, this.cacheMap);
            loadFile(fileName);
        } else {
            cacheMap.deleteListener = mapListener;
            cacheMap.statusListener = itemStatusListener;
            if (merge) {
                if (this.cacheMap != null && cacheMap != this.cacheMap)
                    cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }

        // currentFile changes only after the map is in place, so receivers that compare against
        // currentFile see the new map.
        currentFile = fileName;
    }

    /**
     * Removes one name from the registry. An empty name or a registry not yet created is ignored.
     */
    private void removeCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            cacheMaps.remove(fileName);
    }

    /**
     * The broadcast helpers below each send one local broadcast with the default category.
     * FROM_URI and TO_PATH identify an item; FILENAME identifies a cache file.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error has no details: FILE is empty and there is no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same action as broadcastError, but FILE holds the item key and ERROR_MESSAGE holds
     * the text.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.audioapp.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * For example, a change at t=200 after a save that started at t=100 gives true. With no
     * changes and no saves, both values are 0 and the result is false.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }


    /**
     * Attached to every map the service adopts. Each item state change stamps lastChangeTime, is
     * rebroadcast as STATUS_CHANGE with the state's enum name, and is passed on to statusListener
     * when one is set.
     */
    private AudioCacheControl.CacheStatusListener itemStatusListener = new AudioCacheControl.CacheStatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioapp.extra.STATUS", state.name());
            intent.putExtra("com.example.audioapp.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(fromUri, state);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this instance, so a bound client can call
        // the AudioCacheControl methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must be set before the receivers are registered and before anything broadcasts.
        // CacheSettings is loaded here because download() and deleteItem() check isEnabled().
        broadcastManager = LocalBroadcastManager.getInstance(this);
        CacheSettings.load(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on newer platform versions. The channel is created at
        // low importance and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Makes sure the field holds a map the service can write to, then attaches the status
        // listener that drives change tracking.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(mapListener);
        }
        this.cacheMap.statusListener = itemStatusListener;

        // Each receiver is registered at most once. Its filter lists the actions it handles, plus
        // the default category that every broadcast in this file adds.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile and loadingFile start as "" once their receivers are listening, so
                // the equality guards compare against a known value.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first, so no broadcast can arrive while the map is being
        // detached below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run while cacheMap is still set, since the save reads the field. Only the
        // saver's start is guaranteed here, because the SAVED reply can no longer be received.
        saveIfChanged();

        // The listeners are detached from the map so a map still held in the registry no longer
        // calls into this service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start must carry an action. A null intent or action would throw here, and an
        // unknown action is ignored.
        final String action = intent.getAction();

        if (action.equals("com.example.audioapp.AudioCache.action.START")) {
            // Starting the service needs no further work.
        } else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            // With no name given, the current file is used. If that is empty too, startSaving
            // ignores the request.
            if ((fileName == null || fileName.length() <= 0))
                if (currentFile != null && currentFile.length() > 0)
                    fileName = currentFile;

            // ONLY_IF_CHANGED limits the save to when hasChanges() is true.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges())
                saveFile(fileName);
        } else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            // Same fallback to the current file as for saving. loadFile ignores an empty name and
            // a file that is already loading.
            if ((fileName == null || fileName.length() <= 0))
                if (currentFile != null && currentFile.length() > 0)
                    fileName = currentFile;
            loadFile(fileName);
        } else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {
            // Setting an item through an intent is not handled.
        } else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD")) {
            boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);
            boolean play = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");

            download(intent.getStringExtra("com.example.audioapp.extra.FROM_URI"), overwrite, play, playIntent);
        } else if (action.equals("com.example.audioapp.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.example.audioapp.extra.FROM_URI"));
        }

        // The service is not restarted after being killed, so its in-memory state is lost at that
        // point.
        return START_NOT_STICKY;
    }

    /**
     * Starts a background merge of another cache file into the current one. It skips files flagged
     * as not found and the current file itself. fileName must not be null, because length() is
     * called on it first.
     */
    public void ensureLoaded(String fileName) {
        if (fileName.length() <= 0)
            return;

        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + fileName, false);
        }
        if (notFound)
            return;

        if (fileName.equals(currentFile))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
        intent.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", true);

        // The loader's LOADED reply with MERGE_AND_DELETE performs the merge and the deletion.
        startService(intent);
    }

    // AudioCacheControl methods

    @Override
    public void setItemPinned(String fromUri, boolean pinned) {
        // The three setters below do nothing while the service has no map. Otherwise any state
        // change reaches listeners through itemStatusListener.
        if (this.cacheMap != null)
            this.cacheMap.setPinned(fromUri, pinned);
    }

    @Override
    public void setItemProgress(String fromUri, int progress) {
        if (this.cacheMap != null)
            this.cacheMap.setProgress(fromUri, progress);
    }

    @Override
    public void setItemState(String fromUri, CacheItem.CacheState state) {
        if (this.cacheMap != null)
            this.cacheMap.setState(fromUri, state);
    }

    /**
     * Switches the service to another cache file; fileName must not be null. With a named current
     * file, its map is registered and saved, and the new file is opened without merging. With no
     * current file yet, the in-memory map is merged into the new file's map so entries made before
     * any file was chosen are kept.
     */
    @Override
    public void switchFile(String fileName) {
        if (fileName.length() <= 0)
            return;
        if (cacheMap != null) {
            // Switching to the file already open does nothing.
            if (fileName.equals(currentFile))
                return;

            if (currentFile != null && currentFile.length() > 0) {
                putCacheMap(currentFile, cacheMap);
                saveFile(currentFile);
                openFile(fileName, false);
            } else {
                openFile(fileName, true);
            }
        } else {
            openFile(fileName, false);
        }
    }

    @Override
    public boolean startDownload(String fromUri) {
        // A plain start: no overwrite and no autoplay.
        return download(fromUri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item can be cancelled. The request only asks the downloader to
     * stop; the item's state changes later, when the CANCELLED broadcast arrives.
     */
    @Override
    public void cancelDownload(String fromUri) {
        if (cacheMap == null)
            return;
        if (fromUri == null || fromUri.length() <= 0)
            return;
        CacheItem.CacheState state = cacheMap.getState(fromUri);
        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING)
            return;

        Intent intent = new Intent("com.example.audioapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
        // The current file name lets the downloader receiver match the reply to this map.
        intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFile);

        startService(intent);
    }

    /**
     * Returns true when a download is already counted, the file is already cached, or a new
     * download was started. Returns false for an empty key, no map, or caching turned off. A key
     * marked downloaded whose file is missing is downloaded again.
     */
    @Override
    public boolean download(String fromUri, boolean overwrite, boolean play, PendingIntent playIntent) {
        // A second request for a key in flight starts nothing and is not counted twice.
        if (isPending(fromUri))
            return true;

        // The notification is built before validation, so its empty text is also set on the shared
        // builder when the call later returns false.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;

        if (!overwrite && cacheMap.isDownloaded(fromUri)) {
            String toPath = cacheMap.getPath(fromUri);
            // The stored path is trusted only when the file still exists. The item is then reset
            // to READY and an ALREADY_IN_CACHE broadcast goes out, without entering the
            // foreground.
            if ((new File(toPath)).exists()) {
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);

                Intent intent = new Intent();
                intent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(intent);

                return true;
            }
        }

        if (!CacheSettings.isEnabled())
            return false;

        // The count goes up before startForeground, so the first end broadcast for this key can
        // bring it back to zero.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

        final File toDir = new File(cacheMap.getDirectory());
        // The map's directory is created before a path inside it is allocated. mkdirs does nothing
        // if the directory already exists.
        toDir.mkdirs();

        final String toPath = cacheMap.allocatePath(fromUri);
        cacheMap.setPath(fromUri, toPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        // TO_PATH is read back from the map, so it carries the path just stored by setPath.
        intent.putExtra("com.example.audioapp.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.example.audioapp.extra.AUTOPLAY", play);
        intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
        if (playIntent != null)
            intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", playIntent);
        intent.putExtra("com.example.audioapp.extra.OVERWRITE", false);

        // text/html is listed as an unacceptable response type.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // The key is added after the downloader has been asked to start. Until an end broadcast
        // releases it, download() returns early for this key.
        addPending(fromUri);

        return true;
    }

    /**
     * Returns false only when nothing can be deleted: no map, empty key, caching turned off, or an
     * item not marked downloaded. Returns true when the item has no path, when its file is already
     * gone, and when a background delete has started.
     */
    @Override
    public boolean deleteItem(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;

        if (!CacheSettings.isEnabled())
            return false;

        if (!cacheMap.isDownloaded(fromUri))
            return false;

        final String path = cacheMap.getPath(fromUri);
        if (path == null || path.length() <= 0)
            return true;

        // When the file has disappeared, the item is unpinned and reset to READY at once, and no
        // DELETED broadcast is sent.
        if (!(new File(path)).exists()) {
            cacheMap.setPinned(fromUri, false);
            cacheMap.setState(fromUri, CacheItem.CacheState.READY);
            return true;
        }

        // When the background removal finishes, the callback resets the item and sends DELETED, or
        // sends an error with the path on failure. The method itself has already returned true by
        // then.
        new FileRemover(new FileRemover.RemoveCallback() {
            @Override
            public void onRemoveResult(boolean success) {
                if (success) {
                    cacheMap.setPinned(fromUri, false);
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastDeleted(fromUri, path);
                } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            }
        }).execute(path);

        return true;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        // These lookups return neutral values while the service has no map: an empty item, false,
        // or an empty path.
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public boolean hasEntry(String fromUri) {
        return cacheMap != null ? cacheMap.contains(fromUri) : false;
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        return cacheMap != null ? cacheMap.isDownloaded(fromUri) : false;
    }

    @Override
    public String getItemPath(String fromUri) {
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }
}
