/*
 * Loads a saved cache file on the IntentService worker thread, registers the map with
 * AudioCacheService, and reports the outcome as a local broadcast named LOADED, FILE_NOT_FOUND or
 * ERROR that carries FILENAME and the MERGE_AND_DELETE flag of the request back.
 */
package com.privilia.emily;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME into a new map and registers it with AudioCacheService under that
 * name.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast.
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        // Stays ERROR for any failure other than a missing file, such as unreadable JSON.
        String result = "ERROR";
        try {
            // The map is registered only when read succeeds, so a failed load leaves any map
            // already registered under this name in place.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.example.audioapp.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioapp.extra.FILENAME", fileName);
        // Passed through unread, so the receiver knows what the request wanted done with the
        // loaded map.
        broadcast.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
