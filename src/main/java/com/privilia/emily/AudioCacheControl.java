/*
 * Declares the requests a bound client makes on the audio cache, each naming its item by the URI
 * the audio is fetched from; CacheStatusListener is how a client hears of an item's state changes.
 */
package com.privilia.emily;

import android.app.PendingIntent;

/**
 * What a client that binds to AudioCacheService can ask of the audio cache.
 */
public interface AudioCacheControl {
    interface CacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }

    void setItemPinned(String fromUri, boolean pinned);

    void setItemProgress(String fromUri, int progress);

    void setItemState(String fromUri, CacheItem.CacheState state);

    /**
     * Takes the name of a cache file, the same name under which AudioCacheService registers a map.
     */
    void switchFile(String fileName);

    boolean startDownload(String fromUri);

    void cancelDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean play, PendingIntent playIntent);

    boolean deleteItem(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasEntry(String fromUri);

    boolean isDownloaded(String fromUri);

    String getItemPath(String fromUri);
}
