/*
 * Tests the audio cache service under Robolectric, with AppHost playing Android's part and a
 * TrackServer serving the tracks. Each test gets a new host, server and service, plus the control
 * object taken from the service's binder, and registers for every cache broadcast before it acts.
 * Tests drive the service by started intents, built from the action and extra prefixes, or by
 * calls on the control. They then wait on a broadcast with await or on a state with runUntil. Some
 * tests take started intents off the shadow queue and deliver them by hand, to fix the order in
 * which the downloader or saver sees its commands.
 */
package com.privilia.emily;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions, broadcasts and extras are these prefixes plus a suffix, as in CACHE +
     * "broadcast.SAVED" or EXTRA + "TO_PATH".
     */
    static final String EXTRA = "com.example.audioapp.extra.";
    static final String CACHE = "com.example.audioapp.AudioCache.";

    private AppHost host;
    private TrackServer server;
    private AudioCacheService service;
    private AudioCacheControl control;
    private String track;

    @Before
    public void setUp() throws Exception {
        // A new host clears the LocalBroadcastManager singleton and the service's static
        // cacheMaps, so no receiver or map carries over from the previous test.
        host = new AppHost();
        server = new TrackServer();
        track = server.url + "track.mp3";
        // host.service creates the service once, so intents later started for this class reach
        // this same instance through runUntil.
        service = host.service(AudioCacheService.class.getName());
        // The binder is cast to LocalBinder, and the object it holds is used as the
        // AudioCacheControl for direct calls.
        control = (AudioCacheControl) ((LocalBinder<?>) service.onBind(new Intent())).getService();
        // Receivers are registered before any action so that no broadcast is missed;
        // host.broadcasts keeps them in the order they arrive.
        for (String broadcast : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR", "STATUS_CHANGE" })
            host.listen(CACHE + "broadcast." + broadcast);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds an intent for the cache service with the track's URL in FROM_URI; the caller adds any
     * other extras.
     */
    private Intent action(String action, String fromUri) {
        return new Intent(CACHE + "action." + action).setClass(host.context, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", fromUri);
    }

    /**
     * The test fails here if startDownload refuses. Otherwise the helper returns the cached file's
     * path from the DOWNLOADED broadcast.
     */
    private String download() throws Exception {
        assertTrue(control.startDownload(track));
        return host.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadCachesTheTrackPinnedAndPlaysIt() throws Exception {
        // Progress broadcasts use the downloader's own prefix, so they need a separate listen.
        host.listen("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
        PendingIntent play = PendingIntent.getBroadcast(host.context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.context.startService(action("DOWNLOAD", track).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        String path = host.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertNotNull(host.received(CACHE + "broadcast.DOWNLOADING"));
        assertArrayEquals(TrackServer.AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, control.getItem(track).state);
        assertTrue(control.isDownloaded(track));
        assertEquals(path, control.getItemPath(track));
        // reduce((a, b) -> b) keeps the last PROGRESS broadcast, whose byte count and total must
        // both equal the whole body's length.
        Intent progress = host.broadcasts.stream().filter(intent -> intent.getAction().endsWith("PROGRESS")).reduce((a, b) -> b).get();
        assertEquals(TrackServer.AUDIO.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(TrackServer.AUDIO.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        // The download ran in the foreground under the download notification, and the next line
        // checks that the foreground was stopped afterwards.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        // getBroadcastIntents records context broadcasts, not local ones, so the first one is the
        // autoplay intent sent when the download finished.
        assertEquals("play", shadowOf(host.context).getBroadcastIntents().get(0).getAction());

        // A second download of the cached track gives ALREADY_IN_CACHE with the same path and
        // leaves the item READY rather than DOWNLOADED.
        assertTrue(control.download(track, false, false, null));
        assertEquals(path, host.await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, control.getItem(track).state);
        assertTrue(control.isDownloaded(track));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nothingDownloadsWhileCachingIsOff() throws Exception {
        // commit, not apply, writes the preference before onCreate runs again on the same instance
        // to read it.
        PreferenceManager.getDefaultSharedPreferences(host.context).edit().putBoolean("cache_enabled", false).commit();
        service.onCreate();
        assertFalse(control.startDownload(track));
        assertFalse(control.hasEntry(track));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aSecondDownloadOfAPendingTrackStartsNothing() throws Exception {
        control.startDownload(track);
        control.startDownload(track);
        // Only one intent was started, for FileDownloader; the second startDownload for the
        // pending track queued nothing.
        assertEquals(FileDownloader.class.getName(), shadowOf(host.context).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(host.context).getNextStartedService());
    }

    @Test
    public void anUnacceptableContentTypeIsAnError() throws Exception {
        // The error broadcast's FILE extra must name the text/html content type, and the item ends
        // in ERROR.
        control.startDownload(server.url + "page.html");
        assertTrue(host.await(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, control.getItem(server.url + "page.html").state);
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        control.startDownload(track);
        control.cancelDownload(track);
        // Both intents are taken before runUntil could deliver them. The downloader then gets them
        // in order, download with start id 1 and cancel with start id 2.
        Intent download = shadowOf(host.context).getNextStartedService();
        Intent cancel = shadowOf(host.context).getNextStartedService();
        FileDownloader downloader = host.service(FileDownloader.class.getName());
        downloader.onStartCommand(download, 0, 1);
        downloader.onStartCommand(cancel, 0, 2);
        host.runUntil(() -> control.getItem(track).state == CacheItem.CacheState.CANCELLED);
        // A cancelled download leaves no file at the item's path.
        assertFalse(new File(control.getItemPath(track)).exists());
    }

    @Test
    public void aCancelOlderThanTheDownloadStopsNothing() throws Exception {
        // TIMESTAMP 1 makes this cancel older than the download started after it, so the download
        // must still complete.
        host.context.startService(new Intent("com.example.audioapp.FileDownloader.action.CANCEL").setClass(host.context, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", track).putExtra(EXTRA + "TIMESTAMP", 1L));
        download();
        assertEquals(CacheItem.CacheState.DOWNLOADED, control.getItem(track).state);
    }

    @Test
    public void deleteRemovesTheFileOrSaysWhyNot() throws Exception {
        String path = download();
        host.context.startService(action("DELETE", track));
        assertEquals(path, host.await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(control.isDownloaded(track));
        assertEquals(CacheItem.CacheState.READY, control.getItem(track).state);

        // A non-empty directory at the item's path can't be removed by File.delete, so the delete
        // must end in ERROR with the message naming that directory.
        File folder = new File(path + ".folder", "inside");
        folder.mkdirs();
        control.setItemPinned(track, true);
        service.cacheMap.setPath(track, folder.getParent());
        assertTrue(control.deleteItem(track));
        Intent error = host.await(CACHE + "broadcast.ERROR");
        assertEquals(host.context.getString(R.string.unable_to_delete_file, folder.getParent()), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void deleteOfATrackWhoseFileIsGoneOnlyUnpinsIt() throws Exception {
        // The cached file is removed outside the service. deleteItem still returns true, and one
        // idle of the main looper flushes anything it posted before the checks.
        new File(download()).delete();
        assertTrue(control.deleteItem(track));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(control.isDownloaded(track));
        assertEquals(CacheItem.CacheState.READY, control.getItem(track).state);
        assertNull(host.received(CACHE + "broadcast.DELETED"));
    }

    @Test
    public void saveAndLoadGiveBackTheSameMapAndAMissingFileIsAnError() throws Exception {
        // The file doesn't exist yet, so switching to it gives ERROR; awaiting it here keeps it
        // from being taken for a later result.
        control.switchFile("saved.cache");
        host.await(CACHE + "broadcast.ERROR");
        control.setItemState(track, CacheItem.CacheState.DOWNLOADED);
        control.setItemPinned(track, true);
        control.setItemProgress(track, 42);
        host.context.startService(new Intent(CACHE + "action.SAVE_CACHE").setClass(host.context, AudioCacheService.class));
        assertEquals("saved.cache", host.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The progress is changed after the save, so reading 42 back proves the load replaced the
        // in-memory map.
        control.setItemProgress(track, 7);
        host.context.startService(new Intent(CACHE + "action.LOAD_CACHE").setClass(host.context, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "saved.cache"));
        host.await(CACHE + "broadcast.LOADED");
        CacheItem item = control.getItem(track);
        assertEquals(42, item.progress);
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedAfterIt() throws Exception {
        control.switchFile("saved.cache");
        host.await(CACHE + "broadcast.ERROR");
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 1);
        host.service(AudioCacheSaver.class.getName()).onStartCommand(shadowOf(host.context).getNextStartedService(), 0, 1);
        do
            Thread.sleep(2);
        while (shadowOf(Looper.getMainLooper()).isIdle());
        control.setItemState(track, CacheItem.CacheState.QUEUED);
        host.await(CACHE + "broadcast.SAVED");
        // With ONLY_IF_CHANGED, a started service shows that the change made during the earlier
        // save still counts as unsaved.
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertNotNull(shadowOf(host.context).getNextStartedService());
    }

    @Test
    public void switchFileSavesTheOpenMapAndOpensAnother() throws Exception {
        control.switchFile("a.cache");
        control.setItemState(track, CacheItem.CacheState.READY);
        // Switching saves a.cache and opens an empty map. Reading a.cache from disk and switching
        // back both bring the entry back.
        control.switchFile("b.cache");
        assertFalse(control.hasEntry(track));
        assertEquals("a.cache", host.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.read(host.context, "a.cache").contains(track));
        control.switchFile("a.cache");
        assertTrue(control.hasEntry(track));
    }

    @Test
    public void ensureLoadedMergesAnotherFileThenDeletesIt() throws Exception {
        // A second map with one entry is written as other.cache; ensureLoaded must merge it with
        // the open map, keeping both entries.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setState("other.mp3", CacheItem.CacheState.READY);
        other.write(host.context, "other.cache");
        control.setItemState(track, CacheItem.CacheState.READY);
        service.ensureLoaded("other.cache");
        assertEquals("other.cache", host.await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(control.hasEntry("other.mp3"));
        assertTrue(control.hasEntry(track));
        // After the merge the file is deleted, so a second ensureLoaded of the same name starts
        // nothing.
        host.runUntil(() -> !host.context.getFileStreamPath("other.cache").exists());
        service.ensureLoaded("other.cache");
        assertNull(shadowOf(host.context).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsMarkedInThatFile() throws Exception {
        control.switchFile("first.cache");
        control.startDownload(track);
        // The switch happens before the download finishes. Its result must then be recorded in
        // first.cache, not in the map now open.
        control.switchFile("second.cache");
        String path = host.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "PATH");
        AudioCacheMap first = AudioCacheMap.read(host.context, "first.cache");
        assertTrue(first.isDownloaded(track));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(track));
        assertTrue(new File(first.getPath(track)).exists());
        assertFalse(control.hasEntry(track));
    }

    @Test
    public void eachStateChangeIsBroadcast() throws Exception {
        control.setItemState(track, CacheItem.CacheState.QUEUED);
        Intent change = host.await(CACHE + "broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(track, change.getStringExtra(EXTRA + "FILE"));
        host.broadcasts.clear();
        // Setting the same state again must not broadcast; the list is cleared and the looper
        // idled so any such broadcast would be seen.
        control.setItemState(track, CacheItem.CacheState.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.received(CACHE + "broadcast.STATUS_CHANGE"));
    }
}
