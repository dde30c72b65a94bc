/*
 * Holds one track's mutable cache record, starting as READY, not cached, with an empty path and
 * zero progress.
 */
package com.elrizo.TigerShroffSongs;

/**
 * What AudioCacheMap knows of one track: its download status, whether its file is complete, where
 * the file is and how far the download got.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    Status status = Status.READY;
    boolean cached;
    String filePath = "";
    int progress;

    /**
     * Returns a fresh record on each call, never a shared one.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
