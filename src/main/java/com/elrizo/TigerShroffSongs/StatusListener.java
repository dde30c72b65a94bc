package com.elrizo.TigerShroffSongs;

/**
 * Told by AudioCacheMap when a track's cache status changes; filename is the track's URI.
 */
public interface StatusListener {
    void onStatusChanged(String filename, CacheItem.Status newStatus);
}
