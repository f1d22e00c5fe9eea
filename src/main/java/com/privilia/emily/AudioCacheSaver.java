/*
 * Saves the map registered under a file name to that private file on the worker thread and answers
 * with a SAVED or ERROR local broadcast carrying FILENAME; its startForeground helper is shared
 * with AudioCacheUpdater.
 */
package com.privilia.emily;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the cache map registered under FILENAME to that private file. It is started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts a service started with startForegroundService in the foreground, on the "audio_cache" channel. */
    static void startForeground(Service service) {
        // Both services use notification id 1, so their foreground notifications share one slot.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread at each start, before the intent is queued, so
        // the service enters the foreground in time even when earlier intents are still being
        // handled.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        // With no map registered under the name the file is left untouched and ERROR is sent.
        if (cacheMap != null) {
            try {
                // write holds the map's lock, so changes made by the cache service wait until the
                // whole map is written.
                cacheMap.write(this, fileName);
                result = "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.example.audioapp.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioapp.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
