package com.privilia.emily;

/**
 * One entry of the audio cache: where its file is and how far it got.
 */
public class CacheItem {
    public enum CacheState { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    CacheState state = CacheState.READY;
    /** A pinned item is kept in the cache: its download finished. */
    boolean pinned;
    int progress;
    String path = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
