/*
 * Records a finished download in a cache file: uses the map registered for AUDIO_CACHE_FILENAME,
 * else reads the file, else starts an empty map when the file is missing; then sets path, pinned
 * and DOWNLOADED for KEY, writes the file and broadcasts SAVED with the path and autoplay extras,
 * or ERROR, both carrying KEY.
 */
package com.privilia.emily;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Marks a download finished in a cache file other than the open one: its registered map, else the
 * file, else a new map; then writes the file. It is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Enters the foreground at each start, as a service started with startForegroundService
        // must.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only SET_DOWNLOADED is handled; any other action is dropped without a broadcast.
        if (intent == null || !"com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
        String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
        Intent broadcast = new Intent("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            // The registered map comes first, so the in-memory map gets the change and the write
            // keeps its other entries.
            if (cacheMap == null) {
                try {
                    // A file that exists but does not parse throws past this catch, so the request
                    // ends in ERROR and nothing is written.
                    cacheMap = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(null);
                }
            }
            // If the key had a different file that still exists, that file is removed in the
            // background and the map's deleteListener hears of it; a map read or made here has
            // none.
            cacheMap.setPath(key, path);
            cacheMap.setPinned(key, true);
            // setState tells the map's statusListener only when the entry is new or its state
            // differs.
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.write(this, fileName);
            // The action becomes SAVED only after the write succeeds; any exception keeps ERROR
            // and leaves out PATH and the autoplay extras.
            broadcast.setAction("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.example.audioapp.extra.PATH", path);
            broadcast.putExtra("com.example.audioapp.extra.AUTOPLAY", intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false));
            broadcast.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // KEY is added for both outcomes so the receiver can match the reply to its item.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioapp.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
